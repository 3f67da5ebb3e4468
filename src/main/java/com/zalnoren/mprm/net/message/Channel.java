/*
 * A channel opened on a connection; handed to MessageHandler.openChannel.
 */
package com.zalnoren.mprm.net.message;

public interface Channel {
}
