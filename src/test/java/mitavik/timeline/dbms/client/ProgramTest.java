/*
 * Runs Program end to end as a child process, with the TimelineServer from stubs as a second
 * process and an H2 file database of 25000 sales rows. Each test calls run, which keeps the
 * client's standard output, standard error and exit status in fields and returns the requests the
 * server logged. The server writes loaded tables as CSV files into the test's directory, where the
 * tests count rows.
 */
package mitavik.timeline.dbms.client;

import mitavik.timeline.dbms.client.infrastructure.Resources;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs Program in its own process against the stand-in from stubs/, started as README says, and an
 * H2 database file.
 */
class ProgramTest {
    final private static String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static String connectionString;

    /**
     * A fresh directory for each test holds the config, both logs and the tables, so one test's
     * sales.csv never reaches another.
     */
    @TempDir
    Path dir;
    private String logs;
    private String printed;
    private int exitCode;

    @BeforeAll
    static void createTable(@TempDir Path databaseDir) throws Exception {
        // A file database, not jdbc:h2:mem:, because an in-memory one is private to this JVM and
        // the client process must open the same table.
        connectionString = "jdbc:h2:" + databaseDir.resolve("timeline");
        try (Connection connection = DriverManager.getConnection(connectionString, "sa", "")) {
            connection.createStatement()
                    .execute("CREATE TABLE sales AS SELECT X AS id, 'item ' || X AS name FROM SYSTEM_RANGE(1, 25000)");
        }
    }

    /**
     * Starts the stand-in serving the query and to-do lists, runs Program with -d org.h2.Driver and
     * the given flags, keeps its log, output and exit status, and gives the requests that the
     * stand-in logged.
     */
    private String run(String query, String todoLists, String... flags) throws Exception {
        int port;
        // Port 0 asks the system for a free port, and closing the socket frees it for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = Files.writeString(dir.resolve("config.json"), String.format(
                "{\"Token\": \"token\", \"Configuration\": {\"RepositoryId\": 1, \"ConnectionString\": \"%s\", \"UserName\": \"sa\", \"Password\": \"\", "
                        + "\"Query\": \"%s\", \"TableName\": \"sales\", \"TodoLists\": %s}}", connectionString, query, todoLists));
        Path log = dir.resolve("server.log");
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/TimelineServer.java", String.valueOf(port), config.toString(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Waits in 100 ms steps for the listening line; if the server exits first, the assertion
        // fails and shows its log.
        while (!Files.readString(log).contains("listening")) {
            assertTrue(server.isAlive(), Files.readString(log));
            Thread.sleep(100);
        }

        Path clientLog = dir.resolve("client.log");
        try {
            String[] args = {java, "-cp", System.getProperty("java.class.path"), Program.class.getName(),
                    "-s", "http://localhost:" + port, "-t", "token", "-d", "org.h2.Driver"};
            Process client = new ProcessBuilder(Stream.concat(Arrays.stream(args), Arrays.stream(flags)).toArray(String[]::new))
                    .redirectError(clientLog.toFile()).start();
            // Output is read to its end before waitFor, so the child never blocks on a full pipe.
            printed = new String(client.getInputStream().readAllBytes());
            exitCode = client.waitFor();
            logs = Files.readString(clientLog);
        } finally {
            // In finally so the server stops even when the client run fails.
            server.destroy();
            server.waitFor();
        }
        String output = Files.readString(log);
        // Drops the listening line, so a run with no requests gives an empty string.
        return output.substring(output.indexOf('\n') + 1);
    }

    @Test
    void withoutEulaOnlyPrintsTheWarning() throws Exception {
        String requests = run("SELECT * FROM sales", "[\"daily\"]");
        assertTrue(printed.contains(Resources.getResourceString("AcceptEulaWarning")));
        assertEquals("", requests);
    }

    @Test
    void exportsRowsInFilesOfTenThousandAndRunsTodoLists() throws Exception {
        // 25000 rows in batches of 10000 upload 10000, 10000 and 5000 rows, three PUTs; the table
        // file holds them plus one header line, 25001 lines.
        String requests = run("SELECT * FROM sales", "[\"daily\"]", "-a");
        assertEquals(3, Pattern.compile("PUT /upload/\\S+ -> 200").matcher(requests).results().count());
        assertEquals(25001, Files.readAllLines(dir.resolve("sales.csv")).size());
        assertTrue(requests.contains("To-do list 'daily' ran on table sales (25000 rows)"));
        assertFalse(logs.contains("Error"));
        assertEquals(0, exitCode);
    }

    @Test
    void emptyTodoListsLoadsAndWarns() throws Exception {
        String requests = run("SELECT * FROM sales WHERE id <= 10", "[]", "-a");
        assertTrue(requests.contains("POST /repository/1/load -> 200 (processing DONE)"));
        assertFalse(requests.contains("todolists"));
        assertTrue(logs.contains("Todo list for 1 repository is empty."));
    }

    @Test
    void processingErrorIsLogged() throws Exception {
        // A table file whose header differs from the query's makes the server's load answer ERROR,
        // so nothing is appended, the file keeps its two lines and no to-do list runs.
        Files.writeString(dir.resolve("sales.csv"), "OTHER\r\n1\r\n");
        String requests = run("SELECT * FROM sales WHERE id <= 10", "[\"daily\"]", "-a");
        Matcher processing = Pattern.compile("GET /processing/(\\S+)").matcher(requests);
        assertTrue(processing.find());
        assertTrue(logs.contains(String.format(Resources.getResourceString("ProcessingException"), processing.group(1))));
        assertFalse(requests.contains("todolists"));
        assertEquals(2, Files.readAllLines(dir.resolve("sales.csv")).size());
        assertEquals(1, exitCode);
    }
}
