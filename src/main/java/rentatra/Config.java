package rentatra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.util.HashMap;

public class Config {

    public final static Character[] INVALID_FILENAME_CHARS = { '"', '*', ':', '<', '>', '?', '|', '\u007F', '\u0000', '\'' };

	public final static String NAME = "name";
	public final static String TYPE = "type";
	public final static String DISPLSIZE = "displaySize";
	private final static String CLOBSWITHZEROCHAR="clobswithzerochar";		
	private final static String MEASURE = "measure";
	private final static String OUTFILE = "outfile";
	
	private final static String SENDMAIL = "sendmail";
	private final static String HOST = "host";
	private final static String PORT = "port";
	private final static String SSL = "ssl";
	private final static String TLS = "tls";
	private final static String USER = "user";
	private final static String PASSWORD = "password";
	private final static String RECIPIENTS = "recipients";
	private final static String SENDER = "sender";
	
	private final static String SESSIONS = "sessions";	
	private final static String TRUNCATE = "truncate";
	private final static String SET2UNLOGGED = "set2unlogged";
	private final static String SET2LOGGED = "set2logged";
	private final static String UNLOAD = "unload";
	private final static String LOAD = "load";
	private final static String ZIP = "zip";

	private final static String ORADB = "oradb";
	private final static String ORAUSERNAME = "orausername";
	private final static String ORAPASSWORD = "orapassword";
	private final static String ORASETSESSIONTIMEZONE = "orasetsessiontimezone";
	
	private final static String PGHOST = "pghost";
	private final static String PGDB = "pgdb";
	private final static String PGUSERNAME = "pgusername";
	private final static String PGPASSWORD = "pgpassword";
	private final static String PGPORT = "pgport";
	
	private final static String WORK = "work";
	
	private final static String QUERY = "query";
	private final static String TARGET = "target";
	private final static String FREEZE = "freeze";
	
	private final static String CMD2PSQL = "cmd2psql";
	
	private final static String INDEXSTATEMENTS = "indexstatements";
	private final static String INDEX = "index";	
	
	private final static String PREFETCHROWS = "prefetchrows";
	private final static String LOBPREFETCHSIZE = "lobprefetchsize";
	private final static String LOBSTREAMBUFFER = "lobstreambuffer";
	
	private final static String SESSIONWRITERS = "sessionwriters";
	private final static String LOCOLUMNS = "locolumns";
	private final static String ROWPROCQUEUE = "rowprocqueue";
	private final static String AGENT = "agent";
	private final static String PARALLEL = "parallel";
	private final static String PARALLELLIMIT = "parallellimit";
	
	private final static String SQLBEFORE = "sqlbefore";
	private final static String SQLAFTER = "sqlafter";
	private final static String SQLAFTERDATA = "sqlafterdata";

	private final static String WORKID = "workid";
	
	private String gorasetsessiontimezone = "";
	private String goutFile;
	private String gagent;
	
	public String gpghost;
	public String gpgport;
	public String gpgdb;
	public String gpgusername;
	public String gpgpassword;
	public String gmeasure;
	
	public boolean gparallel;
	public int gparallellimit;
	
	private HashMap<String, Integer>TargetsCnt = new HashMap<String, Integer>();
	
	public static class SendMail {
	    String host;
	    String port="25";
	    boolean ssl = false;
	    boolean tls = false;
	    String sender;
	    String user;
	    String password;
	    String recipients;
	}
	
	SendMail sendmail;

	private int numSessions = 7;

	public int getNumSessions() { return numSessions; }
	
	class Individual {
		private int n;
		private String outFile;
		private boolean truncate;
		private boolean set2unlogged;
		private boolean set2logged;
		private boolean zip;
		private boolean parallel;
		private int parallellimit;
		private boolean freeze;
		private String measure;
		
		private String oradb;
		private String orausername;
		private String orapassword;
		private String orasetsessiontimezone;

		private String pghost;
		private String pgport;
		private String pgdb;
		private String pgusername;
		private String pgpassword;
		
		private String query;
		private String target;
		private String cmd2psql = "psql";
		private String load;
		private String unload;
		
