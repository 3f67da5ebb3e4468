/*
 * The response packet handed to MessageHandler.processMessage.
 */
package com.zalnoren.mprm.net.message;

public interface Packet {
}
