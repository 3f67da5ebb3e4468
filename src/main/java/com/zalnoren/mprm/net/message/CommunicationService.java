/*
 * Hands the messages that arrive from the backend to the handlers registered for their types.
 */
package com.zalnoren.mprm.net.message;

public interface CommunicationService {

    void registerMessageHandler(MessageHandler handler, String[] messageTypes);

    void unregisterMessageHandler(MessageHandler handler);
}
