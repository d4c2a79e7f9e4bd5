/*
 * Reads rows of typed column values from a socket stream and hands each value to a buffer manager,
 * running as a thread. For each row it reads a big-endian length prefix per column (8 bytes for
 * CLOB, NCLOB, BLOB, LONG and LONG RAW, 4 otherwise), where 0 marks NULL and -1 ends the data.
 * Short values are read whole into a byte array and wrapped in reused Oracle SQL objects, while
 * LOB values are handed over as a stream. After each complete row it updates global and job
 * counters and releases the buffer and job lock. At the end it reads an optional error trailer,
 * answers "ok" over the writer and records any failure on the job.
 */
package rentatra;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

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

@SuppressWarnings("deprecation")
public class socketDataReader implements Runnable {

        private final InputStream inpS;
        /**
         * Scratch arrays reused by readInt and readLong to gather the big-endian bytes before they
         * are combined.
         */
        private byte b4[]=new byte[4];
        private byte b8[] = new byte[8];
        private Charset charset=Charset.forName("UTF-8");
        private final ReentrantLock lock;
        private socketClobReader clobReader;
        private socketClobReader2 clobReader2;
        public Thread thread;

        Job.columnNT[] columns;
        IBufMan buf;
        Job job;
        private boolean bytes_measure;
        /**
         * One object per type is reused for every value of that type; setShareBytes points it at
         * the array just read, so the object changes with each later value.
         */
        BINARY_DOUBLE oBINARY_DOUBLE=new BINARY_DOUBLE();
        BINARY_FLOAT oBINARY_FLOAT=new BINARY_FLOAT();
        CHAR oCHAR;
        DATE oDATE=new DATE();
                Timestamp sTS = new Timestamp(0L);
        INTERVALDS oINTERVALDS=new INTERVALDS();
        INTERVALYM oINTERVALYM=new INTERVALYM();
        NUMBER oNUMBER=new NUMBER();
        RAW oRAW=new RAW();
        TIMESTAMP oTIMESTAMP=new TIMESTAMP();
        TIMESTAMPTZ oTIMESTAMPTZ=new TIMESTAMPTZ();
        TIMESTAMPLTZ oTIMESTAMPLTZ=new TIMESTAMPLTZ();
        SQLXML sqlXML;
        BufferedWriter bw;
	private int no;
	private int i4byte;
	byte[] b;
	int ir;
	boolean binary;


        public socketDataReader(int n,Job.columnNT[] col,InputStream inpS,IBufMan buf,Job job,int lobBufferSize,BufferedWriter bw, boolean binary){
		this.no=n;
		this.binary=binary;
		this.bw=bw;
                this.columns=col;
                this.inpS=inpS;
                this.buf=buf;
                this.job=job;
                this.lock=job.lock;
                this.bytes_measure=job.bytes_measure;
                // In binary mode character LOBs are read straight from inpS, so the buffered CLOB
                // reader is only built for text mode.
                if (job.bufclob_need && !binary){
                        clobReader2=new socketClobReader2(inpS);
                }
                try {
                        oCHAR=new CHAR("",CharacterSet.make(CharacterSet.UTF8_CHARSET));
                } catch (SQLException e) {
                }
        }

	/**
	 * Each byte is masked with 0xFFL before shifting so a negative byte does not sign-extend over
	 * the high bits; bytes 00 00 00 00 00 00 01 00 give 256.
	 */
	private long readLong() throws IOException, Exception{
                b8[0] = readByteSafe();
                b8[1] = readByteSafe();
                b8[2] = readByteSafe();
                b8[3] = readByteSafe();
                b8[4] = readByteSafe();
                b8[5] = readByteSafe();
                b8[6] = readByteSafe();
                b8[7] = readByteSafe();
                long l= (b8[0] & 0xFFL) << 56 |
                        (b8[1] & 0xFFL) << 48 |
                        (b8[2] & 0xFFL) << 40 |
                        (b8[3] & 0xFFL) << 32 |
                        (b8[4] & 0xFFL) << 24 |
                        (b8[5] & 0xFFL) << 16 |
                        (b8[6] & 0xFFL) << 8  |
                        (b8[7] & 0xFFL) << 0  ;
                return l;
        }

