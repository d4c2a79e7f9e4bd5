/*
 * Encodes rows of source-database values into the PostgreSQL binary COPY tuple layout. Each row is
 * a 16-bit field count, then each field is a 32-bit big-endian length (-1 for NULL) followed by
 * the value bytes. processObject is called once per column with the column index and dispatches on
 * the value's runtime class and that column's entry in targetTypes. The writeX methods append to
 * the in-memory buffer bs and then call checkFlush. Buffered bytes reach the shared pgBStream only
 * in doFlush, under outlock, which a thread keeps from its first flush in a row until the last
 * column is done, so rows from holders of the same lock do not interleave. Raw stream values need
 * setLobSz called first.
 */
package rentatra;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleSQLException;
import oracle.sql.ANYDATA;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.xdb.XMLType;

import org.apache.commons.io.IOUtils;
import org.postgresql.util.PSQLException;

/**
 * Row state and the scratch arrays are per instance, so one row must be finished on an instance
 * before the next row starts on it; column 0 resets the buffer.
 */
public class BbufMan implements IBufMan {
    /**
     * These are the checkFlush thresholds. Below ONEMEG (1,048,576 bytes) nothing is flushed, from
     * there a flush is attempted, and at TWOMEG (2,097,152 bytes) it is forced.
     */
    private static final int TWOMEG = 1024 * 1024 * 2;
    private static final int ONEMEG = TWOMEG / 2;
    /**
     * The number of decimal digits in each base-10000 group of the numeric encoding.
     */
    private static final int DECIMAL_DIGITS = 4;
    /**
     * This is 1,073,741,824, the cap applied to LOB values, checked against both declared lengths
     * and encoded byte sizes.
     */
    private static final int ONEGIG = (int) Math.pow(1024, 3);

    private static final BigInteger TEN_THOUSAND = new BigInteger("10000");
    
    /**
     * Zero chars are replaced by this space (code 32) when removeZero is set.
     */
    private static final char zero = 0;
    private static final char space = 32;

    private final int no;
    /**
     * This is the shared lock around pgBStream and may be null, in which case flushes write
     * without locking. Once taken, it is held until the row's last column.
     */
    private final ReentrantLock outlock;
    private final lowriter lw;
    private final boolean bytes_measure;
    /**
     * This is the instance's own lock, used only through lock, unlock and trylock; no method here
     * takes it internally.
     */
    private final ReentrantLock lock = new ReentrantLock();
    Job.columnNT[] columns;
    /**
     * The index of the last column. Reaching it ends the row, and maxColNo+1 is the field count
     * written when the row starts.
     */
    private int maxColNo;
    /**
     * The row buffer: every value is encoded here first and moves to pgBStream only in doFlush.
     */
    private final ByteArrayOutputStream bs ;
    private final BufferedOutputStream pgBStream;
    /**
     * Names of columns whose LOB data is handed to lw.copy instead of being written inline; may be
     * null.
     */
    private final HashSet<String> locolumns;
    /**
     * Bytes sent to pgBStream for the current row. It is reset when column 0 starts and includes
     * length prefixes written straight to the stream.
     */
    private long bytesWrited=0;
    /**
     * Per-column target type codes, indexed the same way as columns.
     */
    private final int[] targetTypes;
    private Charset charset=Charset.forName("UTF-8");
    private final OracleConnection oconn;
    private byte[] intervalBytes;
    /**
     * Names of CLOB columns whose zero chars are replaced by spaces in writeCharStream.
     */
    private HashSet<String> clobswithzerochar;
    /**
     * A read buffer of buflobsize bytes, allocated on first use and reused for Blob streams and
     * for lw.copy.
     */
    private byte[] bufblob = null;
    private int buflobsize;
    /**
     * The declared length of the next raw InputStream value, set through setLobSz. It must be set
     * before processObject receives such a stream.
     */
    private long lobsz;

    public BbufMan(int no_, int size, boolean bufblob_need, boolean bufclob_need, int buflobsize_,
                   BufferedOutputStream pgBStream_, ReentrantLock outlock_,
                   lowriter lw_, boolean bytes_measure_, OracleConnection oconn_,
                   HashSet<String> locolumns_, Job.columnNT[] columns_, int[] targetTypes_,
                   HashSet<String> clobswithzerochar_) {
        
        no=no_;
        this.outlock = outlock_;

        lw = lw_;
        this.bytes_measure = bytes_measure_;
        targetTypes=targetTypes_;
        locolumns=locolumns_;
        columns=columns_;
        maxColNo=columns.length-1;
        pgBStream=pgBStream_;
        // size is only the starting capacity; the buffer grows past it until a flush drains it.
        bs = new ByteArrayOutputStream(size); 
        oconn=oconn_;
        clobswithzerochar=clobswithzerochar_;
        buflobsize=buflobsize_;
    }
    /**
     * Writes most significant byte first, as every length and fixed-width value here is.
     */
    public final void BSwriteInt(int v) throws IOException {
            bs.write((v >>> 24) & 0xFF);
            bs.write((v >>> 16) & 0xFF);
            bs.write((v >>>  8) & 0xFF);
            bs.write((v >>>  0) & 0xFF);
    }
    public void  writeNull() throws IOException, Exception {
        // A length of -1 with no data bytes marks SQL NULL.
        BSwriteInt(-1);
        checkFlush();
    }

