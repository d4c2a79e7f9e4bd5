/*
 * Checks that loading straight into PostgreSQL through COPY, in text ("direct") and binary
 * ("directbinary") form, lands the same rows as the file path does, that binary COPY converts
 * source columns into typed target columns, and that works run in parallel with session writers
 * load every row. Each test builds its tables with createSource, createTarget, ora or pg, writes a
 * configuration with config, runs the works with runWorks and compares rows read back by pgRows.
 * Main.errors is reset by TestBase before each test, so it holds only this test's failed works.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Jobs 4, 5 and 6: direct, direct binary and parallel loads through COPY.
 */
class DirectLoadTest extends TestBase {

    @Test
    void directLoadsTheSameValuesAsTheFile() throws Exception {
        createSource("SRC_DIRECT");
        createTarget("t_direct");
        // The work's load key selects the text COPY path; EXPECTED is the same array the
        // file-unload tests compare against, so equal arrays mean both paths load identical
        // values.
        runWorks(config("", "{\"query\":\"select * from SRC_DIRECT\",\"target\":\"t_direct\",\"load\":\"direct\"}"));
        assertEquals(0, Main.errors.get());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_direct")).toArray());
    }

    @Test
    void directBinaryLoadsTheSameValuesAsTheFile() throws Exception {
        createSource("SRC_BINARY");
        createTarget("t_binary");
        runWorks(config("", "{\"query\":\"select * from SRC_BINARY\",\"target\":\"t_binary\",\"load\":\"directbinary\"}"));
        assertEquals(0, Main.errors.get());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "t_binary")).toArray());
    }

    @Test
    void directBinaryConvertsToTypedTargets() throws Exception {
        // Each source column is paired with a target column of another type; the two rows cover
        // sign, zero, a CHAR 'false' against 'Y', NUMBER(1) 0 against 5, fractional seconds and
        // opposite time zone offsets.
        ora("drop table if exists SRC_TYPED", "create table SRC_TYPED (ID NUMBER(4), I4 NUMBER(9), I8 NUMBER(18), F4 BINARY_FLOAT, "
                + "F8 NUMBER(6,2), BO CHAR(5), BN NUMBER(1), DT DATE, TM DATE, TS DATE, TZ TIMESTAMP WITH TIME ZONE, "
                + "IV INTERVAL DAY TO SECOND, NU BINARY_DOUBLE)",
            "insert into SRC_TYPED values (1, 123456789, 1234567890123, 2.5, 3.25, 'false', 0, TIMESTAMP '2024-02-29 10:11:12', "
                + "TIMESTAMP '2024-02-29 10:11:12', TIMESTAMP '1970-01-01 00:00:01', TIMESTAMP WITH TIME ZONE "
                + "'2024-01-02 03:04:05-05:00', INTERVAL '2 03:04:05' DAY TO SECOND, 0.125)",
            "insert into SRC_TYPED values (2, -7, -1, -0.5, 0, 'Y', 5, TIMESTAMP '1999-01-01 00:00:00', "
                + "TIMESTAMP '1999-01-01 23:59:59', TIMESTAMP '2100-12-31 12:00:00', TIMESTAMP WITH TIME ZONE "
                + "'2024-07-01 12:00:00+03:00', INTERVAL '0 00:00:00.5' DAY TO SECOND, -10)");
        pg("drop table if exists t_typed", "create table t_typed (id int2, i4 int4, i8 int8, f4 float4, f8 float8, bo bool, "
                + "bn bool, dt date, tm time, ts timestamp, tz timestamptz, iv interval, nu numeric)");
        runWorks(config("", "{\"query\":\"select * from SRC_TYPED\",\"target\":\"t_typed\",\"load\":\"directbinary\"}"));
        assertEquals(0, Main.errors.get());
        // Text as PostgreSQL prints it: bo and bn give f for 'false' and 0 and t for 'Y' and 5, tm
        // keeps only the time of day, and tz read at UTC turns 03:04:05 at -05:00 into 08:04:05
        // and 12:00:00 at +03:00 into 09:00:00.
        assertArrayEquals(new String[] {
            "1|123456789|1234567890123|2.5|3.25|f|f|2024-02-29|10:11:12|1970-01-01 00:00:01|2024-01-02 08:04:05|2 days 03:04:05|0.125",
            "2|-7|-1|-0.5|0|t|t|1999-01-01|23:59:59|2100-12-31 12:00:00|2024-07-01 09:00:00|00:00:00.5|-10" },
            pgRows("select id, i4, i8, f4, f8, bo, bn, dt, tm, ts, (tz at time zone 'UTC')::text, iv, nu from t_typed order by id")
                .toArray());

        // a target type with no conversion fails the work and loads nothing
        pg("drop table if exists t_noconv", "create table t_noconv (id date)");
        // The error count was 0 after the first run in this test, so exactly one here belongs to
        // this work, and a count(*) of 0 shows no partial rows reached the table.
        runWorks(config("", "{\"query\":\"select ID from SRC_TYPED\",\"target\":\"t_noconv\",\"load\":\"directbinary\"}"));
        assertEquals(1, Main.errors.get());
        assertEquals("0", pgRows("select count(*) from t_noconv").get(0));
    }

    @Test
    void parallelCopiesThroughSeveralSessions() throws Exception {
        ora("drop table if exists SRC_PAR", "create table SRC_PAR (ID NUMBER(10), V VARCHAR2(20))",
            "insert into SRC_PAR select X, 'row ' || X from SYSTEM_RANGE(1, 5000)");
        pg("drop table if exists t_par", "create table t_par (id int4, v text)",
            "drop table if exists t_par2", "create table t_par2 (id int4, v text)");
        // Global parallel and sessionwriters apply to both works; the second work's parallellimit
        // of 1 is expected below to cut its session writers from 3 to 1.
        Config cfg = config("\"parallel\":true,\"sessionwriters\":3",
                "{\"query\":\"select * from SRC_PAR\",\"target\":\"t_par\",\"load\":\"direct\"}",
                "{\"query\":\"select * from SRC_PAR\",\"target\":\"t_par2\",\"load\":\"directbinary\",\"parallellimit\":1}");
        runWorks(cfg);
        assertEquals(0, Main.errors.get());
        assertEquals(3, cfg.getIndcfgs()[0].getSessionWriters());
        assertEquals(1, cfg.getIndcfgs()[1].getSessionWriters());
        // A pgDirectSessCnt of 0 means every direct session counted while the copies ran was
        // counted down again once the works ended.
        assertEquals(0, Main.pgDirectSessCnt.get());
        for (String t : new String[] { "t_par", "t_par2" }) {
            // Values 1 to 5000 sum to 5000 * 5001 / 2 = 12502500, so matching count, distinct
            // count and sum show each row arrived exactly once, none lost or doubled across
            // sessions.
            assertEquals("5000|5000|12502500", pgRows("select count(*), count(distinct id), sum(id) from " + t).get(0));
        }
    }
}