	/**
	 * Starts with at most 64 KiB and doubles up to l as the array fills, so a large prefix does
	 * not allocate everything at once; l=200000 grows 65536, 131072, 200000, and l=0 gives an
	 * empty array.
	 */
	private void readBytes(int l) throws IOException,Exception {
		if (l < 0) throw new Exception("Invalid data length in the socket\n");
		int offset=0;
		b=new byte[Math.min(l, 65536)];
                while (offset < l) {
                        if (offset == b.length) {
                                b = Arrays.copyOf(b, (int)Math.min(l, 2L * b.length));
                        }
                        ir = inpS.read(b, offset, b.length - offset);
                        // A -1 from read ends the loop early, and the length check below turns the
                        // short read into an exception.
                        if (ir<0) break;
                        offset += ir;
                }
                if (offset != l) throw new Exception("Unexpected termination of the data stream in the socket\n");
	}

	private byte readByteSafe() throws IOException, Exception {
		// InputStream.read returns -1 at end of stream, which is the only case turned into an
		// exception here.
		i4byte = inpS.read();
                if (i4byte==-1) {
                        throw new Exception("Unexpected termination of the data stream in the socket\n");
                }
		return (byte)i4byte;
	}

        /**
         * Prefix FF FF FF FF decodes to -1, the end-of-data marker, and 00 00 00 05 decodes to 5.
         */
        private int readInt() throws IOException,Exception {
                b4[0] = readByteSafe();
                b4[1] = readByteSafe();
                b4[2] = readByteSafe();
                b4[3] = readByteSafe();
                int i= (b4[0] & 0xFF) << 24  |
                       (b4[1] & 0xFF) << 16  |
                       (b4[2] & 0xFF) << 8   |
                       (b4[3] & 0xFF) << 0   ;

                return i;
        }

