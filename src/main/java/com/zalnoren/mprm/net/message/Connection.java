/*
 * A connection to the backend, registered as an OSGi service. Messages to the backend are made
 * here.
 */
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {

    /**
     * Creates a message of the given type; when waitsForResponse is true, send() returns the
     * backend's answer.
     */
    Message createMessage(String type, boolean waitsForResponse) throws IOException;
}
