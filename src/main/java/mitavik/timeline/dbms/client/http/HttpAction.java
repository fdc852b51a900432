/*
 * Callback that receives an HttpClient, returns nothing and may throw.
 */
package mitavik.timeline.dbms.client.http;

public interface HttpAction {
    void run(HttpClient client) throws Exception;
}
