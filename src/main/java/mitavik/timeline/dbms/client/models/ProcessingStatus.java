package mitavik.timeline.dbms.client.models;

/**
 * Status is IN_PROGRESS while the processing runs, then ERROR or a final one such as DONE.
 */
public class ProcessingStatus {
    public String Id;
    public String Status;
}
