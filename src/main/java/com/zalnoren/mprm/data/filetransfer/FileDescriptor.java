/*
 * A string-keyed map of file properties that writes itself to a stream as an int entry count
 * followed by one UTF key and one ObjectStreamer-encoded value per entry, and reads that same
 * layout back. The typed getters cast whatever is stored under a fixed key, and the boolean
 * getters report false when the key is absent. On read, entries whose value decodes to null are
 * skipped, so a round trip can hold fewer entries than the count written. readObject adds to what
 * the map already holds and does not clear it first.
 */
package com.zalnoren.mprm.data.filetransfer;

import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Hold information about a file that needs to be transferred. There are the
 * following properties:
 * <ul>
 * <li>{@link #FILE_TYPE}, which specifies the type of data the file holds
 * </li>
 * <li>{@link #FILE_ID}, which specifies the unique ID of the file</li>
 * <li>{@link #TARGET}, which specifies the target class the file is intended
 * for</li>
 * <li>{@link #PERSISTENT}, which indicates whether the file should be
 * persisted</li>
 * <li>{@link #ASYNC_PROCESSING}, which indicates whether the file should be
 * processed asynchronously</li>
 * </ul>
 */
public class FileDescriptor extends HashMap<String, Object> implements
        Externalizable {

    private static final long serialVersionUID = 775116380991751816L;

    /**
     * The unique ID for this file
     */
    public static final String FILE_ID = "file.id";

    /**
     * The type of the file
     */
    public static final String FILE_TYPE = "file.type";

    /**
     * The name of the class which is the target for this file
     */
    public static final String TARGET = "target";

    /**
     * <code>true</code> if the file should be persisted
     */
    public static final String PERSISTENT = "persistent";

    /**
     * Specifies if the file should be processed asynchronously
     */
    public static final String ASYNC_PROCESSING = "async.processing";

    /**
     * Get the type property of the file descriptor
     * 
     * @return The type of the file
     */
    public String getFileType() {
        // The map accepts any Object, so a non-String stored under this key makes the cast throw
        // ClassCastException. The same applies to the other String getters.
        return (String) super.get(FILE_TYPE);
    }

    /**
     * Set the type property of the file descriptor
     * 
     * @param fileType
     *            The type of the file
     */
    public void setFileType(String fileType) {
        put(FILE_TYPE, fileType);
    }

    /**
     * Get the id property of the file descriptor
     * 
     * @return The id of the file
     */
    public String getFileID() {
        return (String) super.get(FILE_ID);
    }

    /**
     * Set the id property of the file descriptor
     * 
     * @param fileID
     *            The id of the file
     */
    public void setFileID(String fileID) {
        put(FILE_ID, fileID);
    }

    /**
     * Get the target property of the file descriptor
     * 
     * @return The target class name
     */
    public String getTarget() {
        return (String) super.get(TARGET);
    }

    /**
     * Set the target property of the file descriptor
     * 
     * @param target
     *            The target class name
     */
    public void setTarget(String target) {
        put(TARGET, target);
    }

    /**
     * Get the value of the persistent property
     * 
     * @return <code>true</code> if the file should be persisted
     */
    public boolean isPersistent() {
        Boolean isPersistent = (Boolean) super.get(PERSISTENT);
        // An absent key yields false rather than throwing; a stored value that is not a Boolean
        // makes the cast throw ClassCastException.
        return isPersistent == null ? false : isPersistent.booleanValue();
    }

    /**
     * Get the value of the asynchronous processing property
     * 
     * @return <code>true</code> if the file processing should be asynchronous
     */
    public boolean processAsync() {
        Boolean async = (Boolean) super.get(ASYNC_PROCESSING);
        return async == null ? false : async.booleanValue();
    }

    public void writeObject(OutputStream out) throws IOException {
        // A stream that is already a DataOutputStream is used directly. A DataOutputStream has no
        // buffer of its own, so a temporary wrapper leaves no bytes unwritten.
        DataOutputStream dataOutputStream = out instanceof DataOutputStream ? (DataOutputStream) out
                : new DataOutputStream(out);

        // The count comes first so the reader knows how many pairs follow; for example, two
        // entries are written as 2 and then two key/value pairs.
        dataOutputStream.writeInt(size());
        Iterator<String> keyIterator = keySet().iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            // writeUTF throws UTFDataFormatException when a key encodes to more than 65535 bytes.
            dataOutputStream.writeUTF(key.toString());
            ObjectStreamer.writeValue(dataOutputStream, get(key));
        }
    }

    public void readObject(InputStream in) throws IOException {
        DataInputStream dataInputStream = in instanceof DataInputStream ? (DataInputStream) in
                : new DataInputStream(in);

        int size = dataInputStream.readInt();
        // A count of -1 means no entries. writeObject never produces it because size() is never
        // negative, and any other negative count also skips the loop.
        if (size == -1) {
            return;
        }
        for (int i = 0; i < size; i++) {
            String key = dataInputStream.readUTF();
            Object val = ObjectStreamer.readValue(dataInputStream);
            // Null values are dropped, so the map never gains a key mapped to null from the
            // stream.
            if (null != val) {
                put(key, val);
            }
        }
    }
}
