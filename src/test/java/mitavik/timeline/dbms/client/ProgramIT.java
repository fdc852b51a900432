/*
 * Runs the built jar with the java binary of the current JVM, leaving out -t, and expects the
 * usage text, a missing-option message and exit status 1.
 */
package mitavik.timeline.dbms.client;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the packaged jar, so it runs after packaging.
 */
class ProgramIT {
    @Test
    void missingOptionPrintsUsageAndExitsWithOne() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "target/dbms-client.jar", "-s", "http://localhost:8080").redirectErrorStream(true).start();
        // Standard error is merged into this stream, which is read to its end before waitFor.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing required option: t"));
        assertTrue(output.contains("usage: dbms-client"));
    }
}
