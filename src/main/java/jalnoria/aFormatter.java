/*
 * Formats one result row into the binary data stream and writes it to one of the session's
 * sockets. When the session has buffers, call locks its writer's buffer and fills it until the row
 * ends or 1 MiB builds up, then claims a free socket and copies the buffer out. Without buffers,
 * it claims its own writer's socket, or any free one, and writes directly. Each value goes out as
 * a length prefix followed by its bytes, in a layout chosen by the column type name. Locks are
 * released in call's finally, and the byte count, or -1, goes back to the session's drain thread.
 */
package jalnoria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleClob;
import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.xdb.XMLType;

import org.joda.time.DateTime;

public class aFormatter implements Callable<Long> {
    private static final int TWOMEG    = 1048576*2;
    private static final int ONEMEG    = 1048576;
    /**
     * Socket stream, set once a socket lock is held; while it is null, writes go to baos.
     */
    private OutputStream 	os = null;
    private static final char zero = 0;
    int byteRead;
    char ch;
    private final Datum   cols[];
    private final OracleConnection oconn;
    private final ResultSetMetaData rsmd;
    private final AgentSeance as;
    private long bytes = 0;
    private final byte[] b4 = new byte[4];
    private final byte[] b8 = new byte[8];
    private ByteArrayOutputStream baos;
    private Charset charset = null;
    private int writerNo;
    /**
     * Backoff counter: each failed scan for a free socket sleeps waitCount milliseconds, one more
     * than the time before.
     */
    private int waitCount=0;
    private final byte[] b2 = new byte[2];
    private final byte[] b1 = new byte[1];


    AgentSeance.columnNT[] columns;
    ReentrantLock lock;
    /**
     * Lock for this writer index's buffer. It is null when the session has no buffers.
     */
    ReentrantLock buflock;

    /**
     * baosli is the writer index from the reading loop. It selects the buffer, buffer lock and
     * charset, and it is the socket tried first in direct mode.
     */
    public aFormatter(Datum cols_[], AgentSeance as_,int baosli) {
        cols = cols_;
        oconn = as_.conn;
        rsmd = as_.orsmd;
        as   = as_;
        columns = as_.columns;
        lock = null;
        if (as.baosl != null) {
            baos = as.baosl[baosli];
        } else {
            baos = null;
        }
        charset = as.charsets[baosli];
        writerNo = baosli;
        if (as.buflocks != null) {
            buflock = as.buflocks[baosli];
        } else {
            buflock = null;
        }
    }

    @Override
    public Long call() {
        // Null columns mark the terminator task, which writes nothing and returns -1 to end the
        // drain loop.
        if (cols == null)
            return -1L;

        // Blocks until the previous formatter with the same writer index releases the shared
        // buffer.
        if (buflock != null) {
            if (!buflock.isHeldByCurrentThread())
                buflock.lock();
        }

        if (baos == null) {

            waitCount = 1;

            int socketNo = -1;
            // Direct mode first tries the socket matching the writer index. If another task holds
            // it, this thread takes lock2findFreeSocket so only one searcher scans. It then loops
            // over all sockets, sleeping 2 ms, 3 ms and so on between full scans.
            if  ( (!as.locks[writerNo].isHeldByCurrentThread()) && (! as.locks[writerNo].tryLock()) ) {
                if ( !as.lock2findFreeSocket.isHeldByCurrentThread())
                    as.lock2findFreeSocket.lock();
                while (socketNo == -1) {
                    for (int i = 0; i < as.locks.length; i++) {
                        if ((as.locks[i].isHeldByCurrentThread()) || (as.locks[i].tryLock())) {
                            socketNo = i;
                            break;
                        }
                    }
                    if (socketNo != -1) break;
                    try {
                        waitCount++;
                        Thread.sleep(waitCount);
                    } catch (InterruptedException e) {

                    }
                }

                if ( as.lock2findFreeSocket.isHeldByCurrentThread())
                    as.lock2findFreeSocket.unlock();
            } else {
                socketNo = writerNo;
            }

            lock = as.locks[socketNo];
            os	 = as.osl[socketNo];
            if (waitCount > 1) {
                System.out.println(as.id+": "+new DateTime().toString(rentatra_server.dtf)+" wainting for socket unlock 100ms");
            }
        }


        try {
            int i = 0;
            for (Datum obj:cols) {
                processObject(obj,i);
                i++;
            }
            // Rows still in the buffer are forced out now, waiting for a socket if needed. Direct
            // writes only need a flush.
            if (os==null) {
                flushBuffer(true);
            } else
                os.flush();
        } catch (Exception e) {
            // A return of -1 also ends the drain loop, and the error reaches the client through
            // the session.
            bytes=-1;
            as.setFormatterError(e.toString());

        } finally {
            // Every lock still held is released whatever happened, so the next task with this
            // writer index, or a waiting searcher, can proceed.
            if (buflock != null && buflock.isHeldByCurrentThread())
                buflock.unlock();
            if (lock != null && lock.isHeldByCurrentThread())
                lock.unlock();
            if ( as.lock2findFreeBuf.isHeldByCurrentThread()) {
                as.lock2findFreeBuf.unlock();
            }
            if ( as.lock2findFreeSocket.isHeldByCurrentThread()) {
                as.lock2findFreeSocket.unlock();
            }
        }
        return bytes;
    }

