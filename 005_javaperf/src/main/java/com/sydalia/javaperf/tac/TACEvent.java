/*
 * Holds the data gathered for one TAC event: HTTP, EJB, JDBC and Jolt timestamps, Tuxedo and
 * PeopleSoft identifiers, network details, and lists of activator strings and SQLStatement
 * objects. Scalar fields are guarded by the event's own monitor. The two lists are guarded by
 * locking on the list objects themselves, so callers that touch the lists directly should lock the
 * same way. JDBC timestamps are written both to the event and to the most recently stored
 * SQLStatement, so a statement has to be stored before its timestamps are set. copy() builds a
 * separate snapshot that keeps the same event id.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.persistors.impl.SQLStatement;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Encapsulate TAC event related data.
 * 
 */
public class TACEvent implements Serializable {

	/** Serializable identifier */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared counter behind myEventId. The constructor increments it while holding the class
	 * lock, so each constructed event gets its own id.
	 */
	private static long eventId = 0;

	/**
	 * The class object is loaded lazily here. tacEventClass is still null at this point of static
	 * initialization because its declaration further down has no initializer, so loadClass runs
	 * once and stores it. A missing class surfaces as NoClassDefFoundError, not
	 * ClassNotFoundException.
	 */
	private static final Trace trace = Trace.getInstance(TACEvent.tacEventClass == null ? (tacEventClass = loadClass("com.sydalia.javaperf.tac.TACEvent")) : TACEvent.tacEventClass);

	// list of activator hashes
	private ArrayList activatorHashList; 
	private long beginEjbTimestamp = 0;
	private long endEjbTimestamp = 0;
	
	private long beginHttpTimestamp = 0;
   
	private long beginJdbcTimestamp;
   
	private long endHttpTimestamp = 0;
   
	private long endJdbcTimestamp;
	/**
	 * Assigned from the static counter in the no-arg constructor. copy() overwrites it, so a copy
	 * reports the same id as its source.
	 */
	private long myEventId = 0;
	// SQL statements for this event
	private ArrayList sqlStatements;
	private String ejbClassName;
	private String ejbMethodName;
	private String httpMethod;
	// max length is 60
	private String httpSessionID;
	// max length is 1024
	private String httpURI;
	private boolean joltActivated;
	private String joltMethodName;
	private String joltTimestamp;
	private String jvmId;
	private String localIP;
	private String localPort;
	private String peopleSoftId;
	private String tagName;
   
	private int tuxedoSessionId;
	private String tuxedoHostName;
	private String tuxedoPort;
	// max length is 40;
	private String tuxedoService;

	/**
	 * Delegates to the no-arg constructor first, so the event already has its lists and id before
	 * jvmId is taken from the configuration. jvmId has no setter and is otherwise set only by
	 * copy().
	 */
	public TACEvent(ConfigurationManager configManager) {
		this();
      
		jvmId = configManager.getJvmId();
	}

	public TACEvent() {
		activatorHashList = new ArrayList<String>();
		sqlStatements = new ArrayList();
		// Locking on the class makes the pre-increment atomic across threads, so two events built
		// at once never share an id. The first event gets 1.
		synchronized (TACEvent.class) {
			myEventId = ++eventId;
		}
	}

	/**
	 * Returns the live list, not a copy. Callers iterating it should synchronize on the returned
	 * list, since the store and reset methods lock on it.
	 */
	public ArrayList getActivatorHashList() {
		return activatorHashList;
	}

	public synchronized long getBeginEjbTimestamp() {
		return beginEjbTimestamp;
	}

	public synchronized void setBeginEjbTimestamp(long beginEjbTimestamp) {
		this.beginEjbTimestamp = beginEjbTimestamp;
	}

	public synchronized long getEndEjbTimestamp() {
		return endEjbTimestamp;
	}

	public synchronized void setEndEjbTimestamp(long endEjbTimestamp) {
		this.endEjbTimestamp = endEjbTimestamp;
	}

	public synchronized void setBeginHttpTimestamp(long beginHttpTimestamp) {
		this.beginHttpTimestamp = beginHttpTimestamp;
	}

	public synchronized long getBeginHttpTimestamp() {
		return beginHttpTimestamp;
	}

	/**
	 * Not synchronized on the event. The latest statement is found under the list lock, and the
	 * event-level field is set afterwards whether or not a statement existed.
	 */
	public void setBeginJdbcTimestamp(long beginJdbcTimestamp) {
		SQLStatement sql = getCurrentSqlStatement();
      
		if (sql != null) {
			sql.setBeginJdbcTimestamp(beginJdbcTimestamp);
		}
      
		this.beginJdbcTimestamp = beginJdbcTimestamp;
	}