		private String index;
		private String indexstatements;
		
		private int prefetchrows;
		private int lobprefetchsize;
		private int lobstreambuffer;
		
		private int sessionwriters;
		private int rowprocqueue;
		private String agent;
		private String agentHost;
		private Integer agentPort;
		private String agentZip;
		private Integer agentZipLevel=null;
		private Integer agentZipBuffer=null;		
		
		private int N, M;
		
		private String workid;
		
		private String sqlbefore, sqlafterdata, sqlafter;

		private String locolumns;
		
		private String clobswithzerochar;
		
		public String getOraSetSessionTimeZone() {return orasetsessiontimezone;}
		
		public boolean getParallel() { return this.parallel; }
		public int getParallelLimit() { return this.parallellimit; }
		
		public String getWorkID() { return workid;}
		public String getWorkID2Print() {
			if (String.valueOf(n).equals(workid)) {
				return "";
			} else {
				return " workid=" + workid;
			}			
		}
				
		public String getSqlBefore() { return sqlbefore;}
		public String getSqlAfter() { return sqlafter;}
		public String getSqlAfterData() { return sqlafterdata;}
		
		public String getAgent() { return agent; }
		public String getAgentHost() { return agentHost; }
		public Integer getAgentPort() { return agentPort; }
		public String getAgentZip() { return agentZip; }
		
		
		public int getN() { return N; }
		public int getM() { return M; }
		public int getRowprocqueue() { return rowprocqueue; }
		
		public int getSessionWriters() { return sessionwriters; }
		public void setSessionWriters(int i) { sessionwriters = i; }
		
		public int getLobStreamBuffer() { return lobstreambuffer; }
		public int getLobPrefetchSize() { return lobprefetchsize; }
		
		public int getPreFetchRows() { return prefetchrows; }
		
		public String getIndexStatements() { return indexstatements; }
		
		public String getLoad() { 
			return load;
		}
		public String getUnLoad() { return unload; }
		
		public boolean mayBeIndex() { 
			if ((this.indexstatements!=null && !this.indexstatements.equals("")) && (this.index.equals("yes") || this.index.equals("if not exists") || this.index.indexOf("pg:")==0 || this.index.indexOf("ora:")==0)) 
				return true;
			else
				return false;			
		}
		public String getIndex() { 
			return this.index; 
		}
		public String getOutFile() { return this.outFile; }		
		
		public String getCmd2Psql() { return this.cmd2psql; }
		public boolean isTruncate() { return truncate; }
		public boolean isZip() { return zip; }
		public boolean isFreeze() { return freeze; }
		public boolean isSet2Unlogged() { return set2unlogged; }
		public boolean isSet2Logged() { return set2logged; }
		
		public String getOradb() { return oradb; }
		public String getOrausername() { return orausername; }
		public String getOrapassword() { return orapassword; }
		
		public String getPghost() { return pghost; }
		public void setFreeze(boolean v) { freeze = v; }
		public String getPgport() { 
			if(pgport==null) return "5432";						
			return pgport;
		}
		public String getPgdb() { return pgdb; }
		public String getPgusername() { return pgusername; }
		public String getPgpassword() { return pgpassword; }
		
		public String getQuery() { return query; }
		public String getTarget() { return target; }
		public String getMeasure() { 
			return measure; 
		}

		
		public boolean isColLO(String collabel) 
		{
			if (locolumns==null || locolumns.equals("")) return false;
			if (locolumns.indexOf(collabel)<0) return false;
			if (locolumns.indexOf(";"+collabel+";")<0) return false;
			return true;
		}		

		
		public boolean isClobWithZeroChar(String collabel) 
		{
			if (clobswithzerochar==null || clobswithzerochar.equals("")) return false; 
			if (clobswithzerochar.indexOf(collabel)<0) return false;
			if (clobswithzerochar.indexOf(";"+collabel+";")<0) return false;
			return true;
		}		
		
	}
	private Individual[] indcfgs;
	
	public Individual[] getIndcfgs(){ return indcfgs; }

