/*
 * Serializable value object, filled through setters while a request is served and read back
 * through getters or dumped as text by toString. Every setter except the pending flag's is
 * synchronized, and getters take no lock. Until they are set, the timestamps and pid read -1 and
 * the transaction counts as pending.
 */
package com.sydalia.javaperf.tac.oracleapps;

import java.io.Serializable;

/**
 * The OAEvent object provides information on the Oracle Application request user's session including the time
 * it took for the response to be sent to the user.
 */
public class OAEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public long getBeginHttpTimestamp() {
		return beginHttpTimestamp;
	}

	public long getBytesTransferred() {
		return bytesTransferred;
	}

	public java.lang.String getClientHost() {
		return clientHost;
	}

	public java.lang.String getClientIP() {
		return clientIP;
	}

	public long getEndHttpTimestamp() {
		return endHttpTimestamp;
	}

	public java.lang.String getHttpMethod() {
		return httpMethod;
	}

	public java.lang.String getHttpSessionID() {
		return httpSessionID;
	}

	public java.lang.String getHttpURI() {
		return httpURI;
	}

	public int getPid() {
		return pid;
	}

	public synchronized void setBeginHttpTimestamp(long timestamp) {
		beginHttpTimestamp = timestamp;
	}

	public synchronized void setBytesTransferred(long count) {
		// Adds to the running total instead of replacing it: calls with 100 and then 50 leave 150.
		// Synchronization keeps concurrent additions from being lost.
		bytesTransferred += count;
	}

	public synchronized void setClientHost(java.lang.String host) {
		// A null host, IP or session id is stored as N/A, whereas a null URI or method is stored
		// as given.
		if (host == null)
			clientHost = "N/A";
		else
			clientHost = host;
	}

	public synchronized void setClientIP(java.lang.String ip) {
		if (ip == null)
			clientIP = "N/A";
		else
			clientIP = ip;
	}

	public synchronized void setEndHttpTimestamp(long timestamp) {
		endHttpTimestamp = timestamp;
	}

	public synchronized void setHttpMethod(java.lang.String method) {
		httpMethod = method;
	}

	public synchronized void setHttpSessionID(java.lang.String sessionId) {
		if (sessionId == null)
			httpSessionID = "N/A";
		else
			httpSessionID = sessionId;
	}

	public synchronized void setHttpURI(java.lang.String uri) {
		httpURI = uri;
	}

	public synchronized void setPid(int processId) {
		pid = processId;
	}

	/**
	 * Neither accessor of the pending flag is synchronized, unlike the other setters.
	 */
	public boolean isTransactionPending() {
		return transactionPending;
	}

	public void setTransactionPending(boolean pending) {
		transactionPending = pending;
	}

	/**
	 * Returns a string representation of this object
	 *
	 * @return String
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Each field goes on its own line ending in the platform line separator, including the
		// last line.
		String NEWLINE = System.getProperty("line.separator");

		buf.append("beginHttpTimestamp=" + beginHttpTimestamp);
		buf.append(NEWLINE);

		buf.append("endHttpTimestamp=" + endHttpTimestamp);
		buf.append(NEWLINE);

		buf.append("httpSessionID=" + httpSessionID);
		buf.append(NEWLINE);

		buf.append("httpURI=" + httpURI);
		buf.append(NEWLINE);

		buf.append("httpMethod=" + httpMethod);
		buf.append(NEWLINE);

		buf.append("clientIP=" + clientIP);
		buf.append(NEWLINE);

		buf.append("clientHost=" + clientHost);
		buf.append(NEWLINE);

		buf.append("pid=" + pid);
		buf.append(NEWLINE);

		buf.append("bytesTransferred=" + bytesTransferred);
		buf.append(NEWLINE);

		buf.append("transactionPending=" + transactionPending);
		buf.append(NEWLINE);

		return buf.toString();
	}

	private long beginHttpTimestamp;
	private long endHttpTimestamp;
	private String httpSessionID;
	private String httpURI;
	private String httpMethod;
	private String clientIP;
	private String clientHost;
	/**
	 * -1 marks a pid that was never set.
	 */
	private int pid = -1;
	private long bytesTransferred;
	private boolean transactionPending;

	{
		beginHttpTimestamp = -1;
		endHttpTimestamp = -1;
		transactionPending = true;
	}
}