	/**
	 * Returns the element most recently added by storeSqlStatement, or null when the list is
	 * empty, for example after resetSqlStatements.
	 */
	public SQLStatement getCurrentSqlStatement() {
		SQLStatement currentStatement = null;
      
		synchronized (this.sqlStatements) {
			int sz = sqlStatements.size();
         
			if (sz > 0) {
				currentStatement = (SQLStatement) sqlStatements.get(sz - 1);
			}
		}
		return currentStatement;
	}

	public synchronized void setEndHttpTimestamp(long endHttpTimestamp) {
		this.endHttpTimestamp = endHttpTimestamp;
	}

	public synchronized long getEndHttpTimestamp() {
		return endHttpTimestamp;
	}

	/**
	 * Same pattern as setBeginJdbcTimestamp: only the most recently stored statement receives the
	 * end time, so earlier statements keep whatever end time they had before the next one was
	 * stored.
	 */
	public void setEndJdbcTimestamp(long endJdbcTimestamp) {
		SQLStatement sql = getCurrentSqlStatement();      

		if (sql != null) {
			sql.setEndJdbcTimestamp(endJdbcTimestamp);
		}

		this.endJdbcTimestamp = endJdbcTimestamp;
	}

	public synchronized void setEjbClassName(String ejbClassName) {
		this.ejbClassName = ejbClassName;
	}

	public synchronized String getEjbClassName() {
		return ejbClassName;
	}

	public synchronized void setEjbMethodName(String ejbMethodName) {
		this.ejbMethodName = ejbMethodName;
	}

	public synchronized String getEjbMethodName() {
		return ejbMethodName;
	}

	public synchronized void setHttpMethod(String httpMethodName) {
		this.httpMethod = httpMethodName;
	}

	public synchronized String getHttpMethod() {
		return this.httpMethod;
	}

	/**
	 * Keeps the first 60 characters, so a 75-character id is stored as substring(0, 60). Null
	 * clears the field.
	 */
	public synchronized void setHttpSessionID(String HttpSessionID) {
		if (HttpSessionID != null) {
			if (HttpSessionID.length() > 60) {
				HttpSessionID = HttpSessionID.substring(0, 60);
			}
			this.httpSessionID = HttpSessionID;
		} else {
			this.httpSessionID = null;
		}
	}

	public synchronized String getHttpSessionID() {
		return httpSessionID;
	}

	/**
	 * Null is stored as an empty string, so once this setter has run getHttpURI does not return
	 * null. Over-long values keep their tail: a 1500-character URI gives d = 476 and keeps
	 * characters 476 through 1499.
	 */
	public synchronized void setHttpURI(String httpURIvalue) {
		String uri = httpURIvalue;
      
		if (uri == null) {
			uri = "";
		}
      
		// keep only the last 1024 characters
		if (uri.length() > 1024) {
			int l = uri.length();
			int d = l - 1024;
			uri = uri.substring(d);
		}
		httpURI = uri;
	}

	public synchronized String getHttpURI() {
		return httpURI;
	}

	/**
	 * Escapes the stored value under the event lock, so it sees a consistent httpURI even while
	 * another thread calls setHttpURI.
	 */
	public synchronized String getEncodedHttpURI() {
		return StringUtil.encodeWebEscape(this.httpURI);
	}

	public synchronized void setJoltActivated(boolean joltActivated) {
		this.joltActivated = joltActivated;
	}

	public synchronized boolean getJoltActivated() {
		return joltActivated;
	}

	public synchronized void setJoltMethodName(String JoltMethodName) {
		this.joltMethodName = JoltMethodName;
	}

	public synchronized String getJoltMethodName() {
		return joltMethodName;
	}

	public synchronized void setJoltTimestamp(String joltTimestamp) {
		this.joltTimestamp = joltTimestamp;
	}

	public synchronized String getJoltTimestamp() {
		return joltTimestamp;
	}

	public String getJvmId() {
		return jvmId;
	}

	public synchronized void setLocalIP(String localIP) {
		this.localIP = localIP;
	}

	public synchronized String getLocalIP() {
		return localIP;
	}

	public synchronized void setLocalPort(String localPort) {
		this.localPort = localPort;
	}

	public synchronized String getLocalPort() {
		return this.localPort;
	}

	public synchronized void setPeopleSoftID(String PeopleSoftId) {
		this.peopleSoftId = PeopleSoftId;
	}

	public synchronized String getPeopleSoftID() {
		return peopleSoftId;
	}

	public ArrayList getSqlStatements() {
		return sqlStatements;
	}

	public synchronized void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public synchronized String getTagName() {
		return tagName;
	}

	public synchronized void setTuxedoHostName(String tuxedoHost) {
		tuxedoHostName = tuxedoHost;
	}

	public synchronized String getTuxedoHostName() {
		return tuxedoHostName;
	}

	public synchronized void setTuxedoPort(String tuxedoPort) {
		this.tuxedoPort = tuxedoPort;
	}

