package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import jalnoria.rentatra_server;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 7: the agent in this JVM and works that read through it.
 */
class AgentTest extends TestBase {
    static int agentPort;

    @BeforeAll
    static void startAgent() throws Exception {
        for (agentPort = 5600; agentPort < 6000; agentPort++) {
            try (ServerSocket s = new ServerSocket(agentPort)) {
                break;
            } catch (Exception ex) {
            }
        }
        new rentatra_server("localhost:" + agentPort).startTCPListener();
    }

    static String work(String target, String agent, String load) {
        return "{\"query\":\"select * from SRC_AGENT\",\"target\":\"" + target + "\",\"agent\":\"localhost:" + agentPort + ":"
                + agent + "\",\"load\":\"" + load + "\",\"outfile\":\"" + outfile(target) + "\"}";
    }

    @Test
    void everyCompressionWithEveryLoadMode() throws Exception {
        createSource("SRC_AGENT");
        String[][] works = { { "t_ag_gzip", "gzip", "yes" }, { "t_ag_gzip6", "gzip:6", "directbinary" },
            { "t_ag_lz4", "lz4", "direct" }, { "t_ag_lz49", "lz4:9:64", "yes" }, { "t_ag_none", "none", "directbinary" },
            { "t_ag_none1", "none:1", "direct" } };
        String[] cfgWorks = new String[works.length];
        for (int i = 0; i < works.length; i++) {
            createTarget(works[i][0]);
            cfgWorks[i] = work(works[i][0], works[i][1], works[i][2]);
        }
        runWorks(config("\"sessionwriters\":2", cfgWorks));
        assertEquals(0, Main.errors.get());
        for (String[] w : works) {
            assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, w[0])).toArray(), w[1] + " " + w[2]);
        }
    }

    @Test
    void agentErrorFailsTheWork() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            runWorks(config("", work("t_ag_missing", "gzip", "no").replace("SRC_AGENT", "NO_SUCH_TABLE")));
        } finally {
            System.setOut(old);
        }
        assertEquals(1, Main.errors.get());
        assertTrue(out.toString("UTF-8").contains("is finished with error"), out.toString("UTF-8"));
        assertTrue(out.toString("UTF-8").contains("Error: Error at agent:"), out.toString("UTF-8"));
    }

    @Test
    void wrongListenParameterIsReported() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            new rentatra_server("localhost:55");
            new rentatra_server("localhost");
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString("UTF-8").contains("Invalid server port:localhost:55. It must be 4-digits interer."));
        assertTrue(out.toString("UTF-8").contains("Invalid parameter localhost. It must be \"host:port\"."));
    }
}
