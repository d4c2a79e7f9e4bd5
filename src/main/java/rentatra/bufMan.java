/*
 * Turns database column values, one row at a time, into tab-separated text lines and streams that
 * text to a Writer that may be shared. Control characters are escaped, null is written as a
 * backslash and N, and binary data as hex. Callers pass each value to processObject with its
 * column index: index 0 starts a row, and the last index appends a line feed and forces the row
 * out. Text collects in a StringBuilder that checkFlush empties into the Writer once it passes one
 * or two million chars. The shared output lock is taken at a row's first flush and kept until its
 * line feed is written, so other holders of that lock cannot write between parts of a row.
 */
package rentatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleSQLException;
import oracle.sql.ANYDATA;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.xdb.XMLType;

import org.postgresql.util.PSQLException;

public class bufMan implements IBufMan {

    /**
     * Column metadata indexed by column number; type and displaySize choose how byte arrays are
     * rendered, and name routes LOBs and labels errors.
     */
    Job.columnNT[] columns;

    /**
     * Declared LOB length, set by setLobSz before socket and stream values, which must deliver
     * exactly this many chars or bytes; the Clob and Blob branches reuse it as a running count of
     * what was read.
     */
    public long lobsz;

    private final HashSet<String> locolumns;                /// columns whose lobs are copied through lw
    /**
     * Scratch positions and string for timestamp reformatting, kept as fields, so an instance must
     * not process two values at once.
     */
    private int si;
    private int gi;
    private String tmp;

    OracleConnection oconn;

    /**
     * Created on the first java.sql.Timestamp value and reused afterwards; SimpleDateFormat holds
     * state, so it is another reason one instance serves one thread at a time.
     */
    private SimpleDateFormat sdf;

    /**
     * Letters written after a backslash for escaped control characters; for example, a tab becomes
     * a backslash followed by t.
     */
    private static final char T = 't';
    private static final char N = 'n';
    private static final char R = 'r';
    private static final char V = 'v';
    private static final char B = 'b';
    private static final char F = 'f';

    private static final char tabchar = '\t';
    private static final char linefeed = '\n';
    private static final char carriagereturn = '\r';
    private static final char backslash = '\\';
    private static final char vtabchar = 11;
    private static final char backchar = 8;
    private static final char formfeed = 12;
    private static final char zero = 0;

    private static final String nullstr = "\\N";

    private static final String sdfs = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final char td = ':';
    private static final String tdss = ": ";
    private static final char plus = '+';
    private static final String pluss = "+";
    private static final String raw = "RAW";
    private static final String xml = "SYS.XMLTYPE";
    private static final char minus = '-';
    private static final char space = ' ';

    private static final String more1g = "Data more than 1G in ";
    private static final String unexclob = "Unexpected end of data in CLOB";
    private static final String unexblob = "Unexpected end of data in BLOB";
    private static final String clobmore = "CLOB is more than declared";
    private static final String unsupdt = "An unsupported datatype was encountered: ";
    private static final String oraexc = "Oracle exception for ";
    private static final String pgexc = "Postgres exception for ";
    private static final String sqlexc = "SQL exception for ";
    private static final String anyexc = "Exception for ";

    /**
     * Buffer thresholds in chars. Below ONEMEG nothing is flushed, between the two a flush is
     * tried without waiting long, and at TWOMEG or more the flush blocks on the output lock.
     * ONEGIG caps the size of any single LOB.
     */
    private static final int TWOMEG = 2 * 1024 * 1024;
    private static final int ONEMEG = 1 * 1024 * 1024;
    private static final long ONEGIG = 1024L * 1024L * 1024L;

    /**
     * Chars, not encoded bytes, written to out for the current row; reset when column 0 starts and
     * grown by each flush.
     */
    public long bytes = 0;
    private final StringBuilder buf;

    /**
     * Destination that may be shared with other writers guarded by outlock; all writes reach it
     * through doFlush.
     */
    public final Writer out;

    /**
     * Reusable chunk buffers of lobBufSize for CLOB chars and BLOB bytes. They stay null unless
     * requested in the constructor, apart from the socket CLOB branch, which allocates bufclob on
     * demand.
     */
    public char[] bufclob;
    public byte[] bufblob;

