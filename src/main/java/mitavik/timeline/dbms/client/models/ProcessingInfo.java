/*
 * Holds the id that a load or to-do list request returns, which getProcessingStatus takes.
 */
package mitavik.timeline.dbms.client.models;

public class ProcessingInfo {
    public String ProcessingId;
}
