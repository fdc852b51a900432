/*
 * Checks HttpClient's retries against a JDK HttpServer on a free local port: after a 503 the
 * request is sent again and the second body returned, while a 404 throws IllegalStateException at
 * once, with the server's body in its message.
 */
package mitavik.timeline.dbms.client.http;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {
    /**
     * Answers with the first code, then with 200; counts the requests.
     */
    private static URL serve(HttpServer server, String path, int code, String body, AtomicInteger calls) throws Exception {
        // The handler runs on the server's threads, hence an AtomicInteger; getAndIncrement gives
        // the count before adding one, so only the first request gets code and body, and every
        // later one gets 200 and ok.
        server.createContext(path, exchange -> {
            boolean first = calls.getAndIncrement() == 0;
            byte[] bytes = (first ? body : "ok").getBytes();
            exchange.sendResponseHeaders(first ? code : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The port is read back from the server, which was bound to port 0.
        return new URL("http://localhost:" + server.getAddress().getPort() + path);
    }

    @Test
    void retriesServerErrorOnceAndFailsAtOnceOnClientError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        try {
            HttpClient client = new HttpClient("token");
            AtomicInteger flakyCalls = new AtomicInteger();
            assertEquals("ok", client.get(serve(server, "/flaky", 503, "busy", flakyCalls)));
            assertEquals(2, flakyCalls.get());

            AtomicInteger missingCalls = new AtomicInteger();
            URL missing = serve(server, "/missing", 404, "no such repository", missingCalls);
            IllegalStateException ex = assertThrows(IllegalStateException.class, () -> client.get(missing));
            assertTrue(ex.getMessage().contains("no such repository"), ex.getMessage());
            assertEquals(1, missingCalls.get());
        } finally {
            server.stop(0);
        }
    }
}
