/*
 * Writes incoming data into new PostgreSQL large objects, one per call, each returning the new
 * object's oid. The constructor opens a connection with autocommit off, and every object and
 * progress update stays in that one transaction until close() commits it. Character sources are
 * encoded as UTF-8, while the binary writers store bytes as read. After each object, the shared
 * totals in Main and this writer's own totals are raised, and the session's application_name is
 * set to a progress message. Every writing method locks on the large object manager, so one writer
 * instance writes one object at a time.
 */
package rentatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/* Writes large objects into PostgreSQL and reports the loading progress
 * through the application_name setting.
 * Everything is committed when the writer is closed.
 */
public class lowriter {

    /**
     * Connection used for everything this writer does; autocommit is turned off in the
     * constructor.
     */
    private Connection pgConn = null;
    /**
     * Taken from the same connection; this instance is also the monitor that every writing method
     * synchronizes on.
     */
    private LargeObjectManager lomngr = null;
    /**
     * Setting the row in pg_settings changes the session's application_name like SET does; the
     * parameter is the formatted progress message.
     */
    private final static String appNameSql = "update pg_settings set setting=? where name='application_name'";
    /**
     * The first %s is the object count and the second is the running size total.
     */
    private final static String loMsgFmt = "rentatra: loading large object %s %s";
    private final static String zeroStr = "0";
    private final static String jdbcPrefix = "jdbc:postgresql://";
    private final static String colon = ":";
    private final static String slash = "/";
    private final static String utf8 = "UTF-8";
    private final static String unexpectedEnd = "Unexpected end of data in CLOB";
    private final static String clobOverflow = "CLOB is more than declared";

    private String pghost, pgport, pgdb, pgusr, pgpwd;

    /**
     * Totals for this writer only, shown in the progress message. Reader and socket CLOB copies
     * count characters, and the byte copies count bytes from obj.size().
     */
    private long objCount, objSize;
    private int no;
    /**
     * Prepared once and reused for every progress update, then closed in close().
     */
    private PreparedStatement ps;
    /**
     * Reset to null at the start of each method, so the finally block closes an object only if
     * open() succeeded.
     */
    LargeObject obj;
    /**
     * Scratch buffer for readInt; it is shared, so readInt relies on the caller holding the lomngr
     * lock.
     */
    private byte[] lenBytes = new byte[4]; 

    public lowriter(int num, String host, String port, String db, String user, String pwd) throws SQLException {
        no = num;
        pghost = host;
        pgport = port;
        pgdb = db;
        pgusr = user;
        pgpwd = pwd;

        this.pgConn = DriverManager.getConnection(jdbcPrefix + this.pghost + colon + this.pgport + slash + this.pgdb,
                this.pgusr, this.pgpwd);
        // The pgjdbc large object API cannot be used in autocommit mode, so this must come before
        // any createLO call.
        this.pgConn.setAutoCommit(false);
        ps = pgConn.prepareStatement(appNameSql);
        // The starting message shows both counts as 0.
        ps.setString(1, String.format(loMsgFmt, zeroStr, zeroStr));
        ps.execute();
        // The cast requires the driver to return a PGConnection directly, not a wrapper.
        this.lomngr = ((PGConnection) this.pgConn).getLargeObjectAPI();

    }