	public synchronized String getTuxedoPort() {
		return tuxedoPort;
	}

	/**
	 * Truncates to the first 40 characters. Unlike setHttpSessionID, null does not clear the
	 * field; it leaves the previous value and logs at VERBOSE.
	 */
	public synchronized void setTuxedoService(String tuxedoService) {
		if (tuxedoService != null) {
			if (tuxedoService.length() > 40) {
				tuxedoService = tuxedoService.substring(0, 40);
			}
			this.tuxedoService = tuxedoService;
		} else {
			trace.log(TraceLevel.VERBOSE, "The value passed in for the TuxedoService was null.  Leaving as default");
		}
	}

	public synchronized String getTuxedoService() {
		return tuxedoService;
	}

	public synchronized void setTuxedoSessionId(int tuxedoSessionId) {
		this.tuxedoSessionId = tuxedoSessionId;
	}

	public synchronized int getTuxedoSessionId() {
		return tuxedoSessionId;
	}
   
	/**
	 * Clears in place under the list lock, so references obtained earlier from
	 * getActivatorHashList also see the list emptied.
	 */
	public void resetActivatorHashList() {
		synchronized (activatorHashList) {
			activatorHashList.clear();
		}
	}

	public void resetSqlStatements() {
		synchronized (sqlStatements) {
			sqlStatements.clear();
		}
	}

	public void storeActivatorString(String aStr) {
		synchronized (activatorHashList) {
			activatorHashList.add(aStr);
		}
	}

	/**
	 * Appends under the list lock. The appended statement becomes the one getCurrentSqlStatement
	 * returns and the one the JDBC timestamp setters update.
	 */
	public void storeSqlStatement(SQLStatement aSqlStatement) {
		synchronized (sqlStatements) {
			sqlStatements.add(aSqlStatement);
		}
   }

	/**
	* Create an identical copy of myself.
	* 
	* @return A TACEvent object.
	*/
	public TACEvent copy(){   
		// The no-arg constructor draws a fresh id from the shared counter, although that id is
		// replaced with this event's id below. The copy's lists start empty.
		TACEvent aCopy = new TACEvent();   
		aCopy.jvmId = this.getJvmId();   
		aCopy.setBeginEjbTimestamp(this.getBeginEjbTimestamp());   
		aCopy.setEndEjbTimestamp(this.getEndEjbTimestamp());   
		aCopy.setEjbClassName(this.getEjbClassName());   
		aCopy.setEjbMethodName(this.getEjbMethodName());   
		aCopy.setBeginHttpTimestamp(this.getBeginHttpTimestamp());
		// The copy has no statements yet, so these two calls only set the copy's event-level JDBC
		// fields and touch no SQLStatement.
		aCopy.setBeginJdbcTimestamp(this.beginJdbcTimestamp);   
		aCopy.setEndHttpTimestamp(this.getEndHttpTimestamp());   
		aCopy.setEndJdbcTimestamp(this.endJdbcTimestamp);
		aCopy.setHttpMethod(this.getHttpMethod());   
		// Going through the setters reapplies the length rules. A null tuxedoService leaves the
		// copy's field at its default null as well.
		aCopy.setHttpSessionID(this.getHttpSessionID());
		aCopy.setHttpURI(this.getHttpURI());   
		aCopy.setJoltActivated(this.getJoltActivated());   
		aCopy.setJoltMethodName(this.getJoltMethodName());   
		aCopy.setJoltTimestamp(this.getJoltTimestamp());   
		aCopy.jvmId = this.getJvmId();   
		aCopy.setLocalIP(this.getLocalIP());   
		aCopy.setLocalPort(this.getLocalPort());   
		aCopy.setPeopleSoftID(this.getPeopleSoftID());   
		aCopy.setTagName(this.getTagName());   
		aCopy.setTuxedoHostName(this.getTuxedoHostName());   
		aCopy.setTuxedoPort(this.getTuxedoPort());   
		aCopy.setTuxedoService(this.getTuxedoService());   
		aCopy.setTuxedoSessionId(this.getTuxedoSessionId());
		// The copy carries the source event's id rather than the one just drawn.
		aCopy.myEventId = this.myEventId;

		synchronized(activatorHashList)
		{
			// ArrayList.clone is shallow: each event gets its own list, so later adds or resets on
			// one do not affect the other, but the elements inside are shared.
			aCopy.activatorHashList = (ArrayList)this.activatorHashList.clone();
		}

		synchronized(sqlStatements)
		{
			aCopy.sqlStatements = (ArrayList)this.sqlStatements.clone();
		}

		return aCopy;   
	}

    static Class tacEventClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause, so the
     * static field initializer can call it without a checked exception.
     */
    static Class loadClass(String t0) {
        try {
        	return Class.forName(t0);
        } catch (ClassNotFoundException t1) {
        	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(t1);
        }
    }

}