	public Config(String configFile)  throws Exception {
		FileReader fr = new FileReader(configFile);
		JsonObject j;
		try { j  = (JsonObject)new JsonParser().parse(fr); } finally { fr.close(); }
		


		if (j.has(ORADB) && j.has(ORAUSERNAME) &&
			j.has(ORAPASSWORD) && j.has(WORK)) {

			
			gmeasure = "R";
			if (j.has(MEASURE))
				gmeasure = j.getAsJsonPrimitive(MEASURE).getAsString();
			if (gmeasure.charAt(0)!='B' && gmeasure.charAt(0)!='R' && gmeasure.charAt(0)!='K' && gmeasure.charAt(0)!='M') 
				gmeasure = "R";
			
			if (j.has(OUTFILE)) { 
				goutFile = j.getAsJsonPrimitive(OUTFILE).getAsString(); 				
			}
			
			String goradb = j.getAsJsonPrimitive(ORADB).getAsString();
			if (!goradb.toLowerCase().contains("jdbc:oracle:")) goradb = "jdbc:oracle:thin:@".concat(goradb); 
			String gorausername = j.getAsJsonPrimitive(ORAUSERNAME).getAsString();
			String gorapassword = j.getAsJsonPrimitive(ORAPASSWORD).getAsString();
						
			int gsessionwriters = 8;
			if (j.has(SESSIONWRITERS)) { gsessionwriters = j.getAsJsonPrimitive(SESSIONWRITERS).getAsInt(); }
			
			int  gprefetchrows = 256;
			if (j.has(PREFETCHROWS)) { gprefetchrows = j.getAsJsonPrimitive(PREFETCHROWS).getAsInt(); }
			
			int globprefetchsize = 32768;
			if (j.has(LOBPREFETCHSIZE)) { globprefetchsize = j.getAsJsonPrimitive(LOBPREFETCHSIZE).getAsInt(); }
			
			int globstreambuffer = 16384;
			if (j.has(LOBSTREAMBUFFER)) { globstreambuffer = j.getAsJsonPrimitive(LOBSTREAMBUFFER).getAsInt(); }
			
			String gcmd2psql = "psql";
			if (j.has(CMD2PSQL)) { gcmd2psql = j.getAsJsonPrimitive(CMD2PSQL).getAsString(); }
			
			String gindex = "yes";
			if (j.has(INDEX)) { gindex = checkYesNoIdx(j.getAsJsonPrimitive(INDEX).getAsString()); }
			
			String gsqlbefore = null;
			if (j.has(SQLBEFORE)) { gsqlbefore = j.getAsJsonPrimitive(SQLBEFORE).getAsString(); }
			
			String gsqlafter = null;
			if (j.has(SQLAFTER)) { gsqlafter = j.getAsJsonPrimitive(SQLAFTER).getAsString(); }

			String gsqlafterdata = null;
			if (j.has(SQLAFTERDATA)) { gsqlafterdata = j.getAsJsonPrimitive(SQLAFTERDATA).getAsString(); }
			
			String gunload = "yes";
			if (j.has(UNLOAD)) { gunload = checkYesNo(j.getAsJsonPrimitive(UNLOAD).getAsString(), true, false); }
			
			String gload= "no";
			if (j.has(LOAD)) { gload = checkYesNo(j.getAsJsonPrimitive(LOAD).getAsString(), true, true); }

			if ( (gload.equals("direct") || gload.equals("directbinary")) && gunload.equals("no") ) throw new Exception("\""+LOAD+"\" may be \"direct\" only if \""+UNLOAD+"\" equals \"yes\" or \"if target empty\"");
			
			boolean gparallel = false;
			if (j.has(PARALLEL)) { gparallel = j.getAsJsonPrimitive(PARALLEL).getAsBoolean(); }
			
			boolean gset2unlogged = false;
			if (j.has(SET2UNLOGGED)) { gset2unlogged = j.getAsJsonPrimitive(SET2UNLOGGED).getAsBoolean(); }
			
			boolean gset2logged = false; 
			if (j.has(SET2LOGGED)) { gset2logged = j.getAsJsonPrimitive(SET2LOGGED).getAsBoolean();}
			
			boolean gtruncate = false;
			if (j.has(TRUNCATE)) { gtruncate = j.getAsJsonPrimitive(TRUNCATE).getAsBoolean(); }
			
			boolean gzip = false;
			if (j.has(ZIP)) { gzip = j.getAsJsonPrimitive(ZIP).getAsBoolean(); }
			
			boolean gfreeze = false;
			if (j.has(FREEZE)) { gfreeze = j.getAsJsonPrimitive(FREEZE).getAsBoolean(); }

			if (j.has(PGHOST)) { gpghost = j.getAsJsonPrimitive(PGHOST).getAsString(); }
			if (j.has(PGDB)) { gpgdb = j.getAsJsonPrimitive(PGDB).getAsString(); }
			if (j.has(PGPORT)) { gpgport = j.getAsJsonPrimitive(PGPORT).getAsString(); }
			else gpgport = "5432";
			if (j.has(PGUSERNAME)) { gpgusername = j.getAsJsonPrimitive(PGUSERNAME).getAsString(); }
			if (j.has(PGPASSWORD)) { gpgpassword = j.getAsJsonPrimitive(PGPASSWORD).getAsString(); }
			
			int growprocqueue = 25000;
			if (j.has(ROWPROCQUEUE)) { growprocqueue = j.getAsJsonPrimitive(ROWPROCQUEUE).getAsInt(); }
			
			if (j.has(AGENT)) { gagent = j.getAsJsonPrimitive(AGENT).getAsString(); }
			
			if (j.has(SESSIONS)) { numSessions = j.getAsJsonPrimitive(SESSIONS).getAsInt(); }

			gparallellimit=numSessions;
			if (j.has(Config.PARALLELLIMIT)) { gparallellimit = j.getAsJsonPrimitive(Config.PARALLELLIMIT).getAsInt(); }
			
			if (j.has(ORASETSESSIONTIMEZONE)) { gorasetsessiontimezone = j.getAsJsonPrimitive(ORASETSESSIONTIMEZONE).getAsString(); }
			
			if (j.has(SENDMAIL)) {
				sendmail = new SendMail();
				JsonObject jsm = j.getAsJsonObject(SENDMAIL);
				
				if (jsm.has(HOST)) { sendmail.host = jsm.getAsJsonPrimitive(HOST).getAsString(); }
				if (jsm.has(PORT)) { sendmail.port = jsm.getAsJsonPrimitive(PORT).getAsString(); }
				if (jsm.has(SSL)) {sendmail.ssl = jsm.getAsJsonPrimitive(SSL).getAsBoolean(); }
				if (jsm.has(TLS)) {sendmail.tls = jsm.getAsJsonPrimitive(TLS).getAsBoolean(); }
				if (jsm.has(USER)) {sendmail.user = jsm.getAsJsonPrimitive(USER).getAsString(); }
				if (jsm.has(PASSWORD)) {sendmail.password = jsm.getAsJsonPrimitive(PASSWORD).getAsString(); }
				if (jsm.has(RECIPIENTS)) {sendmail.recipients = jsm.getAsJsonPrimitive(RECIPIENTS).getAsString(); }
				if (jsm.has(SENDER)) {sendmail.sender = jsm.getAsJsonPrimitive(SENDER).getAsString(); }
				
				if (sendmail.host==null || sendmail.host.equals("")) {
					throw new Exception("sendmail: \"host\" must be specified.");				
				}
				
				if (sendmail.port==null || sendmail.port.equals("")) {
					throw new Exception("sendmail: \"port\" must be specified.");				
				}				

				if (sendmail.recipients==null || sendmail.recipients.equals("")) {
					throw new Exception("sendmail: \"recipients\" must be specified.");				
				}				
				
				if (sendmail.sender==null || sendmail.sender.equals("")) {
					throw new Exception("sendmail: \"sender\" must be specified.");				
				}				
			}

			JsonArray works = j.getAsJsonArray(WORK);
			indcfgs = new Individual[works.size()];
			int ix = 0;
			Individual ind;
			JsonObject work;
			for(JsonElement workElement : works) {
				work = workElement.getAsJsonObject();

				ind = new Individual();
				
				ind.n = ix+1;
				ind.target = work.getAsJsonPrimitive(TARGET).getAsString();

				System.out.print("Check work config for "+ind.target +"...");
				
				ind.sessionwriters = work.has(SESSIONWRITERS) ? work.getAsJsonPrimitive(SESSIONWRITERS).getAsInt() : gsessionwriters ;
				if (ind.sessionwriters<1) throw new Exception("\""+SESSIONWRITERS+"\" must be more then 0");
				
				ind.rowprocqueue = work.has(ROWPROCQUEUE) ? work.getAsJsonPrimitive(ROWPROCQUEUE).getAsInt() : growprocqueue;
				
				ind.agent = work.has(AGENT) ? work.getAsJsonPrimitive(AGENT).getAsString() : gagent;				
				if ("".equals(ind.agent)) ind.agent = null;
				if (ind.agent!=null) {
					String[] ms = ind.agent.split(":");
					if (ms.length<3) throw new Exception(AGENT+": incorrect data. It must be host:port:compress_type. Where compress type: zip or lz4");
					ind.agentHost = ms[0];
					try {
						ind.agentPort = Integer.valueOf(ms[1]);
					} catch (java.lang.NumberFormatException ex) {
						throw new Exception(AGENT+": incorrect data. It must be host:port:compress_type. Where compress type: zip or lz4 or none");						
					}
					ind.agentZip = ms[2];
					if (!(ind.agentZip.equals("gzip") || ind.agentZip.equals("lz4") || ind.agentZip.equals("none"))) throw new Exception(AGENT+": incorrect data. It must be host:port:compress_type. Where compress type: gzip or lz4 or none");
					ind.agentZipLevel=null;
					if (ms.length>3) {
						try {
							ind.agentZipLevel = Integer.valueOf(ms[3]);							
						} catch (java.lang.NumberFormatException ex) {
							throw new Exception(AGENT + ": incorrect data. "
									+ "Compress level must be between 0 and 9 for gzip or between 0 and 17 for lz4");
						}
					}
					ind.agentZipBuffer=null;
					if (ms.length>4) {
						try {
							ind.agentZipBuffer = Integer.valueOf(ms[4]);							
						} catch (java.lang.NumberFormatException ex) {
							throw new Exception(AGENT + ": incorrect data. Buffer size must be integer between 1 and 8192");
						}
					}
				}
				
				ind.workid = String.valueOf(ix+1);
				if(work.has(WORKID)) { ind.workid = work.getAsJsonPrimitive(WORKID).getAsString();}
				
				ind.sqlbefore = work.has(SQLBEFORE) ? work.getAsJsonPrimitive(SQLBEFORE).getAsString() : gsqlbefore;
				ind.sqlafter = work.has(SQLAFTER) ? work.getAsJsonPrimitive(SQLAFTER).getAsString() : gsqlafter;
				ind.sqlafterdata = work.has(SQLAFTERDATA) ? work.getAsJsonPrimitive(SQLAFTERDATA).getAsString() : gsqlafterdata;

				ind.prefetchrows = work.has(PREFETCHROWS) ? work.getAsJsonPrimitive(PREFETCHROWS).getAsInt() : gprefetchrows;
				ind.lobprefetchsize = work.has(LOBPREFETCHSIZE) ? work.getAsJsonPrimitive(LOBPREFETCHSIZE).getAsInt() : globprefetchsize;
				ind.lobstreambuffer = work.has(LOBSTREAMBUFFER) ? work.getAsJsonPrimitive(LOBSTREAMBUFFER).getAsInt() : globstreambuffer;
				
				ind.unload = work.has(UNLOAD) ? work.getAsJsonPrimitive(UNLOAD).getAsString() : gunload;
				ind.unload = checkYesNo(ind.unload, true, false);
				ind.load = work.has(LOAD) ? work.getAsJsonPrimitive(LOAD).getAsString() : gload;
				ind.load = checkYesNo(ind.load, true, true);
				
				if ( (ind.load.equals("direct") || ind.load.equals("directbinary")) && ind.unload.equals("no") ) throw new Exception("\""+LOAD+"\" may be \"direct\" or \"directbinary\" only if \""+UNLOAD+"\" equals \"yes\" or \"if target empty\"");
				
				ind.parallel = work.has(PARALLEL) ? work.getAsJsonPrimitive(PARALLEL).getAsBoolean() : gparallel;
				ind.parallellimit = work.has(PARALLELLIMIT) ? work.getAsJsonPrimitive(PARALLELLIMIT).getAsInt() : gparallellimit;
				if (ind.parallel && !ind.load.equals("direct") && !ind.load.equals("directbinary") && !(ind.load.indexOf("pg:")==0) && !(ind.load.indexOf("ora:")==0))  {
					throw new Exception("\""+PARALLEL+"\" may be true only if \""+LOAD+"\" equals \"direct\" or \"directbinary\"");
				}
				
				if (ind.sessionwriters<2) ind.parallel = false;
				
				ind.index = work.has(INDEX) ? work.getAsJsonPrimitive(INDEX).getAsString() : gindex;
				ind.index  = checkYesNoIdx(ind.index);
				
				ind.truncate= work.has(TRUNCATE) ? work.getAsJsonPrimitive(TRUNCATE).getAsBoolean() : gtruncate;
				
				ind.zip = work.has(ZIP) ? work.getAsJsonPrimitive(ZIP).getAsBoolean() : gzip;
				
				ind.freeze = work.has(FREEZE) ? work.getAsJsonPrimitive(FREEZE).getAsBoolean() : gfreeze;

				ind.set2unlogged = work.has(SET2UNLOGGED) ? work.getAsJsonPrimitive(SET2UNLOGGED).getAsBoolean() : gset2unlogged ;
				ind.set2logged = work.has(SET2LOGGED) ? work.getAsJsonPrimitive(SET2LOGGED).getAsBoolean() : gset2logged ;
				
				ind.oradb = work.has(ORADB) ? work.getAsJsonPrimitive(ORADB).getAsString() : goradb;
				if (!ind.oradb.toLowerCase().contains("jdbc:oracle:")) ind.oradb = "jdbc:oracle:thin:@".concat(ind.oradb); 
				
				ind.cmd2psql = work.has(CMD2PSQL) ? work.getAsJsonPrimitive(CMD2PSQL).getAsString() : gcmd2psql;
				
				ind.orausername = work.has(ORAUSERNAME) ? work.getAsJsonPrimitive(ORAUSERNAME).getAsString() : gorausername;
				ind.orapassword = work.has(ORAPASSWORD) ? work.getAsJsonPrimitive(ORAPASSWORD).getAsString() : gorapassword;

				ind.orasetsessiontimezone = work.has(ORASETSESSIONTIMEZONE) ? work.getAsJsonPrimitive(ORASETSESSIONTIMEZONE).getAsString() : gorasetsessiontimezone;
				
				ind.pghost = work.has(PGHOST) ? work.getAsJsonPrimitive(PGHOST).getAsString() : gpghost;				
				ind.pgport = work.has(PGPORT) ? work.getAsJsonPrimitive(PGPORT).getAsString() : gpgport;	
				ind.pgdb = work.has(PGDB) ? work.getAsJsonPrimitive(PGDB).getAsString() : gpgdb;
				
				ind.pgusername = work.has(PGUSERNAME) ? work.getAsJsonPrimitive(PGUSERNAME).getAsString() : gpgusername;
				ind.pgpassword = work.has(PGPASSWORD) ? work.getAsJsonPrimitive(PGPASSWORD).getAsString() : gpgpassword;
				
				ind.measure = work.has(MEASURE) ? work.getAsJsonPrimitive(MEASURE).getAsString() : gmeasure;
				
				ind.query = work.getAsJsonPrimitive(QUERY).getAsString();
				
				if (work.has(LOCOLUMNS)) ind.locolumns = ';'+work.getAsJsonPrimitive(LOCOLUMNS).getAsString()+";";
				
				if (work.has(CLOBSWITHZEROCHAR)) ind.clobswithzerochar = ';'+work.getAsJsonPrimitive(CLOBSWITHZEROCHAR).getAsString()+";";
								
				
				if (work.has(INDEXSTATEMENTS)) ind.indexstatements = work.getAsJsonPrimitive(INDEXSTATEMENTS).getAsString();
				
				Main.setGetTarget('r', ind.target + ind.pghost + ind.pgport + ind.pgdb);
				
				// count earlier works with the same target
				ind.N = 1;
				for (int t=0;t<indcfgs.length; t++) {
					if (indcfgs[t]!=null && indcfgs[t].target!=null && indcfgs[t].target.equals(ind.target)) { 
						ind.N++;
						TargetsCnt.put(ind.target,ind.N);						
					}						
				}				
				
				if (work.has(OUTFILE)) {
					ind.outFile = work.getAsJsonPrimitive(OUTFILE).getAsString();					
				}
				else {
					ind.outFile = ind.target;
					if (ind.N>1) ind.outFile += "-"+String.valueOf(ind.N);  
				}
				// strip characters not allowed in file names
				StringBuilder vfn = new StringBuilder();
				boolean keep = true; 
				for(int k=0; k<ind.outFile.length();k++) {
					keep = true;
					for(int c=0;c<INVALID_FILENAME_CHARS.length;c++) {
						if (INVALID_FILENAME_CHARS[c]==ind.outFile.charAt(k)) {
							keep = false;
							break;
						}
					}
					if (keep) vfn.append(ind.outFile.charAt(k));
				}
				ind.outFile = vfn.toString();
				
				indcfgs[ix++] = ind;
				
				System.out.println("OK.");
			}
				
			//Fill correct value for M 
			for(int i=0;i<indcfgs.length;i++) {
				if (TargetsCnt.containsKey(indcfgs[i].target)) indcfgs[i].M = TargetsCnt.get(indcfgs[i].target);
				else indcfgs[i].M = 1;
			}

		}
		else {
			throw new Exception("Must provide \""+ORADB+"\", \""+ORAUSERNAME+"\", \""+ORAPASSWORD+"\" and \""+WORK+"\" parameters in your config file");
		}
	}
	public String getOutFile() { return goutFile; }
	
