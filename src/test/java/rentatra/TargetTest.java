/*
 * Checks what runs against the target around the data: truncate and index statements for two works
 * sharing one table, the sqlbefore, sqlafterdata and sqlafter hooks, the unlogged and logged
 * switches and freeze, the choices made by if target empty and by pg: and ora: queries, and an
 * index statement that fails. Each test starts from SRC_T, rebuilt before every test with IDs 1 to
 * 10, and reads the outcome back with pgRows.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 9: preparing and finishing the target around the data.
 */
class TargetTest extends TestBase {

    @BeforeEach
    void source() throws Exception {
        // Ten rows keep counts simple: the split at ID 5 below gives two works of 5 rows each.
        ora("drop table if exists SRC_T", "create table SRC_T (ID NUMBER(10), V VARCHAR2(20))",
            "insert into SRC_T select X, 'v' || X from SYSTEM_RANGE(1, 10)");
    }

    @Test
    void twoWorksTruncateOnceAndIndexOnceAfterBoth() throws Exception {
        // The old row with id 99 disappears only if the target is truncated.
        pg("drop table if exists t_two", "create table t_two (id int4, v text)", "insert into t_two values (99, 'old')");
        // Template filled with the comparison, the load mode and an outfile suffix, so the two
        // works split the IDs at 5 and write separate files.
        String work = "{\"query\":\"select * from SRC_T where ID %s 5\",\"target\":\"t_two\",\"load\":\"%s\",\"truncate\":true,"
                + "\"outfile\":\"" + outfile("t_two") + "%s\",\"indexstatements\":\"create index t_two_ix on t_two (id)\"}";
        // One half loads direct and the other through psql with load yes, both into t_two; ten
        // rows with min 1 and max 10 show truncate ran before either half loaded, and one index
        // shows the statement ran once.
        runWorks(config("\"index\":\"yes\"", String.format(work, "<=", "direct", "a"), String.format(work, ">", "yes", "b")));
        assertEquals(0, Main.errors.get());
        assertEquals("10|1|10", pgRows("select count(*), min(id), max(id) from t_two").get(0));
        assertEquals("1", pgRows("select count(*) from pg_indexes where tablename = 't_two'").get(0));

        // if not exists: the index is there already, so the statement is not run again
        runWorks(config("\"index\":\"if not exists\"", String.format(work, "<=", "direct", "a")));
        assertEquals(0, Main.errors.get());
    }

    @Test
    void sqlHooksLoggingAndFreezeTakeEffect() throws Exception {
        pg("create extension if not exists pg_visibility", "drop table if exists t_log", "create table t_log (s text)",
            "drop table if exists t_hook", "create table t_hook (id int4, v text)",
            "drop table if exists t_unlog", "create table t_unlog (id int4, v text)");
        // Global load direct and set2unlogged apply to both works; only t_unlog also sets
        // set2logged.
        runWorks(config("\"load\":\"direct\",\"set2unlogged\":true",
                "{\"query\":\"select * from SRC_T\",\"target\":\"t_hook\",\"truncate\":true,\"freeze\":true,"
                        + "\"sqlbefore\":\"insert into t_log values ('before')\","
                        + "\"sqlafterdata\":\"insert into t_log select 'afterdata ' || count(*) from t_hook\","
                        + "\"sqlafter\":\"insert into t_log select 'after ' || relpersistence::text from pg_class where relname = 't_hook'\"}",
                "{\"query\":\"select * from SRC_T\",\"target\":\"t_unlog\",\"freeze\":true,\"set2logged\":true}"));
        assertEquals(0, Main.errors.get());
        // The hooks ran in order: before first, afterdata seeing all 10 rows, and after finding
        // t_hook still unlogged (u), since only t_unlog asked to be set back to logged.
        assertArrayEquals(new String[] { "before", "afterdata 10", "after u" }, pgRows("select s from t_log").toArray());
        // p is PostgreSQL's relpersistence mark for a permanent, logged table.
        assertEquals("p", pgRows("select relpersistence from pg_class where relname = 't_unlog'").get(0));
        // pg_visibility_map reports every page of t_hook all-frozen, the effect of the freeze
        // option.
        assertEquals("t", pgRows("select bool_and(all_frozen) from pg_visibility_map('t_hook')").get(0));
        assertEquals("10", pgRows("select count(*) from t_unlog").get(0));
    }

    @Test
    void targetEmptyAndPgValuesDecide() throws Exception {
        pg("drop table if exists t_full", "create table t_full (id int4, v text)", "insert into t_full values (0, 'kept')",
            "drop table if exists t_pgno", "create table t_pgno (id int4, v text)",
            "drop table if exists t_pgdirect", "create table t_pgdirect (id int4, v text)");
        // outfile("%1$s") leaves the format specifier in the path, so each work's file is named
        // after its own target.
        String work = "{\"query\":\"select * from SRC_T\",\"target\":\"%s\",\"unload\":\"%s\",\"load\":\"%s\",\"outfile\":\""
                + outfile("%1$s") + "\"}";
        new File(outfile("t_full") + ".sql").delete();
        // t_full already holds a row, so if target empty skips its unload; t_pgno unloads but a
        // pg: query answering no keeps it from loading; t_pgdirect takes both choices from
        // queries, ora for unload and pg for a direct load.
        runWorks(config("", String.format(work, "t_full", "if target empty", "direct"),
                String.format(work, "t_pgno", "yes", "pg:select 'no'"),
                String.format(work, "t_pgdirect", "ora:select 'yes' from dual", "pg:select 'direct'")));
        assertEquals(0, Main.errors.get());
        // Only the row present before the run remains in t_full.
        assertEquals("1", pgRows("select count(*) from t_full").get(0));
        assertEquals("0", pgRows("select count(*) from t_pgno").get(0));
        // The file exists though the table stayed empty, because the unload still ran.
        assertTrue(new File(outfile("t_pgno") + ".sql").isFile());
        assertEquals("10", pgRows("select count(*) from t_pgdirect").get(0));
    }

    @Test
    void failingIndexStatementIsAnError() throws Exception {
        pg("drop table if exists t_badix", "create table t_badix (id int4, v text)");
        runWorks(config("", "{\"query\":\"select * from SRC_T\",\"target\":\"t_badix\",\"load\":\"direct\",\"index\":\"yes\","
                + "\"indexstatements\":\"create index t_badix_ix on t_badix (no_such_column)\"}"));
        // The unknown column makes the index statement fail, counted as one error, while the ten
        // rows loaded before it remain.
        assertEquals(1, Main.errors.get());
        assertEquals("10", pgRows("select count(*) from t_badix").get(0));
        assertFalse(pgRows("select count(*) from pg_indexes where tablename = 't_badix'").get(0).equals("1"));
    }
}
