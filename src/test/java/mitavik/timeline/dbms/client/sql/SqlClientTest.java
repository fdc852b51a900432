/*
 * Checks SqlClient's CSV batches against an in-memory H2 database: quoting of commas and quotes,
 * NULL written as an empty field, full batches and the empty read that ends a result.
 */
package mitavik.timeline.dbms.client.sql;

import mitavik.timeline.dbms.client.models.Records;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SqlClientTest {
    private static String csv(Records records) {
        return new String(records.getData(), StandardCharsets.UTF_8);
    }

    @Test
    void quotesCommasAndQuotesAndWritesNullAsEmpty() throws Exception {
        try (SqlClient sql = new SqlClient("jdbc:h2:mem:", "sa", "", "org.h2.Driver")) {
            sql.execute("SELECT 'a,b' AS \"first\", 'say \"hi\"' AS \"second\", CAST(NULL AS VARCHAR) AS \"third\"");
            // RFC 4180 lines end in CRLF; a field with a comma or quote is quoted with its quotes
            // doubled, and the NULL third column leaves a trailing comma.
            assertEquals("first,second,third\r\n\"a,b\",\"say \"\"hi\"\"\",\r\n", csv(sql.getRecords(10).get()));
            assertTrue(sql.getRecords(10).isEmpty());
        }
    }

    @Test
    void fullBatchesThenAnEmptyRead() throws Exception {
        try (SqlClient sql = new SqlClient("jdbc:h2:mem:", "sa", "", "org.h2.Driver")) {
            sql.execute("SELECT X AS \"id\" FROM SYSTEM_RANGE(1, 20000)");
            assertEquals(10000, sql.getRecords(10000).get().getNumberOfRecords());
            Records second = sql.getRecords(10000).get();
            assertEquals(10000, second.getNumberOfRecords());
            // The second batch starts with its own header line and then row 10001, so each batch
            // stands alone as a CSV file.
            assertTrue(csv(second).startsWith("id\r\n10001\r\n"));
            assertTrue(sql.getRecords(10000).isEmpty());
        }
    }
}
