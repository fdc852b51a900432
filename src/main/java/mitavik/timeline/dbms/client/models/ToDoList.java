/*
 * Request body for running to-do lists on a table; Gson writes the field names as the JSON keys.
 */
package mitavik.timeline.dbms.client.models;

public class ToDoList {
    public String TableName;
    public String[] TodoLists;

    public ToDoList(String tableName, String[] todoLists) {
        TableName = tableName;
        TodoLists = todoLists;
    }
}
