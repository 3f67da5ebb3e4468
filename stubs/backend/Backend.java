/*
 * STAND-IN for the backend server and the gateway's communication layer, which cannot be had.
 * Its bundle registers one object as the Connection and the CommunicationService. Each request
 * is answered on the backend's own thread from the files under the folder named by the system
 * property stub.backend.dir (default "backend"), one subfolder per file type; a type without a
 * subfolder is unknown. Answers reach the registered MessageHandlers through processMessage.
 */
package backend;

import com.zalnoren.mprm.data.filetransfer.FileDescriptor;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Backend implements BundleActivator, Connection, CommunicationService {

    private static final String PREFIX = "mprm.filetransfer.";

    private final File root = new File(System.getProperty("stub.backend.dir", "backend"));
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private ExecutorService worker;
    private ServiceRegistration<?> communicationReg;
    private ServiceRegistration<?> connectionReg;

    public void start(BundleContext bc) {
        worker = Executors.newSingleThreadExecutor();
        // The handlers register with the CommunicationService before the Connection appears,
        // since the Connection starts the pending transfers.
        communicationReg = bc.registerService(CommunicationService.class.getName(), this, null);
        connectionReg = bc.registerService(Connection.class.getName(), this, null);
    }

    public void stop(BundleContext bc) {
        connectionReg.unregister();
        communicationReg.unregister();
        worker.shutdownNow();
    }

    public Message createMessage(String type, boolean waitsForResponse) {
        return new BackendMessage(this, type, waitsForResponse);
    }

    public void registerMessageHandler(MessageHandler handler, String[] messageTypes) {
        for (String type : messageTypes) {
            handlers.put(type, handler);
        }
    }

    public void unregisterMessageHandler(MessageHandler handler) {
        handlers.values().remove(handler);
    }

    Future<Message> submit(BackendMessage request) {
        return worker.submit(() -> answer(request));
    }

    private Message answer(BackendMessage request) throws IOException {
        String type = request.getType().substring(PREFIX.length());
        DataInputStream in = request.getInput();
        if (type.equals("download.ok")) {
            boolean ok = in.readBoolean();
            System.out.println("[backend] download.ok " + ok + (ok ? "" : " " + in.readUTF()));
            return null;
        }
        in.readByte();
        if (type.equals("list.files")) {
            String[] names = new File(root, in.readUTF()).list();
            BackendMessage reply = new BackendMessage(this, request.getType(), false);
            DataOutputStream out = reply.getOutput();
            out.writeInt(names == null ? -1 : names.length);
            for (int i = 0; names != null && i < names.length; i++) {
                out.writeBoolean(true);
                out.writeUTF(names[i]);
            }
            return reply;
        }
        FileDescriptor fd = new FileDescriptor();
        fd.readObject(in);
        File folder = new File(root, fd.getFileType());
        File file = new File(folder, fd.getFileID());
        BackendMessage reply;
        if (type.equals("upload.req")) {
            reply = new BackendMessage(this, PREFIX + "upload.res", false);
            fd.writeObject(reply.getOutput());
            reply.getOutput().writeLong(file.length());
        } else if (type.equals("upload.bytes")) {
            long lastModified = in.readLong();
            long size = in.readLong();
            reply = new BackendMessage(this, PREFIX + "upload.ok", false);
            DataOutputStream out = reply.getOutput();
            out.writeUTF(fd.getFileType());
            out.writeUTF(fd.getFileID());
            if (!folder.isDirectory()) {
                out.writeBoolean(false);
                out.writeUTF("Unknown file type: " + fd.getFileType());
            } else {
                try (OutputStream fileOut = new FileOutputStream(file, true)) {
                    fileOut.write(in.readNBytes((int) size));
                }
                file.setLastModified(lastModified);
                out.writeBoolean(true);
            }
        } else if (type.equals("download.req")) {
            long start = in.readLong();
            reply = new BackendMessage(this, PREFIX + (folder.isDirectory() ? "download.bytes" : "download.error"), false);
            DataOutputStream out = reply.getOutput();
            out.writeUTF(fd.getFileType());
            out.writeUTF(fd.getFileID());
            if (!folder.isDirectory()) {
                out.writeUTF("Unknown file type: " + fd.getFileType());
            } else if (!file.isFile()) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeLong(file.lastModified());
                out.writeLong(file.length() - start);
                try (FileInputStream fileIn = new FileInputStream(file)) {
                    fileIn.getChannel().position(start);
                    fileIn.transferTo(out);
                }
            }
        } else {
            throw new IOException("Unknown request " + request.getType());
        }
        MessageHandler handler = handlers.get(reply.getType());
        if (handler != null) {
            handler.processMessage(this, reply, null);
        }
        return null;
    }
}