	String checkYesNoIdx(String p) throws Exception {
		if (p.toLowerCase().indexOf("pg:")==0) return p;

		if (p.toLowerCase().indexOf("ora:")==0) return p;
		
		if (!p.toLowerCase().equals("yes") && 
				!p.toLowerCase().equals("no") && 
				!p.toLowerCase().equals("if not exists")) {
			throw new Exception("Value \"" + p + "\" is invalid. It must be \"yes\", \"no\" or \"if not exisis\"");
		} 
			
		
		return p.toLowerCase();
	}

	String checkYesNo(String p, boolean if_target_empty, boolean direct) throws Exception {
		if (p.toLowerCase().indexOf("pg:")==0) return p;

		if (p.toLowerCase().indexOf("ora:")==0) return p;
				
		if (!p.toLowerCase().equals("yes") && !p.toLowerCase().equals("no")) {
			if (if_target_empty) {
				if (!p.toLowerCase().equals("if target empty") && !p.toLowerCase().split(":")[0].equals("if target empty")) {
					if (direct) {
						if (!p.toLowerCase().equals("direct") && !p.toLowerCase().equals("directbinary")) {
							throw new Exception("Value \"" + p + "\" is invalid. It must be \"yes\", \"no\",\"direct\",\"directbinary\" or \"if target empty\"");
						}
					}
					else {
						throw new Exception("Value \"" + p + "\" is invalid. It must be \"yes\", \"no\" or \"if target empty\"");
					}
				}
			}
			else {
				throw new Exception("Value \"" + p + "\" is invalid. It must be \"yes\" or \"no\"");
			}
		}
		return p.toLowerCase();
	}

}
