/*
 * Runs a table transfer tool that checks the built-in licence limits, then sends one job per
 * configured table to a fixed thread pool and prints a summary when they finish. Jobs report
 * progress through the shared static atomic counters. A timer started in the constructor reads
 * those counters every second, adds progress figures read from PostgreSQL's progress views, and
 * shows one status line. The static fields cfg and the counters must be set before a Main is
 * built. The first argument "agent" instead starts a TCP server and never reaches the transfer
 * path.
 */
package rentatra;

import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jpountz.lz4.LZ4Factory;

import jalnoria.rentatra_server;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Period;

public class Main {
    static final String VERSION = "RentaTra utility  v 1.93 (c)2022-2025 Sample Data Co.";
    static final LocalDate OD=new LocalDate(2025,6,19);
    /**
     * Each licence limit below is checked in main only when it is not null; a null value prints as
     * "unlimited".
     */
    static final Integer MAXWORKS=10;
    static final Integer MAXSESSIONS=10;
    public static final Long MAXDBSIZEGIG=1024L;
    /**
     * Converts the gigabyte limit to bytes: 1024 × 1024³ = 1,099,511,627,776.
     */
    public static final Long MAXDBSIZE=MAXDBSIZEGIG*1024L*1024L*1024L;
    /**
     * Null turns off the host address check in main.
     */
    public static final String IPADR=null;
    static final String LICENSE="Trial licence";

    /**
     * Set only in agent mode.
     */
    static rentatra_server srv;
  
    public static long TOTALMEM=Runtime.getRuntime().maxMemory();

    /**
     * Only one of the two LZ4 factories is set by the constructor: lz4fJAVA is assigned only when
     * getting the native instance fails, so users must check lz4fNative first.
     */
    public static LZ4Factory lz4fNative;
    public static LZ4Factory lz4fJAVA;
  
    /**
     * Set once the monitoring connection opens, and not cleared by the constructor's later SQL
     * failure handling.
     */
    public static boolean pgAvailable = false;
    
    /**
     * Integer codes for value kinds, numbered 1 to 16 with no two alike.
     */
    public static final int STRING = 1;
    public static final int LONG   = 2;
    public static final int BOOLEAN= 3;
    public static final int BYTE   = 4;
    public static final int DATE   = 5;
    public static final int DOUBLE = 6;
    public static final int INTEGER= 7;
    public static final int BIGDECIMAL = 8;
    public static final int FLOAT      = 9;
    public static final int SHORT      =10;
    public static final int TIME       =11;
    public static final int TIMETZ     =12;
    public static final int TIMESTAMP  =13;
    public static final int TIMESTAMPTZ=14;
    public static final int INTERVAL   =15;
    public static final int XML        =16;
  
    private SendMail sendmail = null;
    
    private static final String fmt =  "%02d %02d:%02d:%02d.%03d";

    /**
     * Fills the status line in this order: table count; finished unloads, loads and indexes;
     * unloads, loads and indexes in progress; the three per-second rates in the chosen unit; and
     * the error count.
     */
    private static final String fmt2="Tables:%4d Unloaded:%4d Loaded:%4d Indexed:%4d "+
                                      "Unloading:%2d Loading:%2d Indexing:%2d "+ 
                                      "UnloadingSpeed:%,10d LoadingSpeed:%,10d IndexingSpeed:%,10d Errors:%4d";
    private static final String format = "%,12d";

