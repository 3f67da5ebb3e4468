/*
 * Covers transfers asked for while the backend bundle is stopped. Each call throws IOException,
 * yet its task is stored in the DB under Uploads or Downloads plus type and id. When the backend
 * starts again the stored tasks run, each posts an event, and its DB entry is removed afterwards.
 * Across a full framework restart, only persistent tasks whose resume options have not expired
 * run; a transient task's entry is removed and an expired one's is kept.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import static com.zalnoren.mprm.gateway.filetransfer.Gateway.call;
import static com.zalnoren.mprm.gateway.filetransfer.Gateway.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class PendingTest {

    /** Calls the manager while the backend is stopped: the call fails, and a transfer stays pending. */
    private static void pending(Gateway gateway, String job, Object... args) throws Throwable {
        try {
            // The manager is looked up again on each call; fail's AssertionError is not caught
            // below, so a call that succeeds ends the test.
            call(gateway.manager(), job, args);
            fail();
        } catch (IOException expected) {
        }
    }

    private static Map<String, Object> upload(Gateway gateway, String id, boolean persistent) throws Exception {
        File file = new File(gateway.dir, "local/" + id);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "content of " + id);
        Map<String, Object> fd = gateway.descriptor("logs", id, file.getPath());
        // Marks the task as persistent or not; the restart test expects only persistent tasks to
        // run after the restart.
        fd.put("persistent", persistent);
        return fd;
    }

    @Test
    public void withoutConnectionListFailsAndTasksWaitForIt() throws Throwable {
        Gateway gateway = new Gateway();
        try {
            // Written before the backend is stopped, so the later download has a file to fetch.
            Files.writeString(new File(gateway.dir, "backend/logs/remote.txt").toPath(), "remote content");
            // Stopping this bundle unregisters the Connection and the CommunicationService, so the
            // manager's calls below fail.
            gateway.bundle("stub.backend").stop();
            pending(gateway, "listRemoteFiles", "logs");
            pending(gateway, "uploadFile", upload(gateway, "local.txt", true), null);
            File target = new File(gateway.dir, "local/remote.txt");
            pending(gateway, "downloadFile", gateway.descriptor("logs", "remote.txt", target.getPath()), null);
            // The DB files exist although each call threw, which shows the tasks were stored
            // before the failure.
            assertTrue(gateway.db("Uploads", "logs", "local.txt").isFile());
            assertTrue(gateway.db("Downloads", "logs", "remote.txt").isFile());

            // Starting the bundle registers the services again. The two events, one per task, may
            // arrive in either order, so each is only checked for having no error.
            gateway.bundle("stub.backend").start();
            assertNull(gateway.event().getProperty("error.message"));
            assertNull(gateway.event().getProperty("error.message"));
            assertEquals("content of local.txt", Files.readString(new File(gateway.dir, "backend/logs/local.txt").toPath()));
            assertEquals("remote content", Files.readString(target.toPath()));
            // The entry is removed after the event is posted, so the check waits instead of
            // testing at once.
            assertTrue(Gateway.gone(gateway.db("Uploads", "logs", "local.txt")));
            assertTrue(Gateway.gone(gateway.db("Downloads", "logs", "remote.txt")));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void afterARestartOnlyPersistentUnexpiredTasksRun() throws Throwable {
        Gateway gateway = new Gateway();
        // Stopped before any call, so all three uploads stay pending in the DB.
        gateway.bundle("stub.backend").stop();
        pending(gateway, "uploadFile", upload(gateway, "persistent.txt", true), null);
        pending(gateway, "uploadFile", upload(gateway, "transient.txt", false), null);
        Object options = gateway.create("com.zalnoren.mprm.data.filetransfer.FileTransferOptions");
        Object resume = gateway.create("com.zalnoren.mprm.data.filetransfer.ResumeOptions");
        set(resume, "expireTime", 1L);
        set(options, "resumeOptions", resume);
        // The third task is persistent but carries resume options with an expireTime of 1; after
        // the restart it must be neither run nor removed.
        pending(gateway, "uploadFile", upload(gateway, "expired.txt", true), options);
        // The DB files under dir survive this stop, and the assertions below expect the backend
        // bundle to be running again after start().
        gateway.stop();

        gateway.start();
        try {
            // Only the persistent, unexpired task posts an event, and it is the first one taken.
            assertEquals("persistent.txt", ((Map<?, ?>) gateway.event().getProperty("file.descriptor")).get("file.id"));
            File backend = new File(gateway.dir, "backend/logs");
            assertTrue(new File(backend, "persistent.txt").isFile());
            assertFalse(new File(backend, "transient.txt").exists());
            assertFalse(new File(backend, "expired.txt").exists());
            // The transient task's entry is removed without an upload, while the expired task's
            // entry is left in place.
            assertTrue(Gateway.gone(gateway.db("Uploads", "logs", "transient.txt")));
            assertTrue(gateway.db("Uploads", "logs", "expired.txt").isFile());
        } finally {
            gateway.stop();
        }
    }
}
