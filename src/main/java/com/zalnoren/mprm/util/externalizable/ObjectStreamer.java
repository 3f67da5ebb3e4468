/*
 * Writes and reads single values with a leading type code, so that a value read back has the
 * type it was written with. FileDescriptor stores its entries this way.
 */
package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjectStreamer {

    private static final int NULL = 0;
    private static final int STRING = 1;
    private static final int BOOLEAN = 2;

    public static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            out.writeUTF((String) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else {
            throw new IOException("Unsupported value type: " + value.getClass().getName());
        }
    }

    public static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case NULL:
                return null;
            case STRING:
                return in.readUTF();
            case BOOLEAN:
                return Boolean.valueOf(in.readBoolean());
            default:
                throw new IOException("Unknown value type: " + type);
        }
    }
}
