/*
 * Checks a finished transfer's size and SHA-256 against expected values, and computes the wait
 * between automatic retry attempts.
 */
package br.com.valnedor.app;

import java.io.IOException;

final class DownloadIntegrity {
    static void verify(long received, long contentLength, long advertisedLength,
                       String actualHash, String expectedHash) throws IOException {
        if (received == 0
                || (contentLength > 0 && received != contentLength)
                || (advertisedLength > 0 && received != advertisedLength)) {
            throw new IOException("Arquivo incompleto.");
        }
        if (expectedHash != null && !expectedHash.isEmpty()
                && !actualHash.equalsIgnoreCase(expectedHash)) {
            throw new IOException("A integridade do arquivo não confere.");
        }
    }

    static long retryDelay(int attempt) {
        // Attempts 0, 1 and 2 wait 2, 4 and 8 seconds; attempt 3 or more returns -1, meaning no
        // further retry.
        return attempt >= 3 ? -1 : (1L << attempt) * 2000L;
    }
}