    /**
     * Called after each complete field. For example, at 1,500,000 buffered bytes a flush is
     * attempted but skipped if the output lock stays busy, while at 2,100,000 it waits for the
     * lock.
     */
    private void checkFlush() throws Exception {
        int len=bs.size();
        if (len < ONEMEG) {
            return;
        } else if (len < TWOMEG) {
            flushBuffer(false);
        } else {
            flushBuffer(true);
        }
    }

    @Override
    public void flushBuffer(boolean force) throws Exception {
        // A forced flush blocks until the output lock is held. It does not release the lock: that
        // happens at the end of the row, so the rest of the row follows with no other holder
        // writing in between.
        if (force) {
            if (outlock != null) {
                if (!outlock.isHeldByCurrentThread()) {
                    // Locking only when not already held keeps the hold count at one, so the
                    // single unlock at row end frees it.
                    outlock.lock();
                }
            }
            doFlush();
        } else {
            if (outlock != null) {
                if (outlock.isHeldByCurrentThread()) {
                    doFlush();
                } else if (outlock.tryLock() || outlock.tryLock(1, TimeUnit.SECONDS)) {
                    doFlush();
                }
            } else {
                doFlush();
            }
        }
    }
    private void doFlush() throws Exception {
        bs.writeTo(pgBStream);
        // Counted before reset, which sets the size back to zero.
        bytesWrited += bs.size();
        bs.reset();
    }
    public void writeBoolean(boolean value) throws IOException, Exception {
        // Length 1, then a single byte that is 1 for true and 0 for false.
        BSwriteInt(1);
        if (value) {
            BSwriteByte((byte) 1);
        } else {
            BSwriteByte((byte) 0);
        }
       checkFlush();                
    }
    public final void BSwriteByte(byte v) throws IOException {
        bs.write(v);
    }
    public void BSwriteBytes(byte[] b) {
        bs.write(b,0,b.length);
    }

    public void BSwriteBytes(byte[] b, int off, int len) throws IOException {
        bs.write(b, off, len);
    }

    /**
     * The length prefix is the encoded byte count, not the char count, so "é" is written with
     * length 2. With removeZero, zero chars become spaces first.
     */
    public void writeString(String s, boolean removeZero) throws IOException, Exception {
        byte[] utf8Bytes;
        if (removeZero) {
            utf8Bytes = s.replace(zero, space).getBytes(charset);
        } else {
            utf8Bytes = s.getBytes(StandardCharsets.UTF_8);
        }
        BSwriteInt(utf8Bytes.length);
        BSwriteBytes(utf8Bytes, 0, utf8Bytes.length);
        checkFlush();
    }

    public void writeLong(long l) throws IOException, Exception {
        // Fixed 8-byte field: the length 8, then the value as a big-endian long.
        BSwriteInt(8);
        BSwriteLong(l);
        checkFlush();
    }
    /**
     * Scratch for BSwriteLong, overwritten on every call.
     */
    private byte writeBuffer[]=new byte[8];
    public final void BSwriteLong(long v) throws IOException {
        writeBuffer[0] = (byte)(v >>> 56);
        writeBuffer[1] = (byte)(v >>> 48);
        writeBuffer[2] = (byte)(v >>> 40);
        writeBuffer[3] = (byte)(v >>> 32);
        writeBuffer[4] = (byte)(v >>> 24);
        writeBuffer[5] = (byte)(v >>> 16);
        writeBuffer[6] = (byte)(v >>>  8);
        writeBuffer[7] = (byte)(v >>>  0);
        bs.write(writeBuffer,0,8);
    }
    
