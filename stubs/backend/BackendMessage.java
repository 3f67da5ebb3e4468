/*
 * STAND-IN, part of the backend stand-in: a message whose body is kept in memory. Sending hands
 * it to the backend's thread.
 */
package backend;

import com.zalnoren.mprm.net.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class BackendMessage implements Message {

    private final Backend backend;
    private final String type;
    private final boolean waitsForResponse;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(body);
    private DataInputStream in;

    BackendMessage(Backend backend, String type, boolean waitsForResponse) {
        this.backend = backend;
        this.type = type;
        this.waitsForResponse = waitsForResponse;
    }

    public String getType() {
        return type;
    }

    public DataOutputStream getOutput() {
        return out;
    }

    public DataInputStream getInput() {
        if (in == null) {
            in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        }
        return in;
    }

    public Message send() throws IOException {
        Future<Message> response = backend.submit(this);
        if (!waitsForResponse) {
            return null;
        }
        try {
            return response.get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void send(InputStream payload) throws IOException {
        try {
            payload.transferTo(body);
        } finally {
            payload.close();
        }
        send();
    }

    public void cancel() {
        body.reset();
    }
}
