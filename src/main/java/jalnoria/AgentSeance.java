/*
 * Serves one export session: the first socket carries text commands and replies, and every added
 * socket carries binary row data. run reads a command line, builds the configuration from it,
 * opens an Oracle connection, runs the query, answers with OK and the column list as JSON, then
 * waits for "get data". aRun wraps each row in an aFormatter task for a fixed thread pool and
 * queues the futures in row order, while a timer thread waits on them until the terminator task
 * returns -1. Formatters share the socket locks, streams, buffers and charsets held here. Shutdown
 * writes an end marker and an error status to each stream, then waits for a line from the client.
 */
package jalnoria;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleStatement;
import oracle.sql.Datum;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.joda.time.DateTime;

public class AgentSeance implements Runnable {

    /**
     * Scratch buffers for the big-endian writeInt and writeLong below. These helpers are called
     * only from the end-of-stream code in aRun, which runs on one thread.
     */
    private final 	byte[] 	b4 		= new byte[4];
    private final 	byte[] 	b8 		= new byte[8];

    private static final String ORADB 			= "oradb";
    private static final String ORAUSERNAME 	= "orausername";
    private static final String ORAPASSWORD 	= "orapassword";
    private static final String QUERY 			= "query";
    private static final String AGENT 			= "agent";

    /**
     * Futures of the submitted aFormatter tasks, in row order. The queue is bounded by
     * cfg.rowprocqueue, so put blocks the reading loop whenever the drain thread falls behind. It
     * is created on the first row.
     */
    private BlockingQueue<Future<Long>> results;
    /**
     * Has cfg.sessionwriters threads. It is shut down on a setup failure as well as at the end of
     * aRun.
     */
    private ExecutorService fmtThreadPool=null;

    public  boolean started=false;
    /**
     * One lock per data socket, at the same index as sl and osl. A formatter must hold locks[i]
     * while it writes to osl[i], and aRun takes all of them before it writes the end markers.
     */
    public  ReentrantLock 		locks[] ;
    /**
     * Held while a formatter scans locks for any free socket, so only one thread scans at a time.
     */
    public	ReentrantLock		lock2findFreeSocket = new ReentrantLock();
    /**
     * One lock per writer index, guarding baosl at the same index. It is null, like baosl, when
     * there are as many sockets as writers.
     */
    public  ReentrantLock 		buflocks[] ;

    public	ReentrantLock		lock2findFreeBuf = new ReentrantLock();
    /**
     * addSocket keeps these three lists at matching indexes. Index 0 is also the command channel.
     */
    public  ArrayList<Socket>         sl;
    public  ArrayList<BufferedReader> brl;
    public  ArrayList<BufferedWriter> bwl;
    public 	OutputStream[] 		osl;
    String whatToDo;
    public Thread thread;

    private Gson gson;
    private GsonBuilder gsonBuilder;
    public acfg cfg;
    private BufferedReader 		 bReader;
    private BufferedWriter		 bWriter;

    private final static int ONEMEG = 1024 * 1024;

    public OracleConnection 		conn=null;
    private  OracleStatement 			oracleQuery=null;
    private OracleResultSet 			ors=null;
    public  OracleResultSetMetaData 	orsmd=null;
    /**
     * Encoding for each writer index. Formatters use it for XML text, and aRun uses it for the
     * error message. All entries are set to UTF-8.
     */
    public 	Charset					charsets[];
    private int colCount;
    /**
     * Label, type name and display size of each result column. These are sent to the client as
     * JSON, and formatters pick a wire layout from the type name.
     */
    columnNT[] columns;

    class columnNT {
        String name;
        String type;
        int displaySize;
    }


    public HashSet<String> 	clobswithzerochar = new HashSet<String>();
    /**
     * Starts true, so a session that reads no rows counts as stopped. aRun clears it, and the
     * drain thread sets it again after the terminator or an error. It is volatile because aRun
     * polls it while another thread writes it.
     */
    private volatile boolean stopFlag = true;
    private String formatterErrMsg;
    /**
     * Set once through setFormatterError from any thread. It ends the row loop and the drain loop,
     * and it is reported to the client on each stream.
     */
    public  boolean formatterErr = false;
    public  ByteArrayOutputStream[] baosl = null;
    public final String id;

    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd kk:mm:ss");