    // copies a character stream into a new large object
    public long copy(Reader in) throws SQLException, IOException {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            long oid = 0;
            try {
                // Creates an empty object and opens it for writing; the oid is what the caller
                // stores to find the data later.
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);

                // Writes UTF-8, as the other Reader-based copies do.
                OutputStreamWriter out = new OutputStreamWriter(this.obj.getOutputStream(), utf8);

                // copyLarge returns the number of chars read, so losz and the totals are in
                // characters, not encoded UTF-8 bytes.
                long losz = IOUtils.copyLarge(in, out);

                // The writer is never closed, so this flush pushes its buffered encoded bytes into
                // the object stream before obj is closed.
                out.flush();
                // Main's counters are shared by all writers, and these two are updated with atomic
                // calls.
                Main.loSize.addAndGet(losz);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += losz;
                // Message example: after three objects totalling 1200 units it reads "rentatra:
                // loading large object 3 1200".
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();

            } finally {
                // Closing the object does not commit; the data is kept only when close() commits
                // the transaction.
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // copies a socket CLOB of 2-byte characters into a new large object as UTF-8
    public long copy(socketClobReader2 scr2, char[] bufclob) throws SQLException, IOException, Exception {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            long oid = 0;
            long length = 0;
            int n = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);

                OutputStreamWriter out = new OutputStreamWriter(this.obj.getOutputStream(), utf8);

                while (true) {
                    // read returns -1 after the zero pair, and it returns 0 if the stream ends
                    // before any char in this call, so both values end the loop.
                    n = scr2.read(bufclob);
                    if (n < 1)
                        break;
                    out.write(bufclob, 0, n);
                    // length counts chars, so the progress totals are in characters.
                    length += n;
                }
                out.flush();
                Main.loSize.addAndGet(length);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += length;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // copies a chunked socket CLOB into a new large object as UTF-8
    public long copy(socketClobReader scr) throws SQLException, IOException {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            long oid = 0;
            long length = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);

                OutputStreamWriter out = new OutputStreamWriter(this.obj.getOutputStream(), utf8);
                while (true) {
                    // getChunk returns null when the chunk length is zero, which marks the end of
                    // the CLOB.
                    String c = scr.getChunk();
                    if (c == null)
                        break;
                    out.write(c);
                    // Counts decoded UTF-16 chars, not the chunk's byte length.
                    length += c.length();
                }

                out.flush();
                Main.loSize.addAndGet(length);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += length;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // copies length characters from the reader into a new large object as UTF-8
    public long copy(Reader in, long length, int chunk) throws SQLException, IOException {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            long oid = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);

                OutputStreamWriter out = new OutputStreamWriter(this.obj.getOutputStream(), utf8);

                long rest = length;
                // Example: length 10 with chunk 4 reads 4, then 4, then asks for only the last 2
                // because rest is below chunk.
                char[] cbuf = new char[chunk];
                int n;

                while (rest > 0) {
                    // Writes only the chars each read returns; the last short piece asks for only
                    // rest chars. End of stream ends the copy early.
                    if (rest < chunk) {
                        n = in.read(cbuf, 0, (int) rest);
                    } else {
                        n = in.read(cbuf);
                    }
                    // If the stream ends early, the loop stops and the object holds fewer than
                    // length chars.
                    if (n < 0)
                        break;
                    out.write(cbuf, 0, n);
                    rest -= n;
                }

                out.flush();
                // These totals use the declared length, not the count actually written.
                Main.loSize.addAndGet(length);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += length;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // writes 2-byte CLOB characters as they are, up to a pair of zero bytes,
    // and checks the count against the declared size
    public long writeCLOB2BINARY2(InputStream inpS, long lobsz) throws IOException, Exception {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;

            long oid = 0;
            int c, size = 0;
            byte[] pair = new byte[2];
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);
                OutputStream out = this.obj.getOutputStream();
                // Each character takes two bytes; a stream ending on a pair boundary ends the
                // loop, while one ending mid-pair throws.
                while (true) {
                    if ((c = inpS.read()) == -1)
                        break;
                    pair[0] = (byte) c;
                    if ((c = inpS.read()) == -1)
                        throw new Exception(unexpectedEnd);
                    pair[1] = (byte) c;

                    // The zero pair ends the data and is not written to the object.
                    if (pair[0] == 0 && pair[1] == 0)
                        break;
                    // size counts pairs, so the object holds 2*size bytes.
                    size++;
                    out.write(pair);
                }
                // Example: with lobsz 3, pairs AB CD EF then 00 00 pass, but AB CD then 00 00
                // throws unexpectedEnd. Either exception leaves through the finally block, which
                // still closes the object.
                if (size < (int) lobsz)
                    throw new Exception(unexpectedEnd);
                if (size > (int) lobsz)
                    throw new Exception(clobOverflow);
                // Progress adds characters here, although the object holds twice as many bytes.
                Main.loSize.addAndGet(size);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += size;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // LO writer for socket CLOB to BINARY: length-prefixed chunks, ended by a non-positive length
    public long writeCLOB2BINARY(InputStream inpS) throws IOException, Exception {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            int chunkSize, lobLen;
            long oid = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);
                OutputStream out = this.obj.getOutputStream();
                // Each chunk is a big-endian length followed by that many bytes; a zero or
                // negative length ends the object.
                chunkSize = readInt(inpS);
                while (chunkSize > 0) {
                    // Copies up to chunkSize bytes from the current position; offset 0 means
                    // nothing is skipped.
                    IOUtils.copyLarge(inpS, out, 0, chunkSize);
                    chunkSize = readInt(inpS);
                }
                out.flush();

                // Size is read back from the object in bytes, so the totals count bytes stored.
                lobLen = this.obj.size();
                Main.loSize.addAndGet(lobLen);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += lobLen;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // copies up to length bytes from the stream into a new large object
    public long copy(InputStream in, long length, byte[] bufblob) throws SQLException, IOException {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            int ir, lobLen;
            long oid = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);
                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);
                OutputStream out = this.obj.getOutputStream();

