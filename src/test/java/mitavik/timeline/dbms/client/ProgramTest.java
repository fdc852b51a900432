package mitavik.timeline.dbms.client;

import mitavik.timeline.dbms.client.infrastructure.Resources;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs Program against the stand-in from stubs/, started as README says, and H2 in memory.
 */
class ProgramTest {
    final private static String connectionString = "jdbc:h2:mem:timeline;DB_CLOSE_DELAY=-1";
    final private static Logger programLogger = Logger.getLogger(Program.class.getName());

    @TempDir
    Path dir;
    final private StringBuilder logs = new StringBuilder();

    @BeforeAll
    static void createTable() throws Exception {
        DriverManager.getConnection(connectionString, "sa", "").createStatement()
                .execute("CREATE TABLE sales AS SELECT X AS id, 'item ' || X AS name FROM SYSTEM_RANGE(1, 25000)");
    }

    /**
     * Starts the stand-in serving the query and to-do lists, runs Program with -d org.h2.Driver and
     * the given flags, and gives the requests that the stand-in logged.
     */
    private String run(String query, String todoLists, String... flags) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path config = Files.writeString(dir.resolve("config.json"), String.format(
                "{\"Token\": \"token\", \"Configuration\": {\"RepositoryId\": 1, \"ConnectionString\": \"%s\", \"UserName\": \"sa\", \"Password\": \"\", "
                        + "\"Query\": \"%s\", \"TableName\": \"sales\", \"TodoLists\": %s}}", connectionString, query, todoLists));
        Path log = dir.resolve("server.log");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stubs/TimelineServer.java", String.valueOf(port), config.toString(), dir.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        while (!Files.readString(log).contains("listening")) {
            assertTrue(server.isAlive(), Files.readString(log));
            Thread.sleep(100);
        }

        Handler handler = new Handler() {
            public void publish(LogRecord record) { logs.append(record.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        };
        programLogger.addHandler(handler);
        try {
            String[] args = {"-s", "http://localhost:" + port, "-t", "token", "-d", "org.h2.Driver"};
            Program.main(Stream.concat(Arrays.stream(args), Arrays.stream(flags)).toArray(String[]::new));
        } finally {
            programLogger.removeHandler(handler);
            server.destroy();
            server.waitFor();
        }
        String output = Files.readString(log);
        return output.substring(output.indexOf('\n') + 1);
    }

    @Test
    void withoutEulaOnlyPrintsTheWarning() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String requests;
        try {
            requests = run("SELECT * FROM sales", "[\"daily\"]");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains(Resources.getResourceString("AcceptEulaWarning")));
        assertEquals("", requests);
    }

    @Test
    void exportsRowsInFilesOfTenThousandAndRunsTodoLists() throws Exception {
        String requests = run("SELECT * FROM sales", "[\"daily\"]", "-a");
        assertEquals(3, Pattern.compile("PUT /upload/\\S+ -> 200").matcher(requests).results().count());
        assertEquals(25001, Files.readAllLines(dir.resolve("sales.csv")).size());
        assertTrue(requests.contains("To-do list 'daily' ran on table sales (25000 rows)"));
        assertFalse(logs.toString().contains("Error"));
    }

    @Test
    void emptyTodoListsLoadsAndWarns() throws Exception {
        String requests = run("SELECT * FROM sales WHERE id <= 10", "[]", "-a");
        assertTrue(requests.contains("POST /repository/1/load -> 200 (processing DONE)"));
        assertFalse(requests.contains("todolists"));
        assertTrue(logs.toString().contains("Todo list for 1 repository is empty."));
    }

    @Test
    void processingErrorIsLogged() throws Exception {
        Files.writeString(dir.resolve("sales.csv"), "OTHER\r\n1\r\n");
        String requests = run("SELECT * FROM sales WHERE id <= 10", "[\"daily\"]", "-a");
        Matcher processing = Pattern.compile("GET /processing/(\\S+)").matcher(requests);
        assertTrue(processing.find());
        assertTrue(logs.toString().contains(String.format(Resources.getResourceString("ProcessingException"), processing.group(1))));
        assertFalse(requests.contains("todolists"));
        assertEquals(2, Files.readAllLines(dir.resolve("sales.csv")).size());
    }
}
