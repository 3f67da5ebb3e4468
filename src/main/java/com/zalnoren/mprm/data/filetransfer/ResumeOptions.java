/*
 * Holds a resume flag and an expiration time. Instances are made either with the no-arg
 * constructor plus the public fields, or through the Builder. The stream form is a boolean
 * followed by an 8-byte long, 9 bytes in all, and readObject reads them back in the same order.
 * equals compares both fields, and hashCode is derived from both.
 */
package com.zalnoren.mprm.data.filetransfer;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Options about how to resume an interrupted transfer
 */
public class ResumeOptions implements Externalizable {

    /**
     * true if resume is enabled
     */
    public boolean enableResume;

    /**
     * If resume is enabled, specifies the expiration time for resume attempts
     */
    public long expireTime;

    /**
     * Default constructor used for deserialization
     */
    public ResumeOptions() {
        // empty constructor
    }

    /**
     * Copies the builder's current values, so changing the builder afterwards does not affect an
     * instance that was already built.
     */
    private ResumeOptions(Builder builder) {
        this.enableResume = builder.enableResume;
        this.expireTime = builder.expireTime;
    }

    @Override
    public void writeObject(OutputStream out) throws IOException {
        DataOutputStream dataOutputStream = out instanceof DataOutputStream ? (DataOutputStream) out
                : new DataOutputStream(out);

        dataOutputStream.writeBoolean(enableResume);
        // The layout has a fixed length: 1 byte for the flag and 8 for the long.
        dataOutputStream.writeLong(expireTime);
    }

    @Override
    public void readObject(InputStream in) throws IOException {
        DataInputStream dataInputStream = in instanceof DataInputStream ? (DataInputStream) in
                : new DataInputStream(in);

        enableResume = dataInputStream.readBoolean();
        expireTime = dataInputStream.readLong();
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits. For example, an expireTime of 4294967301 (2^32 + 5)
        // with resume enabled hashes to 5 + 1 = 6.
        return (int) expireTime + (enableResume ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResumeOptions) {
            ResumeOptions other = (ResumeOptions) obj;
            return expireTime == other.expireTime
                    && enableResume == other.enableResume;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ResumeOptions [enableResume=" + enableResume
                + ", expireTime=" + expireTime + "]";
    }

    /**
     * Builder class, used to create instances of the <code>ResumeOptions</code>
     * class
     */
    public static final class Builder {
        /**
         * These start as false and 0, so calling build() without any setter gives resume disabled
         * with expireTime 0.
         */
        private boolean enableResume;
        private long expireTime;

        /**
         * @return A new instance of <code>ResumeOptions</code>
         */
        public ResumeOptions build() {
            // Each call returns a new instance, so one builder can produce several independent
            // copies.
            return new ResumeOptions(this);
        }

        /**
         * Sets whether resuming is enabled
         * 
         * @param enableResume
         *            <code>true</code> to enable resuming
         * @return This <code>Builder</code> instance
         */
        public Builder enableRetries(boolean enableResume) {
            // Despite the method's name, this sets the resume flag that build() copies into
            // enableResume.
            this.enableResume = enableResume;
            return this;
        }

        /**
         * Sets the expiration time for resume attempts
         * 
         * @param expireTime
         *            The requested expiration time
         * @return This <code>Builder</code> instance
         */
        public Builder expireTime(long expireTime) {
            this.expireTime = expireTime;
            return this;
        }
    }
}
