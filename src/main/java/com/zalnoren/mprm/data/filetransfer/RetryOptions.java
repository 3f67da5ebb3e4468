/*
 * Holds a retry flag and an expiration time. Instances are made either with the no-arg constructor
 * plus the public fields, or through the Builder. The stream form is a boolean followed by an
 * 8-byte long, read back in the same order. The layout matches that of ResumeOptions, so the
 * reader must know from context which of the two it is reading.
 */
package com.zalnoren.mprm.data.filetransfer;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Options about how to retry a failed transfer
 */
public class RetryOptions implements Externalizable {

    /**
     * true if retries are enabled
     */
    public boolean enableRetries;

    /**
     * If retries are enabled, specifies the expiration time for retry attempts
     */
    public long expireTime;

    /**
     * Default constructor used for deserialization
     */
    public RetryOptions() {
        // empty constructor
    }

    /**
     * Takes a snapshot of the builder's fields; later builder calls do not change this instance.
     */
    private RetryOptions(Builder builder) {
        this.enableRetries = builder.enableRetries;
        this.expireTime = builder.expireTime;
    }

    @Override
    public void writeObject(OutputStream out) throws IOException {
        DataOutputStream dataOutputStream = out instanceof DataOutputStream ? (DataOutputStream) out
                : new DataOutputStream(out);

        dataOutputStream.writeBoolean(enableRetries);
        // The encoding is always 9 bytes: one for the flag and eight for the time.
        dataOutputStream.writeLong(expireTime);
    }

    @Override
    public void readObject(InputStream in) throws IOException {
        DataInputStream dataInputStream = in instanceof DataInputStream ? (DataInputStream) in
                : new DataInputStream(in);

        // Values are taken as read, with no range check on expireTime.
        enableRetries = dataInputStream.readBoolean();
        expireTime = dataInputStream.readLong();
    }

    @Override
    public int hashCode() {
        // Only the low 32 bits of expireTime count. For example, 10 with retries enabled gives 11,
        // and 4294967306 (2^32 + 10) also gives 11, but those two objects are not equal.
        return (int) expireTime + (enableRetries ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RetryOptions) {
            RetryOptions other = (RetryOptions) obj;
            // Both fields must match exactly; unlike the hash, the full 64-bit time is compared.
            return expireTime == other.expireTime
                    && enableRetries == other.enableRetries;
        }
        return false;
    }

    @Override
    public String toString() {
        return "RetryOptions [enableRetries=" + enableRetries
                + ", expireTime=" + expireTime + "]";
    }

    /**
     * Builder class, used to create instances of the <code>RetryOptions</code>
     * class
     */
    public static final class Builder {
        /**
         * These default to false and 0 until a setter is called.
         */
        private boolean enableRetries;
        private long expireTime;

        /**
         * @return A new instance of <code>RetryOptions</code>
         */
        public RetryOptions build() {
            // Every call builds a fresh instance from the builder's current state.
            return new RetryOptions(this);
        }

        /**
         * Sets whether retries are enabled
         * 
         * @param enableRetries
         *            <code>true</code> to enable retries
         * @return This <code>Builder</code> instance
         */
        public Builder enableRetries(boolean enableRetries) {
            // Returning this lets calls chain, as in new
            // Builder().enableRetries(true).expireTime(t).build().
            this.enableRetries = enableRetries;
            return this;
        }

        /**
         * Sets the expiration time for retry attempts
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
