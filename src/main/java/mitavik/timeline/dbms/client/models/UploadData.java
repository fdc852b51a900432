package mitavik.timeline.dbms.client.models;

import java.util.Map;

/**
 * Where one file is uploaded: the URL, the headers that the upload must carry and the file's key.
 */
public class UploadData {
    public String Url;
    public Map<String, String> Headers;
    public String Key;
}