    /**
     * Counters shared across threads and updated by the jobs. The timer reads the fin* values as
     * finished totals and the pro* values as work in progress.
     */
    public static AtomicLong  bytesCount = new AtomicLong();
    public static AtomicLong  recCount   = new AtomicLong();
    public static AtomicLong  finUnld=new AtomicLong();
    public static AtomicLong  finLoad=new AtomicLong();
    public static AtomicLong  proUnld=new AtomicLong();
    public static AtomicLong  proLoad=new AtomicLong();
    public static AtomicLong  finIndex=new AtomicLong();
    public static AtomicLong  proIndex=new AtomicLong();
    public static AtomicLong errors  = new AtomicLong();
    public static AtomicLong loCount = new AtomicLong();
    public static AtomicLong loSize  = new AtomicLong();
    /**
     * Set only by the metrics timer from the monitoring queries, and read by nobody else here.
     */
    public static AtomicInteger pgDirectSessCnt=new AtomicInteger();

    
    /**
     * Per-target counts, changed only through the synchronized setGetTarget.
     */
    private static HashMap<String,Integer> targets = new HashMap<String,Integer>();
    
    /**
     * Names of truncated targets, changed only through the synchronized setGetTrunc; entries are
     * never removed.
     */
    private static HashMap<String,Boolean> truncated = new HashMap<>();
    
    private DateTime startTime;
    private DateTime endTime;
    
    /**
     * Null when the JVM has no terminal, and then the status line is not printed.
     */
    private Console console = System.console();

    /**
     * Latest COPY and index progress sums, written by the metrics timer.
     */
    public static long insCount=0;
    public static long indCount=0;
    /**
     * Values from the previous tick, which turn running totals into per-second figures.
     */
    private long lastRecCount = 0;
    private long lastInsCount = 0;
    private long lastIndCount = 0;

    public static Config cfg = null;
    /**
     * Separate monitoring connection. ps, psi and pss stay null when their query cannot be
     * prepared or probed, and the timer then skips that figure.
     */
    private Connection pgConn      = null;
    private PreparedStatement ps   = null;
    private PreparedStatement psi  = null;
    private PreparedStatement pss  = null;
    private ResultSet prs          = null;

    /**
     * Reused on each timer tick so that a new builder is not made every second.
     */
    private StringBuilder sb = new StringBuilder("");

    /**
     * Runs as part of the constructor, so cfg must already be loaded; main ensures this. The other
     * fields hold the timer's values from the last tick.
     */
    long  tt=cfg.getIndcfgs().length; long tu;  long tl; long nu; long nl; long ni; long ti; long us; long ls; long is; long er; long tmp;
    
    /**
     * Number of idle seconds in a row allowed before the timer stops the program.
     */
    long zeroWorkCnt=60;
    
