/*
 * Stream helpers for FileTransferManagerImpl.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferUtils {

    /** Closes both streams, either of which may be null, ignoring errors. */
    public static void close(DataInputStream in, DataOutputStream out) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Copies exactly length bytes; throws EOFException when the input ends before. */
    public static void copy(InputStream in, OutputStream out, long length, Log log) throws IOException {
        byte[] buffer = new byte[8192];
        long left = length;
        while (left > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException((length - left) + " of " + length + " bytes received");
            }
            out.write(buffer, 0, read);
            left -= read;
        }
        log.debug(length + " bytes copied", null);
    }

    /** Opens the file, positioned at startPosition. */
    public static FileInputStream getFileInputStream(File file, long startPosition) throws IOException {
        FileInputStream in = new FileInputStream(file);
        in.getChannel().position(startPosition);
        return in;
    }
}