    public AgentSeance(String id_) {
        id = id_;
        sl = new ArrayList<Socket>();
        brl = new ArrayList<BufferedReader>();
        bwl = new ArrayList<BufferedWriter>();
    }

    /**
     * Synchronized so the three lists grow together and each socket's reader and writer share its
     * index. Sockets added after run has built osl and locks get no stream.
     */
    synchronized public void addSocket(Socket s ,BufferedReader r, BufferedWriter w) {
        sl.add(s);
        brl.add(r);
        bwl.add(w);
    }

    @Override
    public void run() {
        started=true;

        try {
            // The first socket's reader and writer serve as the text command channel for the whole
            // session.
            bReader = brl.get(0);
            bWriter = bwl.get(0);

            // The first line is the task description that the configuration is parsed from. A null
            // line means the peer closed the socket before sending it.
            whatToDo = bReader.readLine();
            if (whatToDo==null) {
                throw new Exception("Null-command readed from BufferedReader over Socket.");
            }

            cfg = new acfg(whatToDo);

            // One pool thread per writer, so up to that many rows are formatted at once.
            fmtThreadPool = Executors.newFixedThreadPool(cfg.sessionwriters);

            // Log suffix such as ":6" when a compression level is set, and empty otherwise.
            String zl = "";
            if (cfg.agentZipLevel != null)
                zl = ":" + String.valueOf(cfg.agentZipLevel);

            String zb = "";
            if (cfg.agentZipBuffer != null)
                zb = ":" + String.valueOf(cfg.agentZipBuffer);

            System.out.println(
                    id + ": data compression-" + cfg.agentZip
                            + zl
                            + " transmission over " + String.valueOf(sl.size()) + " socket by "
                            + String.valueOf(cfg.sessionwriters) + " writeres."
            );

            if ( cfg.agentZip.equals("lz4") ) {
                if ( rentatra_server.lz4fNative == null ) {
                    System.out.println("Warning:lz4 native compressor was disabled for this platform.");
                }

            }


            Properties props = new Properties();
            props.setProperty("user", cfg.orausername);
            props.setProperty("password", cfg.orapassword);

            conn = (OracleConnection)DriverManager.getConnection(cfg.oradb, props);

            conn.setAutoCommit(false);

            //setup oracle session vars
            Statement st = conn.createStatement();
            // Sets the text formats for dates and timestamps in this Oracle session. Any
            // conversion to text inside the query then uses these fixed layouts instead of the
            // server default.
            st.execute(
                    "begin\n" +
                            "  execute immediate q'[alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS']';\n" +
                            "  execute immediate q'[alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6']';\n" +
                            "  execute immediate q'[alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6TZH:TZM']';\n" +
                            "end;"
            );
            st.close();

            PreparedStatement ps = conn.prepareStatement("select sys_context('userenv', 'language') from dual");
            ps.execute();

            ors = (OracleResultSet)ps.getResultSet();
            ors.next();
            ps.close();
            // The prefetch sizes from the configuration set how many rows, and how much LOB data,
            // each round trip brings.
            oracleQuery = (OracleStatement)conn.createStatement();
            oracleQuery.setLobPrefetchSize(cfg.lobprefetchsize);
            oracleQuery.setRowPrefetch(cfg.prefetchrows);
            ors = (OracleResultSet)oracleQuery.executeQuery(cfg.query);
            orsmd   = (OracleResultSetMetaData)ors.getMetaData();
            colCount = orsmd.getColumnCount();
            // columns[i] describes result column i+1, because JDBC metadata counts from 1.
            columns  = new columnNT[colCount];
            for(int i=0;i < colCount;i++)
            {
                columnNT column = new columnNT();
                column.name 			= orsmd.getColumnLabel(i+1);
                column.type          	= orsmd.getColumnTypeName(i+1);
                column.displaySize 		= orsmd.getColumnDisplaySize(i+1);

                columns[i] = column;
            }

            osl = new OutputStream[sl.size()];
            locks = new ReentrantLock[sl.size()];

            for (int i=0;i<sl.size();i++) {

                locks[i] = new ReentrantLock();

                // cfg.agentZip chooses the wrapper for each socket. "gzip" and "zip" use gzip,
                // "lz4" uses LZ4 blocks, and any other value sends plain buffered bytes.
                // agentZipBuffer is given in KiB, so 64 becomes 65536 bytes.
                switch (cfg.agentZip) {
                    case "zip":
                    case "gzip":
                        if (cfg.agentZipLevel != null) {

                            GzipParameters gzipp = new GzipParameters();
                            gzipp.setCompressionLevel(cfg.agentZipLevel);
                            if (cfg.agentZipBuffer != null)
                                gzipp.setBufferSize(cfg.agentZipBuffer*1024);

                            osl[i] = new GzipCompressorOutputStream(
                                    new BufferedOutputStream (
                                            sl.get(i).getOutputStream()
                                    )
                                    , gzipp
                            );
                        } else {
                            osl[i] = new GzipCompressorOutputStream(
                                    new BufferedOutputStream (
                                            sl.get(i).getOutputStream()
                                    )
                            );
                        }
                        break;
                    case "lz4":
                        LZ4Compressor lz4c = null;
                        // With a level set, 0 selects the fast LZ4 compressor and any other value
                        // selects the high compressor at that level. The native factory is used
                        // when present, and the Java one otherwise. With a level but no buffer
                        // size, blocks are 65536 bytes. Without a level, the stream uses the
                        // library defaults.
                        if (cfg.agentZipLevel != null) {
                            if (cfg.agentZipLevel==0) {
                                if (rentatra_server.lz4fNative != null)
                                    lz4c = rentatra_server.lz4fNative.fastCompressor();
                                else
                                    lz4c = rentatra_server.lz4fJAVA.fastCompressor();
                            } else {
                                if (rentatra_server.lz4fNative != null)
                                    lz4c = rentatra_server.lz4fNative.highCompressor(cfg.agentZipLevel);
                                else
                                    lz4c = rentatra_server.lz4fJAVA.highCompressor(cfg.agentZipLevel);
                            }
                            if (cfg.agentZipBuffer != null)
                                osl[i] = new LZ4BlockOutputStream(
                                        new BufferedOutputStream (
                                                sl.get(i).getOutputStream()
                                        )
                                        ,cfg.agentZipBuffer*1024
                                        , lz4c
                                );
                            else
                                osl[i] = new LZ4BlockOutputStream(
                                        new BufferedOutputStream (
                                                sl.get(i).getOutputStream()
                                        )
                                        ,65536
                                        ,lz4c
                                );
                        } else {
                            osl[i] = new LZ4BlockOutputStream(
                                    new BufferedOutputStream (
                                            sl.get(i).getOutputStream()
                                    )
                            );
                        }
                        break;
                    default:
                        osl[i] = new BufferedOutputStream (
                                sl.get(i).getOutputStream()
                        );
                        break;

                }
            }
            charsets 	= new Charset[cfg.sessionwriters];
            // With as many sockets as writers, each formatter writes straight to a socket.
            // Otherwise, each writer index gets a buffer (1024 bytes to start) and a lock, so a
            // row can be formatted while every socket is busy.
            if (sl.size() == cfg.sessionwriters) {
                baosl	= null;
                buflocks= null;
            } else {
                baosl 		= new ByteArrayOutputStream[cfg.sessionwriters];
                buflocks 	= new ReentrantLock[cfg.sessionwriters];
            }

            for(int i=0;i < cfg.sessionwriters;i++)
            {
                charsets[i]  	= Charset.forName("UTF-8");
                if (baosl != null)
                    baosl[i]    = new ByteArrayOutputStream(1024);
                if (buflocks != null)
                    buflocks[i] = new ReentrantLock();
            }


            // The handshake reply is the line OK, then one line with the column array as JSON, for
            // example [{"name":"NAME","type":"VARCHAR2","displaySize":30}].
            bWriter.write("OK\n");
            gsonBuilder = new GsonBuilder();
            gson = gsonBuilder.create();
            bWriter.write(gson.toJson(columns));
            bWriter.write("\n");
            bWriter.flush();

            // The client must answer exactly "get data" before any row is sent.
            whatToDo = bReader.readLine(); //get data

            if (!whatToDo.equals("get data")) {
                throw new Exception("\"get data\" was expected, but something else came:"+whatToDo );
            }

        } catch(Exception ex) {
            // Any setup failure is reported on the command channel. Then the connection, every
            // socket and the pool are closed, and aRun is never reached.
            sendErr("Error at agent:"+ex.getMessage());

            try {
                if (conn != null) {
                    conn.close();
                }
                for (int i=0;i<sl.size();i++) {
                    sl.get(i).close();
                }
            } catch (Exception e) {}
            if (fmtThreadPool != null)
                fmtThreadPool.shutdown();
            return;
        }

        aRun();

    }

