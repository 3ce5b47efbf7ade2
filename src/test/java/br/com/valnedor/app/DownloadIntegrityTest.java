/*
 * Pins the two rules of DownloadIntegrity: verify refuses a short file or a mismatched hash with a
 * fixed message, and retryDelay doubles from two seconds for three retries, then returns -1 to
 * stop.
 */
package br.com.valnedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class DownloadIntegrityTest {
    static final String HASH = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    /**
     * Passes only if verify throws an IOException with exactly this message. The AssertionError
     * from fail() is not an IOException, so it is never caught here.
     */
    static void refused(long received, long length, long range, String actual, String expected, String message) {
        try {
            DownloadIntegrity.verify(received, length, range, actual, expected);
            fail();
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void verifyChecksSizeAndHash() throws Exception {
        // The arguments are received, length, range, actual and expected. Zero bytes received,
        // fewer than length, or fewer than range each count as incomplete. The passing calls show
        // that hash case is ignored and that a null expected hash is accepted.
        refused(0, -1, 0, HASH, "", "Arquivo incompleto.");
        refused(4, 5, 0, HASH, "", "Arquivo incompleto.");
        refused(4, -1, 5, HASH, "", "Arquivo incompleto.");
        refused(4, 4, 4, HASH, HASH.replace('f', 'e'), "A integridade do arquivo não confere.");
        DownloadIntegrity.verify(4, -1, 0, HASH, HASH.toUpperCase());
        DownloadIntegrity.verify(4, 4, 4, HASH, null);
    }

    @Test
    public void retriesWaitTwoFourEightSecondsThenStop() {
        assertEquals(2000, DownloadIntegrity.retryDelay(0));
        assertEquals(4000, DownloadIntegrity.retryDelay(1));
        assertEquals(8000, DownloadIntegrity.retryDelay(2));
        assertEquals(-1, DownloadIntegrity.retryDelay(3));
    }
}