                long rest = length;
                // The read size is capped by the caller's buffer. Example: buffer 8192 with length
                // 10000 reads 8192, then 1808.
                int chunk = bufblob.length;
                while (rest > 0) {
                    ir = in.read(bufblob, 0, Math.min((int) rest, chunk));
                    if (ir < 0)
                        break;
                    // A zero-byte read leaves rest unchanged and is tried again.
                    if (ir == 0)
                        continue;
                    rest -= ir;

                    out.write(bufblob, 0, ir);
                }
                out.flush();

                lobLen = this.obj.size();
                Main.loSize.addAndGet(lobLen);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += lobLen;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));
                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    // copies the whole stream into a new large object
    public long copy(InputStream in) throws SQLException, IOException {
        // synchronized required for multithreaded access to the same lowriter instance
        synchronized (this.lomngr) {
            this.obj = null;
            int lobLen;
            long oid = 0;
            try {
                oid = this.lomngr.createLO(LargeObjectManager.WRITE);

                this.obj = this.lomngr.open(oid, LargeObjectManager.WRITE);
                OutputStream out = this.obj.getOutputStream();
                // Copies until the end of the stream, so the size is known only from obj.size()
                // afterwards.
                IOUtils.copy(in, out);
                out.flush();

                lobLen = this.obj.size();
                Main.loSize.addAndGet(lobLen);
                Main.loCount.incrementAndGet();
                objCount++;
                objSize += lobLen;
                ps.setString(1, String.format(loMsgFmt, String.valueOf(objCount), String.valueOf(objSize)));

                ps.execute();
            } finally {
                if (this.obj != null)
                    this.obj.close();
            }
            return oid;
        }
    }

    /**
     * Commits every large object and progress update this writer made; the finally block closes
     * the connection even if closing ps or committing fails, and a failed close of ps skips the
     * commit.
     */
    public void close() throws SQLException {
        try {
            if (ps != null)
                ps.close();
            this.pgConn.commit();
        } finally {
            this.pgConn.close();
        }
    }

    // reads a big-endian 4-byte int
    private int readInt(InputStream inpS) throws IOException {
        // read returns -1 at the end of the stream, which becomes 0xFF here. Four such reads give
        // -1, which the chunk loop treats as the end.
        lenBytes[0] = (byte) inpS.read();
        lenBytes[1] = (byte) inpS.read();
        lenBytes[2] = (byte) inpS.read();
        lenBytes[3] = (byte) inpS.read();
        // Big-endian: bytes 00 00 10 00 give 4096.
        int value = (lenBytes[0] & 0xFF) << 24 | (lenBytes[1] & 0xFF) << 16 | (lenBytes[2] & 0xFF) << 8
                | (lenBytes[3] & 0xFF);

        return value;
    }
}
