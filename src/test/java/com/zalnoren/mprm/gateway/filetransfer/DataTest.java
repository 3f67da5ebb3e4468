/*
 * Checks two data rules. A FileTransferTask holding a descriptor and both kinds of options is
 * written to FileDB and read back into an empty task, and it must compare equal. FileTransferID's
 * constructor must reject each of three bad argument rows with IllegalArgumentException.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.db.FileDB;
import com.zalnoren.mprm.data.filetransfer.FileDescriptor;
import com.zalnoren.mprm.data.filetransfer.FileTransferID;
import com.zalnoren.mprm.data.filetransfer.FileTransferOptions;
import com.zalnoren.mprm.data.filetransfer.FileTransferTask;
import com.zalnoren.mprm.data.filetransfer.ResumeOptions;
import com.zalnoren.mprm.data.filetransfer.RetryOptions;

import java.nio.file.Files;

import org.junit.Test;

public class DataTest {

    @Test
    public void taskWithOptionsRoundTripsThroughTheDB() throws Exception {
        // FileDB reads stub.db.dir in its field initializer, so the property has to be set before
        // the new FileDB() below; a fresh temporary folder keeps earlier runs' files out.
        System.setProperty("stub.db.dir", Files.createTempDirectory("db").toString());
        FileDescriptor fd = new FileDescriptor();
        fd.setFileType("logs");
        fd.setFileID("a.txt");
        fd.setTarget("/tmp/a.txt");
        fd.put(FileDescriptor.PERSISTENT, Boolean.TRUE);
        FileTransferOptions options = new FileTransferOptions();
        options.sync = true;
        options.retryOptions = new RetryOptions.Builder().enableRetries(true).expireTime(5L).build();
        options.resumeOptions = new ResumeOptions.Builder().enableRetries(true).expireTime(-1L).build();
        FileTransferTask task = new FileTransferTask(FileTransferID.DOWNLOAD, fd, options);

        FileDB db = new FileDB();
        String[] key = {"Downloads", "logs", "a.txt"};
        // FileDB URL-encodes each key part, which leaves these three unchanged, so the task is
        // written by its writeObject to the file Downloads/logs/a.txt under the temporary folder.
        db.setValue(key, task, (byte) 20);
        FileTransferTask read = new FileTransferTask();
        // getValue fills the empty task through its readObject from that file, and throws
        // IOException if setValue wrote nothing there.
        db.getValue(key, read);
        // assertEquals goes through FileTransferTask.equals, so this covers only what that method
        // compares.
        assertEquals(task, read);
    }

    @Test
    public void idNeedsAKnownTransferTypeAndNonBlankNames() {
        // Each row is transfer type, second name, third name: an unknown type 3, a blank second
        // name, and a null third name.
        String[][] invalid = {{"3", "logs", "a"}, {"1", " ", "a"}, {"2", "logs", null}};
        for (String[] args : invalid) {
            try {
                new FileTransferID(Integer.parseInt(args[0]), args[1], args[2]);
                // fail throws AssertionError, which the catch below does not take, so a row the
                // constructor accepts ends the test; String.join prints a null element as "null".
                fail(String.join(",", args));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
