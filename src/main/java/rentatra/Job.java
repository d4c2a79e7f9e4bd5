/*
 * Runs one configured work from start to end: it resolves the unload and load settings, which may
 * themselves be queries; it prepares the PostgreSQL target in the work's own transaction; it reads
 * the query's rows from Oracle, either directly or through agent sockets; and it writes them to a
 * COPY script file or through text or binary COPY on one or more PostgreSQL sessions. The order is
 * fixed: prepare, then open the outputs, read the rows, end the outputs, run psql for load "yes",
 * run sqlafterdata and commit, and finally the target-wide finishing steps. Reader and formatter
 * threads share the first-error flag and the row counter. The Main counters track progress,
 * truncation and direct sessions across all works.
 */
package rentatra;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.jpountz.lz4.LZ4BlockInputStream;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleStatement;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.postgresql.PGConnection;
import org.postgresql.copy.PGCopyOutputStream;

/**
 * One work of the configuration: runs its query on Oracle (directly or through the agent) and
 * writes the rows to a COPY file or straight into the PostgreSQL target, preparing and finishing
 * the target around the data.
 */
public class Job implements Runnable {

    /**
     * One source column. fromOracle fills it from the result-set metadata, and fromAgent fills it
     * with Gson from the agent's JSON, which maps JSON keys onto these field names.
     */
    static class columnNT {
        String name;
        String type;
        int displaySize;
    }

    /**
     * The fixed header that every binary COPY stream must start with. openOutputs follows it with
     * a zero 32-bit flags field and a zero header-extension length, and endOutputs closes the
     * stream with the 16-bit value -1.
     */
    private static final byte[] PGCOPY_SIGNATURE = { 'P', 'G', 'C', 'O', 'P', 'Y', '\n', (byte) 0xFF, '\r', '\n', 0 };
    /**
     * 64 KiB, used for every buffered writer and stream, for the gzip stream and for each COPY
     * stream.
     */
    private static final int BUFSIZE = 65536;

    private final Config.Individual icfg;
    /**
     * Identifies the same table on the same server across works, so that the truncate runs once
     * and the finishing steps run once per target.
     */
    private final String targetKey;

    /**
     * True unless the measure setting starts with 'R'; it decides whether progress is counted in
     * bytes or in rows.
     */
    boolean bytes_measure;
    /**
     * Shared by all buffers when they write into one writer (file mode, or a single direct
     * session). It is null in parallel mode, where each buffer writes to its own session.
     */
    ReentrantLock lock = null;
    /**
     * Volatile so that reader and formatter threads see the stop at once.
     */
    volatile boolean formatterErr = false;
    private String formatterErrMsg = null;
    boolean bufclob_need = false;
    private boolean bufblob_need = false;

    /**
     * Atomic because reader threads add to it concurrently.
     */
    private final AtomicLong rowCount = new AtomicLong();
    /**
     * The Main progress counter that currently holds this work, so that it can be released when
     * the work moves on or ends.
     */
    private AtomicLong active = null;

    private Connection pgConn = null;
    private Connection oraConn = null;
    private lowriter lw = null;
    /**
     * Only the work that truncated the target may keep FREEZE.
     */
    private boolean truncatedHere = false;

    private columnNT[] columns;
    private int[] targetTypes;
    /**
     * In direct mode the first entry is pgConn itself; any further entries are extra parallel
     * sessions that each carry their own COPY.
     */
    private final ArrayList<Connection> sessions = new ArrayList<Connection>();
    private final ArrayList<OutputStream> outs = new ArrayList<OutputStream>();
    private final ArrayList<BufferedWriter> writers = new ArrayList<BufferedWriter>();
    /**
     * Holds one header-carrying stream per session for binary COPY; text COPY and file mode use
     * writers instead.
     */
    private final ArrayList<BufferedOutputStream> bstreams = new ArrayList<BufferedOutputStream>();

