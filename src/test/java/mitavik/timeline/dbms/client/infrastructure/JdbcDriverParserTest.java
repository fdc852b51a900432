/*
 * Checks that a known sub-protocol maps to its driver and that an unknown one fails with a message
 * naming it; for jdbc:oracle:thin:@localhost:1521:db the split yields oracle.
 */
package mitavik.timeline.dbms.client.infrastructure;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JdbcDriverParserTest {
    @Test
    void knownAndUnknownSubProtocols() {
        assertEquals("org.postgresql.Driver", JdbcDriverParser.getDriverClassName("jdbc:postgresql://localhost:5432/db"));
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> JdbcDriverParser.getDriverClassName("jdbc:oracle:thin:@localhost:1521:db"));
        assertTrue(ex.getMessage().contains("oracle"));
    }
}
