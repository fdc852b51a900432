/*
 * Looks up the JDBC driver class for a connection string's sub-protocol in a fixed table, and
 * fails with IllegalArgumentException for any other sub-protocol.
 */
package mitavik.timeline.dbms.client.infrastructure;

import java.util.Map;

/**
 * Derives the JDBC driver class from the sub-protocol of a connection string, such as postgresql
 * in jdbc:postgresql://host/db.
 */
final public class JdbcDriverParser {
    final private static Map<String, String> drivers = Map.of(
            "postgresql", "org.postgresql.Driver",
            "mariadb", "org.mariadb.jdbc.Driver"
    );

    private JdbcDriverParser() {}

    public static String getDriverClassName(String connectionString) {
        String[] parts = connectionString.split(":", 3);
        String subProtocol = parts.length > 1 ? parts[1] : connectionString;
        String driverClassName = drivers.get(subProtocol);
        if (driverClassName == null)
            throw new IllegalArgumentException(String.format("Unknown JDBC sub-protocol '%s': give the driver class name with -d.", subProtocol));

        return driverClassName;
    }
}
