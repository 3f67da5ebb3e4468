/*
 * Extends a transfer ID with the full file descriptor and the transfer options. The constructor
 * copies the file type and ID from the descriptor into the inherited fields, so the parent's
 * checks apply to the descriptor's values. The stream form is the parent's int and two UTF
 * strings, followed by a presence-flagged descriptor and then presence-flagged options. equals and
 * hashCode combine the parent's fields with these two parts.
 */
package com.zalnoren.mprm.data.filetransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a full file transfer task
 */
public class FileTransferTask extends FileTransferID {
    /**
     * @see FileDescriptor
     */
    public FileDescriptor fileDescriptor;

    /**
     * @see FileTransferOptions
     */
    public FileTransferOptions options;

    /**
     * Default constructor used for deserialization
     */
    public FileTransferTask() {
        // empty constructor
    }

    /**
     * Normal constructor for a transfer task
     * 
     * @param transferType
     *            The type of the transfer
     * @param fileDescriptor
     *            The descriptor for the file
     * @param options
     *            The settings for this transfer
     */
    public FileTransferTask(int transferType, FileDescriptor fileDescriptor,
            FileTransferOptions options) {
        // fileDescriptor must not be null, and it must hold a non-blank file type and ID, or the
        // parent throws IllegalArgumentException. The strings are copied here, so later changes to
        // the descriptor do not update the inherited fields.
        super(transferType, fileDescriptor.getFileType(), fileDescriptor
                .getFileID());
        this.fileDescriptor = fileDescriptor;
        this.options = options;
    }

    @Override
    public void writeObject(OutputStream outputStream) throws Exception {
        // The parent's fields go first, and readObject reads them first, so the two methods stay
        // aligned.
        super.writeObject(outputStream);

        DataOutputStream dataOutputStream = outputStream instanceof DataOutputStream ? (DataOutputStream) outputStream
                : new DataOutputStream(outputStream);

        // A presence flag precedes each optional part so the reader knows whether to construct it.
        dataOutputStream.writeBoolean(fileDescriptor != null);
        if (fileDescriptor != null) {
            fileDescriptor.writeObject(dataOutputStream);
        }

        dataOutputStream.writeBoolean(options != null);
        if (options != null) {
            options.writeObject(dataOutputStream);
        }
    }

    @Override
    public void readObject(InputStream inputStream) throws Exception {
        super.readObject(inputStream);

        DataInputStream dataInputStream = inputStream instanceof DataInputStream ? (DataInputStream) inputStream
                : new DataInputStream(inputStream);

        // The descriptor is created and filled only when the flag is true; otherwise any existing
        // value is kept.
        if (dataInputStream.readBoolean()) {
            this.fileDescriptor = new FileDescriptor();
            fileDescriptor.readObject(dataInputStream);
        }

        if (dataInputStream.readBoolean()) {
            this.options = new FileTransferOptions();
            options.readObject(dataInputStream);
        }
    }

    @Override
    public String toString() {
        // Only the descriptor and options are printed, not the inherited type and IDs.
        return "FileTransferTask [fileDescriptor=" + fileDescriptor
                + ", options=" + options + "]";
    }

    @Override
    public int hashCode() {
        return super.hashCode()
                + (fileDescriptor != null ? fileDescriptor.hashCode() : 0)
                + (options != null ? options.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileTransferTask) {
            FileTransferTask other = (FileTransferTask) obj;
            // super.equals compares the transfer type, file type and file ID before the two parts
            // are compared null-safely.
            return super.equals(other)
                    && (fileDescriptor == null ? other.fileDescriptor == null
                    : fileDescriptor.equals(other.fileDescriptor))
                    && (options == null ? other.options == null : options
                            .equals(other.options));
        }
        return false;
    }

}