    public void writeInteger(int i) throws IOException, Exception {
        // Fixed 4-byte field: the length 4, then the big-endian int.
        BSwriteInt(4);
        BSwriteInt(i);
        checkFlush();
    }
    public void writeShort(short s) throws IOException, Exception {
        // Fixed 2-byte field: the length 2, then the big-endian short.
        BSwriteInt(2);
        BSwriteShort(s);
        checkFlush();
    }
    public final void BSwriteShort(short v) throws IOException {
        bs.write((v >>> 8) & 0xFF);
        bs.write((v >>> 0) & 0xFF);
    }
    /**
     * Writes a numeric field as ndigits, weight, sign and display scale, then the base-10000
     * groups, most significant first. For 123.45: scale 2, groups [4500, 123], fractionGroups
     * (2+3)/4 = 1 and weight 2-1-1 = 0, so it writes length 12, then 2, 0, 0x0000, 2, then 123 and
     * 4500.
     */
    public void writeBigDecimal(BigDecimal value) throws IOException, Exception {
        int fractionDigits = value.scale();
        // This is the ceiling of scale/4, so a scale of 5 needs two fraction groups.
        int fractionGroups = (fractionDigits > 0) ? (fractionDigits + 3) / DECIMAL_DIGITS : 0;
        List<Integer> digits = BigDecimalDigits(value);
        BSwriteInt(8 + 2 * digits.size());
        BSwriteShort((short) digits.size());
        // weight == number of groups - 1 - number of groups in fraction
        BSwriteShort((short) (digits.size() - fractionGroups - 1));
        BSwriteShort((short) (value.signum() == 1 ? 0x0000 : 0x4000));
        BSwriteShort((short) ((fractionDigits > 0) ? fractionDigits : 0));
        // digits holds the least significant group first, so it is walked backwards.
        for (int pos = digits.size() - 1; pos >= 0; pos--) {
            int valueToWrite = digits.get(pos);
            BSwriteShort((short) valueToWrite);
        }
        checkFlush();
    }
    
    // Splits the absolute value into base-10000 groups, least significant first
    private List<Integer> BigDecimalDigits(BigDecimal value) {
        BigInteger unscaledValue = value.unscaledValue();
        // Works on the magnitude; the sign is written separately by writeBigDecimal.
        if (value.signum() == -1) {
            unscaledValue = unscaledValue.negate();
        }
        List<Integer> digits = new ArrayList<Integer>();
        if (value.scale() > 0) {
            // A scale that is not a multiple of 4 leaves a partial fraction group, whose digits
            // are split off first and padded on the right. For 123.45 (unscaled 12345, scale 2),
            // the remainder 45 times 10^2 gives 4500, leaving 123.
            int scaleRemainder = value.scale() % DECIMAL_DIGITS;
            if (scaleRemainder != 0) {
                BigInteger[] result = unscaledValue
                        .divideAndRemainder(BigInteger.TEN.pow(scaleRemainder));
                int digit = result[1].intValue() * (int) Math.pow(10, (DECIMAL_DIGITS - scaleRemainder));
                digits.add(digit);
                unscaledValue = result[0];
            }
            // The rest splits into full groups; a value of zero yields no groups at all.
            while (!unscaledValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = unscaledValue.divideAndRemainder(TEN_THOUSAND);
                digits.add(result[1].intValue());
                unscaledValue = result[0];
            }
        } else {
            // A zero or negative scale is first multiplied out to the integer value. 1.2E+5
            // (unscaled 12, scale -5) becomes 1200000, giving groups [0, 120] and weight 1.
            BigInteger originalValue = unscaledValue.multiply(BigInteger.TEN.pow(Math.abs(value.scale())));
            while (!originalValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = originalValue.divideAndRemainder(TEN_THOUSAND);
                digits.add(result[1].intValue());
                originalValue = result[0];
            }
        }
        return digits;
    }
    

    public void writeDouble(double value) throws IOException, Exception {
        BSwriteInt(8);
        BSwriteDouble(value);        
        checkFlush();
    }
    public final void BSwriteDouble(double v) throws IOException {
        // Writes the raw IEEE 754 bits as a big-endian long.
        BSwriteLong(Double.doubleToLongBits(v));
    }
    public void writeFloat(float value) throws IOException, Exception {
        BSwriteInt(4);
        BSwriteFloat(value);       
        checkFlush();
    }
    public final void BSwriteFloat(float v) throws IOException {
        // Writes the raw IEEE 754 bits of the float as a big-endian int.
        BSwriteInt(Float.floatToIntBits(v));
    }
    public void writeDate(LocalDate value) throws IOException, Exception {
        BSwriteInt(4);
        // A date is a 4-byte day count produced by TimeStampUtils.toPgDays.
        BSwriteInt(TimeStampUtils.toPgDays(value));
        checkFlush();
    }
    public void writeTime(LocalTime value) throws IOException, Exception {
        BSwriteInt(8);
        // A time and a timestamp are both 8-byte values produced by TimeStampUtils conversions.
        BSwriteLong(TimeStampUtils.convertTIMEtoPGTIME(value));
        checkFlush();
    }
    public void writeTimestamp(LocalDateTime value) throws IOException, Exception {
        BSwriteInt(8);
        BSwriteLong(TimeStampUtils.convertToPostgresTimeStamp(value));
        checkFlush();
    }
    public void writeTimestamptz(ZonedDateTime value) throws IOException, Exception {
        BSwriteInt(8);
        // Shifted to the same instant in UTC and written as a plain timestamp value; the zone
        // itself is not stored.
        BSwriteLong(TimeStampUtils.convertToPostgresTimeStamp(value.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));
        checkFlush();
    }
    public void writeInterval(long mks, int days, int months) throws IOException, Exception {
        BSwriteInt(16);
        // A 16-byte interval: 8-byte microseconds, then 4-byte days and 4-byte months.
        // ByteBuffer's default big-endian order matches the other fields.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(mks);
        buffer.putInt(days);
        buffer.putInt(months);
        BSwriteBytes(buffer.array(), 0, 16);
        checkFlush();        
    }
        
