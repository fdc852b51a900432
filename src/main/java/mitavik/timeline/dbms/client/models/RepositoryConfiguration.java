package mitavik.timeline.dbms.client.models;

/**
 * The repository's configuration as the Timeline server serves it; the fields are the JSON keys.
 */
public class RepositoryConfiguration {
    public long RepositoryId;
    public String ConnectionString;
    public String UserName;
    public String Password;
    public String Query;
    public String TableName;
    public String[] TodoLists;
}
