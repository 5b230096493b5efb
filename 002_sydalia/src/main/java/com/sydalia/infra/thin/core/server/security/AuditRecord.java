/*
 * Accumulates connections, bytes, user names, error texts and a truncation flag for one IP. Each
 * update is a synchronized method, and compareTo orders records by a cached risk string.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

public class AuditRecord implements Comparable<AuditRecord> {

	private String m_ip;
	private int m_connections;
	private HashSet<String> m_users;
	private boolean m_dataTrunc;
	private HashSet<String> m_errors;
	private String m_risk;
	private long m_time;
	private int m_bytes;

	public AuditRecord(String ip) {
		this.m_time = System.currentTimeMillis();
		this.m_ip = ip;
		this.m_users = new HashSet<String>();
		this.m_errors = new HashSet<String>();
		this.m_dataTrunc = false;
	}

	public synchronized void reportConnection() {
		this.m_connections += 1;
	}

	/**
	 * Zero-pads the connection count to nine digits so that text order matches numeric order. For
	 * example, 42 connections gives "000000042 <ip>". The key is cached on first call, so
	 * connections reported afterwards do not change it.
	 */
	public String getRisk() {
		if (this.m_risk == null) {
			String risk = String.format("%09d", new Object[] { Integer.valueOf(this.m_connections) });
			risk += " " + this.m_ip;
			this.m_risk = risk;
		}
		return this.m_risk;
	}

	@Override
	public int compareTo(AuditRecord other) {
		return this.getRisk().compareTo(other.getRisk());
	}

	public void print(StringBuffer result) {
		result.append("RECORD_START IP:");
		result.append(this.m_ip);
		result.append(", CONNECTIONS:");
		result.append(this.m_connections);
		result.append(", BYTES:");
		result.append(this.m_bytes);
		result.append(", START_TIME:");
		result.append(this.m_time);
		result.append(", USERS:");
		result.append(this.getUsers());
		result.append(", TRUNC:");
		result.append(this.m_dataTrunc);
		result.append(", ERRORS:");
		if (this.m_errors.size() == 0) {
			result.append("NO ");
		} else {
			result.append("YES\n");
			// Errors are joined with a "NEXT ERROR" separator line between them.
			String errors = new EnhancedSet<String>(this.m_errors).toNiceString("\nNEXT ERROR\n");
			result.append(errors);
			result.append("\n");
		}
		result.append("RECORD_END\n");
	}
	private String getUsers() {
		return '"' + new EnhancedSet<String>(this.m_users).toNiceString() + '"';
	}
	public synchronized void reportBytes(int bytes) {
		this.m_bytes+=bytes;
	}

	public synchronized void reportUser(String user) {
		this.m_users.add(user);
	}

	public synchronized void reportDataTrunc() {
		this.m_dataTrunc = true;
	}
	/**
	 * Errors are stored as message-plus-stack text in a set, so identical failures appear only
	 * once.
	 */
	public synchronized void reportError(Throwable error) {
		this.m_errors.add(PssInternalException.getMessageStackTrace(error, false));
	}
}
