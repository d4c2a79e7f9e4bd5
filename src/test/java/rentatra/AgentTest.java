/*
 * Starts a rentatra_server agent inside the test JVM on a free local port and runs works whose
 * source rows come through it, then compares the target rows with EXPECTED. The tests cover every
 * compression setting with every load mode and check that no non-daemon threads are left, that an
 * idle client does not block the agent, that LZ4 works with the pure-Java factory, and that agent
 * errors and bad listen parameters are reported.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jalnoria.rentatra_server;

import net.jpountz.lz4.LZ4Factory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 7: the agent in this JVM and works that read through it.
 */
class AgentTest extends TestBase {
    static int agentPort;
    static rentatra_server agent;

    @BeforeAll
    static void startAgent() throws Exception {
        // Probes ports 5600 to 5999 by binding and releasing each one; the first port that binds
        // is used.
        for (agentPort = 5600; agentPort < 6000; agentPort++) {
            try (ServerSocket s = new ServerSocket(agentPort)) {
                break;
            } catch (Exception ex) {
            }
        }
        agent = new rentatra_server("localhost:" + agentPort);
        agent.startTCPListener();
    }

    /**
     * Waits until the agent has ended every seance it started.
     */
    static void awaitSeancesEnded() throws Exception {
        // Polls for up to 100 × 100 ms = 10 s and then returns without failing, so a later
        // assertion is what detects seances that did not end.
        for (int i = 0; i < 100; i++) {
            // Locks on the seance map itself, since the agent's threads change it.
            synchronized (agent.mSeances) {
                if (agent.mSeances.isEmpty()) return;
            }
            Thread.sleep(100);
        }
    }

    /**
     * The agent setting is "localhost:port:" followed by the compression; for example, "gzip" on
     * port 5600 gives "localhost:5600:gzip".
     */
    static String work(String target, String agent, String load) {
        return "{\"query\":\"select * from SRC_AGENT\",\"target\":\"" + target + "\",\"agent\":\"localhost:" + agentPort + ":"
                + agent + "\",\"load\":\"" + load + "\",\"outfile\":\"" + outfile(target) + "\"}";
    }

    @Test
    void everyCompressionWithEveryLoadMode() throws Exception {
        createSource("SRC_AGENT");
        // Each compression form, with and without extra fields, is paired with a load mode, so
        // that file, text COPY and binary COPY each go through the agent.
        String[][] works = { { "t_ag_gzip", "gzip", "yes" }, { "t_ag_gzip6", "gzip:6", "directbinary" },
            { "t_ag_lz4", "lz4", "direct" }, { "t_ag_lz49", "lz4:9:64", "yes" }, { "t_ag_none", "none", "directbinary" },
            { "t_ag_none1", "none:1", "direct" } };
        String[] cfgWorks = new String[works.length];
        for (int i = 0; i < works.length; i++) {
            createTarget(works[i][0]);
            cfgWorks[i] = work(works[i][0], works[i][1], works[i][2]);
        }
        // A snapshot of the threads taken before the run, so that threads started by the run can
        // be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        runWorks(config("\"sessionwriters\":2", cfgWorks));
        assertEquals(0, Main.errors.get());
        for (String[] w : works) {
            assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, w[0])).toArray(), w[1] + " " + w[2]);
        }
        // the agent's formatter threads end with their transfers
        awaitSeancesEnded();
        List<Thread> left = new ArrayList<Thread>();
        // Allows up to 5 s for the new threads to end.
        for (int i = 0; i < 50; i++) {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.isAlive() && !t.isDaemon()) left.add(t);
            }
            if (left.isEmpty()) break;
            Thread.sleep(100);
        }
        assertTrue(left.isEmpty(), left.toString());
    }

    @Test
    void silentClientDoesNotHoldUpTheAgent() throws Exception {
        createSource("SRC_AGENT");
        createTarget("t_ag_silent");
        // This connection never sends anything; the work must still finish within 60 s.
        try (Socket silent = new Socket("localhost", agentPort)) {
            assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> runWorks(config("", work("t_ag_silent", "gzip", "direct"))));
        }
        assertEquals(0, Main.errors.get());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_ag_silent")).toArray());
    }

    @Test
    void lz4WithoutTheNativeFactory() throws Exception {
        createSource("SRC_AGENT");
        createTarget("t_ag_lz4java");
        LZ4Factory nativeFactory = rentatra_server.lz4fNative;
        LZ4Factory javaFactory = rentatra_server.lz4fJAVA;
        // as the agent's constructor leaves them where the native library cannot load
        rentatra_server.lz4fNative = null;
        rentatra_server.lz4fJAVA = LZ4Factory.unsafeInstance();
        try {
            runWorks(config("", work("t_ag_lz4java", "lz4", "directbinary")));
        } finally {
            // Restored in the finally block so that other tests see the original factories.
            rentatra_server.lz4fNative = nativeFactory;
            rentatra_server.lz4fJAVA = javaFactory;
        }
        assertEquals(0, Main.errors.get());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_ag_lz4java")).toArray());
    }

    @Test
    void agentErrorFailsTheWork() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // An unknown source table makes the agent's query fail before any data is sent; load
            // "no" keeps the target out of it.
            runWorks(config("", work("t_ag_missing", "gzip", "no").replace("SRC_AGENT", "NO_SUCH_TABLE")));
            awaitSeancesEnded();
        } finally {
            System.setOut(old);
        }
        assertEquals(1, Main.errors.get());
        assertTrue(out.toString("UTF-8").contains("is finished with error"), out.toString("UTF-8"));
        assertTrue(out.toString("UTF-8").contains("Error: Error at agent:"), out.toString("UTF-8"));
        // a seance that failed its setup sends no data
        assertFalse(out.toString("UTF-8").contains("waiting for the socket streams to dry up"), out.toString("UTF-8"));
    }

    @Test
    void wrongListenParameterIsReported() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // Both lines are invalid: "55" is not a four-digit port, and the second argument has
            // no port at all; only the printed messages are checked.
            new rentatra_server("localhost:55");
            new rentatra_server("localhost");
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString("UTF-8").contains("Invalid server port:localhost:55. It must be 4-digits interer."));
        assertTrue(out.toString("UTF-8").contains("Invalid parameter localhost. It must be \"host:port\"."));
    }
}
