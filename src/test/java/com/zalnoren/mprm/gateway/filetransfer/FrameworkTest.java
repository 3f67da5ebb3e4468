/*
 * Starts the gateway, finds a FileTransferManager service, stops only the filetransfer bundle, and
 * checks that the service is then gone.
 */
package com.zalnoren.mprm.gateway.filetransfer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrameworkTest {

    @Test
    public void serviceIsRegisteredWhileTheBundleRuns() throws Exception {
        Gateway gateway = new Gateway();
        try {
            assertNotNull(gateway.manager());
            gateway.bundle("com.zalnoren.mprm.gateway.filetransfer").stop();
            assertNull(gateway.manager());
        } finally {
            gateway.stop();
        }
    }
}