    private void processObject(Datum obj,int columnNo) throws IOException, SQLException, Exception {
        long length = 0;
        // CLOB, NCLOB and LONG send an 8-byte length (-2 when empty), each char as two big-endian
        // bytes with NUL replaced by a space, then two zero bytes. BLOB and LONG RAW send an
        // 8-byte length, then the raw bytes. XMLTYPE sends a 4-byte length and its text in the
        // writer's charset. Other types send a 4-byte length and Oracle's raw bytes. A null value
        // gives a zero length, 8 bytes wide except in the default case.
        switch (columns[columnNo].type) {
            case "CLOB":
            case "NCLOB":
            case "LONG": {
                if (obj == null) {
                    writeLong(0);
                } else {
                    // The length counts characters. For example, "ab" sends length 2, then 00 61
                    // 00 62, then 00 00.
                    length = ((OracleClob) obj).length();
                    if (length == 0) {
                        writeLong(-2);
                    } else {
                        writeLong(length);
                    }
                    Reader r = ((OracleClob) obj).getCharacterStream();
                    while ((byteRead = r.read()) != -1) {
                        ch = (char) byteRead;
                        if (ch==zero)
                            ch = 32;
                        b2[0] = (byte) ((ch & 0xFF00) >> 8);
                        b2[1] = (byte) (ch & 0xFF);
                        writeBytes(b2);
                    }
                    r.close();
                    b2[0] = 0;
                    b2[1] = 0;
                    writeBytes(b2);
                }
            }
            break;
            case "BLOB":
            case "LONG RAW": {
                if (obj == null) {
                    writeLong(0);
                } else {
                    length = ((OracleBlob) obj).length();
                    if (length == 0) {
                        writeLong(-2);
                    } else {
                        writeLong(length);
                    }

                    InputStream br = ((OracleBlob) obj).getBinaryStream();
                    while ((byteRead = br.read()) != -1) {
                        b1[0] = (byte)byteRead;
                        writeBytes(b1);
                    }
                    br.close();
                }
            }
            break;
            case "SYS.XMLTYPE": {
                if (obj == null) {
                    writeLong(0);
                } else {
                    byte[] bxml = ((XMLType) obj).getString().getBytes(charset);
                    writeInt(bxml.length);
                    writeBytes(bxml);
                    bytes += bxml.length;
                }
            }
            break;
            default: {
                if (obj == null) {
                    writeInt(0);
                } else {
                    length = obj.getLength();
                    writeInt((int) length);
                    writeBytes(obj.shareBytes());
                    bytes += length;
                }
            }
        }
    }

    /**
     * Copies the whole buffer to the held socket stream, adds its size to the count and empties it
     * for reuse.
     */
    public void doFlush() throws IOException {
            baos.writeTo(os);
            os.flush();
            bytes += baos.size();
            baos.reset();
    }

    /**
     * If no socket is held yet, claims one under lock2findFreeSocket, trying each socket at once
     * and then for up to a second. With force false and no socket free, it returns and leaves the
     * buffer intact. With force true, it sleeps 100 ms, 101 ms and so on between scans.
     */
    public void flushBuffer(boolean force) throws Exception {
        try {
            if (lock == null) {
                waitCount=99;

                int socketNo = -1;
                if (!as.lock2findFreeSocket.isHeldByCurrentThread())
                    as.lock2findFreeSocket.lock();

                while (socketNo == -1) {
                    for (int i = 0; i < as.locks.length; i++) {
                        if ((as.locks[i].isHeldByCurrentThread()) || (as.locks[i].tryLock()) || (as.locks[i].tryLock(1, TimeUnit.SECONDS))) {
                            socketNo = i;
                            break;
                        }
                    }
                    if (socketNo != -1) break;

                    if (!force) {
                        return;
                    } else {
                        try {
                            waitCount++;
                            Thread.sleep(waitCount);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                lock = as.locks[socketNo];
                os	 = as.osl[socketNo];
                if (waitCount > 99) {
                    System.out.println(as.id+": "+new DateTime().toString(rentatra_server.dtf)+" wainting for socket unlock 1s");
                }
            }

            doFlush();

            // After the first flush, the buffer is handed back to the next task with this writer
            // index. baos is dropped and os is set, so every later write of this row goes straight
            // to the socket.
            if (buflock.isHeldByCurrentThread()) {
                baos = null;
                buflock.unlock();
            }
        }finally {
            if ( as.lock2findFreeSocket.isHeldByCurrentThread())
                as.lock2findFreeSocket.unlock();
        }
    }

    /**
     * Flushes once the buffer reaches 1 MiB (1048576 bytes); below that, the row keeps building
     * up.
     */
    private void checkFlush() throws Exception {
        int size = baos.size();
        if (size < ONEMEG) {
            return;
        } else if (size < TWOMEG) {
            flushBuffer(true);
        } else {
            flushBuffer(true);
        }
    }


    /**
     * Bytes are counted here only for direct writes; buffered bytes are counted in doFlush.
     */
    private void writeBytes(byte[] b) throws IOException,Exception {
        if (os != null) {
            os.write(b);
            bytes += b.length;
        } else {
            baos.write(b);
            checkFlush();
        }
    }

    /**
     * Same big-endian layout as the session's writeInt, but routed through writeBytes, so it
     * respects buffering.
     */
    private void writeInt(int i) throws IOException,Exception {
        b4[0] = (byte) (i >> 24);
        b4[1] = (byte) (i >> 16);
        b4[2] = (byte) (i >> 8);
        b4[3] = (byte) (i >> 0);
        writeBytes(b4);
    }

    private void writeLong(long i) throws IOException,Exception {

        b8[0] = (byte) (i >> 56);
        b8[1] = (byte) (i >> 48);
        b8[2] = (byte) (i >> 40);
        b8[3] = (byte) (i >> 32);
        b8[4] = (byte) (i >> 24);
        b8[5] = (byte) (i >> 16);
        b8[6] = (byte) (i >> 8);
        b8[7] = (byte) (i);
        writeBytes(b8);
    }
}