    /**
     * Handles agent mode, prints the licence banner, loads the config, applies each licence limit,
     * and returns early without starting any work if a limit fails.
     */
    public static void main(String[] args) throws Exception {

        // Agent mode uses the optional second argument as the server's argument, or null when
        // there is none.
        if (args!=null && args.length>0 && args[0].equals("agent")) {
            try {
              if (args.length>1)
                srv = new rentatra_server(args[1]);
              else
                srv = new rentatra_server(null);
              srv.startTCPListener();
            }
            catch (Exception ex) {
              System.err.printf("Can not start jalnoria server:%nException: %s%nError:%s%n",ex.getClass().getCanonicalName(),ex.getMessage());
              ex.printStackTrace(System.err);
              // Exit code 101 marks a server that failed to start.
              System.exit(101);
            }

            Runtime.getRuntime().addShutdownHook(new Thread() {
              public void run() {}
            });

            // Keeps the main thread alive forever in agent mode, waking every 600,000 ms (10
            // minutes) to request garbage collection; main never goes past this loop.
            for(;;) {
              try { Thread.sleep(600000); } catch(InterruptedException e) { }
              System.gc();
            }
          
        }

        System.out.println(VERSION);
        System.out.println(LICENSE.concat(":"));
        System.out.print("\tLicense period = ");
        if (OD!=null)
          System.out.println(OD.toString());
        else
          System.out.println("unlimited");
        
        System.out.print("\tLicense max_works = ");
        if (MAXWORKS!=null)
          System.out.println(MAXWORKS.toString());
        else
          System.out.println("unlimited");
        
        System.out.print("\tLicense max_sessions = ");
        if (MAXSESSIONS!=null)
          System.out.println(MAXSESSIONS.toString());
        else
          System.out.println("unlimited");

        System.out.print("\tLicense max_db_size = ");
        if (MAXDBSIZEGIG!=null)
          System.out.println(MAXDBSIZEGIG.toString()+"G");
        else
          System.out.println("unlimited");

        // With no arguments the configuration is read from rentatra.json; otherwise the first
        // argument is the config path.
        if (args.length == 0) {
            cfg = new Config("rentatra.json");
         }
         else {          
             cfg = new Config(args[0]);
         }

         LocalDate cd = new LocalDate();
         // Stops once today's date is later than OD; running on OD itself is still allowed.
         if (OD!=null &&  cd.isAfter(OD)) {
            System.out.println("The license period is over.");
             return;
         }
         
         // Compares the number of configured tables with the limit, so with 10 allowed an eleventh
         // table stops the run.
         if (MAXWORKS!=null && cfg.getIndcfgs().length>MAXWORKS.intValue()) {
            System.out.println("The maximum number of processed tables has been exceeded.");
             return;
         }
         
         if (MAXSESSIONS!=null && cfg.getNumSessions()>MAXSESSIONS.intValue()) {
            System.out.println("The maximum number of sessions has been exceeded.");
             return;
         }
         
         // Checks the address of getLocalHost first. The network interfaces are scanned only when
         // that call throws, so a readable local address that does not match fails at once.
         if (IPADR!=null) {
             boolean ipSuccess=false;
             try {
                 String ip = InetAddress.getLocalHost().getHostAddress();
                 if (ip.equals(IPADR))
                     ipSuccess = true;
             } catch (UnknownHostException ex) {
                System.out.print("Can't get IP-address via single InetAddress: ");
                System.out.println(ex.getMessage());
                 try {
                     Enumeration<NetworkInterface> enumNI = java.net.NetworkInterface.getNetworkInterfaces();
                     while (enumNI.hasMoreElements()) {
                         NetworkInterface ifc = enumNI.nextElement();
                         // Only interfaces that are up are searched, and a match on any of their
                         // addresses is enough.
                         if (ifc.isUp()) {
                             Enumeration <InetAddress> enumAdds = ifc.getInetAddresses();
                             while (enumAdds.hasMoreElements()) {
                                  InetAddress addr = enumAdds.nextElement();
                                  String ip = addr.getHostAddress();
                                  if (ip.equals(IPADR))
                                      ipSuccess = true;
                             } 
                         }
                     }
                 } catch (SocketException ex2) {
                     System.out.print("Can't get IP-address via multiple network interfaces: ");
                     System.out.println(ex2.getMessage());
                     // Returns at once when the interfaces cannot be listed, without printing the
                     // mismatch message.
                     return;
                       
                 } 
             }
             if (!ipSuccess) {
                System.out.println("IP-address of this host does not match the license one.");
                System.out.println("Please install the program on another server or contact the program vendor.");
                return;
             }
         } 

         // Reached only after every licence limit has passed.
         new Main().run(args);
    }
    
    
    /**
     * Sets up LZ4 and mail, records the start time, opens the optional monitoring connection, and
     * then starts the metrics timer.
     */
    public Main() {
        
        super();
        
        // Divides the JVM's maximum heap by 1024 twice to print it in megabytes.
        System.out.printf("Memory available:%dMb\n",TOTALMEM/1024L/1024L);
 
        try {
          lz4fNative = LZ4Factory.nativeInstance();
        } catch (UnsatisfiedLinkError|ExceptionInInitializerError  e) {
          lz4fNative = null;
          System.out.println("Warning:lz4 native decompressor was disabled for this platform.");
          lz4fJAVA = LZ4Factory.unsafeInstance();
        }
        catch (java.lang.Exception ex) {
          lz4fNative = null;
          System.out.println("Warning:lz4 native decompressor was disabled for this platform.");
          lz4fJAVA = LZ4Factory.unsafeInstance();
        }
        
      if (cfg.sendmail != null ) {
        sendmail = new SendMail();
      }
        
      // Used later by run to work out the total time and throughput.
      startTime = new DateTime(); 
      
        // Monitoring is tried only when all five connection settings are present; otherwise no
        // progress figures come from PostgreSQL.
        if (cfg.gpghost != null && cfg.gpgdb != null && cfg.gpgport != null && cfg.gpgusername != null && cfg.gpgpassword != null) {
            try  {
                pgConn = DriverManager.getConnection(
                        "jdbc:postgresql://"+cfg.gpghost+":"+cfg.gpgport+"/"+cfg.gpgdb,
                        cfg.gpgusername,cfg.gpgpassword );
                pgConn.setAutoCommit(true);
                pgAvailable = true;
                System.out.println("Connected to Postgres successful.");
                
                // Updating pg_settings works like SET for this session, so application_name shows
                // the connection as rentatra. The timer later reuses this statement to publish its
                // metrics.
                pss = pgConn.prepareStatement("update pg_settings set setting=? where name='application_name'");
                pss.setString(1, "rentatra");
                pss.execute();

                try {
                    // Measure 'R' sums COPY tuples; any other measure sums COPY bytes.
                    if (cfg.gmeasure.charAt(0)=='R') {
                        ps = pgConn.prepareStatement("select sum(c.tuples_processed) from pg_stat_progress_copy c,pg_stat_activity a where c.datname=? and c.pid=a.pid and c.datname=a.datname and a.usename=?" );
                    }
                    else {
                        ps = pgConn.prepareStatement("select sum(c.bytes_processed) from pg_stat_progress_copy c,pg_stat_activity a where c.datname=? and c.pid=a.pid and c.datname=a.datname and a.usename=?" );
                    }
                    ps.setString(1, cfg.gpgdb);
                    ps.setString(2, cfg.gpgusername);
                    // Runs the query once as a probe. If it fails, ps stays null and the timer
                    // never asks for COPY progress.
                    prs = ps.executeQuery();
                    prs.next();
                    System.out.println("\"COPY\" progress statistic enable");
                }
                catch (SQLException sex) { 
                   if (prs != null && !prs.isClosed()) {
                      prs.close();
                      prs=null;
                   }
                   if (ps != null) {
                     ps.close();
                   }
                   ps=null;
                   System.out.println("\"COPY\" progress statistic disable");
                }
                finally {
                   // Closes only the probe result; the prepared statement is kept for the timer.
                   if (prs != null && !prs.isClosed()) {
                      prs.close();
                      prs=null;
                   }
                }
 
                try {
                    if (cfg.gmeasure.charAt(0)=='R') {
                        // In record mode, adds extended statistics computed by ANALYZE to tuples
                        // done by CREATE INDEX for this database and user.
                        psi = pgConn.prepareStatement("select sum(i) from (\n"+
                                                          "select coalesce(sum(coalesce(pa.ext_stats_computed,0)),0) i "+
                                                          " from pg_stat_progress_analyze pa,pg_stat_activity ps \n"+
                                                          "where ps.datname=? and ps.usename=? and ps.pid=pa.pid\n"+
                                                      "union all\n"+
                                                          "select coalesce(sum(coalesce(pc.tuples_done,0)),0) " +
                                                          " from pg_stat_progress_create_index pc,pg_stat_activity ps \n"+
                                                          "where ps.datname=? and ps.usename=? and ps.pid=pc.pid\n"+
                                                      ")q");
                                             
                    }
                    else {
                        // In other modes, sums ANALYZE blocks scanned and CREATE INDEX blocks
                        // done, and converts blocks to bytes at 8192 bytes each.
                        psi = pgConn.prepareStatement("select sum(i)*8192 from (\n"+
                                        "select coalesce(sum(coalesce(pa.sample_blks_scanned,0)),0) i from pg_stat_progress_analyze pa,pg_stat_activity ps \n"+
                                        "where ps.datname=? and ps.usename=? and ps.pid=pa.pid\n"+
                                  "union all\n"+
                                        "select coalesce(sum(coalesce(pc.blocks_done,0)),0) " +
                                          " from pg_stat_progress_create_index pc,pg_stat_activity ps \n"+
                                        "where ps.datname=? and ps.usename=? and ps.pid=pc.pid\n"+
                                     ")q");
                    }
                    // The database and user are bound twice because each branch of the UNION ALL
                    // has its own two parameters.
                    psi.setString(1, cfg.gpgdb);
                    psi.setString(2, cfg.gpgusername);
                    psi.setString(3, cfg.gpgdb);
                    psi.setString(4, cfg.gpgusername);
                    prs = psi.executeQuery();
                    prs.next();
                    System.out.println("\"CREATE INDEX\" progress statistic enable");
                }
                catch (SQLException sex) { 
                   if (psi != null) {
                     psi.close();
                   }
                   psi=null;
                   System.out.println("\"CREATE INDEX\" progress statistic disable");
                }
                finally {
                  if (prs != null)
                    prs.close();
                }
            }
            catch (SQLException sex) {
               // Any failure while connecting or setting application_name lands here, closes every
               // statement made so far, and drops the connection.
               System.out.println(sex.getMessage());
               if (pgConn != null) {
                 if (prs != null)
                   try { prs.close(); } catch (java.sql.SQLException e) { ; }
                 if (ps != null)
                   try { ps.close();  } catch (java.sql.SQLException e) { ; }
                 if (psi != null)
                   try { psi.close();  } catch (java.sql.SQLException e) { ; }
                 if (pss != null) 
                   try { pss.close(); } catch (java.sql.SQLException e) { ; }
                 try {
                   if (!pgConn.isClosed()) {
                     pgConn.close();
                   }
                 }
                 catch (java.sql.SQLException e) {}
               }
               pgConn = null;
               ps = null;
            }
        }
        
        // Starts after 1000 ms and runs every 1000 ms, so each delta below covers about one
        // second.
        Timer timer4metrics = new Timer();
           
        timer4metrics.schedule(new TimerTask() {
                 public void run()  {
                  tt=cfg.getIndcfgs().length;
                  tu=finUnld.get(); tl=finLoad.get(); nu=proUnld.get(); nl=proLoad.get(); ni=proIndex.get(); ti=finIndex.get();

                  // Counts idle ticks: with 60 as the start value, 60 seconds in a row with
                  // nothing unloading, loading or indexing end the program with exit code -1. Any
                  // active work resets the count.
                  if (nu+nl+ni == 0) {
                    zeroWorkCnt--;
                  }
                  else {
                     zeroWorkCnt=60;
                  }

                 if (zeroWorkCnt <= 0) {
                    System.out.println("\nAbnormal program completion! ");
                    System.exit(-1);
                 }

                 tmp=recCount.get();

                // Records (or bytes) moved since the last tick. A negative delta is clamped to 0;
                // otherwise it is converted by getByMeasure, so 3000 bytes in 'K' mode shows as 3.
                us=tmp-lastRecCount;
                if (us<0)
                    us=0;
                
                else
                   us=getByMeasure(us);
                
                lastRecCount=tmp;
                
                // COPY progress is read only while a load is running. Otherwise both totals are
                // reset to zero so the next delta starts cleanly.
                if (ps!=null && proLoad.get()>0) {
                    try {
                        prs=ps.executeQuery();
                        if (prs.next())
                          insCount = prs.getLong(1);
                        else {
                          insCount=0L;
                          lastInsCount=0L;
                        }
                        prs.close();
                      } catch (SQLException sex) {
                        System.out.println(sex.getMessage());
                     } 
                }
                else {
                  insCount=0L;
                  lastInsCount=0L;
                }
                
                // The COPY sum falls when a COPY finishes, since it drops out of the view.
                // Clamping keeps that from showing as a negative speed; for example, 5000 then
                // 12000 gives 7000.
                ls=insCount-lastInsCount;
                if (ls<0)
                    ls=0;
                else
                    ls=getByMeasure(ls);
                lastInsCount=insCount;


                // Index progress follows the same rules as the COPY figure, but only while an
                // index build is running.
                if (psi!=null && proIndex.get()>0) {
                    try {
                        prs=psi.executeQuery();
                        if (prs.next())
                          indCount = prs.getLong(1);
                        else {
                          indCount=0L;
                          lastIndCount=0L;
                        }
                        prs.close();
                      } catch (SQLException sex) {
                        System.out.println(sex.getMessage());
                     } 
                }
                else {
                  indCount=0L;
                  lastIndCount=0L;
                }

                is=indCount-lastIndCount;
                if (is<0)
                    is=0;
                else
                    is=getByMeasure(is);
                lastIndCount=indCount;
            
                er=errors.get();

                if (console != null ) {
                    sb.setLength(0);
                    sb.append(
                        String.format(fmt2, tt, tu, tl, ti,nu, nl, ni, us, ls, is,er));
                    // Pads the status line to 210 characters and ends it with a carriage return so
                    // each tick overwrites the previous line.
                    while (sb.length() < 210) 
                        sb.append(' ');
                    sb.append('\r');
                    System.console().printf(sb.toString());
                }
            
                // Publishes the same figures through application_name as "rentatra " followed by
                // values that each end in ';', for example "rentatra 5;2;1;0;1;1;0;3000;0;0;0;".
                if (pss!=null) {
                  
                  StringBuilder sb = new StringBuilder();
                  sb.append("rentatra ");
                  sb.append(tt);
                  sb.append(';');
                  sb.append(tu);
                  sb.append(';');
                  sb.append(tl);
                  sb.append(';');
                  sb.append(ti);
                  sb.append(';');

                  sb.append(nu);
                  sb.append(';');
                  sb.append(nl);
                  sb.append(';');
                  sb.append(ni);
                  sb.append(';');

                  sb.append(us);
                  sb.append(';');
                  sb.append(ls);
                  sb.append(';');
                  sb.append(is);
                  sb.append(';');
                  sb.append(er);
                  sb.append(';');
                  
                  try {
                        if (!pss.isClosed()) {
                          pss.setString(1, sb.toString());
                          pss.execute();
                        }
                    }
                    catch (SQLException sex) 
                    { 
                       System.out.println(sex.getMessage());
                    }
                }
            }
    }
        ,1000,1000);
    }
                        
