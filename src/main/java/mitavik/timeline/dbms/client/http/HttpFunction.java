/*
 * Callback that receives an HttpClient, returns a result and may throw.
 */
package mitavik.timeline.dbms.client.http;

public interface HttpFunction<TResult> {
    TResult run(HttpClient client) throws Exception;
}
