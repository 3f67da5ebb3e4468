/*
 * Reads a string that may be null: a presence flag, then the string in modified UTF-8.
 */
package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.IOException;

public class StringStreamer {

    public static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
