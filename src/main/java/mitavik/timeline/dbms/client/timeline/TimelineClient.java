/*
 * Calls the Timeline server's JSON API: get and post append a path to serverUrl, send it through
 * one HttpClient built with the token, and use Gson to turn bodies into UTF-8 JSON and answers
 * into the models. Both POST calls give a ProcessingInfo whose ProcessingId getProcessingStatus
 * looks up. uploadFileToS3 instead PUTs raw bytes to a full URL, such as one from getUploadData,
 * with the headers given.
 */
package mitavik.timeline.dbms.client.timeline;

import mitavik.timeline.dbms.client.http.HttpClient;
import mitavik.timeline.dbms.client.models.ProcessingInfo;
import mitavik.timeline.dbms.client.models.ProcessingStatus;
import mitavik.timeline.dbms.client.models.RepositoryConfiguration;
import mitavik.timeline.dbms.client.models.ToDoList;
import mitavik.timeline.dbms.client.models.UploadData;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * The Timeline server's JSON API, over HttpClient.
 */
public class TimelineClient {
    final private static Gson gson = new Gson();

    final private String serverUrl;
    final private HttpClient client;

    public TimelineClient(String serverUrl, String token) {
        this.serverUrl = serverUrl;
        this.client = new HttpClient(token);
    }

    public RepositoryConfiguration getRepositoryConfiguration() throws IOException {
        return get("/repository/configuration", RepositoryConfiguration.class);
    }

    public UploadData getUploadData(long repositoryId) throws IOException {
        return get(String.format("/repository/%d/upload", repositoryId), UploadData.class);
    }

    public void uploadFileToS3(String url, byte[] data, Map<String, String> headers) throws IOException {
        client.put(new URL(url), data, headers);
    }

    public ProcessingInfo loadFileIntoRepositoryTable(long repositoryId, List<String> fileKeys, String tableName) throws IOException {
        // Map.of throws NullPointerException on a null tableName and fixes no key order, so
        // FileKeys and TableName may come in either order in the JSON.
        return post(String.format("/repository/%d/load", repositoryId), Map.of("FileKeys", fileKeys, "TableName", tableName));
    }

    public ProcessingInfo executeToDoList(long repositoryId, ToDoList toDoList) throws IOException {
        return post(String.format("/repository/%d/todolists", repositoryId), toDoList);
    }

    public ProcessingStatus getProcessingStatus(String processingId) throws IOException {
        return get("/processing/" + processingId, ProcessingStatus.class);
    }

    private <T> T get(String path, Class<T> type) throws IOException {
        return gson.fromJson(client.get(new URL(serverUrl + path)), type);
    }

    private ProcessingInfo post(String path, Object body) throws IOException {
        byte[] content = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        return gson.fromJson(client.post(new URL(serverUrl + path), content), ProcessingInfo.class);
    }
}
