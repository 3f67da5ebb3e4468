/*
 * Receives the messages of the types it is registered for with a CommunicationService.
 */
package com.zalnoren.mprm.net.message;

public interface MessageHandler {

    void processMessage(Connection connection, Message message, Packet response);

    void openChannel(Connection connection, Channel channel);
}