    /**
     * Sends all table jobs to the pool, optionally writes a shell script of psql load commands,
     * waits for every job to finish, closes the monitoring objects, then prints and mails the
     * summary.
     */
    private void run(String[] args) throws Exception {
        
        try {
            // The pool size equals the number of sessions, so at most that many tables are handled
            // at once; the rest wait in the queue.
            ExecutorService queryThreads = Executors.newFixedThreadPool(cfg.getNumSessions() );

            StringBuilder sb = new StringBuilder();
            
            if ( cfg.getOutFile() != null ) {
                sb.append("#!/usr/bin/env sh\n");
            }
            for ( int i = 0; i < cfg.getIndcfgs().length; i++ ) {
                Config.Individual icfg = cfg.getIndcfgs()[i];
                queryThreads.execute( new Job( icfg ) );
                if ( cfg.getOutFile() != null ) {
                    sb.append(makePsqlCommand(icfg, true ));
                }
                // Waits 250 ms between submissions, so that jobs start one after another.
                Thread.sleep(250);
            }
            
            // Если указан параметр out_file, то записываем команды psql в файл
            if ( cfg.getOutFile() != null ) {
                // The script gets ".sh" added to the configured name, starts with the env sh line,
                // and holds one command per table in config order.
                File f = new File(cfg.getOutFile() + ".sh");
                OutputStreamWriter osw = new FileWriter(f);
                try {
                    osw.write(sb.toString());
                    osw.flush();
                } finally {
                    osw.close();
                }
                f.setExecutable(true);
            }

            queryThreads.shutdown();
            // Blocks with no practical timeout until every job has finished.
            queryThreads.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } 
        finally {
            // Closes the monitoring statements and connection even when submission fails. The
            // timer may still be running, and its own SQL errors are caught and printed.
            if (pgConn != null ) {
              if (prs != null)
                prs.close();
              if (ps != null && !ps.isClosed())
                ps.close();
              if (psi != null && !psi.isClosed())
                psi.close();
              if (pss!=null && !pss.isClosed())
                pss.close();
              pgConn.close();     
            }
         }
        System.out.println();
        System.out.println("--- program complete ---");
        
       endTime = new DateTime();
       Duration d = new Duration(startTime,endTime);
       Period p = d.toPeriod();  
       // The summary has its own builder: the metrics timer may still be writing the field sb.
       StringBuilder sb = new StringBuilder();
       sb.append("Total time:");
       
       // Formats the elapsed period as days, then hours:minutes:seconds.milliseconds.
       sb.append(String.format(fmt, p.getDays(), p.getHours(), p.getMinutes(), p.getSeconds(), p.getMillis()));

       sb.append("  :: ");

       long tmp=recCount.get();
       // Converts the total to the display unit; for example, 1,572,864 bytes in 'M' mode rounds
       // 1.5 up to 2.
       tmp=getByMeasure(tmp);

       sb.append(String.format(format,tmp));
       
       // The unit label follows the first letter of gmeasure; any other letter adds no label.
       switch (cfg.gmeasure.charAt(0)) {
          case 'B':
            sb.append(" bytes in ");
            break;
          case 'K':
            sb.append(" KB in ");
            break;
          case 'R':
            sb.append(" records in ");
            break;
          case 'M':
            sb.append(" MB in ");
       }
       
       sb.append(cfg.getIndcfgs().length);
       sb.append(" tables :: ");

       long ms=d.getMillis();

       // A zero elapsed time is raised to 1 ms so the rate division never divides by zero.
       if (ms==0)
          ms=1;

       // Scales per millisecond to per second: 5,000,000 records in 2500 ms gives 2,000,000.
       sb.append(tmp*1000L/ms);
       
       switch (cfg.gmeasure.charAt(0)) {
          case 'B':
            sb.append(" bytes per second ");
            break;
          case 'K':
            sb.append(" KB per second ");
            break;
          case 'R':
            sb.append(" records per second");
            break;
          case 'M':
            sb.append(" MB per second ");
       }
       if (errors.get()>0L){
          sb.append("    Errors:");
          sb.append(errors.get());
       }
       
       // Large objects are reported on their own line only when at least one was moved.
       if (loCount.get()>0L) {
         sb.append("\n");
         sb.append(String.valueOf(getByMeasure(loSize.get())));
         switch (cfg.gmeasure.charAt(0)) {
           case 'B':
             sb.append(" bytes in ");break;
           case 'K':
             sb.append(" KB in ");break;
           case 'R':
             sb.append(" bytes in ");break;
           case 'M':
             sb.append(" MB in ");
         }
         sb.append(String.valueOf(loCount.get()));
         sb.append(" large objects");
       }

       System.out.println();
       System.out.println(sb.toString());
         
       if (sendmail!=null) {
         
         // The mail subject depends only on whether errors were counted; the body is the summary
         // text.
         if (errors.get()>0L)
           sendmail.send("rentatra: completion with errors", sb.toString());
         else
           sendmail.send("rentatra: successful completion", sb.toString());

       }
      
      // The timer thread is a non-daemon thread, so the JVM stays up until this explicit exit.
      System.exit(0);
    }