    /**
     * Per-instance lock offered to callers through lock, trylock and unlock; this class never
     * takes it itself.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Lock shared by the writers of out, or null when none is given; held from a row's first flush
     * until its line feed.
     */
    private final ReentrantLock outlock;

    private final lowriter lw;
    private final boolean bytes_measure;
    private final int buflobsize;
    private final int no;
    private final int maxColNo;
    private final int buflobsz;

    public bufMan(final int number, final int size, final boolean bufblob_need, final boolean bufclob_need, final int lobBufSize,
            final Writer outWriter, final ReentrantLock outLock, final lowriter lwriter, final boolean measureBytes,
            final OracleConnection connection, final HashSet<String> lobColumns, final Job.columnNT[] columnDefs) {

        buflobsize = lobBufSize;
        no = number;
        buf = new StringBuilder(size);
        out = outWriter;
        outlock = outLock;
        lw = lwriter;
        bytes_measure = measureBytes;
        oconn = connection;
        locolumns = lobColumns;
        columns = columnDefs;
        // Index whose value ends a row; for example, 5 columns give 4.
        maxColNo = columns.length - 1;

        buf.setLength(0);
        // Chunk buffers are allocated only on request, so the Clob and Blob paths rely on bufclob
        // and bufblob having been asked for when such columns occur.
        if(bufclob_need) {
            bufclob = new char[buflobsize];
        }
        if(bufblob_need) {
            bufblob = new byte[buflobsize];
        }
        buflobsz = buflobsize;
    }


    public void setZeroLength() {
        buf.setLength(0);
    }

    public void append(final String str) {
        buf.append(str);
    }

    public void append(final char[] chrs) {
        buf.append(chrs);
    }

    public void append(final char[] chrs, final int size) {
        buf.append(chrs, 0, size);
    }

    public void append(final char ch) {
        buf.append(ch);
    }

    public int length() {
        return buf.length();
    }

