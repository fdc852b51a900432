/*
 * Wraps one HttpURLConnection built by the nested Builder, which sets the method and headers and
 * writes any body before handing the connection over. Callers then call connect to learn whether
 * the status was a success and read either getResponse or getError; close disconnects. The private
 * constructor leaves Builder as the only way to create one.
 */
package mitavik.timeline.dbms.client.http;

import mitavik.timeline.dbms.client.infrastructure.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpConnection implements AutoCloseable {
    private HttpURLConnection connection;

    public boolean connect() throws IOException {
        // getResponseCode sends the request and waits for the reply if that has not happened yet,
        // so the exchange happens here. Codes 200 to 206 count as success.
        int code = connection.getResponseCode();
        return code >= 200 && code <= 206;
    }

    public boolean hasServerError() throws IOException {
        // Only codes 500 to 505 count as server errors; HttpClient fails at once on any other 5xx
        // code.
        int code = connection.getResponseCode();
        return code >= 500 && code <= 505;
    }

    public String getResponse() throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            StringBuffer response = new StringBuffer();
            String inputLine;

            // readLine strips line endings, so the lines are joined without separators.
            while ((inputLine = reader.readLine()) != null)
                response.append(inputLine);

            return response.toString();
        }
    }

    public String getError() throws IOException {
        try (InputStream errorStream = connection.getErrorStream()) {
            // Without an error body, the message is built from the status code and the reason
            // phrase.
            if (errorStream == null)
                return String.format(
                        Resources.getResourceString("ErrorHttpConnectionWithoutDetailsMessage"),
                        connection.getResponseCode(),
                        connection.getResponseMessage()
                );

            // available() may be 0 before the body has arrived, so the whole body is read.
            String errorMessage = new String(errorStream.readAllBytes());
            // The body is decoded with the platform default charset; the format takes body, reason
            // phrase and code in that order.
            return String.format(
                    Resources.getResourceString("ErrorHttpConnectionMessage"), errorMessage, connection.getResponseMessage(), connection.getResponseCode());
        }
    }

    private HttpConnection() {}

    @Override
    public void close(){
        // Clearing the field makes a second close do nothing.
        if(connection != null ) {
            connection.disconnect();
            connection = null;
        }
    }

    public static class Builder {
        private byte[] content;
        private URL url;
        private String method;
        private String contentTypeHeader;
        private String authenticationHeader;
        private Map<String, String> additionalHeaders;

        public Builder(URL url) {
            this.url = url;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder contentTypeHeader(String header) {
            contentTypeHeader = header;
            return this;
        }

        public Builder content(byte[] content) {
            this.content = content;
            return this;
        }

        public Builder authenticationHeader(String header) {
            authenticationHeader = header;
            return this;
        }

        public Builder additionalHeaders(Map<String, String> headers) {
            additionalHeaders = headers;
            return this;
        }

        public HttpConnection build() throws IOException {
            HttpConnection httpConnection = new HttpConnection();

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // setRequestMethod throws ProtocolException for a method HttpURLConnection does not
            // support.
            connection.setRequestMethod(method);

            if (contentTypeHeader != null)
                connection.setRequestProperty("Content-Type", contentTypeHeader);

            if (authenticationHeader != null)
                connection.setRequestProperty("Authorization", "Bearer " + authenticationHeader);

            if(additionalHeaders != null && !additionalHeaders.isEmpty())
                for (Map.Entry<String, String> entry : additionalHeaders.entrySet())
                    connection.setRequestProperty(entry.getKey(), entry.getValue());

            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Opening the output stream connects, so every request property must already be set at
            // this point.
            if (content != null){
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(content);
                }
                catch (IOException ex) {
                    // No HttpConnection is returned when the write fails, so the connection is
                    // disconnected here because no caller could close it.
                    connection.disconnect();
                    throw ex;
                }
            }

            httpConnection.connection = connection;
            return httpConnection;
        }
    }
}
