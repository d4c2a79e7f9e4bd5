/*
 * Runs a TCP listener that groups incoming sockets into sessions keyed by an id the client sends,
 * and starts a session's thread once the client marks its last socket. The constructor parses an
 * optional "host:port" string and picks an LZ4 factory, then startTCPListener opens the server
 * socket on a daemon ServerThread. That thread loops, purging finished sessions under the mSeances
 * lock and waiting up to 100 ms in accept. Each accepted socket must send a "newSocket" or
 * "lastSocket" line and then an id line within MONLIM seconds. mSeances is shared between the
 * listener and the session methods, and is guarded by synchronizing on itself.
 */
package jalnoria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jpountz.lz4.LZ4Factory;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class rentatra_server {
	/**
	 * If the native library loads, lz4fNative is set and lz4fJAVA stays null; otherwise lz4fNative
	 * is null and lz4fJAVA holds the unsafe Java instance, so readers check lz4fNative first.
	 */
	public static LZ4Factory lz4fNative;
	public static LZ4Factory lz4fJAVA;
    int port=5555; // used port
    String adr=null; // ip
    /**
     * Serves both as the handshake read timeout in seconds and as the linger value.
     */
    static int MONLIM=5; // limit after socket closed
	public final HashMap<String, AgentSeance> mSeances = new HashMap<String, AgentSeance>();
    /**
     * Static: assigned in the ServerThread constructor and used by run and shutdown.
     */
    private static ServerSocket  mServerSocket = null;
    private final Set<ServerThread> mListeningThreads = new HashSet<ServerThread>();
	private Charset charset = Charset.forName("UTF-8");
	public static final DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy.MM.dd HH:mm:ss");


    // construcor - parameters - host port 
    public rentatra_server(String listen){
	    // The labelled block lets each invalid case break out and keep port 5555 and a null
	    // address. Example: "localhost:5555" sets adr and port; ":6000" keeps adr null and sets
	    // port 6000; "host:80" is rejected because the port is not four characters.
	    parse: if(listen!=null && !listen.equals("")){
	    	try {
				String[] tListen = listen.split(":");
				if (tListen.length<2) {
			         System.out.println("Invalid parameter "+listen+". It must be \"host:port\". For example localhost:5555");
			         break parse;
					
				}
				if (!tListen[0].equals("")) adr = tListen[0];
				if (tListen[1].length()!=4){
			         System.out.println("Invalid server port:"+listen+". It must be 4-digits interer.");
			         break parse;
				}
				port = Integer.valueOf(tListen[1]);
			} catch (NumberFormatException e) {
		         System.out.println("Invalid server port:"+listen+". It must be 4-digits interer.");
		         break parse;
			}
	    }
	    
	    // initialize LZ4 class
        try {
			// Falls back to the unsafe Java instance when the native library cannot be linked or
			// its setup throws an Exception.
			lz4fNative = LZ4Factory.nativeInstance();
		} catch (UnsatisfiedLinkError e) {
			lz4fNative = null;
			lz4fJAVA = LZ4Factory.unsafeInstance();
		} catch (Exception e) {
			lz4fNative = null;
			lz4fJAVA = LZ4Factory.unsafeInstance();
		}
	    

	    
    }
    
	// start listener on port (in separate thread)
	public void startTCPListener() throws IOException {
		System.out.println("Oracle-side agent for rentatra utility  v 1.8 (c)2022-2023 Example Corp.");
		if (lz4fNative==null)  	System.out.println("Warning:lz4 native compressor was disabled for this platform.");
		// The server socket is opened in the constructor, so a bind failure throws IOException
		// here, before any thread starts.
		ServerThread aListener = new ServerThread(adr, port);
	    // Запускаем 
		System.out.printf("Listening on %s:%s%n",adr,port);
	    synchronized (mListeningThreads) {
	        aListener.start();
            mListeningThreads.add(aListener);
        }
	}
    
	// procedure for new socket
	public void newSocket(Socket socket, String id, BufferedReader br, BufferedWriter bw) {
		// Holding the lock across check and create stops two sockets with the same new id from
		// each making a session; createSeance takes the same monitor again, which Java's reentrant
		// locks allow.
		synchronized (mSeances) {
			if(mSeances.containsKey(id)){ // add stocket to this istance
				mSeances.get(id).addSocket(socket, br, bw);
			}else{
				createSeance(socket, id, br, bw);
			}
		}
	}

	// procedure for last socket: add it and start the seance
	public void lastSocket(Socket socket, String id, BufferedReader br, BufferedWriter bw) {
		// Attaches the socket before the session thread is started.
		newSocket(socket, id, br, bw);
		startSeance(id);
	}
	
	public void startSeance(String id) {
		synchronized (mSeances) {
			if(mSeances.containsKey(id)){ // seance exists
				// A second start on the same thread throws IllegalThreadStateException, which the
				// listener's catch then prints.
				mSeances.get(id).thread.start(); // launch thread
			}
		}
		
	}
	
	public AgentSeance createSeance(Socket socket, String id, BufferedReader br, BufferedWriter bw) {
		final AgentSeance mSeance = new AgentSeance(id);
		mSeance.thread = new Thread(mSeance); // create thtread
		// A daemon thread does not keep the JVM alive after the main thread ends.
		mSeance.thread.setDaemon(true); // declare as damon thread
		mSeance.thread.setName("rentatra task "+id); // and named
		System.out.println(id+": "+new DateTime().toString(dtf)+" new task");
		mSeance.addSocket(socket, br, bw);
		synchronized (mSeances) {
			mSeances.put(id, mSeance);
		}
		
		return mSeance;
	}
	
	/**
	 * Класс, создающий слушающие сокеты
	 */
	public class ServerThread extends Thread {
	    private final String  mListenAddr;
	    private final int     mListenPort;
	    private final AtomicBoolean mShutdown = new AtomicBoolean(false);

	    public ServerThread(String pListenAddr, int pListenPort) throws IOException {
	        mListenAddr = pListenAddr;
	        mListenPort = pListenPort;
	        ServerSocket aServer;
	        if(pListenAddr==null || pListenAddr.isEmpty())
	            aServer = new ServerSocket(pListenPort, 10);
	        else
	            aServer = new ServerSocket(pListenPort, 10, InetAddress.getByName(pListenAddr));
	        mServerSocket = aServer;
	        // Настроим таймаут
	        mServerSocket.setSoTimeout(100);
	        setName(String.format("LUI Listener %s:%d", mListenAddr, mListenPort));
	        setDaemon(true);
	    }
	    
	    public void shutdown() {
           // Closing the socket makes a blocked accept fail with SocketException "socket closed";
           // run does not print that, and the loop then exits on the flag.
           mShutdown.set(true);
           try {
        	   mServerSocket.close();
           } catch (Throwable e) {
           }            
	    }
	    
        @Override
	    public void run() {
	        try {
	            while(!mShutdown.get()) {
	            	// Проверка признаков окончания сеансов
	            	boolean again;
	            	synchronized (mSeances) {
	            		again = true;
	            		// The scan restarts after each removal, because removing from the map
	            		// during keySet iteration would throw ConcurrentModificationException.
	            		while (again) {
	            			again = false;
	            			for (String id:mSeances.keySet()) {
	            				// Only sessions marked started are examined, so a session still
	            				// collecting sockets is never removed here.
	            				if(mSeances.get(id).started){
	            					if ((mSeances.get(id).thread==null)||(!mSeances.get(id).thread.isAlive())) {
	            						// remove seance if thread ends
	            						mSeances.remove(id);
	            						again = true;
	            						break;
	            					} 
	            					// The interrupt repeats on every pass while the thread is
	            					// still alive.
	            					if ((mSeances.get(id).thread!=null)&&(mSeances.get(id).thread.isAlive())&&(mSeances.get(id).formatterErr)) {
	            						// seance error (format exception)
	            						mSeances.get(id).thread.interrupt(); // terminate the thread
	            					}
	            				}
	            			}
	            			
						}
	            		
					}
	            	
	                try {
	                    // Блокируемся на сервер сокете в ожидании клиентов
	                    Socket clientSocket = mServerSocket.accept();
	                    // keepalive по умолчанию - пока так...
	                    clientSocket.setKeepAlive(true);
	                    // A client sends its command and id at once: one silent for MONLIM seconds is
	                    // dropped, so that it cannot hold up the listener.
	                    clientSocket.setSoTimeout(MONLIM*1000);
	                    clientSocket.setSoLinger(false, MONLIM); // not applicable
	                    
	                    BufferedReader bReader=new BufferedReader(new InputStreamReader(clientSocket.getInputStream(),charset));
	                    BufferedWriter bWriter=new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(),charset));
	                    String id = null;
	                    String what = null;
	                    try {
	                    	what = bReader.readLine();
	                    	if ("newSocket".equals(what) || "lastSocket".equals(what)) id = bReader.readLine(); // client sends newSocket or lastSocket, then id
	                    } catch (IOException ex) {}
	                    if (id == null) { // no command, an unknown one, or no id: the socket is closed
	                    	clientSocket.close();
	                    	continue;
	                    }
	                    // After a valid handshake the timeout is reset to 0 (no limit), so later
	                    // reads on this socket are not cut off after MONLIM seconds.
	                    clientSocket.setSoTimeout(0);
	                    if (what.equals("newSocket")) { // client sends newSocket, then id
	                    	newSocket(clientSocket, id, bReader, bWriter);
	                    } 
	                    if (what.equals("lastSocket")) { // client sends lastSocket, then id
	                    	lastSocket(clientSocket, id, bReader, bWriter);
	                    } 
	                    
	                } catch(SocketTimeoutException ex) {
	                    // Просто продолжим ждать
	                } catch(SocketException ex) {
	                    if(!ex.getMessage().equals("socket closed"))
	                        ex.printStackTrace();
	                } catch(Exception ex) {
	                    ex.printStackTrace();
	                }
	            }
	            System.out.println("Stop jalnoria...");
	        } finally {
	            // The finally block removes this listener from mListeningThreads even when run
	            // ends with an exception.
	            synchronized(mListeningThreads) {
	                mListeningThreads.remove(this);
				}
	        }
	    }
	}
	
}