    public String get() {
        return buf.toString();
    }

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }

    /**
     * Writes the whole buffer, adds its length to bytes and empties it; flushBuffer calls it only
     * after the output lock, if any, is held.
     */
    private void doFlush() throws IOException {
        out.write(get());
        bytes += length();
        setZeroLength();
    }

    @Override
    public void flushBuffer(final boolean force) throws Exception {

        // A forced flush waits for the output lock if this thread lacks it and keeps holding it
        // afterwards; only the end-of-row step or outunlock releases it.
        if (force) {
            if ((outlock != null) && !outlock.isHeldByCurrentThread()) {
                outlock.lock();
            }
            doFlush();
        } else {
            // Without force, the lock is tried at once and then for up to one second; if both
            // attempts fail, nothing is written and the text stays buffered for a later flush.
            if (outlock != null) {
                if (outlock.isHeldByCurrentThread() || outlock.tryLock() || outlock.tryLock(1L, TimeUnit.SECONDS)) {
                    doFlush();
                }
            } else {
                doFlush();
            }
        }
    }

    /**
     * Example: at 1,500,000 buffered chars a non-forced flush is tried; at 2,200,000 the thread
     * blocks until it gets the lock.
     */
    private void checkFlush() throws Exception {
        final int len = length();
        if (len < ONEMEG) {
            return;
        }
        if (len < TWOMEG) {
            flushBuffer(false);
        } else {
            flushBuffer(true);
        }
    }

    /**
     * Adds text without escaping, for values such as numbers and dates that cannot hold tabs or
     * line ends, then checks the thresholds.
     */
    private void doWrite(final String str) throws Exception {
        append(str);
        checkFlush();
    }

    private void doWrite(final char[] charArray) throws Exception {
        append(charArray);
        checkFlush();
    }

    private void doWrite(final char[] charArray, final int size) throws Exception {
        append(charArray, size);
        checkFlush();
    }

    @Override
    public void processObject(final Object obj, int no) throws Exception {

        if (no != 0) {
            append(tabchar);
        } else {
            bytes = 0;
        }

        try {
            if (obj == null) {
                doWrite(nullstr);
            } else if (obj instanceof String) {
                escape((String) obj);
            } else if (obj instanceof NUMBER) {
                doWrite(((NUMBER) obj).stringValue());
            } else if (obj instanceof BigDecimal) {
                doWrite(((BigDecimal) obj).toPlainString());
            } else if (obj instanceof CHAR) {
                escape(((CHAR) obj).stringValue());
            } else if (obj instanceof DATE) {
                // DATE and TIMESTAMP text comes from the driver's stringValue, with the connection
                // passed in.
                doWrite(((DATE) obj).stringValue(oconn));
            } else if (obj instanceof Timestamp) {
                if (sdf == null) {
                    sdf = new SimpleDateFormat(sdfs);
                }
                // The sdfs pattern gives text such as 2021-03-04 05:06:07.089, with milliseconds.
                doWrite(sdf.format(((Timestamp) obj)));
            } else if (obj instanceof TIMESTAMP) {
                doWrite(((TIMESTAMP) obj).stringValue(oconn));
            } else if (obj instanceof TIMESTAMPTZ) {
                tmp = ((TIMESTAMPTZ) obj).stringValue(oconn);
                si = tmp.lastIndexOf(space);
                // If the part after the last space contains a colon, it is taken as a numeric
                // offset such as "3:00" or "-5:00"; it replaces the space, with a "+" inserted
                // only before an offset that has no sign. The si > 12 check skips strings too
                // short to hold a date and time before the space.
                if (tmp.substring(si + 1).indexOf(td) != -1) {
                    if (si > 12) {
                        tmp = tmp.substring(0, si).concat(tmp.charAt(si + 1) == minus ? "" : pluss).concat(tmp.substring(si + 1));
                    }
                }
                doWrite(tmp);
            } else if (obj instanceof TIMESTAMPLTZ) {
                tmp = ((TIMESTAMPLTZ) obj).stringValue(oconn);
                // The text from the last space up to the last plus sign, or the last minus when
                // there is no plus, is cut out, so "2001-02-03 04:05:06.0 +3:00" becomes
                // "2001-02-03 04:05:06.0+3:00".
                si = tmp.lastIndexOf(space);
                gi = tmp.lastIndexOf(plus);
                if (gi == -1) {
                    gi = tmp.lastIndexOf(minus);
                }
                if (si > 12) {
                    tmp = tmp.substring(0, si).concat(tmp.substring(gi));
                }
                doWrite(tmp);
            } else if (obj instanceof INTERVALYM) {
                doWrite(((INTERVALYM) obj).stringValue());
            } else if (obj instanceof INTERVALDS) {
                doWrite(((INTERVALDS) obj).stringValue());
            } else if (obj instanceof byte[]) {
                // Bytes from a RAW column of display size 16 or 32 are written as bare uppercase
                // hex; an XMLTYPE column is decoded as UTF-8 and escaped; anything else gets the
                // hex prefix.
                if (columns[no].type.equals(raw) && ((columns[no].displaySize == 16) || (columns[no].displaySize == 32))) {
                    /// uuid type
                    bytesToHex((byte[]) obj, -1, false);
                } else {
                    if (columns[no].type.equals(xml)) {
                        escape(new String((byte[]) obj, StandardCharsets.UTF_8));
                    } else {
                        bytesToHex((byte[]) obj, -1, true);
                    }
                }
            } else if (obj instanceof RAW) {
                if (columns[no].type.equals(raw) && ((columns[no].displaySize == 16) || (columns[no].displaySize == 32))) {
                    /// uuid type
                    bytesToHex(((RAW) obj).getBytes(), -1, false);
                } else {
                    bytesToHex(((RAW) obj).getBytes(), -1, true);
                }
            } else if (obj instanceof Float) {
                // A BigDecimal built from a float holds its exact binary value, so 0.1f is written
                // as 0.100000001490116119384765625; toPlainString never uses exponent notation.
                doWrite(new BigDecimal(((Float) obj).floatValue()).toPlainString());
            } else if (obj instanceof Double) {
                doWrite(new BigDecimal(((Double) obj).doubleValue()).toPlainString());
            } else if (obj instanceof BINARY_DOUBLE) {
                doWrite(((BINARY_DOUBLE) obj).bigDecimalValue().toPlainString());
            } else if (obj instanceof BINARY_FLOAT) {
                doWrite(((BINARY_FLOAT) obj).bigDecimalValue().toPlainString());
            } else if (obj instanceof ANYDATA) {
                // The wrapped value is handled by a recursive call with the same index, which
                // writes the tab separator and, on the last column, the row end itself.
                if (no != 0) {
                    // Removes the tab appended above so that it is not written twice.
                    buf.setLength(buf.length() - 1);
                }
                processObject(((ANYDATA) obj).accessDatum(), no);
                return;
            } else if (obj instanceof Clob || obj instanceof XMLType) {
                Reader r;
                if (obj instanceof XMLType) {
                    r = ((XMLType) obj).getCharacterStream();
                } else {
                    r = ((Clob) obj).getCharacterStream();
                }
                // Columns listed in locolumns are handed to lw.copy, and only its return value, as
                // text, appears in the row; other columns are streamed inline.
                if ((locolumns != null) && locolumns.contains(columns[no].name)) {
                    doWrite(String.valueOf(lw.copy(r)));
                } else {
                    // Reads chunks the size of bufclob until read returns -1 or 0, escaping each
                    // chunk. lobsz tracks the chars read, and a total over ONEGIG (1,073,741,824)
                    // aborts the value.
                    int aLength = r.read(bufclob);
                    lobsz = aLength;
                    while (aLength > 0) {
                        escapeBufClob(aLength);
                        aLength = r.read(bufclob);
                        lobsz += aLength;
                        if (lobsz > ONEGIG) {
                            throw new Exception(more1g.concat(columns[no].name));
                        }
                    }
                }
                r.close();
            } else if (obj instanceof Blob) {
                final InputStream r = ((Blob) obj).getBinaryStream();
                if ((locolumns != null) && locolumns.contains(columns[no].name)) {
                    doWrite(String.valueOf(lw.copy(r)));
                } else {
                    int aLength = r.read(bufblob);
                    lobsz = aLength;
                    boolean head = true;
                    while (aLength > 0) {
                        // The hex prefix goes only before the first chunk, so a BLOB read in three
                        // chunks still forms one hex value.
                        bytesToHex(bufblob, aLength, head);
                        if (head) {
                            head = false;
                        }
                        aLength = r.read(bufblob);
                        lobsz += aLength;
                        if (lobsz > ONEGIG) {
                            throw new Exception(more1g.concat(columns[no].name));
                        }
                    }
                }
                r.close();
            } else if (obj instanceof socketClobReader2) {
                if ((locolumns == null) || !locolumns.contains(columns[no].name)) {
                    // lobsz must already hold the declared char count for this value.
                    if (lobsz > ONEGIG) {
                        throw new Exception(more1g.concat(columns[no].name));
                    }
                    int bi;
                    int ir = 0;
                    final InputStream inpS = ((socketClobReader2) obj).inpS;
                    // UTF-16 big-endian chars, terminated by a zero char or end of stream
                    while (true) {
                        bi = inpS.read();
                        if (bi == -1) {
                            break;
                        } else {
                            b4[0] = (byte) bi;
                        }
                        bi = inpS.read();
                        if (bi == -1) {
                            throw new Exception(unexclob);
                        } else {
                            b4[1] = (byte) bi;
                        }
                        if ((b4[0] != 0) || (b4[1] != 0)) {
                            escape((char) (((b4[0] & 0xFF) << 8) + (b4[1] & 0xFF)));
                            ir++;
                        } else {
                            break;
                        }
                    }
                    if (ir < lobsz) {
                        throw new Exception(unexclob);
                    } else if (ir > lobsz) {
                        throw new Exception(clobmore);
                    }
                    if (ir > ONEGIG) {
                        throw new Exception(more1g.concat(columns[no].name));
                    }
                } else {
                    // Allocated here because lw.copy needs a chunk buffer even when the
                    // constructor did not request one.
                    if (bufclob == null) {
                        bufclob = new char[buflobsz];
                    }
                    doWrite(String.valueOf(lw.copy((socketClobReader2) obj, bufclob)));
                }
            } else if (obj instanceof socketClobReader) {
                if ((locolumns == null || !locolumns.contains(columns[no].name))) {
                    if (lobsz > ONEGIG) {
                        throw new Exception(more1g.concat(columns[no].name));
                    }
                    final socketClobReader r = (socketClobReader) obj;
                    // Chunks are escaped in order until getChunk returns null.
                    String s = r.getChunk();
                    while (true) {
                        if (s == null) {
                            break;
                        } else {
                            escape(s);
                            s = r.getChunk();
                        }
                    }
                } else {
                    doWrite(String.valueOf(lw.copy((socketClobReader) obj)));
                }
            } else if (obj instanceof InputStream) {
                if ((locolumns != null) && locolumns.contains(columns[no].name)) {
                    // Routed stream columns pass the declared byte count and the chunk buffer to
                    // lw.copy.
                    doWrite(String.valueOf(lw.copy((InputStream) obj, lobsz, bufblob)));
                } else {
                    if (lobsz > ONEGIG) {
                        throw new Exception(more1g.concat(columns[no].name));
                    }
                    int bi;
                    int ir;
                    final InputStream r = (InputStream) obj;
                    System.out.flush();
                    // rest counts down from lobsz. Example: lobsz 5 with a 4-byte bufblob gives
                    // one pass of 4 bytes with the prefix and one pass of 1 byte without it. A
                    // lobsz of 0 writes nothing, leaving an empty field.
                    long rest=lobsz;
                    boolean head = true;
                    boolean eof = false;
                    while (rest > 0) {
                        ir=0;
                        // Reads byte by byte until bufblob is full or lobsz bytes are consumed; an end
                        // of stream before lobsz bytes is an error.
                        for (int i = 0; i < bufblob.length; i++) {
                            bi = r.read();
                            if (bi == -1) {
                                eof = true;
                                break;
                            }
                            bufblob[ir] = (byte) bi;
                            ir++;
                            rest--;
                            if (rest <= 0){
                                break;
                            }
                        }
                        if (eof) {
                            throw new Exception(unexblob);
                        }
                        bytesToHex(bufblob, ir, head);
                        if (head) {
                            head = false;
                        }
                    }
                }
            } else {
                // Unknown types fail, naming their Java class.
                throw new Exception(unsupdt.concat(obj.getClass().getCanonicalName()));
            }

            // The last column ends the row: a line feed, then a forced flush that takes the output
            // lock if needed, then release. From its first flush to its line feed, the row is
            // written while the lock is held.
            if (no == maxColNo) {
                append(linefeed);
                flushBuffer(true);
                if ((outlock != null) && outlock.isHeldByCurrentThread()) {
                    outlock.unlock();
                }
            }
        } catch (final OracleSQLException oex) {
            // The driver-specific exceptions are caught before SQLException because they are its
            // subclasses; each message keeps only the exception's toString.
            throw new Exception(oraexc.concat(columns[no].name).concat(tdss).concat(oex.toString()));
        } catch (final PSQLException pex) {
            throw new Exception(pgexc.concat(columns[no].name).concat(tdss).concat(pex.toString()));
        } catch (final SQLException sex) {
            throw new Exception(sqlexc.concat(columns[no].name).concat(tdss).concat(sex.toString()));
        } catch (final Exception ex) {
            // Other exceptions, including the size and end-of-data errors thrown above, carry
            // their full stack trace in the new message.
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            throw new Exception(anyexc.concat(columns[no].name).concat(tdss).concat(sw.toString()));
        }
    }

    private void escapeBufClob(int size) throws Exception {
        escapeBufClob(bufclob, size);
    }

    /**
     * Tab, line feed, carriage return, vertical tab, backspace and form feed become a backslash
     * and a letter; a backslash is doubled; NUL becomes a space; all other chars pass through.
     * Thresholds are checked once after the whole chunk.
     */
    private void escapeBufClob(char[] c, int size) throws Exception {

        for (int z = 0; z < size; z++) {
            char chr = c[z];
            if (chr != tabchar && chr != linefeed && chr != carriagereturn && chr != backslash && chr != vtabchar && chr != backchar && chr != formfeed) {
                if (chr == zero) {
                    chr = space;
                }
                append(chr);
            } else {
                append(backslash);

                switch (chr) {
                    case backchar:
                        append(B);
                        break;
                    case tabchar:
                        append(T);
                        break;
                    case linefeed:
                        append(N);
                        break;
                    case vtabchar:
                        append(V);
                        break;
                    case formfeed:
                        append(F);
                        break;
                    case carriagereturn:
                        append(R);
                        break;
                    case backslash:
                        append(backslash);
                        break;
                }
            }
        }
        checkFlush();
    }

    /**
     * Single-char form used by the socket CLOB reader; it checks the flush thresholds after every
     * char.
     */
    private void escape(char chr) throws Exception {
        if (chr != tabchar && chr != linefeed && chr != carriagereturn && chr != backslash
                && chr != vtabchar && chr != backchar && chr != formfeed) {
            if (chr == zero) {
                chr = space;
            }
            append(chr);
        } else {
            append(backslash);

            switch (chr) {
                case backchar:
                    append(B);
                    break;
                case tabchar:
                    append(T);
                    break;
                case linefeed:
                    append(N);
                    break;
                case vtabchar:
                    append(V);
                    break;
                case formfeed:
                    append(F);
                    break;
                case carriagereturn:
                    append(R);
                    break;
                case backslash:
                    append(backslash);
                    break;
            }
        }
        checkFlush();
    }

    /**
     * Example: the four chars a, TAB, b, backslash become the six chars a\tb\\. An empty string
     * returns without checking thresholds. Because thresholds are checked only after the whole
     * string, one long value can push the buffer well past TWOMEG before it is flushed.
     */
    private void escape(final String str) throws Exception {

        if (str.isEmpty()) {
            return;
        }
        final int strLen = str.length();
        for (int z = 0; z < strLen; z++) {
            char chr = str.charAt(z);
            if (chr != tabchar && chr != linefeed && chr != carriagereturn && chr != backslash && chr != vtabchar && chr != backchar && chr != formfeed) {
                if (chr == zero) {
                    chr = space;
                }
                append(chr);
            } else {
                append(backslash);

                switch (chr) {
                    case backchar:
                        append(B);
                        break;
                    case tabchar:
                        append(T);
                        break;
                    case linefeed:
                        append(N);
                        break;
                    case vtabchar:
                        append(V);
                        break;
                    case formfeed:
                        append(F);
                        break;
                    case carriagereturn:
                        append(R);
                        break;
                    case backslash:
                        append(backslash);
                        break;
                }
            }
        }
        checkFlush();
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private void bytesToHex0(byte[] bytes, int offset, int length, boolean header) throws Exception {

        int offs = offset;
        int i = 0;
        int j = 0;
        final char[] hexChars = new char[length * 2];
        while (i++ < length) {
            int v = bytes[offs++] & 0xFF;
            hexChars[j++] = hexArray[v >>> 4];
            hexChars[j++] = hexArray[v & 0x0F];
        }
        if (header) {
            doWrite("\\\\x");
        }
        doWrite(hexChars);
    }

    private void bytesToHex0(byte[] bytes, boolean header) throws Exception {
        bytesToHex0(bytes, 0, bytes.length, header);
    }

    /**
     * A negative len means the whole array. Each byte becomes two uppercase hex digits, high
     * nibble first, so {0x0A, 0xFF} gives 0AFF. With header set, two backslashes and an x are
     * written first.
     */
    private void bytesToHex(byte[] bytes, int len, boolean header) throws Exception {
        if (len < 0) {
            len = bytes.length;
        }
        int i = 0;
        int offs = 0;
        if (header) {
            // Uses append, not doWrite, so thresholds are checked once after the digits rather
            // than between the prefix and the digits.
            append("\\\\x");
        }
        while (i++ < len) {
            int v = bytes[offs++] & 0xFF;
            append(hexArray[v >>> 4]);
            append(hexArray[v & 0x0F]);
        }
        checkFlush();
    }

    @Override
    public long getBytes() {
        return bytes;
    }

    /**
     * Scratch bytes shared with the socket CLOB branch, which fills the first two with each char's
     * high and low byte.
     */
    private final byte[] b4 = new byte[4];

    private int readInt(final InputStream inpS) throws IOException {

        b4[0] = (byte) inpS.read();
        b4[1] = (byte) inpS.read();
        b4[2] = (byte) inpS.read();
        b4[3] = (byte) inpS.read();

        final int i
                = ((b4[0] & 0xFF) << 24) |
                ((b4[1] & 0xFF) << 16) |
                ((b4[2] & 0xFF) << 8) |
                (b4[3] & 0xFF);
        return i;
    }

    @Override
    public void setLobSz(long lsize) {
        lobsz = lsize;
    }

    @Override
    public void outlock() {
        if ((outlock != null) && !outlock.isHeldByCurrentThread()) {
            outlock.lock();
        }
    }

    @Override
    public void outunlock() {
        if ((outlock != null) && outlock.isHeldByCurrentThread()) {
            outlock.unlock();
        }
    }

    @Override
    public boolean trylock() {
        return lock.tryLock();
    }
}