	@Override
	@SuppressWarnings("deprecation")
	public void run() {
		int rc=-1;
		long l;
		try {
			// be stays true until a -1 prefix arrives; on is the column index within the current
			// row and is kept after the loop to tell whether the end came mid-row.
			boolean be=true; int on=0;
			while (be){
				rc++;
				on=0;
				while (on < columns.length) {
					switch (columns[on].type) {
						case "CLOB": case "NCLOB": case "BLOB": case "LONG": case "LONG RAW":
							l = readLong();
							break;
						default:
							l = readInt();
							break;
					}
					
					// Since 0 means NULL, an empty LOB is sent as -2 and turned into 0 below.
					if (l==0) {	// NULL
						buf.processObject(null,on);
						on++;
					} else if (l==-1) {	// end of data
						be=false;
						break;	// break while (on < columns.length)
					} else {
						switch (columns[on].type) {
							case "CLOB": case "NCLOB": case "LONG":
								if (l==-2) l=0;
								// The size is set before the stream is handed over so the consumer
								// knows how many bytes of this value to take; the next prefix is
								// read right after them.
								buf.setLobSz(l);
								if (binary) {
									buf.processObject(inpS,on);
								} else {
									buf.processObject(clobReader2,on);
								}
								break;
							case "BLOB": case "LONG RAW":
								if (l==-2) l=0;
								buf.setLobSz(l);
								buf.processObject(inpS, on);
								break;
							case "CHAR": case "NCHAR": case "VARCHAR2": case "NVARCHAR2":
								// For these types l came from the 4-byte prefix, so the cast to
								// int loses nothing.
								readBytes((int)l);
								oCHAR.setShareBytes(b);
								buf.processObject(oCHAR, on);
								break;

							case "NUMBER":
								readBytes((int)l);
								oNUMBER.setShareBytes(b);
								buf.processObject(oNUMBER, on);
								break;
							case "BINARY_DOUBLE":
								readBytes((int)l);
								oBINARY_DOUBLE.setShareBytes(b);
								buf.processObject(oBINARY_DOUBLE, on);
								break;
							case "BINARY_FLOAT":
								readBytes((int)l);
								oBINARY_FLOAT.setShareBytes(b);
								buf.processObject(oBINARY_FLOAT, on);
								break;
							case "DATE":
								readBytes((int)l);
								oDATE.setShareBytes(b);
								// DATE values are passed on as a java.sql.Timestamp rather than as
								// the Oracle DATE object.
								sTS=oDATE.timestampValue();
								buf.processObject(sTS, on);
								break;
							case "INTERVALDS":
								readBytes((int)l);
								oINTERVALDS.setShareBytes(b);
								buf.processObject(oINTERVALDS, on);
								break;
							case "INTERVALYM":
								readBytes((int)l);
								oINTERVALYM.setShareBytes(b);
								buf.processObject(oINTERVALYM, on);
								break;
							case "RAW":
								readBytes((int)l);
								oRAW.setShareBytes(b);
								buf.processObject(oRAW, on);
								break;
							case "TIMESTAMP":
								readBytes((int)l);
								oTIMESTAMP.setShareBytes(b);
								buf.processObject(oTIMESTAMP, on);
								break;
							case "TIMESTAMPTZ": case "TIMESTAMP WITH TIME ZONE":
								readBytes((int)l);
								oTIMESTAMPTZ.setShareBytes(b);
								buf.processObject(oTIMESTAMPTZ, on);
								break;
							case "TIMESTAMPLTZ": case "TIMESTAMP WITH LOCAL TIME ZONE":
								readBytes((int)l);
								oTIMESTAMPLTZ.setShareBytes(b);
								buf.processObject(oTIMESTAMPLTZ, on);
								break;
							case "SYS.XMLTYPE":
								readBytes((int)l);
								// XML values are passed as the raw byte array.
								buf.processObject(b, on);
								break;
						}
						on++;
					}
				}

				if (be) {
					// The row's byte count is added to the global total first; crossing MAXDBSIZE
					// records an error and leaves with be still true, so no trailer is read.
					if (Main.MAXDBSIZE != null) if (Main.bytesCount.addAndGet(buf.getBytes())>Main.MAXDBSIZE) {
						job.setFormatterError("The maximum licensed database size has been exceeded.");
						break;
					}
					// With bytes_measure set, both counters grow by the row's bytes instead of by
					// one row.
					if (!bytes_measure) {
						Main.recCount.incrementAndGet();
						job.incrementRowCount(1);
					} else {
						Main.recCount.addAndGet(buf.getBytes());
						job.incrementRowCount(buf.getBytes());
					}
					// Output and the job lock are released after every complete row; the lock is
					// only unlocked when this thread holds it, avoiding
					// IllegalMonitorStateException.
					buf.outunlock();
					if (lock!=null) if (lock.isHeldByCurrentThread()) lock.unlock();
					// Stops after a whole row when an error has already been recorded on the job.
					if (job.formatterErr) break;
				}
			}
			// Writes out whatever the buffer still holds before the final release.
			buf.flushBuffer(true);

			buf.outunlock();
			if (lock!=null) if (lock.isHeldByCurrentThread()) lock.unlock();
			int errSize=0;
			// A missing error-length trailer is treated as no agent error. A loop stopped after a
			// whole row by an error already recorded on the job has no trailer to read.
			if (!be) try {
				errSize=readInt();
			} catch(Exception e) {
			}
			String agentError="";
			if (errSize>0) {
				readBytes(errSize);
				byte[] berr=b;
				// The trailer bytes are wrapped in a ByteBuffer so Charset.decode can read them as
				// UTF-8.
				ByteBuffer bberr=ByteBuffer.allocate(berr.length);
				bberr.put(berr);
				bberr.flip();
				agentError="Error at agent side: "+charset.decode(bberr).toString();
			}
			// client side socket termination procedure
			bw.write("ok\n");
			bw.flush();
			// A -1 after some columns of a row means the stream was cut mid-row: with three
			// columns and -1 after the first, on is 1 and this throws, adding any agent message.
			if (on!=0 && !be) {
				throw new Exception("Unexpected termination of the data stream in the socket\n"+agentError);
			} else {
				if (!agentError.equals("")) throw new Exception("Error at agent:"+agentError);
			}
		} catch (Exception ex) {
			// Every failure ends up recorded on the job and printed; the thread then returns
			// without rethrowing.
			job.setFormatterError(ex.toString());
			ex.printStackTrace();
			return;
		} 
	}
}
