package mitavik.timeline.dbms.client.sql;

import mitavik.timeline.dbms.client.models.Records;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Runs one query and reads its rows in batches, each batch a UTF-8 CSV file (RFC 4180) with a
 * header line of the column labels. NULL is written as an empty field.
 */
public class SqlClient implements AutoCloseable {
    private Connection connection;
    private Statement statement;
    private ResultSet resultSet;

    public SqlClient(String connectionString, String userName, String password, String driverClassName) throws ClassNotFoundException, SQLException {
        Class.forName(driverClassName);
        connection = DriverManager.getConnection(connectionString, userName, password);
    }

    /**
     * The result set stays open for getRecords until close().
     */
    public void execute(String query) throws SQLException {
        statement = connection.createStatement();
        resultSet = statement.executeQuery(query);
    }

    /**
     * Reads at most maxNumberOfRecords of the rows that are left, or gives Optional.empty() when no
     * row is left.
     */
    public Optional<Records> getRecords(long maxNumberOfRecords) throws SQLException, IOException {
        if (!resultSet.next())
            return Optional.empty();

        int columnCount = resultSet.getMetaData().getColumnCount();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        long numberOfRecords = 0;
        try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(stream, StandardCharsets.UTF_8),
                CSVFormat.RFC4180.builder().setHeader(resultSet).get())) {
            do {
                for (int i = 1; i <= columnCount; i++)
                    printer.print(resultSet.getObject(i));
                printer.println();
                numberOfRecords++;
            } while (numberOfRecords < maxNumberOfRecords && resultSet.next());
        }

        return Optional.of(new Records(stream.toByteArray(), numberOfRecords));
    }

    @Override
    public void close() throws SQLException {
        try (Connection c = connection; Statement s = statement; ResultSet r = resultSet) {
            // Closes the result set, the statement and the connection, in that order.
        }
    }
}