    public Job(Config.Individual icfg) {
        this.icfg = icfg;
        this.targetKey = icfg.getTarget() + icfg.getPghost() + icfg.getPgport() + icfg.getPgdb();
        this.bytes_measure = icfg.getMeasure().charAt(0) != 'R';
    }

    /**
     * Keeps the first error only; every formatter and reader of the work stops once it is set.
     */
    synchronized void setFormatterError(String msg) {
        // Later errors are dropped, so the message reported is the one that stopped the work.
        if (formatterErr) return;
        formatterErrMsg = msg;
        formatterErr = true;
    }

    /**
     * Called from reader threads as well as from count, which is why rowCount is atomic.
     */
    void incrementRowCount(long n) {
        rowCount.addAndGet(n);
    }

    /**
     * The work stays counted as active in one of the progress counters through all its phases.
     */
    private void phase(AtomicLong counter) {
        // Moves the work from one counter to the next. For example, phase(proUnld) and then
        // phase(proLoad) leave proUnld back at its old value and proLoad one higher, so the work
        // sits in exactly one counter at a time.
        counter.incrementAndGet();
        if (active != null) active.decrementAndGet();
        active = counter;
    }

    @Override
    public void run() {
        long started = System.currentTimeMillis();
        String error = null;
        boolean loads = false;
        System.out.println("Start work for " + icfg.getTarget() + icfg.getWorkID2Print() + "...");
        phase(Main.proUnld);
        try {
            String unload = decide(icfg.getUnLoad(), 0);
            String load = decide(icfg.getLoad(), 1);
            // A direct load reads straight from the source, so without an unload there is nothing
            // to copy, and load becomes "no" (which also skips prepare).
            boolean direct = load.equals("direct") || load.equals("directbinary");
            if (direct && unload.equals("no")) load = "no";
            loads = !load.equals("no");

            if (loads) prepare(direct);
            // FREEZE applies only to a direct COPY, so it is turned off for file-based loading.
            if (!direct) icfg.setFreeze(false);

            if (unload.equals("yes")) {
                // In direct mode the unload and the load are a single pass, so the load counters
                // bracket the transfer; finLoad rises only when transfer returns without throwing.
                if (direct) {
                    Main.proLoad.incrementAndGet();
                    try {
                        transfer(load);
                    } finally {
                        Main.proLoad.decrementAndGet();
                    }
                    Main.finLoad.incrementAndGet();
                } else {
                    // Any non-direct unload goes to the file, even when load is "no".
                    transfer("file");
                }
                Main.finUnld.incrementAndGet();
            }
            // Load "yes" feeds the COPY file to psql through a shell. If unload was "no", psql
            // loads whatever file is already there. A nonzero exit code fails the work.
            if (load.equals("yes")) {
                phase(Main.proLoad);
                String cmd = Main.makePsqlCommand(icfg, false).toString();
                Process p = new ProcessBuilder("sh", "-c", cmd).inheritIO().start();
                int rc = p.waitFor();
                if (rc != 0) throw new Exception("psql exit code " + rc + " for: " + cmd.trim());
                Main.finLoad.incrementAndGet();
            }
            // sqlafterdata joins the transaction still open from prepare (single direct session)
            // or from the COPY, and commits it with the data.
            if (loads) {
                execute(icfg.getSqlAfterData());
                pg().commit();
            }
        } catch (Exception ex) {
            // Routed through setFormatterError so that an earlier error raised by a reader thread
            // keeps priority.
            setFormatterError(ex.toString());
        } finally {
            // Runs on every path. After a success the outputs list is already empty, so only the
            // session bookkeeping remains; after a failure any active COPY is cancelled.
            closeOutputs();
            if (formatterErr) {
                error = formatterErrMsg;
                Main.errors.incrementAndGet();
                // Rolls back pgConn, which undoes the prepare steps and the COPY still uncommitted
                // on it.
                rollback();
            }
        }
        // The last work of a target to finish builds its indexes and makes it logged again.
        boolean last = Main.setGetTarget('s', targetKey) <= 0;
        // Runs only when the data is committed. A failure here counts an error, but the loaded
        // rows stay.
        if (loads && error == null) {
            try {
                if (last) finish();
                execute(icfg.getSqlAfter());
                pg().commit();
            } catch (Exception ex) {
                error = ex.toString();
                Main.errors.incrementAndGet();
            }
        }
        close();
        // Releases the last progress counter before reporting the result.
        if (active != null) active.decrementAndGet();
        active = null;
        long ms = System.currentTimeMillis() - started;
        if (error == null) {
            System.out.println("Work for " + icfg.getTarget() + icfg.getWorkID2Print() + " is finished: "
                    + rowCount.get() + (bytes_measure ? " bytes" : " rows") + " in " + ms + " ms");
        } else {
            System.out.println("Work for " + icfg.getTarget() + icfg.getWorkID2Print() + " is finished with error in "
                    + ms + " ms: " + error);
        }
    }

