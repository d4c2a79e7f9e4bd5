/*
 * Covers the file path: works unload to COPY files that a separately started psql command loads,
 * load yes runs psql itself, a failing source query is printed and counted, and bufMan writes an
 * ANYDATA value as the value it wraps. The loads are checked against the same EXPECTED rows and
 * PG_SELECT query from TestBase that the direct-load tests use.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;

import oracle.sql.ANYDATA;
import oracle.sql.NUMBER;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 3: unload to a COPY file (plain and gzip) that psql loads, and load yes.
 */
class FileLoadTest extends TestBase {

    @Test
    void unloadWritesFilesThatPsqlLoads() throws Exception {
        createSource("SRC_FILE");
        createTarget("t_file");
        createTarget("t_filez");
        // A global load of no makes runWorks only write the files; zip true makes the second
        // work's file gzip-compressed with the .sql.gz name checked below.
        Config cfg = config("\"load\":\"no\"",
                "{\"query\":\"select * from SRC_FILE\",\"target\":\"t_file\",\"outfile\":\"" + outfile("t_file") + "\"}",
                "{\"query\":\"select * from SRC_FILE\",\"target\":\"t_filez\",\"zip\":true,\"outfile\":\"" + outfile("t_filez") + "\"}");
        runWorks(cfg);
        assertEquals(0, Main.errors.get());
        assertTrue(new File(outfile("t_filez") + ".sql.gz").isFile());
        for (Config.Individual icfg : cfg.getIndcfgs()) {
            // Main.makePsqlCommand builds the psql command line for the work; sh -c runs it so its
            // shell syntax works, and inheritIO puts psql's output in the test log.
            Process p = new ProcessBuilder("sh", "-c", Main.makePsqlCommand(icfg, false).toString()).inheritIO().start();
            assertEquals(0, p.waitFor());
        }
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_file")).toArray());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_filez")).toArray());
    }

    @Test
    void loadYesRunsPsql() throws Exception {
        createSource("SRC_PSQL");
        createTarget("t_psql");
        runWorks(config("", "{\"query\":\"select * from SRC_PSQL\",\"target\":\"t_psql\",\"load\":\"yes\",\"outfile\":\""
                + outfile("t_psql") + "\"}"));
        assertEquals(0, Main.errors.get());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_psql")).toArray());
    }

    @Test
    void failingQueryIsPrintedAndCounted() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped for a buffer so the printed error can be searched; the finally
        // block restores it even when runWorks throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            runWorks(config("", "{\"query\":\"select * from NO_SUCH_TABLE\",\"target\":\"t_none\",\"outfile\":\""
                    + outfile("t_none") + "\"}"));
        } finally {
            System.setOut(old);
        }
        assertEquals(1, Main.errors.get());
        assertTrue(out.toString("UTF-8").contains("NO_SUCH_TABLE"), out.toString("UTF-8"));
    }

    @Test
    void anydataIsWrittenAsTheValueItWraps() throws Exception {
        Job.columnNT[] columns = { new Job.columnNT(), new Job.columnNT(), new Job.columnNT() };
        StringWriter out = new StringWriter();
        // A bufMan writing into a StringWriter with three empty column descriptions; processObject
        // takes the column index, and the expected text shows values joined by tabs with a newline
        // after the last index, 2.
        bufMan buf = new bufMan(0, 1024, false, false, 1024, out, null, null, false, null, null, columns);
        buf.processObject(new NUMBER(1), 0);
        // Columns 1 and 2 wrap NUMBERs in ANYDATA; their output must match the plain NUMBER in
        // column 0.
        buf.processObject(ANYDATA.convertDatum(new NUMBER(2)), 1);
        buf.processObject(ANYDATA.convertDatum(new NUMBER(3)), 2);
        assertEquals("1\t2\t3\n", out.toString());
    }
}
