/*
 * Checks single-instance registration: the first call binds the loopback port and returns true,
 * and a second call in the same JVM finds the port taken, returns false and must reach the
 * listener within five seconds.
 */
package ocr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApplicationInstanceManagerTest {

    @Test
    void aSecondInstanceIsRefusedAndTheFirstIsTold() throws Exception {
        CountDownLatch told = new CountDownLatch(1);
        assertTrue(ApplicationInstanceManager.registerInstance());
        // Setting the listener after the first registration still works, because each accepted
        // connection reads the static listener field only when it arrives.
        ApplicationInstanceManager.setApplicationInstanceListener(told::countDown);

        assertFalse(ApplicationInstanceManager.registerInstance());
        assertTrue(told.await(5, TimeUnit.SECONDS));
    }
}
