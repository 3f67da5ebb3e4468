/*
 * Bundles a sync flag with optional retry and resume settings. The stream form is the sync
 * boolean, then for each optional part a presence boolean, followed by that part's own encoding
 * only when it is present. readObject consumes the same sequence in the same order.
 */
package com.zalnoren.mprm.data.filetransfer;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a collection of options for File Transfer
 */
public class FileTransferOptions implements Externalizable {

    /**
     * If set to <code>true</code>, the file transfer will be processed
     * synchronously
     */
    public boolean sync = false;

    /**
     * Options about retries upon failure
     */
    public RetryOptions retryOptions;

    /**
     * Options about resuming an interrupted transfer
     */
    public ResumeOptions resumeOptions;

    @Override
    public void writeObject(OutputStream out) throws IOException {
        DataOutputStream dataOutputStream = out instanceof DataOutputStream ? (DataOutputStream) out
                : new DataOutputStream(out);

        // Example layout: with sync true, retry set and resume null, the output is true, true,
        // retry's boolean and long, then false.
        dataOutputStream.writeBoolean(sync);

        // The presence flag tells the reader whether a RetryOptions encoding follows. Without it,
        // a null part could not be told apart from the next field.
        dataOutputStream.writeBoolean(retryOptions != null);
        if (retryOptions != null) {
            retryOptions.writeObject(dataOutputStream);
        }

        dataOutputStream.writeBoolean(resumeOptions != null);
        if (resumeOptions != null) {
            resumeOptions.writeObject(dataOutputStream);
        }
    }

    @Override
    public void readObject(InputStream in) throws IOException {
        DataInputStream dataInputStream = in instanceof DataInputStream ? (DataInputStream) in
                : new DataInputStream(in);

        sync = dataInputStream.readBoolean();

        // When the flag is false the field is left as it was, so an instance that is read a second
        // time keeps any earlier value.
        if (dataInputStream.readBoolean()) {
            retryOptions = new RetryOptions();
            retryOptions.readObject(dataInputStream);
        }

        if (dataInputStream.readBoolean()) {
            resumeOptions = new ResumeOptions();
            resumeOptions.readObject(dataInputStream);
        }
    }

    @Override
    public int hashCode() {
        // Null parts contribute 0 and sync contributes 1 or 0, so equal option sets always produce
        // equal sums.
        return (retryOptions != null ? retryOptions.hashCode() : 0)
                + (resumeOptions != null ? resumeOptions.hashCode() : 0)
                + (sync ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileTransferOptions) {
            FileTransferOptions other = (FileTransferOptions) obj;
            // Each part is compared null-safely, and sync must match as well.
            return (retryOptions == null ? other.retryOptions == null
                    : retryOptions.equals(other.retryOptions))
                    && (resumeOptions == null ? other.resumeOptions == null
                            : resumeOptions.equals(other.resumeOptions))
                    && sync == other.sync;
        }
        return false;
    }

    @Override
    public String toString() {
        return "FileTransferOptions [sync=" + sync + ", retryOptions="
                + retryOptions + ", resumeOptions=" + resumeOptions + "]";
    }
}
