/*
 * Checks that CLOB and BLOB columns named in locolumns arrive as PostgreSQL large object oids in
 * four works: a text and a binary direct load without an agent, and one of each through an agent.
 * The agent server is started in this JVM on a free port, and each target is read back through
 * lo_get and compared with the source values.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import jalnoria.rentatra_server;

import org.junit.jupiter.api.Test;

/**
 * Job 8: locolumns become PostgreSQL large objects in the direct, binary and agent paths.
 */
class LargeObjectTest extends TestBase {

    @Test
    void clobAndBlobBecomeLargeObjectsInEveryPath() throws Exception {
        // Scans ports 6000 to 6399 for one a ServerSocket can bind; try-with-resources closes the
        // probe before the agent listens there.
        int agentPort = 6000;
        for (; agentPort < 6400; agentPort++) {
            try (ServerSocket s = new ServerSocket(agentPort)) {
                break;
            } catch (Exception ex) {
            }
        }
        new rentatra_server("localhost:" + agentPort).startTCPListener();
        ora("drop table if exists SRC_LO", "create table SRC_LO (ID NUMBER(4), CL CLOB, BL BLOB)",
            "insert into SRC_LO values (1, 'plain ascii', X'0102')",
            "insert into SRC_LO values (2, 'Кириллица 😀', X'FF')",
            "insert into SRC_LO values (3, NULL, NULL)",
            "insert into SRC_LO values (4, REPEAT('абв xyz ', 15000), X'00')");
        // Each row gives the target table, the load mode and the agent's trailing option; an empty
        // option leaves the agent key out of that work.
        String[][] works = { { "t_lo_direct", "direct", "" }, { "t_lo_binary", "directbinary", "" },
            { "t_lo_agent", "direct", "gzip" }, { "t_lo_agentbin", "directbinary", "none" } };
        String[] cfgWorks = new String[works.length];
        for (int i = 0; i < works.length; i++) {
            pg("drop table if exists " + works[i][0], "create table " + works[i][0] + " (id int4, cl oid, bl oid)");
            cfgWorks[i] = "{\"query\":\"select * from SRC_LO\",\"target\":\"" + works[i][0] + "\",\"load\":\"" + works[i][1]
                    + "\",\"locolumns\":\"CL;BL\"" + (works[i][2].isEmpty() ? "" : ",\"agent\":\"localhost:" + agentPort + ":"
                    + works[i][2] + "\"") + "}";
        }
        runWorks(config("\"sessionwriters\":2", cfgWorks));
        assertEquals(0, Main.errors.get());
        // Rows 1, 2 and 4 each give a CLOB and a BLOB while row 3 has both NULL, so each work
        // makes 6 large objects and four works make 24.
        assertEquals(6 * works.length, Main.loCount.get());
        for (String[] w : works) {
            // Row 4's long text is compared with the same repeat on the PostgreSQL side and shows
            // as true instead of its content; NULL oids come back as the text null through pgRows.
            assertArrayEquals(new String[] { "1|plain ascii|0102", "2|Кириллица 😀|ff", "3|null|null", "4|true|00" },
                    pgRows("select id, case when id = 4 then (convert_from(lo_get(cl), 'UTF8') = repeat('абв xyz ', 15000))::text "
                            + "else convert_from(lo_get(cl), 'UTF8') end, encode(lo_get(bl), 'hex') from " + w[0] + " order by id")
                            .toArray(), w[0]);
        }
    }
}
