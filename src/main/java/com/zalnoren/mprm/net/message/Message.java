/*
 * One message to or from the backend: a type and a body written to getOutput() or read from
 * getInput().
 */
package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface Message {

    String getType();

    DataOutputStream getOutput() throws IOException;

    DataInputStream getInput() throws IOException;

    /** Sends the message; returns the response when one is awaited, else null. */
    Message send() throws IOException;

    /** Sends the message with the rest of payload after the written body, and closes payload. */
    void send(InputStream payload) throws IOException;

    /** Drops a message that was not sent. */
    void cancel();
}
