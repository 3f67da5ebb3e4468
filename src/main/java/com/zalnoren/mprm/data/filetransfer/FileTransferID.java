/*
 * Identifies a transfer by a type code, a file type and a file ID. The public constructor rejects
 * invalid values, while the no-arg constructor leaves the fields at 0 and null for readObject to
 * fill. The stream form is an int followed by two UTF strings, and readObject assigns what it
 * reads without validation. equals and hashCode cover all three fields, so two IDs built from the
 * same values match as map keys.
 */
package com.zalnoren.mprm.data.filetransfer;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents the ID of a file transfer. It stores the type of the transfer,
 * the type of the file and the ID of the file being transfered
 */
public class FileTransferID implements Externalizable {
    /**
     * Transfer type 1 represents an Upload transfer
     */
    public static final int UPLOAD = 1;

    /**
     * Transfer type 2 represents a Download transfer
     */
    public static final int DOWNLOAD = 2;

    /**
     * The type of the transfer.
     * 
     * @see {@link #UPLOAD}
     * @see {@link #DOWNLOAD}
     */
    public int transferType;
    /**
     * The type of the file.
     */
    public String fileType;
    /**
     * The unique ID of the file.
     */
    public String fileID;

    /**
     * Default constructor used for deserialization
     */
    public FileTransferID() {
        // empty constructor
    }

    /**
     * Constructor for normal use
     * 
     * @param transferType
     *            The type of the transfer
     * @param fileType
     *            The type of the file
     * @param fileID
     *            The file ID
     * 
     * @throws IllegalArgumentException
     *             If any of the parameters contains invalid values
     */
    public FileTransferID(int transferType, String fileType, String fileID) {
        // Only 1 (UPLOAD) and 2 (DOWNLOAD) pass; for example, 3 throws before any string is
        // checked.
        if (transferType != DOWNLOAD && transferType != UPLOAD) {
            throw new IllegalArgumentException(
                    "Invalid transfer transferType: " + transferType);
        }
        this.transferType = transferType;

        // The check trims, so "  " is rejected, but the value is stored untrimmed: " a " is kept
        // with its spaces.
        if (fileType == null || fileType.trim().length() == 0) {
            throw new IllegalArgumentException("Invalid File Type: "
                    + fileType);
        }
        this.fileType = fileType;

        if (fileID == null || fileID.trim().length() == 0) {
            throw new IllegalArgumentException("Invalid File ID: " + fileID);
        }
        this.fileID = fileID;
    }

    public void writeObject(OutputStream outputStream) throws Exception {
        DataOutputStream dataOutputStream = outputStream instanceof DataOutputStream ? (DataOutputStream) outputStream
                : new DataOutputStream(outputStream);
        dataOutputStream.writeInt(transferType);
        // Both strings must be non-null here. An instance made with the no-arg constructor and
        // never read would make writeUTF throw NullPointerException.
        dataOutputStream.writeUTF(fileType);
        dataOutputStream.writeUTF(fileID);
    }

    public void readObject(InputStream inputStream) throws Exception {
        DataInputStream dataInputStream = inputStream instanceof DataInputStream ? (DataInputStream) inputStream
                : new DataInputStream(inputStream);
        // Fields are read in the order writeObject writes them. The type code is not checked, so
        // any int is accepted.
        transferType = dataInputStream.readInt();
        fileType = dataInputStream.readUTF();
        fileID = dataInputStream.readUTF();
    }

    @Override
    public int hashCode() {
        // Sums the type code and the string hashes, so objects that are equal always produce equal
        // hashes.
        return transferType + (fileType == null ? 0 : fileType.hashCode())
                + (fileID == null ? 0 : fileID.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileTransferID) {
            FileTransferID other = (FileTransferID) obj;
            // String fields are compared null-safely, so two instances with null file types can
            // still be equal.
            return other.transferType == transferType
                    && (fileType == null ? other.fileType == null : fileType
                            .equals(other.fileType))
                    && (fileID == null ? other.fileID == null : fileID
                            .equals(other.fileID));
        }
        return false;
    }

    @Override
    public String toString() {
        // Any type code other than UPLOAD is labelled DOWNLOAD; for example, a value of 7 read
        // from a stream prints as DOWNLOAD.
        return "FileTransferID [transferType="
                + (transferType == UPLOAD ? "UPLOAD" : "DOWNLOAD")
                + ", fileType=" + fileType + ", fileID=" + fileID + "]";
    }
}
