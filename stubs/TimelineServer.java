/*
 * A stand-in for the Timeline server and for the upload URLs that it hands out, which can't be had
 * here. It is not the real service: it serves one repository from a JSON file, keeps the uploaded
 * files in memory, keeps each repository table as the CSV file OUT/<TableName>.csv and runs a
 * to-do list by logging it with the table's row count. It logs each request on standard output.
 *
 * Start: java -cp target/dbms-client.jar stubs/TimelineServer.java PORT CONFIG OUT
 * CONFIG: {"Token": "...", "Configuration": {RepositoryConfiguration}}, as in stubs/repository.json.
 */
import mitavik.timeline.dbms.client.models.ProcessingInfo;
import mitavik.timeline.dbms.client.models.ProcessingStatus;
import mitavik.timeline.dbms.client.models.RepositoryConfiguration;
import mitavik.timeline.dbms.client.models.ToDoList;
import mitavik.timeline.dbms.client.models.UploadData;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class TimelineServer {
    final private static String SignatureHeader = "X-Upload-Signature";
    final private static Gson gson = new Gson();

    private static String token;
    private static RepositoryConfiguration configuration;
    private static Path out;
    private static int port;
    // Upload key to the signature that its PUT must carry, and to the uploaded file.
    final private static Map<String, String> signatures = new HashMap<>();
    final private static Map<String, String> files = new HashMap<>();
    final private static Map<String, String> processings = new HashMap<>();

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        JsonObject config = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        token = config.get("Token").getAsString();
        configuration = gson.fromJson(config.get("Configuration"), RepositoryConfiguration.class);
        out = Files.createDirectories(Path.of(args[2]));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            try {
                handle(exchange, request);
            } catch (Exception ex) {
                respond(exchange, request, 500, ex.toString(), "");
            }
        });
        server.start();
        System.out.println("Timeline stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange, String request) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        if (request.startsWith("PUT /upload/")) {
            String key = path[1];
            String signature = exchange.getRequestHeaders().getFirst(SignatureHeader);
            if (!signatures.containsKey(key) || !signatures.get(key).equals(signature)) {
                respond(exchange, request, 403, "Forbidden: the upload signature does not match.", "");
                return;
            }
            files.put(key, body);
            respond(exchange, request, 200, "", String.format(" (%d rows)", readCsv(body).size() - 1));
            return;
        }

        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, request, 401, "Unauthorized: the repository token is not accepted.", "");
            return;
        }

        if (request.equals("GET /repository/configuration")) {
            respond(exchange, request, 200, gson.toJson(configuration), "");
        } else if (path.length == 3 && path[0].equals("repository") && path[1].equals(String.valueOf(configuration.RepositoryId))) {
            if (request.endsWith("/upload") && request.startsWith("GET ")) {
                UploadData data = new UploadData();
                data.Key = UUID.randomUUID().toString();
                data.Url = String.format("http://localhost:%d/upload/%s", port, data.Key);
                data.Headers = Map.of(SignatureHeader, UUID.randomUUID().toString());
                signatures.put(data.Key, data.Headers.get(SignatureHeader));
                respond(exchange, request, 200, gson.toJson(data), "");
            } else if (request.endsWith("/load") && request.startsWith("POST ")) {
                JsonObject load = JsonParser.parseString(body).getAsJsonObject();
                List<String> keys = new ArrayList<>();
                load.getAsJsonArray("FileKeys").forEach(key -> keys.add(key.getAsString()));
                process(exchange, request, load(keys, load.get("TableName").getAsString()));
            } else if (request.endsWith("/todolists") && request.startsWith("POST ")) {
                ToDoList toDoList = gson.fromJson(body, ToDoList.class);
                Path table = out.resolve(toDoList.TableName + ".csv");
                int rows = Files.exists(table) ? readCsv(Files.readString(table)).size() - 1 : 0;
                for (String name : toDoList.TodoLists)
                    System.out.printf("To-do list '%s' ran on table %s (%d rows)%n", name, toDoList.TableName, rows);
                process(exchange, request, "DONE");
            } else {
                respond(exchange, request, 404, "Not found.", "");
            }
        } else if (request.startsWith("GET /processing/") && path.length == 2 && processings.containsKey(path[1])) {
            ProcessingStatus status = new ProcessingStatus();
            status.Id = path[1];
            status.Status = processings.get(path[1]);
            respond(exchange, request, 200, gson.toJson(status), "");
        } else {
            respond(exchange, request, 404, "Not found.", "");
        }
    }

    /**
     * Appends the rows of every file to the table, creating it with the first file's header, or
     * appends nothing and gives ERROR when a key was never uploaded or a header differs.
     */
    private static String load(List<String> keys, String tableName) throws IOException {
        Path table = out.resolve(tableName + ".csv");
        List<String> header = Files.exists(table) ? readCsv(Files.readString(table)).get(0).toList() : null;
        List<CSVRecord> rows = new ArrayList<>();
        for (String key : keys) {
            if (!files.containsKey(key)) {
                System.out.printf("Load into %s: file %s was never uploaded%n", tableName, key);
                return "ERROR";
            }
            List<CSVRecord> records = readCsv(files.get(key));
            if (header == null)
                header = records.get(0).toList();
            if (!header.equals(records.get(0).toList())) {
                System.out.printf("Load into %s: the header of file %s differs from the table's %s%n", tableName, key, header);
                return "ERROR";
            }
            rows.addAll(records.subList(1, records.size()));
        }
        if (header == null)
            return "DONE";

        boolean created = !Files.exists(table);
        try (Writer writer = Files.newBufferedWriter(table, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180)) {
            if (created)
                printer.printRecord(header);
            for (CSVRecord row : rows)
                printer.printRecord(row.toList());
        }
        System.out.printf("Load into %s: %d rows from %d files%n", tableName, rows.size(), keys.size());
        return "DONE";
    }

    private static void process(HttpExchange exchange, String request, String status) throws IOException {
        ProcessingInfo info = new ProcessingInfo();
        info.ProcessingId = UUID.randomUUID().toString();
        processings.put(info.ProcessingId, status);
        respond(exchange, request, 200, gson.toJson(info), " (processing " + status + ")");
    }

    private static List<CSVRecord> readCsv(String text) throws IOException {
        return CSVFormat.RFC4180.parse(new StringReader(text)).getRecords();
    }

    private static void respond(HttpExchange exchange, String request, int code, String body, String detail) throws IOException {
        System.out.printf("%s -> %d%s%n", request, code, detail);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