    /**
     * Turns "pg:"/"ora:" queries and "if target empty" into yes, no or a load mode; kind 0 is
     * unload, 1 load and 2 index, each value checked as Config checks it.
     */
    private String decide(String value, int kind) throws Exception {
        String v = value;
        // A "pg:" or "ora:" prefix marks an SQL query; the first column of its first row becomes
        // the setting.
        if (v.indexOf("pg:") == 0 || v.indexOf("ora:") == 0) {
            Connection c = v.indexOf("pg:") == 0 ? pg() : ora();
            String r = null;
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(v.substring(v.indexOf(':') + 1))) {
                // If there is no row, r stays null, and String.valueOf turns it into the text
                // "null", which is then handed to the check.
                if (rs.next()) r = rs.getString(1);
            }
            // Ends the transaction the query opened on the PostgreSQL session before any other
            // work starts on it.
            if (c == pgConn) pgConn.commit();
            r = String.valueOf(r);
            v = kind == 2 ? Main.cfg.checkYesNoIdx(r) : Main.cfg.checkYesNo(r, true, kind == 1);
            // The checked result goes through decide again, so any form the check lets through is
            // resolved in the same way.
            return decide(v, kind);
        }
        // Only the text before the first ':' is compared. For example, "if target empty:x"
        // matches, and the setting becomes "yes" if the target has no rows and "no" otherwise.
        // Index settings (kind 2) skip this.
        if (kind != 2 && v.split(":")[0].equals("if target empty")) {
            try (Statement st = pg().createStatement();
                 ResultSet rs = st.executeQuery("select 1 from " + icfg.getTarget() + " limit 1")) {
                v = rs.next() ? "no" : "yes";
            }
            pgConn.commit();
        }
        return v;
    }

    private Connection pg() throws SQLException {
        // Opened lazily with autocommit off, so everything on it up to a commit forms one
        // transaction.
        if (pgConn == null) {
            pgConn = DriverManager.getConnection(
                    "jdbc:postgresql://" + icfg.getPghost() + ":" + icfg.getPgport() + "/" + icfg.getPgdb(),
                    icfg.getPgusername(), icfg.getPgpassword());
            pgConn.setAutoCommit(false);
        }
        return pgConn;
    }

    private Connection ora() throws SQLException {
        if (oraConn == null) {
            OracleConnection oconn = (OracleConnection) DriverManager.getConnection(icfg.getOradb(),
                    icfg.getOrausername(), icfg.getOrapassword());
            oconn.setAutoCommit(false);
            String tz = icfg.getOraSetSessionTimeZone();
            // The session time zone is set only when it is configured and non-empty.
            if (tz != null && !tz.isEmpty()) oconn.setSessionTimeZone(tz);
            oraConn = oconn;
        }
        return oraConn;
    }

    private void execute(String sql) throws SQLException {
        // Null or empty SQL is a no-op, so optional statements from the configuration can be
        // passed in without checks.
        if (sql == null || sql.isEmpty()) return;
        try (Statement st = pg().createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * sqlbefore, the truncate done once per target, and set2unlogged, in the work's own
     * transaction; it stays open only for a single direct COPY, which may then use FREEZE.
     */
    private void prepare(boolean direct) throws Exception {
        execute(icfg.getSqlBefore());
        if (icfg.isTruncate()) {
            // Checking and marking inside one lock on Main.class means that, of the works sharing
            // targetKey, exactly one sees the target as not yet truncated and truncates it.
            synchronized (Main.class) {
                truncatedHere = !Main.setGetTrunc('g', targetKey);
                if (truncatedHere) Main.setGetTrunc('s', targetKey);
            }
            if (truncatedHere) execute("truncate table " + icfg.getTarget());
        }
        if (icfg.isSet2Unlogged()) execute("alter table " + icfg.getTarget() + " set unlogged");
        // Only a single direct session keeps the truncate uncommitted, so that its COPY runs in
        // the same transaction, which PostgreSQL requires for FREEZE.
        if (!direct || icfg.getParallel()) pg().commit();
        // FREEZE stays on only for the work that truncated the target and loads it through one
        // session.
        if (!truncatedHere || icfg.getParallel()) icfg.setFreeze(false);
    }

    /**
     * Index statements, set2logged: run by the last work of the target.
     */
    private void finish() throws Exception {
        // The index setting may itself be a query; "if target empty" does not apply to it.
        String index = decide(icfg.getIndex(), 2);
        boolean build = false;
        if (icfg.mayBeIndex() && index.equals("yes")) build = true;
        if (icfg.mayBeIndex() && index.equals("if not exists")) {
            // Counts every index on the target, so "if not exists" builds the indexes only when
            // the table has none at all.
            try (PreparedStatement ps = pg().prepareStatement("select count(*) from pg_index where indrelid = cast(? as regclass)")) {
                ps.setString(1, icfg.getTarget());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    build = rs.getLong(1) == 0;
                }
            }
        }
        if (build) {
            phase(Main.proIndex);
            execute(icfg.getIndexStatements());
            pg().commit();
            Main.finIndex.incrementAndGet();
        }
        // Set logged and the final commit run even when no index was built.
        if (icfg.isSet2Logged()) execute("alter table " + icfg.getTarget() + " set logged");
        pg().commit();
    }

    /**
     * Moves the rows to mode "file", "direct" or "directbinary".
     */
    private void transfer(String mode) throws Exception {
        boolean binary = mode.equals("directbinary");
        // Binary COPY needs the target's column types before makeBuffers hands them to the binary
        // buffers.
        if (binary) targetTypes = targetTypes();
        openOutputs(mode);
        if (icfg.getAgent() != null) {
            fromAgent(binary);
        } else {
            fromOracle(binary);
        }
        // After an error the outputs are left unfinished, so run's cleanup cancels the COPY
        // instead of ending it.
        if (formatterErr) throw new Exception(formatterErrMsg);
        endOutputs(mode);
    }

    private void openOutputs(String mode) throws Exception {
        if (mode.equals("file")) {
            // The file name gets ".sql.gz" when zip is on and ".sql" otherwise.
            OutputStream os = new FileOutputStream(icfg.getOutFile() + (icfg.isZip() ? ".sql.gz" : ".sql"));
            if (icfg.isZip()) os = new GZIPOutputStream(os, BUFSIZE);
            outs.add(os);
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), BUFSIZE);
            // Makes the file a psql script; endOutputs appends the terminating "\." line.
            w.write("COPY " + icfg.getTarget() + " FROM STDIN;\n");
            writers.add(w);
            lock = new ReentrantLock();
            return;
        }
        boolean binary = mode.equals("directbinary");
        // The first session is the work's own connection, which still carries any uncommitted
        // prepare steps.
        sessions.add(pg());
        Main.pgDirectSessCnt.incrementAndGet();
        if (icfg.getParallel()) {
            // A further session only while the open direct sessions stay below the limit.
            while (sessions.size() < icfg.getSessionWriters()) {
                // The counter is incremented before the comparison, so concurrent works cannot
                // both slip under the limit. For example, with a limit of 4 and 3 open sessions,
                // the count reaches 4 and a session opens; the next try reaches 5, is undone back
                // to 4, and stops.
                if (Main.pgDirectSessCnt.incrementAndGet() > icfg.getParallelLimit()) {
                    Main.pgDirectSessCnt.decrementAndGet();
                    break;
                }
                Connection c = DriverManager.getConnection(
                        "jdbc:postgresql://" + icfg.getPghost() + ":" + icfg.getPgport() + "/" + icfg.getPgdb(),
                        icfg.getPgusername(), icfg.getPgpassword());
                c.setAutoCommit(false);
                sessions.add(c);
            }
            // Sets sessionwriters to the number of sessions actually opened, which can be below
            // the configured value, so that makeBuffers and fromAgent create exactly one buffer
            // and one socket per stream.
            icfg.setSessionWriters(sessions.size());
            lock = null;
        } else {
            // With a single session, however many buffers there are, they all share its writer
            // under this lock.
            lock = new ReentrantLock();
        }
        String options = binary ? "FORMAT BINARY" : "";
        // For example, binary with FREEZE gives "(FORMAT BINARY, FREEZE)", text with FREEZE gives
        // "(FREEZE)", and text without FREEZE adds no option list.
        if (icfg.isFreeze()) options += (binary ? ", " : "") + "FREEZE";
        String sql = "COPY " + icfg.getTarget() + " FROM STDIN" + (options.isEmpty() ? "" : " (" + options + ")");
        for (Connection c : sessions) {
            OutputStream os = new PGCopyOutputStream(c.unwrap(PGConnection.class).getCopyAPI().copyIn(sql), BUFSIZE);
            outs.add(os);
            if (binary) {
                BufferedOutputStream bos = new BufferedOutputStream(os, BUFSIZE);
                bos.write(PGCOPY_SIGNATURE);
                // The eight zero bytes are the flags field and the header-extension length.
                bos.write(new byte[8]);
                bstreams.add(bos);
            } else {
                writers.add(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), BUFSIZE));
            }
        }
    }

    private void endOutputs(String mode) throws Exception {
        for (BufferedWriter w : writers) {
            // Only the file needs the "\." terminator; a COPY stream ends through endCopy.
            if (mode.equals("file")) w.write("\\.\n");
            w.flush();
        }
        for (BufferedOutputStream bos : bstreams) {
            // The 16-bit field count of -1 that ends binary COPY data.
            bos.write(0xFF);
            bos.write(0xFF);
            bos.flush();
        }
        for (OutputStream os : outs) {
            if (os instanceof PGCopyOutputStream) {
                ((PGCopyOutputStream) os).endCopy();
            } else {
                // Closing the file stream also writes the gzip trailer when zip is on.
                os.close();
            }
        }
        // Emptied so that closeOutputs neither cancels nor closes these streams a second time.
        outs.clear();
        for (Connection c : sessions) {
            // Extra sessions commit their own COPY here; pgConn is committed later in run, after
            // sqlafterdata.
            if (c != pgConn) c.commit();
        }
    }

    private void closeOutputs() {
        for (OutputStream os : outs) {
            try {
                if (os instanceof PGCopyOutputStream) {
                    // Only a COPY that is still running is cancelled; failures are ignored so that
                    // cleanup reaches every stream and session.
                    if (((PGCopyOutputStream) os).isActive()) ((PGCopyOutputStream) os).cancelCopy();
                } else {
                    os.close();
                }
            } catch (Exception ex) {
            }
        }
        outs.clear();
        for (Connection c : sessions) {
            // Releases the global count for every session opened in openOutputs, pgConn included.
            Main.pgDirectSessCnt.decrementAndGet();
            // Extra sessions are rolled back and closed here; pgConn stays open for the rollback,
            // finish and sqlafter steps in run.
            if (c != pgConn) {
                try {
                    c.rollback();
                    c.close();
                } catch (SQLException ex) {
                }
            }
        }
        sessions.clear();
    }

    private void rollback() {
        try {
            if (pgConn != null) pgConn.rollback();
        } catch (SQLException ex) {
        }
    }

    private void close() {
        try {
            // A failure to close the LO writer is only reported and does not turn the work into an
            // error.
            if (lw != null) lw.close();
        } catch (SQLException ex) {
            System.out.println("Work for " + icfg.getTarget() + icfg.getWorkID2Print() + ": " + ex.getMessage());
        }
        try {
            if (pgConn != null) pgConn.close();
            if (oraConn != null) oraConn.close();
        } catch (SQLException ex) {
        }
    }

    /**
     * Column lists, LO writer and one buffer per writer, once the columns are known.
     */
    private IBufMan[] makeBuffers(boolean binary) throws Exception {
        HashSet<String> locolumns = new HashSet<String>();
        HashSet<String> clobswithzerochar = new HashSet<String>();
        for (columnNT c : columns) {
            if (icfg.isColLO(c.name)) locolumns.add(c.name);
            if (icfg.isClobWithZeroChar(c.name)) clobswithzerochar.add(c.name);
            // These flags tell the buffers whether they need character or binary LOB buffering.
            if (c.type.equals("CLOB") || c.type.equals("NCLOB") || c.type.equals("LONG")) bufclob_need = true;
            if (c.type.equals("BLOB") || c.type.equals("LONG RAW")) bufblob_need = true;
        }
        // The LO writer exists only when at least one column goes to large objects.
        if (!locolumns.isEmpty()) {
            lw = new lowriter(icfg.getN(), icfg.getPghost(), icfg.getPgport(), icfg.getPgdb(),
                    icfg.getPgusername(), icfg.getPgpassword());
        }
        // Null when rows come from the agent and no "ora:" decision opened a session.
        OracleConnection oconn = (OracleConnection) oraConn;
        int n = icfg.getSessionWriters();
        IBufMan[] bufs = new IBufMan[n];
        for (int i = 0; i < n; i++) {
            // With no lock (parallel mode), buffer i writes to stream i, one stream per session.
            // Otherwise every buffer writes to stream 0 and serialises on the lock.
            int o = lock == null ? i : 0;
            if (binary) {
                bufs[i] = new BbufMan(i, BUFSIZE, bufblob_need, bufclob_need, icfg.getLobStreamBuffer(), bstreams.get(o),
                        lock, lw, bytes_measure, oconn, locolumns, columns, targetTypes, clobswithzerochar);
            } else {
                bufs[i] = new bufMan(i, BUFSIZE, bufblob_need, bufclob_need, icfg.getLobStreamBuffer(), writers.get(o),
                        lock, lw, bytes_measure, oconn, locolumns, columns);
            }
        }
        return bufs;
    }

    /**
     * The target's column types as the codes Main.STRING .. Main.XML; 0 for a type with none.
     */
    private int[] targetTypes() throws SQLException {
        ArrayList<Integer> types = new ArrayList<Integer>();
        // The regclass cast resolves the target name as SQL would. System columns (attnum ≤ 0) and
        // dropped columns are excluded, and ordering by attnum matches the order COPY expects.
        try (PreparedStatement ps = pg().prepareStatement("select t.typname from pg_attribute a join pg_type t on t.oid = a.atttypid "
                + "where a.attrelid = cast(? as regclass) and a.attnum > 0 and not a.attisdropped order by a.attnum")) {
            ps.setString(1, icfg.getTarget());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    switch (rs.getString(1)) {
                        case "text": case "varchar": case "bpchar": types.add(Main.STRING); break;
                        case "int8": types.add(Main.LONG); break;
                        case "bool": types.add(Main.BOOLEAN); break;
                        case "bytea": types.add(Main.BYTE); break;
                        case "date": types.add(Main.DATE); break;
                        case "float8": types.add(Main.DOUBLE); break;
                        case "int4": types.add(Main.INTEGER); break;
                        case "numeric": types.add(Main.BIGDECIMAL); break;
                        case "float4": types.add(Main.FLOAT); break;
                        case "int2": types.add(Main.SHORT); break;
                        case "time": types.add(Main.TIME); break;
                        case "timetz": types.add(Main.TIMETZ); break;
                        case "timestamp": types.add(Main.TIMESTAMP); break;
                        case "timestamptz": types.add(Main.TIMESTAMPTZ); break;
                        case "interval": types.add(Main.INTERVAL); break;
                        case "xml": types.add(Main.XML); break;
                        // A type with no code, such as uuid, gets 0.
                        default: types.add(0);
                    }
                }
            }
        }
        int[] r = new int[types.size()];
        for (int i = 0; i < types.size(); i++) r[i] = types.get(i);
        return r;
    }

    /**
     * Direct source: the query on the work's own Oracle session, rows formatted on sessionwriters
     * threads.
     */
    private void fromOracle(boolean binary) throws Exception {
        OracleStatement st = (OracleStatement) ora().createStatement();
        st.setRowPrefetch(icfg.getPreFetchRows());
        st.setLobPrefetchSize(icfg.getLobPrefetchSize());
        OracleResultSet rs = (OracleResultSet) st.executeQuery(icfg.getQuery());
        OracleResultSetMetaData md = (OracleResultSetMetaData) rs.getMetaData();
        int colCount = md.getColumnCount();
        columns = new columnNT[colCount];
        for (int i = 0; i < colCount; i++) {
            columns[i] = new columnNT();
            columns[i].name = md.getColumnLabel(i + 1);
            columns[i].type = md.getColumnTypeName(i + 1);
            columns[i].displaySize = md.getColumnDisplaySize(i + 1);
        }
        IBufMan[] bufs = makeBuffers(binary);
        int n = bufs.length;
        ExecutorService pool = Executors.newFixedThreadPool(n);
        // The queue holds at least one future and bounds how many rows can wait. When it is full,
        // the reading thread waits for the oldest row, so rows are counted in submission order.
        BlockingQueue<Future<Long>> results = new ArrayBlockingQueue<Future<Long>>(Math.max(icfg.getRowprocqueue(), 1));
        try {
            int bn = 0;
            // Reading stops as soon as any formatter reports an error.
            while (!formatterErr && rs.next()) {
                Object[] cols = new Object[colCount];
                for (int i = 0; i < colCount; i++) {
                    // Rows are kept as Oracle's own objects; all the formatting happens on the
                    // pool threads.
                    cols[i] = rs.getOracleObject(i + 1);
                }
                Future<Long> f = pool.submit(new rowFormatter(cols, bufs, bn, this));
                // Round robin over the buffers: with n = 3, rows go to buffers 0, 1, 2, 0, and so
                // on.
                bn = (bn + 1) % n;
                while (!results.offer(f)) {
                    count(results.take().get());
                }
            }
            for (Future<Long> f : results) {
                // get rethrows a formatter's exception wrapped in an ExecutionException, which
                // fails the transfer.
                count(f.get());
            }
        } finally {
            // shutdownNow interrupts any tasks still running when the loop ends early.
            pool.shutdownNow();
            rs.close();
            st.close();
        }
    }

    private void count(long bytes) {
        // A negative result adds nothing; otherwise the row adds its byte count or 1.
        if (bytes >= 0) incrementRowCount(bytes_measure ? bytes : 1);
    }

    /**
     * Source through the agent: sessionwriters sockets, the request on the first, one
     * socketDataReader per socket.
     */
    private void fromAgent(boolean binary) throws Exception {
        // Read after openOutputs has adjusted it, so the number of sockets matches the number of
        // buffers.
        int n = icfg.getSessionWriters();
        // The random id lets the agent group the n sockets; the last socket says "lastSocket" so
        // the agent knows the set is complete.
        String id = UUID.randomUUID().toString();
        Socket[] sockets = new Socket[n];
        BufferedWriter[] bws = new BufferedWriter[n];
        try {
            for (int i = 0; i < n; i++) {
                sockets[i] = new Socket(icfg.getAgentHost(), icfg.getAgentPort());
                bws[i] = new BufferedWriter(new OutputStreamWriter(sockets[i].getOutputStream(), StandardCharsets.UTF_8));
                bws[i].write((i == n - 1 ? "lastSocket" : "newSocket") + "\n" + id + "\n");
                bws[i].flush();
            }
            JsonObject request = new JsonObject();
            request.addProperty("oradb", icfg.getOradb());
            request.addProperty("orausername", icfg.getOrausername());
            request.addProperty("orapassword", icfg.getOrapassword());
            request.addProperty("query", icfg.getQuery());
            request.addProperty("agent", icfg.getAgent());
            request.addProperty("parallel", icfg.getParallel());
            request.addProperty("sessionwriters", n);
            request.addProperty("prefetchrows", icfg.getPreFetchRows());
            request.addProperty("lobprefetchsize", icfg.getLobPrefetchSize());
            request.addProperty("rowprocqueue", icfg.getRowprocqueue());
            // Only the first socket carries the request, credentials included.
            bws[0].write(request.toString() + "\n");
            bws[0].flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(sockets[0].getInputStream(), StandardCharsets.UTF_8));
            String answer = br.readLine();
            // Anything but "OK" fails the work with the agent's text, or with "null" if the agent
            // closed the connection.
            if (answer == null || !answer.equals("OK")) throw new Exception(String.valueOf(answer));
            // The second line is the JSON array of columns, needed before any buffer can be built.
            columns = new Gson().fromJson(br.readLine(), columnNT[].class);
            IBufMan[] bufs = makeBuffers(binary);
            // Data is requested only after the buffers exist.
            bws[0].write("get data\n");
            bws[0].flush();

            Thread[] threads = new Thread[n];
            for (int i = 0; i < n; i++) {
                InputStream in = sockets[i].getInputStream();
                switch (icfg.getAgentZip()) {
                    case "gzip":
                        in = new GzipCompressorInputStream(new BufferedInputStream(in, BUFSIZE));
                        break;
                    case "lz4":
                        in = new LZ4BlockInputStream(new BufferedInputStream(in, BUFSIZE), (Main.lz4fNative != null
                                ? Main.lz4fNative : Main.lz4fJAVA).fastDecompressor());
                        break;
                    default:
                        in = new BufferedInputStream(in, BUFSIZE);
                }
                // Each reader pairs socket i with buffer i and gets that socket's writer for
                // talking back to the agent.
                socketDataReader r = new socketDataReader(i, columns, in, bufs[i], this, icfg.getLobStreamBuffer(), bws[i], binary);
                threads[i] = new Thread(r, "rentatra " + icfg.getTarget() + " reader " + i);
                r.thread = threads[i];
                threads[i].start();
            }
            for (Thread t : threads) {
                // Waits for every reader; their errors arrive through the error flag, which
                // transfer checks afterwards.
                t.join();
            }
        } finally {
            for (Socket s : sockets) {
                // Closes the sockets even after a failure; slots for sockets that were never
                // opened are still null.
                if (s != null) s.close();
            }
        }
    }
}
