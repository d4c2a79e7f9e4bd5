/*
 * Shared setup for the integration tests: an H2 TCP server on a free port that the ora helper
 * reaches through the Oracle thin driver URL, a PostgreSQL database on the local default port, and
 * helpers that build tables, write configurations and run works. startServers runs once per class
 * and resetCounters before each test, so Main's static counters and maps start empty. config
 * writes a file, reads it back through Config and sets Main.cfg before returning it, and runWorks
 * then runs each of its works as a Job. createSource and createTarget build the three-row table
 * pair whose loaded form EXPECTED describes.
 */
package rentatra;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.jpountz.lz4.LZ4Factory;

import org.h2.tools.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * The Oracle stand-in's H2 server, a PostgreSQL test database, configurations written to files,
 * and works run as Main runs them.
 */
abstract class TestBase {
    /**
     * Every written file lives under this directory, relative to the working directory.
     */
    static final File DIR = new File("target/test-work");
    static final String PGDB = "rentatra_test";
    static Server h2;
    static int oraPort;

    // the types the stand-in serves; row 3 is all NULL
    static final String SRC_COLUMNS = "ID NUMBER(10), N NUMBER(12,3), V VARCHAR2(40), C CHAR(3), D DATE, TS TIMESTAMP(6), "
            + "TZ TIMESTAMP(6) WITH TIME ZONE, R RAW(20), BD BINARY_DOUBLE, IDS INTERVAL DAY(2) TO SECOND(6), CL CLOB, BL BLOB";
    /**
     * One target column per source column; dates load into timestamp, and CLOB and BLOB into text
     * and bytea.
     */
    static final String PG_COLUMNS = "id numeric, n numeric, v text, c char(3), d timestamp, ts timestamp, tz timestamptz, "
            + "r bytea, bd float8, ids interval, cl text, bl bytea";
    /**
     * tz is shown at UTC so results don't depend on the session time zone, and bytea columns are
     * hex-encoded so bytes compare as text.
     */
    static final String PG_SELECT = "select id, n, v, c, d, ts, (tz at time zone 'UTC')::text, encode(r, 'hex'), bd, ids, cl, "
            + "encode(bl, 'hex') from %s order by id";
    /**
     * Rows as pgRows prints them after PG_SELECT: -05:00 shifts 03:04:05.5 to 08:04:05.5 at UTC,
     * char(3) pads ab with a space, and row 2's empty BLOB prints as an empty string while row 3's
     * NULLs print as null.
     */
    static final String[] EXPECTED = {
        "1|12.5|Привет, мир 😀|ab |2024-01-02 03:04:05|2024-01-02 03:04:05.123456|2024-01-02 08:04:05.5|deadbeef|1.5|"
                + "1 day 02:03:04.5|tab\there, line\nend, юникод 😀|0001ff",
        "2|-3.25|plain \\ back|xyz|1999-12-31 23:59:59|2000-02-29 00:00:00|2024-06-30 21:00:00|00|-0.25|"
                + "00:00:01|x|",
        "3|null|null|null|null|null|null|null|null|null|null|null" };

