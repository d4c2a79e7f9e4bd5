/*
 * Parses a JSON configuration string into public fields that the rest of the program reads
 * directly. All the logic is in the constructor. It rejects input that lacks any of the five
 * required keys and copies those keys as strings. It turns the database string into a JDBC URL and
 * splits the agent string on colons to get its compression settings. Numeric and boolean defaults
 * are overridden only for keys present in the JSON.
 */
package jalnoria;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class acfg {
	private static final String ORADB = "oradb";
	private static final String ORAUSERNAME = "orausername";
	private static final String ORAPASSWORD = "orapassword";
	private static final String QUERY = "query";
	private static final String PREFETCHROWS = "prefetchrows";
	private static final String LOBPREFETCHSIZE = "lobprefetchsize";
	private static final String SESSIONWRITERS = "sessionwriters";
	private static final String LOCOLUMNS = "locolumns";
	private static final String ROWPROCQUEUE = "rowprocqueue";
	private static final String AGENT = "agent";
	private static final String PARALLEL = "parallel";
	private static final String LOAD = "load";
	public String oradb;
	public String orausername;
	public String orapassword;
	public String query;
	/**
	 * These defaults stay in force when the matching key is absent from the JSON.
	 */
	public int prefetchrows = 2048;
	public int lobprefetchsize = 32767;
	public int sessionwriters = 4;
	public boolean parallel = false;
	public int rowprocqueue = 25000;
	public String agent;
	/**
	 * Taken from the colon-separated fields of agent: index 2, then optional indexes 3 and 4; the
	 * two Integers stay null when their field is missing or not a number.
	 */
	public String agentZip;
	public Integer agentZipLevel;
	public Integer agentZipBuffer;

  	public acfg(String pJson) throws Exception {
		JsonParser parser = new JsonParser();
	    // The cast throws ClassCastException if the top-level JSON value is not an object.
	    JsonObject cfg = (JsonObject)parser.parse(pJson);
 

	    if (
	    		(!cfg.has(acfg.ORADB))||
	    		(!cfg.has(acfg.ORAUSERNAME))||
	    		(!cfg.has(acfg.ORAPASSWORD))||
	    		(!cfg.has(acfg.QUERY))||
	    		(!cfg.has(acfg.AGENT))
	       ) {
	    	throw new Exception("Must provide \""+acfg.ORADB+"\", \""+acfg.ORAUSERNAME+"\", \""+acfg.ORAPASSWORD+"\", \""+acfg.QUERY+"\" and \""+acfg.AGENT+"\" parameters in your config file");
	    }
	    
	    oradb = cfg.getAsJsonPrimitive(acfg.ORADB).getAsString();
	    // The check ignores case, so "JDBC:ORACLE:thin:@h:1521/s" is kept as is, while "h:1521/s"
	    // becomes "jdbc:oracle:thin:@h:1521/s".
	    if (!oradb.toLowerCase().contains("jdbc:oracle:")) oradb = "jdbc:oracle:thin:@"+ oradb;
	    orausername = cfg.getAsJsonPrimitive(acfg.ORAUSERNAME).getAsString();
	    orapassword = cfg.getAsJsonPrimitive(acfg.ORAPASSWORD).getAsString();
	    query = cfg.getAsJsonPrimitive(acfg.QUERY).getAsString();
	    agent = cfg.getAsJsonPrimitive(acfg.AGENT).getAsString();
	    // Needs at least three colon-separated fields; with fewer, index 2 is out of bounds and
	    // construction throws.
	    agentZip = agent.split(":")[2];
	    if (agent.split(":").length>3) {
	    	try {
	    		// For agent "a:b:c:9" agentZip is "c" and agentZipLevel is 9; a non-numeric fourth
	    		// field is swallowed and leaves it null.
	    		agentZipLevel = Integer.valueOf(agent.split(":")[3]);
			} catch (NumberFormatException e) {}
	    }
	    if (agent.split(":").length>4) {
	    	try {
	    		agentZipBuffer = Integer.valueOf(agent.split(":")[4]);
			} catch (NumberFormatException e) {}
	    }
	    
	    // Each optional key below replaces its default only when present; a value of the wrong
	    // type makes the Gson getter throw out of the constructor.
	    if (
	    		(cfg.has(acfg.PARALLEL))
       ) parallel = cfg.getAsJsonPrimitive(acfg.PARALLEL).getAsBoolean();
	    if (
	    		(cfg.has(acfg.SESSIONWRITERS))
       ) sessionwriters = cfg.getAsJsonPrimitive(acfg.SESSIONWRITERS).getAsInt();
	    if (
	    		(cfg.has(acfg.PREFETCHROWS))
       ) prefetchrows = cfg.getAsJsonPrimitive(acfg.PREFETCHROWS).getAsInt();
	    if (
	    		(cfg.has(acfg.LOBPREFETCHSIZE))
      ) lobprefetchsize = cfg.getAsJsonPrimitive(acfg.LOBPREFETCHSIZE).getAsInt();
	    if (
	    		(cfg.has(acfg.SESSIONWRITERS))
      ) sessionwriters = cfg.getAsJsonPrimitive(acfg.SESSIONWRITERS).getAsInt();
	    if (
	    		(cfg.has(acfg.ROWPROCQUEUE))
      ) rowprocqueue = cfg.getAsJsonPrimitive(acfg.ROWPROCQUEUE).getAsInt();

	    
  	}
}
