/*
 * STAND-IN for the gateway platform's Externalizable interface, which cannot be had: an object
 * that writes itself to a stream and reads itself back.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {

    void writeObject(OutputStream out) throws Exception;

    void readObject(InputStream in) throws Exception;
}