    @BeforeAll
    static void startServers() throws Exception {
        DIR.mkdirs();
        // Binding port 0 yields a free port, which is closed again so H2 can listen on it.
        try (ServerSocket s = new ServerSocket(0)) {
            oraPort = s.getLocalPort();
        }
        // ifNotExists lets the first connection create the database files under oradata.
        h2 = Server.createTcpServer("-tcp", "-tcpPort", String.valueOf(oraPort), "-baseDir",
                new File(DIR, "oradata").getAbsolutePath(), "-ifNotExists").start();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select 1 from pg_database where datname = '" + PGDB + "'");
            // Creates the test database only when pg_database lacks it, so later runs reuse it.
            if (!rs.next()) st.execute("create database " + PGDB);
        }
        // lz4fNative is static in Main, so setting it once here covers every test of the class.
        Main.lz4fNative = LZ4Factory.nativeInstance();
    }

    @BeforeEach
    void resetCounters() throws Exception {
        // These counters are static and live for the whole JVM; without the reset, one test's
        // error or record count would include earlier tests.
        Main.errors.set(0);
        Main.recCount.set(0);
        Main.bytesCount.set(0);
        Main.loCount.set(0);
        Main.loSize.set(0);
        // targets and truncated are private static maps in Main, reached by reflection; clearing
        // them keeps one test's entries from affecting the next.
        for (String name : new String[] { "targets", "truncated" }) {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
    }

    static String oradb() {
        return "localhost:" + oraPort + "/XE";
    }

    static void ora(String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@" + oradb(), "sa", "sa");
             Statement st = c.createStatement()) {
            // All statements run on one connection and are committed together at the end.
            for (String s : sql) st.execute(s);
            c.commit();
        }
    }

    static void pg(String... sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + PGDB, "postgres", "");
             Statement st = c.createStatement()) {
            // No commit is needed here: JDBC connections start in auto-commit mode, so each
            // statement takes effect at once.
            for (String s : sql) st.execute(s);
        }
    }

    static List<String> pgRows(String query) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + PGDB, "postgres", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are joined by |; getString returns null for SQL NULL, which append
                    // writes as the text null.
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /**
     * The stand-in's source table of every type, three rows.
     */
    static void createSource(String name) throws Exception {
        // Row 3 sets only ID, leaving every other column NULL; row 2 holds an empty BLOB and a
        // backslash in text.
        ora("drop table if exists " + name, "create table " + name + " (" + SRC_COLUMNS + ")",
            "insert into " + name + " values (1, 12.5, 'Привет, мир 😀', 'ab', TIMESTAMP '2024-01-02 03:04:05', "
                + "TIMESTAMP '2024-01-02 03:04:05.123456', TIMESTAMP WITH TIME ZONE '2024-01-02 03:04:05.5-05:00', "
                + "X'DEADBEEF', 1.5, INTERVAL '1 02:03:04.5' DAY TO SECOND, 'tab' || CHAR(9) || 'here, line' || CHAR(10) "
                + "|| 'end, юникод 😀', X'0001FF')",
            "insert into " + name + " values (2, -3.25, 'plain \\ back', 'xyz', TIMESTAMP '1999-12-31 23:59:59', "
                + "TIMESTAMP '2000-02-29 00:00:00', TIMESTAMP WITH TIME ZONE '2024-07-01 00:00:00+03:00', X'00', -0.25, "
                + "INTERVAL '0 00:00:01' DAY TO SECOND, 'x', X'')",
            "insert into " + name + " (ID) values (3)");
    }

    static void createTarget(String name) throws Exception {
        pg("drop table if exists " + name, "create table " + name + " (" + PG_COLUMNS + ")");
    }

    /**
     * Writes the configuration with the test databases and the given works, reads it as Main
     * does and sets Main.cfg.
     */
    static Config config(String globals, String... works) throws Exception {
        // nanoTime gives each configuration a distinct file name.
        File f = new File(DIR, "cfg" + System.nanoTime() + ".json");
        String json = "{\"oradb\":\"" + oradb() + "\",\"orausername\":\"sa\",\"orapassword\":\"sa\","
                + "\"pghost\":\"127.0.0.1\",\"pgport\":\"5432\",\"pgdb\":\"" + PGDB + "\",\"pgusername\":\"postgres\","
                + "\"pgpassword\":\"\"," + (globals.isEmpty() ? "" : globals + ",") + "\"work\":[" + String.join(",", works) + "]}";
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Main.cfg = new Config(f.getPath());
        return Main.cfg;
    }

    /**
     * The works on a pool of sessions threads, as Main.run starts them.
     */
    static void runWorks(Config cfg) throws Exception {
        // The pool size is the configuration's session count, so works beyond it wait for a free
        // thread; shutdown followed by awaitTermination waits up to five minutes for them all.
        ExecutorService pool = Executors.newFixedThreadPool(cfg.getNumSessions());
        for (Config.Individual icfg : cfg.getIndcfgs()) {
            pool.execute(new Job(icfg));
        }
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.MINUTES);
    }

    static String outfile(String name) {
        // A path under DIR; callers add .sql, .sh or .sql.gz themselves.
        return new File(DIR, name).getPath();
    }
}