    public void writeByteArray(byte[] value) throws IOException, Exception {
        BSwriteInt(value.length);
        BSwriteBytes(value, 0, value.length);
        checkFlush();
    }
    public void writeByteArray(byte[] value,int sz) throws IOException, Exception {
        // Only the first sz bytes of value are written, with sz as the length.
        BSwriteInt(sz);
        BSwriteBytes(value, 0, sz);
        checkFlush();
    }

    /**
     * Scratch arrays shared by the CLOB readers and readInt; each call overwrites them.
     */
    private byte[] intBytes=new byte[4];
    private byte[] charBytes=new byte[2];
    private char[] charBuf=new char[1];
    // Reads big-endian UTF-16 characters until end of stream or a zero char and writes them as UTF-8
    private boolean writeCLOB2BINARY2(InputStream  inpS) throws Exception {
        // The forced flush empties bs and takes the output lock. After that, bs holds only this
        // value, and its length can be written straight to pgBStream ahead of it.
        flushBuffer(true);
        int size=0;
        int sizeB=0;
        int b ;
        char high = 0;
        // A declared char count above 1 GiB fails before anything is read; the caller turns false
        // into an error.
        if(lobsz>ONEGIG){
            return false;
        }
        while (true) {  
            b = inpS.read();
            if (b == -1) {
                break;
            }
            charBytes[0] = (byte) b;
            b = inpS.read();
            if (b == -1) {
                throw new Exception("Unexpected end of data in CLOB");
            }
            charBytes[1]=(byte) b;
            // A 0x0000 char ends the value even before the end of the stream.
            if(charBytes[0]==0 && charBytes[1]==0){
                break;
            }
            charBuf[0]=(char) (((charBytes[0] & 0xff) << 8) + (charBytes[1] & 0xff));
            // size counts UTF-16 chars, with a surrogate pair counting as two, so it can be
            // compared with the declared length lobsz.
            size++;
            // A high surrogate waits for the next char, so a surrogate pair encodes as one code
            // point.
            if (Character.isHighSurrogate(charBuf[0]) && high == 0) {
                high = charBuf[0];
                continue;
            }
            // Encodes either the lone char or the held high surrogate together with this char.
            // U+1F600 arrives as D83D DE00 and becomes 4 UTF-8 bytes.
            byte[] bytes=(high == 0 ? String.valueOf(charBuf) : new String(new char[] { high, charBuf[0] })).getBytes(charset);
            high = 0;
            b=bytes.length;
            BSwriteBytes(bytes, 0, b);            
            sizeB=sizeB + b;
        }
        // The number of chars read must equal lobsz exactly, in either direction.
        if (size<(int) lobsz) {
            throw new Exception("Unexpected end of data in CLOB");
        }else if(size>(int) lobsz){
            throw new Exception("CLOB is more than declared");
        }
        // sizeB counts UTF-8 bytes, up to three per char, so the cap is checked again after
        // encoding.
        if(sizeB>ONEGIG){
            return false;
        }else{
            intBytes[0] = (byte)(sizeB >>> 24);
            intBytes[1] = (byte)(sizeB >>> 16);
            intBytes[2] = (byte)(sizeB >>> 8);
            intBytes[3] = (byte)(sizeB >>>0);
            // The length prefix goes straight to pgBStream while the lock is held, and doFlush
            // then sends the buffered bytes after it.
            pgBStream.write(intBytes,0,4);
            bytesWrited+=4;
            doFlush();
            return true;
        }
    }
    /**
     * Copies chunks, each preceded by a 4-byte length, until a length of zero or less. readInt
     * gives -1 at end of stream, which also ends the loop.
     */
    private boolean writeCLOB2BINARY(InputStream inpS) throws IOException, Exception {
        flushBuffer(true);
        int size=0;
        int chunkSize=readInt(inpS);
    
        while(chunkSize>0){
            IOUtils.copyLarge(inpS, bs,0,chunkSize);
            size=size+chunkSize;
            // Returns false as soon as the copied total reaches 1 GiB.
            if (size>=ONEGIG){
                return false;
            }
            chunkSize=readInt(inpS);
        }
        byte[] sz = new byte[4];
        sz[0] = (byte)(size >>> 24);
        sz[1] = (byte)(size >>> 16);
        sz[2] = (byte)(size >>> 8);
        sz[3] = (byte)(size >>>0);
        pgBStream.write(sz,0,4);
        bytesWrited+=4;
        doFlush();
        return true;
    }
    public boolean writeCharStream(Reader r, boolean removeZero, long length)
            throws Exception {
        // Empties bs and takes the output lock, so bs.size() below is this value's encoded length
        // alone.
        flushBuffer(true);
        if (removeZero) {
            // Zero chars are replaced by spaces chunk by chunk before UTF-8 encoding; the writer
            // keeps a surrogate pair split between chunks whole. The length argument is not used
            // here.
            char[] cb = new char[4096];
            int ir = 0;
            Writer w = new OutputStreamWriter(bs, charset);
            while (true) {
                ir = r.read(cb);
                if (ir < 0) {
                    break;
                }
                for (int i = 0; i < ir; i++) {
                    if (cb[i] == zero) {
                        cb[i] = space;
                    }
                }
                w.write(cb, 0, ir);
            }
            // Pushes bytes still held by the encoder into bs before its size is read.
            w.flush();
        } else {
            // Without removeZero, zero chars are kept and the text is copied as UTF-8.
            IOUtils.copy(r, bs, StandardCharsets.UTF_8);
        }
        int size=bs.size();
        // Measured in bytes after encoding, so a CLOB under 1 GiB of chars can still fail here.
        if(size>= ONEGIG){
            return false;
        }else{
            byte[] sz = new byte[4];
            sz[0] = (byte)(size >>> 24);
            sz[1] = (byte)(size >>> 16);
            sz[2] = (byte)(size >>> 8);
            sz[3] = (byte)(size >>>0);                
            pgBStream.write(sz,0,4);
            bytesWrited+=4;                
            doFlush();
            return true;
        }            
    }
    /**
     * size is written as the length before any read. At most size bytes are then read in chunks of
     * buflobsize, with a flush check after each; the loop also stops at end of stream.
     */
    public void writeByteStream(InputStream r, int size) throws IOException, Exception {
        int readamount;
        if(bufblob==null){
            bufblob = new byte[buflobsize];
        }
        BSwriteInt(size);
        int rest=size;
        while (rest > 0) {
            readamount = r.read(bufblob, 0, Math.min(rest, buflobsize));
            if (readamount < 0) {
                break;
            }
            BSwriteBytes(bufblob, 0, readamount);
            checkFlush();                
            rest -= readamount;
        }
    }