    private void aRun() {
        Timer tmr = null;
        try {
            tmr = new Timer();
            stopFlag 		= false;
            int baosli = 0;
            // Reading stops at the end of the result set, or as soon as any formatter has reported
            // an error.
            while ( ors.next() && !formatterErr) {
                if (results == null) {
                    // The queue and the drain task start with the first row, so an empty result
                    // never starts them.
                    results = new LinkedBlockingQueue<>(cfg.rowprocqueue);
                    // Runs once on the timer thread and waits on each future in submission order.
                    // A task returns -1 as the terminator or after a write error, which ends the
                    // loop; the task then sets stopFlag. On a formatter error it also interrupts
                    // the pool's remaining tasks.
                    tmr.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            long y = 0;

                            do {
                                try {
                                    y = results.take().get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            } while ((y != -1) && (!formatterErr) );

                            stopFlag = true;

                            if (formatterErr) {
                                fmtThreadPool.shutdownNow();
                            }

                        }
                    }, 0);
                    Thread.sleep(100);
                }
                // Values are fetched here on the reading thread; the formatter works only on these
                // Datum objects.
                Datum cols[] = new Datum[colCount];
                for (int j = 0; j < colCount; j++) {
                    cols[j] = ors.getOracleObject(j + 1);
                }

                // The writer index rotates through 0 to sessionwriters-1. With 3 writers, rows one
                // to four get 0, 1, 2, 0. The index picks each row's buffer, charset and preferred
                // socket.
                aFormatter frmt = new aFormatter(cols, this,baosli);
                baosli++;
                if (baosli >= cfg.sessionwriters)
                    baosli = 0;

                if (results == null)
                    System.out.println("A NULL");
                results.put(fmtThreadPool.submit(frmt));
            }
            if (results == null) {
                stopFlag=true;
            } else {
                // The terminator task has null columns and returns -1 without writing. The drain
                // thread reaches it only after every earlier future has returned.
                results.put(fmtThreadPool.submit(new aFormatter(null, this, 0)));
            }

