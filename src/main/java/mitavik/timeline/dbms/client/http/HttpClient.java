/*
 * Sends GET, POST and PUT requests and retries server errors. Each request goes through send,
 * which builds a fresh HttpConnection for every attempt, up to RetryCount attempts. GET and POST
 * carry the stored token as a bearer header. PUT sends CSV with the caller's headers and no token.
 */
package mitavik.timeline.dbms.client.http;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpClient {
    final private static String APPLICATION_JSON = "application/json";
    final private static String TEXT_CSV = "text/csv";
    /**
     * Total number of attempts, not extra retries after the first.
     */
    final private static int RetryCount = 2;

    final private static String POST = "POST";
    final private static String PUT = "PUT";
    final private static String GET = "GET";

    private String token;
    private Logger logger;

    public HttpClient(String token) {
        this.token = token;
        this.logger = Logger.getLogger(HttpClient.class.getName());
    }

    public String get(URL url) throws IOException {
        logger.log(Level.INFO, String.format("Try to execute the get request by %s address...", url));

        return send(url, token, GET, null, null, null);
    }

    public String post(URL url, byte[] content) throws IOException {
        logger.log(Level.INFO, String.format("Try to execute the post request by %s address...", url));

        return send(url, token, POST, content, APPLICATION_JSON, null);
    }

    public String put(URL url, byte[] content, Map<String, String> headers) throws IOException {
        logger.log(Level.INFO, String.format("Try to execute the put request by %s address...", url));

        // Passing null for the token keeps the Authorization header off the request; the caller's
        // headers are added instead.
        return send(url, null, PUT, content, TEXT_CSV, headers);
    }

    private String send(URL url, String authenticationHeader, String method, byte[] content, String contentTypeHeader, Map<String, String> additionalHeaders) throws IOException {
        // Holds the last server error text so it can be thrown once every attempt has failed with
        // a 5xx code.
        String serverErrorText = "";
        for (int i = 0; i < RetryCount; i++) {
            // The builder writes the body while building, so each attempt resends the whole
            // content.
            try (HttpConnection connection =
                         new HttpConnection.Builder(url)
                                 .method(method)
                                 .content(content)
                                 .authenticationHeader(authenticationHeader)
                                 .contentTypeHeader(contentTypeHeader)
                                 .additionalHeaders(additionalHeaders)
                                 .build()) {
                logger.log(Level.INFO, "Try to connect...");
                if (!connection.connect()) {
                    // Codes 500 to 505 lead to another attempt; any other non-success status
                    // throws at once.
                    if (connection.hasServerError()) {
                        serverErrorText = connection.getError();
                        logger.log(Level.WARNING, String.format("Failed to execute '%s' method. %s.", url, serverErrorText));
                        continue;
                    }

                    throw new IllegalStateException(connection.getError());
                }

                logger.log(Level.INFO, "Try to get response...");
                return connection.getResponse();
            }
        }

        // Reached only when every attempt hit a server error. For example, two 503 replies throw
        // the error text of the second.
        throw new IllegalStateException(serverErrorText);
    }
}
