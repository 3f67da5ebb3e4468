/*
 * Receives file-transfer messages from a communication service and hands each recognised message
 * type to the owning manager. The constructor first registers as an OSGi service listener for the
 * communication service. It then looks up any service that is already present and, if one is
 * found, registers itself for the four message types. A service that appears later reaches it
 * through serviceChanged. The cs field is shared by the constructor, serviceChanged, destroy and
 * registerMessageHandler.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * MessageHandler for filetransfer messages received from devices
 */
public class FileTransferMessageHandler implements MessageHandler, ServiceListener {
	// the communication service
	private CommunicationService cs;

	private final FileTransferManagerImpl manager;
	
	/**
	 * constructor for the FileTransferMessageHandler
	 * @param manager FileTransferManagerImpl, the owner of this message handler
	 */
	public FileTransferMessageHandler(FileTransferManagerImpl manager) {
		this.manager = manager;
		try {// search for communication service to use
			// The listener is added before the direct lookup below, so a communication service
			// registered after that lookup is still reported through serviceChanged.
			manager.getBundleContext().addServiceListener(this, "(objectClass=" + CommunicationService.class.getName() + ")");
		} catch (InvalidSyntaxException e) {
			// The filter is built from a class name; if its syntax is rejected, the error is only
			// logged and the constructor goes on to the direct lookup.
			manager.getLog().error(e.getMessage(), e);
		}

		ServiceReference csRef = manager.getBundleContext().getServiceReference(CommunicationService.class.getName());

		// The reference is null when no communication service is registered yet; the handler then
		// waits for a REGISTERED event.
		if (csRef != null) {
			cs = (CommunicationService) manager.getBundleContext().getService(csRef);
			registerMessageHandler();
		}
	}

	/* (non Javadoc) 
	 * @see MessageHandler#processMessage(Connection, Message, Packet)
	 */
	public void processMessage(Connection connection, Message message, Packet response) {
		try {
			// Each type string matches one of the four registered in registerMessageHandler; any
			// other type is ignored. Exceptions thrown by the manager are logged here and are not
			// passed back to the caller.
			if (message.getType().equals("mprm.filetransfer.upload.res")) {
				manager.uploadResponseReceived(message);
			} else if (message.getType().equals("mprm.filetransfer.upload.ok")) {
				manager.uploadConfirmationReceived(message);
			} else if (message.getType().equals("mprm.filetransfer.download.bytes")) {
				manager.asyncDownloadPayloadReceived(message);
			} else if (message.getType().equals("mprm.filetransfer.download.error")) {
				manager.fileDownloadErrorReceived(message);
			}
		} catch (Exception e) {
			manager.getLog().error(e.getMessage(), e);
		}
	}

	/* (non Javadoc) 
	 * @see MessageHandler#openChannel(Connection, Channel)
	 */
	public void openChannel(Connection connection, Channel channel) {
		// do nothing
	}

	/**
	 * cleans up all resources, references etc. used by this message handler
	 */
	public void destroy() {
		manager.getBundleContext().removeServiceListener(this);
		// cs is null when no service was ever found, or after an UNREGISTERING event cleared it.
		if (cs != null)
			cs.unregisterMessageHandler(this);
	}

	/* (non Javadoc) 
	 * @see ServiceListener#serviceChanged(ServiceEvent)
	 */
	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		// objectClass holds every interface name the service was registered under, so the loop
		// checks each one for CommunicationService.
		String[] classNames = (String[]) ref.getProperty("objectClass");

		for (int i = 0; i < classNames.length; i++) {
			switch (event.getType()) {
				case (ServiceEvent.REGISTERED) :
					if (classNames[i].equals(CommunicationService.class.getName())) {
						cs = (CommunicationService) manager.getBundleContext().getService(event.getServiceReference());
						registerMessageHandler();
					}
					break;
				// Other event types, such as MODIFIED, match no case and leave cs unchanged.
				case (ServiceEvent.UNREGISTERING) :
					if (classNames[i].equals(CommunicationService.class.getName())) {
						// Clearing the field makes destroy skip the unregister call on a service
						// that is going away.
						cs = null;
					}
					break;
			}
		}
	}

	/**
	 * sets this messge handler to handle filetransfer messages from communication service
	 */
	private void registerMessageHandler() {
		if (cs == null)
			return;
		// These four types are exactly the ones processMessage dispatches to the manager.
		cs.registerMessageHandler(this, new String[]{"mprm.filetransfer.download.bytes",
														"mprm.filetransfer.download.error",
														"mprm.filetransfer.upload.res",
														"mprm.filetransfer.upload.ok"});
	}
}