    /**
     * Формирует команду запуска psql для загрузки выгруженного файла
     * @param icfg Конфигурация таблицы
     * @param rderr true - перенаправлять stderr в файл .err
     * @return строка команды, завершённая переводом строки
     */
    public static StringBuilder makePsqlCommand ( Config.Individual icfg, boolean rderr ) {
        StringBuilder sb = new StringBuilder();

        if (icfg.isZip()) {
          sb.append("gunzip -c ");  
          sb.append(icfg.getOutFile());
          sb.append(".sql.gz | ");  
        }
       
        sb.append(icfg.getCmd2Psql());
        
        if (!icfg.isZip()) {
           sb.append(" -f ");
           sb.append(icfg.getOutFile());
           sb.append(".sql");
        }
        
        sb.append(" postgresql://");
        if (icfg.getPgusername() != null) {
            sb.append(icfg.getPgusername());
        }
        if (icfg.getPgpassword() != null) {
            sb.append(":");
            sb.append(icfg.getPgpassword());
        }

        sb.append("@");
        if (icfg.getPghost() != null) {
            sb.append(icfg.getPghost());
        }
        if (icfg.getPgport() != null) {
            sb.append(":");
            sb.append(icfg.getPgport());
        }
        if (icfg.getPgdb() != null) {
            sb.append("/");
            sb.append(icfg.getPgdb());
        }
        // Sends psql's error output to OUT.err next to the dump.
        if (rderr) {
            sb.append(" 2>");
            sb.append(icfg.getOutFile());
            sb.append(".err");
        }
        sb.append("\n");

        return sb;
    }
    
