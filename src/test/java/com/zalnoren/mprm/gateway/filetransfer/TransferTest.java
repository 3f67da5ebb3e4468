/*
 * Runs uploads, downloads and listings against one Gateway shared by the whole class, with the
 * backend running. Most cases read the next event and check its topic mprm/file/upload/finished or
 * mprm/file/download/finished, the file.id in its descriptor, and its error.message. They also
 * check the files that end up under backend/, downloads/ or local/ and, for failed tasks, that no
 * DB entry is left.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import static com.zalnoren.mprm.gateway.filetransfer.Gateway.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.event.Event;

public class TransferTest {

    /**
     * Shared by every test, so a test that stopped a bundle or the framework would break the tests
     * after it.
     */
    private static Gateway gateway;
    /**
     * Looked up once in start(), so every test calls the same service object.
     */
    private static Object manager;

    @BeforeClass
    public static void start() throws Exception {
        gateway = new Gateway();
        manager = gateway.manager();
    }

    @AfterClass
    public static void stop() throws Exception {
        gateway.stop();
    }

    @Before
    public void clearEvents() {
        // Drops events left by earlier tests, so finished() reads this test's event.
        gateway.events.clear();
    }

    /**
     * Paths are relative to the gateway folder; parent folders are created and any existing file
     * is overwritten.
     */
    private File file(String path, String content) throws IOException {
        File file = new File(gateway.dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** The next event, checked for its topic and file id; returns its error message. */
    private Object finished(String topic, String fileID) throws Exception {
        // event() gives null after 10 seconds without an event, and the getTopic call then fails
        // with NullPointerException.
        Event event = gateway.event();
        assertEquals("mprm/file/" + topic + "/finished", event.getTopic());
        assertEquals(fileID, ((Map<?, ?>) event.getProperty("file.descriptor")).get("file.id"));
        return event.getProperty("error.message");
    }

    @Test
    public void uploadSendsTheFile() throws Throwable {
        call(manager, "uploadFile", "logs", "up.txt", file("local/up.txt", "uploaded bytes"), true);
        assertNull(finished("upload", "up.txt"));
        assertEquals("uploaded bytes", read(new File(gateway.dir, "backend/logs/up.txt")));
    }

    @Test
    public void uploadSendsOnlyThePartTheBackendLacks() throws Throwable {
        file("backend/logs/part.txt", "hello ");
        // The backend already holds the first 6 bytes, "hello ". Backend appends what an upload
        // sends, so the result "hello world" shows that only the remaining 5 bytes, "world", were
        // sent; a full resend would leave "hello hello world".
        call(manager, "uploadFile", "logs", "part.txt", file("local/part.txt", "hello world"), true);
        assertNull(finished("upload", "part.txt"));
        assertEquals("hello world", read(new File(gateway.dir, "backend/logs/part.txt")));
    }

    @Test
    public void downloadWithoutTargetGoesToTheDownloadFolder() throws Throwable {
        file("backend/logs/down.txt", "downloaded bytes");
        // Created through the bundle's class loader, so the manager accepts it; its fields keep
        // their default values.
        Object options = gateway.create("com.zalnoren.mprm.data.filetransfer.FileTransferOptions");
        // With no target in the descriptor, the file lands in downloads/, the folder Gateway set
        // in prm.filetransfer.download.dir.
        call(manager, "downloadFile", gateway.descriptor("logs", "down.txt", null), options);
        assertNull(finished("download", "down.txt"));
        assertEquals("downloaded bytes", read(new File(gateway.dir, "downloads/down.txt")));
    }

    @Test
    public void listGivesTheNamesOfAType() throws Throwable {
        // The listed folder exists only once these files are written, which makes listed a known
        // type.
        file("backend/listed/one.txt", "1");
        file("backend/listed/two.txt", "2");
        String[] names = (String[]) call(manager, "listRemoteFiles", "listed");
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"one.txt", "two.txt"}, names);
        // Without a folder for the type, Backend sends a count of -1, and the manager answers
        // null.
        assertNull(call(manager, "listRemoteFiles", "unknown"));
    }

    @Test
    public void uploadOfAMissingFileFinishesWithAnError() throws Throwable {
        call(manager, "uploadFile", "logs", "missing.txt", new File(gateway.dir, "local/missing.txt"), false);
        assertTrue(finished("upload", "missing.txt").toString().contains("does not exist"));
        // The failed task leaves no DB entry behind.
        assertFalse(gateway.db("Uploads", "logs", "missing.txt").exists());
    }

    @Test
    public void downloadOfAnUnknownIdEndsTheTask() throws Throwable {
        File target = new File(gateway.dir, "local/unknown.txt");
        // No event is read here; the checks are that the task's DB entry is gone and that no
        // target file was created.
        call(manager, "downloadFile", "logs", "unknown.txt", target, true);
        assertFalse(gateway.db("Downloads", "logs", "unknown.txt").exists());
        assertFalse(target.exists());
    }

    @Test
    public void backendErrorsFinishWithTheirText() throws Throwable {
        // nosuchtype has no folder under backend, so Backend answers a download with
        // download.error and an upload with a false flag, both carrying this text; it must reach
        // error.message unchanged.
        call(manager, "downloadFile", "nosuchtype", "a.txt", new File(gateway.dir, "local/a.txt"), false);
        assertEquals("Unknown file type: nosuchtype", finished("download", "a.txt"));
        call(manager, "uploadFile", "nosuchtype", "b.txt", file("local/b.txt", "b"), false);
        assertEquals("Unknown file type: nosuchtype", finished("upload", "b.txt"));
    }
}