    @Override
    public void processObject(Object obj, int on) throws Exception {
        try {
            if (on == 0) {
                // A new row restarts the byte counter and the buffer and writes the 16-bit field
                // count first; three columns write 0x0003.
                bytesWrited=0;
                bs.reset();
                BSwriteShort((short) (maxColNo+1) );
            }
            if (obj == null) {
                writeNull();
            } else if (obj instanceof String) {
                // The target type is boolean here. Only "0", "N", "+" and "FALSE" (case-insensitive)
                // map to false; anything else, including an empty string, maps to true.
                if (targetTypes[on] == Main.BOOLEAN) {
                    switch (((String) obj).toUpperCase()) {
                        case "0":
                        case "N":
                        case "+":
                        case "FALSE": {
                            writeBoolean(false);
                            break;
                        }
                        default: {
                            writeBoolean(true);
                        }
                    }
                } else {
                    writeString((String) obj, true);
                }
            } else if (obj instanceof CHAR) {
                if (targetTypes[on] == Main.BOOLEAN) {
                    // Upper-cased as in the String branch, so "false" or "n" map to false.
                    switch (((CHAR) obj).stringValue().toUpperCase()) {
                        case "0":
                        case "N":
                        case "+":
                        case "FALSE": {
                            writeBoolean(false);
                            break;
                        }
                        default: {
                            writeBoolean(true);
                        }
                    }
                } else {
                    writeString(((CHAR) obj).stringValue(), true);
                }
            } else if (obj instanceof NUMBER) {
                // The target type picks the encoding; any pairing not listed raises an error that
                // names the column.
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(((NUMBER) obj).stringValue(), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((NUMBER) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        if (((NUMBER) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((NUMBER) obj).doubleValue());
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((NUMBER) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        writeBigDecimal(((NUMBER) obj).bigDecimalValue());
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((NUMBER) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        writeShort(((NUMBER) obj).shortValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof BigDecimal) {
                // Same mapping as for NUMBER. STRING uses toPlainString, so 1E+3 is written as
                // "1000".
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(((BigDecimal) obj).toPlainString(), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((BigDecimal) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        // intValue truncates, so 0.5 maps to false and -1.2 to true.
                        if (((BigDecimal) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((BigDecimal) obj).doubleValue());
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((BigDecimal) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        writeBigDecimal((BigDecimal) obj);
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((BigDecimal) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        writeShort(((BigDecimal) obj).shortValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof DATE) {
                switch (targetTypes[on]) {
                    case Main.DATE: {
                        // Each target takes only its part: DATE keeps the day, TIME the clock
                        // time, TIMESTAMP both.
                        writeDate(((DATE) obj).dateValue().toLocalDate());
                        break;
                    }
                    case Main.TIME: {
                        writeTime(((DATE) obj).timeValue().toLocalTime());
                        break;
                    }
                    case Main.TIMESTAMP: {
                        writeTimestamp(((DATE) obj).timestampValue().toLocalDateTime());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }

            } else if (obj instanceof Timestamp) {
                switch (targetTypes[on]) {
                    case Main.DATE: {
                        writeDate(((Timestamp) obj).toLocalDateTime().toLocalDate());                    
                        break;
                    }
                    case Main.TIME: {
                        writeTime(((Timestamp) obj).toLocalDateTime().toLocalTime());                    
                        break;
                    }
                    case Main.TIMESTAMP: {
                        writeTimestamp(((Timestamp) obj).toLocalDateTime());                    
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }                

            } else if (obj instanceof TIMESTAMP) {
                switch (targetTypes[on]) {
                    case Main.DATE: {
                        writeDate(((TIMESTAMP) obj).dateValue().toLocalDate());                    
                        break;
                    }
                    case Main.TIME: {
                        writeTime(((TIMESTAMP) obj).timeValue().toLocalTime());                    
                        break;
                    }
                    case Main.TIMESTAMP: {
                        writeTimestamp(((TIMESTAMP) obj).timestampValue().toLocalDateTime());                    
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }

            } else if (obj instanceof TIMESTAMPTZ) {
                switch (targetTypes[on]) {
                    case Main.TIMESTAMP: {
                        writeTimestamp(((TIMESTAMPTZ) obj).timestampValue().toLocalDateTime());
                        break;
                    }
                    case Main.TIMESTAMPTZ: {
                        // The value's wall-clock time in its own zone; writeTimestamptz then
                        // shifts it to UTC.
                        ZonedDateTime zdt = ((TIMESTAMPTZ) obj).toZonedDateTime();
                        writeTimestamptz(zdt);
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof TIMESTAMPLTZ) {
                switch (targetTypes[on]) {
                    case Main.TIMESTAMP: {
                        
                        writeTimestamp(((TIMESTAMPLTZ) obj).timestampValue().toLocalDateTime());
                        break;
                    }
                    case Main.TIMESTAMPTZ: {
                        // The value converted through oconn is read as wall-clock time in the JVM
                        // default zone; writeTimestamptz then moves it to UTC.
                        ZonedDateTime zdt = ZonedDateTime.of(((TIMESTAMPLTZ) obj).timestampValue(oconn).toLocalDateTime(), TimeZone.getDefault().toZoneId());
                        writeTimestamptz(zdt);
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }

            } else if (obj instanceof INTERVALDS) {
                switch (targetTypes[on]) {
                    case Main.INTERVAL:
                        // Oracle layout: 4-byte days and 4-byte nanoseconds offset by 2^31, hours/minutes/seconds offset by 60
                        intervalBytes = ((INTERVALDS) obj).getBytes();
                        // Bytes 0-3 hold the biased day count. The int arithmetic wraps, and
                        // subtracting 2^31 then casting back gives the signed days, so bytes 80 00
                        // 00 05 give 5.
                        int d = 0;
                        for (int i = 0; i < 4; i++) {
                            d = (d << 8) + (intervalBytes[i] & 0xff);
                        }
                        d = (int) (d - 2147483648L);
                        int nans = 0;
                        for (int i = 7; i < 11; i++) {
                            nans = (nans << 8) + (intervalBytes[i] & 0xff);
                        }
                        nans = (int) (nans - 2147483648L);
                        // An hour byte of 62, a minute byte of 60 and a second byte of 90 give s =
                        // 30 + 0 + 7200 = 7230. With zero nanoseconds, that is 7,230,000,000
                        // microseconds.
                        int s = (intervalBytes[6] - 60
                                + (intervalBytes[5] - 60) * 60
                                + (intervalBytes[4] - 60) * 60 * 60);
                        // Integer division by 1000 turns nanoseconds into microseconds and drops
                        // anything finer.
                        long MKS = (1000000000L * s + nans) / 1000;
                        writeInterval(MKS, d, 0);
                        break;
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof INTERVALYM) {
                switch (targetTypes[on]) {
                    case Main.INTERVAL:
                        // Oracle layout: 4-byte years offset by 2^31, months offset by 60
                        intervalBytes = ((INTERVALYM) obj).getBytes();
                        int y = 0;
                        for (int i = 0; i < 4; i++) {
                            y = (y << 8) + (intervalBytes[i] & 0xff);
                        }
                        y = (int) (y - 2147483648L);
                        // Years fold into months, with days and microseconds zero. Years 2 with
                        // month byte 63 give 3 + 24 = 27 months.
                        int m = intervalBytes[4] - 60 + y * 12;
                        long MKS = 0;
                        writeInterval(MKS, 0, m);
                        break;
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof byte[]) {
                // Bytes are written as given, whatever the target type.
                writeByteArray((byte[]) obj);
            } else if (obj instanceof RAW) {
                writeByteArray(((RAW) obj).getBytes());
            } else if (obj instanceof Float) {
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(String.valueOf(obj), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((Float) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        // intValue truncates, so 0.7f maps to false.
                        if (((Float) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((Float) obj).doubleValue());
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((Float) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        // BigDecimal.valueOf goes through the double's string form, so 0.1f
                        // becomes 0.10000000149011612 rather than 0.1.
                        writeBigDecimal(BigDecimal.valueOf(((Float) obj).doubleValue()));
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((Float) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        writeShort(((Float) obj).shortValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof Double) {
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(String.valueOf(obj), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((Double) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        if (((Double) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((Double) obj));
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((Double) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        // BigDecimal.valueOf uses the shortest string form of the double, so 0.1
                        // stays 0.1.
                        writeBigDecimal(BigDecimal.valueOf(((Double) obj).doubleValue()));
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((Double) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        writeShort(((Double) obj).shortValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof BINARY_DOUBLE) {
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(((BINARY_DOUBLE) obj).stringValue(), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((BINARY_DOUBLE) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        if (((BINARY_DOUBLE) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((BINARY_DOUBLE) obj).doubleValue());
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((BINARY_DOUBLE) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        writeBigDecimal(((BINARY_DOUBLE) obj).bigDecimalValue());
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((BINARY_DOUBLE) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        // conv to int
                        writeShort((short) ((BINARY_DOUBLE) obj).intValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof BINARY_FLOAT) {
                switch (targetTypes[on]) {
                    case Main.STRING: {
                        writeString(((BINARY_FLOAT) obj).stringValue(), false);
                        break;
                    }
                    case Main.LONG: {
                        writeLong(((BINARY_FLOAT) obj).longValue());
                        break;
                    }
                    case Main.BOOLEAN: {
                        if (((BINARY_FLOAT) obj).intValue() == 0) {
                            writeBoolean(false);
                        } else {
                            writeBoolean(true);
                        }
                        break;
                    }
                    case Main.DOUBLE: {
                        writeDouble(((BINARY_FLOAT) obj).doubleValue());
                        break;
                    }
                    case Main.INTEGER: {
                        writeInteger(((BINARY_FLOAT) obj).intValue());
                        break;
                    }
                    case Main.BIGDECIMAL: {
                        writeBigDecimal(((BINARY_FLOAT) obj).bigDecimalValue());
                        break;
                    }
                    case Main.FLOAT: {
                        writeFloat(((BINARY_FLOAT) obj).floatValue());
                        break;
                    }
                    case Main.SHORT: {
                        // conv to int
                        writeShort((short) ((BINARY_FLOAT) obj).intValue());
                        break;
                    }
                    default:
                        throw new Exception("Unsupported data conversion for " + columns[on].name);
                }
            } else if (obj instanceof ANYDATA) {
                // Unwraps the contained datum and encodes it as if it were the column value.
                processObject(((ANYDATA) obj).accessDatum(), on);
            } else if (obj instanceof Clob) {
                // The length is in characters; the encoded byte size is checked again inside
                // writeCharStream.
                long l = ((Clob) obj).length();
                Reader r = ((Clob) obj).getCharacterStream();
                if (locolumns != null && locolumns.contains(columns[on].name)) {
                    // For listed columns, the reader goes to lw.copy, and its long result, cast to
                    // int, is stored as a 4-byte integer field in place of the text.
                    writeInteger((int) lw.copy(r));
                } else {
                    if (l > ONEGIG) {
                        throw new Exception("Data more than 1G in " + columns[on].name);
                    } else {
                        if (!writeCharStream(r, (clobswithzerochar.contains(columns[on].name)),
                                 l)) {
                            throw new Exception("Data more than 1G in " + columns[on].name);
                        }
                    }
                }
                // Both paths close the stream and free the LOB once it has been written.
                r.close();
                ((Clob) obj).free();
            } else if (obj instanceof Blob) {
                InputStream r = ((Blob) obj).getBinaryStream();
                if (locolumns != null && locolumns.contains(columns[on].name)) {
                    writeInteger((int) lw.copy(r));
                } else {
                    // The Blob length is in bytes, so the 1 GiB check here matches what is
                    // written.
                    long l = ((Blob) obj).length();                
                    if (l > ONEGIG) {
                        throw new Exception("Data more than 1G in " + columns[on].name);
                    } else {
                        writeByteStream(r, (int) l);
                    }
                }
                r.close();
                ((Blob) obj).free();
            } else if (obj instanceof InputStream) {
                // A raw stream takes its length from lobsz. Columns typed "CLOB" are read as
                // big-endian UTF-16; any other type is read as plain bytes.
                if (columns[on].type.equals("CLOB")) {
                    if (locolumns != null && locolumns.contains(columns[on].name)) {
                        writeInteger((int) lw.copy(new socketClobReader2((InputStream) obj), new char[buflobsize]));
                    } else {// just write                        
                        if (lobsz > ONEGIG) {
                            throw new Exception("Data more than 1G in " + columns[on].name);
                        } else {
                                if (!writeCLOB2BINARY2((InputStream) obj)) {
                                throw new Exception("Data more than 1G in " + columns[on].name);
                            }
                        }
                    }
                } else {
                    if (locolumns != null && locolumns.contains(columns[on].name)) {
                        if (bufblob == null) {
                            bufblob = new byte[buflobsize];
                        }
                        // lobsz and the shared bufblob go to lw.copy, and its result becomes an
                        // integer field.
                        writeInteger(
                                (int) lw.copy((InputStream) obj, lobsz, bufblob));                            
                    } else {// just write                        
                        if (lobsz > ONEGIG) {
                            throw new Exception("Data more than 1G in " + columns[on].name);
                        } else {
                            InputStream r = (InputStream) obj;
                            writeByteStream(r, (int) lobsz);
                        }
                    }
                }
            } else if (obj instanceof XMLType) {
                // XMLType is converted to a Blob in the UTF8 character set and processed through
                // the Blob branch.
                processObject(((XMLType) obj).toBlob(CharacterSet.UTF8_CHARSET), on);
            } else {
                throw new Exception("An unsupported datatype was encountered: " + obj.getClass().getCanonicalName());
            }
            // The last column closes the row: the remainder is flushed, and the output lock is
            // released so other writers on pgBStream can proceed.
            if (on == maxColNo) {
                flushBuffer(true);
                if (outlock != null) {
                    if (outlock.isHeldByCurrentThread()) {
                        outlock.unlock();
                    }
                }
            }
        } catch (OracleSQLException oex) {
            // Every failure is rethrown as a plain Exception prefixed with the column name. The
            // driver-specific catches come before SQLException so they keep their own prefix.
            throw new Exception("Oracle exception for " + columns[on].name + ": " + oex.toString());
        } catch (PSQLException pex) {
            throw new Exception("Postgres exception for " + columns[on].name + ": " + pex.toString());
        } catch (SQLException sex) {
            throw new Exception("SQL exception for " + columns[on].name + ": " + sex.toString());
        } catch (Exception ex) {
            // Any other exception, including the conversion errors thrown above, carries its full
            // stack trace in the message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            throw new Exception("Exception for " + columns[on].name + ": " + sw.toString());
        }
    }


    
   private int readInt(InputStream inpS) throws IOException {
       // Builds a big-endian int from the next four bytes. When all four reads hit end of stream,
       // each gives -1, so the result is 0xFFFFFFFF, which is -1.
       intBytes[0] = (byte) inpS.read();
       intBytes[1] = (byte) inpS.read();
       intBytes[2] = (byte) inpS.read();
       intBytes[3] = (byte) inpS.read();
       int i;
       i=(intBytes[0] & 0xff) << 24
        | (intBytes[1] & 0xff) << 16
        | (intBytes[2] & 0xff) << 8
        | (intBytes[3] & 0xff);
        return i;
    }

     @Override
     public void lock() {
         // Takes the instance's own lock, not outlock.
         lock.lock();
     }

     @Override
     public void unlock() {
         lock.unlock();
     }
     @Override
     public long getBytes() {
         // Bytes this row has sent to pgBStream so far; bytes still sitting in bs are not counted.
         return bytesWrited;
     }

    @Override
    public void setLobSz(long lsize) {
        lobsz=lsize;
    }
    @Override
    public void outlock(){
        // Takes the output lock only when not already held, keeping the hold count at one, as
        // flushBuffer does.
        if (outlock != null) {
            if (!outlock.isHeldByCurrentThread()) {
                outlock.lock();
            }
        }
    }
    @Override
    public void outunlock(){
        // Releases the output lock only if this thread holds it; otherwise the call does nothing.
        if (outlock != null) {
            if (outlock.isHeldByCurrentThread()) {
                outlock.unlock();
            }
        }
    }
    @Override
    public boolean trylock() {
        // A non-blocking attempt on the instance lock that returns false at once if another thread
        // holds it.
        return lock.tryLock();
     }
}