    /**
     * Turns a raw count into the unit chosen by the first letter of gmeasure. 'R' and 'B' leave it
     * unchanged, 'K' and 'M' divide by 1024 and 1,048,576 and round to the nearest whole number,
     * and any other letter leaves the value unchanged.
     */
    public static long getByMeasure(long val) {

      switch (cfg.gmeasure.charAt(0)) {
          case 'R':
          case 'B':
            return val;
          case 'K':
            return Math.round(val/1024F);
          case 'M':
            return Math.round(val/1048576F);
      }
      
      return val;
    }
    
    
    /**
     * Keeps a count for each target. 's' lowers an existing count by one but stores 0 for a new
     * target. 'r' raises it by one or starts it at 1. 'g' returns the count, or 0 if the target is
     * unknown. For example, r, r, s gives 1, 2, 1, while s then r on a new target gives 0, 1. Any
     * other letter returns 0 and leaves the map unchanged.
     */
    public synchronized static int setGetTarget(char what_to_do, String target) {

        switch (what_to_do) {
            case 's' :
                if (targets.containsKey(target)) {
                    targets.put(target, targets.get(target)-1 );
                    return targets.get(target);
                }
                else {
                    targets.put( target, 0 );
                }
                return 0;
            case 'r' :
                if (targets.containsKey(target)) {
                    targets.put(target,targets.get(target)+1);
                    return targets.get(target);
                }
                else {
                    targets.put( target, 1 );
                }
                return 1;
            case 'g' :
                if (targets.containsKey(target))
                    return targets.get(target);
                return 0;
        }

        return 0;
    }
    
    
    /**
     * 'g' reports whether the target was marked, 's' marks it and returns true, and any other
     * letter returns false. A mark is never cleared, so once marked a target stays marked for the
     * whole run.
     */
    public synchronized static boolean setGetTrunc(char what_to_do, String target) {
       
       if (what_to_do == 'g') {
          return truncated.containsKey(target); 
       } else if ( what_to_do == 's') {
          truncated.put(target, true);
          return true;
       }

       return false;
    }
}