            // Polls until the drain thread reports completion. When no row was read, stopFlag is
            // already true.
            while (!stopFlag) {
                Thread.sleep(100);
            }


        } catch (Exception ex) {
            // Failures while reading or queueing are recorded like formatter errors, so they reach
            // the client in the trailer.
            this.setFormatterError(ex.toString());
        } finally {
            System.out.println(id+": "+new DateTime().toString(rentatra_server.dtf)+" waiting for the socket streams to dry up");

            // Spins until this thread holds every socket lock, which can only happen once no
            // formatter is still writing. The isHeldByCurrentThread test stops a lock already
            // taken from being acquired a second time.
            boolean b = true;
            while (b) {
                b = false;
                for (int i = 0; i < locks.length; i++) {
                    if  (
                            (!locks[i].isHeldByCurrentThread())
                                    &&
                                    (!locks[i].tryLock())
                            ) {
                        b = true;
                    }
                }
            }

            if (tmr != null)
                tmr.cancel();
            fmtThreadPool.shutdown();

            System.out.println(id+": "+new DateTime().toString(rentatra_server.dtf)+" stopping of socket threads");
            int i = 0;
            try {
                while (i < osl.length) {
                    // The end marker matches the width of the first column's length prefix. It is
                    // 8 bytes of -1 when the first column is a LOB or LONG type, whose values
                    // start with writeLong, and 4 bytes of -1 otherwise.
                    switch (columns[0].type) {
                        case "LONG":
                        case "LONG RAW":
                        case "NCLOB":
                        case "BLOB":
                        case "CLOB":
                            writeLong(osl[i],-1);
                            osl[i].flush();
                            break;
                        default:
                            writeInt(osl[i], -1);
                            osl[i].flush();
                            break;
                    }
                    // Next comes a 4-byte length and the error text in that stream's charset, or a
                    // 4-byte 0 when there was no error. For example, the message "boom" gives 00
                    // 00 00 04 followed by its four bytes.
                    if (formatterErr) {
                        byte [] berr = formatterErrMsg.getBytes(charsets[i]);
                        writeInt(osl[i],berr.length);
                        osl[i].write(formatterErrMsg.getBytes(charsets[i]));
                    } else {
                        writeInt(osl[i],0);
                    }
                    // A compressor keeps its last block until it is finished, so it is finished
                    // here, before the client's ok is awaited.
                    if (osl[i] instanceof GzipCompressorOutputStream)
                        ((GzipCompressorOutputStream) osl[i]).finish();
                    if (osl[i] instanceof LZ4BlockOutputStream)
                        ((LZ4BlockOutputStream) osl[i]).finish();
                    osl[i].flush();
                    i++;
                }
            } catch (Exception ex) {
                System.out.println(id+": error completing task:: " + ex.toString() );
            }
            try {
                // Blocks until the client sends one line on the command channel, and only then
                // closes the data streams.
                bReader.readLine();
                for (i=0;i<osl.length;i++)
                    osl[i].close();
            } catch (Exception ex) {
                System.out.println(id+": error completing task:: " + ex.toString() );
            }


            // Failures while closing are ignored. Any recorded error is only logged after this.
            try {
                if (conn != null) {
                    conn.close();
                }
                for (i=0;i<sl.size();i++) {
                    sl.get(i).close();
                }
            } catch (Exception e) {}
            System.out.println(id+": "+new DateTime().toString(rentatra_server.dtf)+" task finished");
            if (formatterErr) {
                System.out.println(id+": ERROR::"+formatterErrMsg);
            }
        }
    }

    /**
     * Sends the error as an "Error: ..." line on the command channel in place of the OK reply. If
     * that write fails, the failure is only logged.
     */
    private void sendErr(String err) {
        try {
            System.out.println("Error: "+err);
            bWriter.write("Error: "+err+"\n");
            bWriter.flush();
        } catch (IOException ex) {
            System.out.println("Can't send error message to rentatra");
        }

    }


    /**
     * Keeps only the first message; later calls return at once, so the trailer reports the
     * earliest failure. It is synchronized because pool threads and aRun can both call it.
     */
    synchronized public void setFormatterError(String msg) {
        if (formatterErr) return;
        formatterErr 	 = true;
        formatterErrMsg = msg;
    }

    /**
     * Big-endian order, so -1 becomes FF FF FF FF and 300 becomes 00 00 01 2C.
     */
    private void writeInt(OutputStream os,int i) throws IOException {
        b4[0] = (byte) (i >> 24);
        b4[1] = (byte) (i >> 16);
        b4[2] = (byte) (i >> 8);
        b4[3] = (byte) (i >> 0);
        os.write(b4);
    }

    /**
     * Big-endian over 8 bytes, in the same order as writeInt; -1 becomes eight FF bytes.
     */
    private void writeLong(OutputStream os,long i) throws IOException {

        b8[0] = (byte)(i >> 56);
        b8[1] = (byte)(i >> 48);
        b8[2] = (byte)(i >> 40);
        b8[3] = (byte)(i >> 32);
        b8[4] = (byte)(i >> 24);
        b8[5] = (byte)(i >> 16);
        b8[6] = (byte)(i >> 8);
        b8[7] = (byte)(i);
        os.write(b8);

    }

}
