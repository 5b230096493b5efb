/*
 * Collects per-IP audit records together with a running total of queue time and consume count, all
 * in one instance that can be swapped out. Report calls find or create the record for an IP, then
 * update it. dump installs a fresh instance, waits ten seconds so callers still holding the old
 * one can finish, and then writes the old instance's sorted text to the audit logger.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.ThinServerQueue;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class AuditLog {

	/**
	 * Replaces any existing instance. getInstance returns null until this has run.
	 */
	public static void initOnlyOnce() throws PssInternalException {
		m_instance = new AuditLog();
	}
	public static AuditLog getInstance() {
		return m_instance;
	}

	private static volatile AuditLog m_instance;

	private HashMap<String,AuditRecord> m_records;
	private long m_queueTime;
	private long m_consumes;

	public AuditLog() {
		this.m_records = new HashMap<String,AuditRecord>();
		this.m_queueTime = 0;
		this.m_consumes = 0;
	}

	public void reportConnection(String ip) {
		AuditRecord record = this.getRecord(ip); 
		record.reportConnection();
	}
	/**
	 * Synchronized so that two first reports from the same IP share one record. The per-record
	 * updates lock the record instead.
	 */
	private synchronized AuditRecord getRecord(String ip) {
		AuditRecord record = this.m_records.get(ip);
		if (record == null) {
			record = new AuditRecord(ip);
			this.m_records.put(ip, record);
		}
		return record;
	}

	public void reportUser(String ip, String user) {
		AuditRecord record = this.getRecord(ip); 
		record.reportUser(user);
	}

	public void reportDataTrunc(String ip) {
		AuditRecord record = this.getRecord(ip); 
		record.reportDataTrunc();
	}

	public void reportError(String ip, Throwable error) {
		AuditRecord record = this.getRecord(ip); 
		record.reportError(error);
	}
	public void reportBytes(String ip, int bytes) {
		AuditRecord record = this.getRecord(ip); 
		record.reportBytes(bytes);
	}

	/**
	 * Callers that read the old instance just before the swap get 10000 ms to finish their reports
	 * before it is formatted.
	 */
	public static void dump() throws PssInternalException {
		AuditLog previos = AuditLog.m_instance;
		AuditLog.m_instance = new AuditLog();

		EnhancedTime.sleep(10000);

		previos.dumpWorker();
	}

	/**
	 * Records sort by their risk key, so IPs with fewer connections come first.
	 */
	public String getDump() throws PssInternalException {
		LinkedList<AuditRecord> records = new LinkedList<AuditRecord>();
		records.addAll(this.m_records.values());
		Collections.sort(records);
		StringBuffer result = new StringBuffer();
		result.append("Audit data:\n");
		for (AuditRecord record : records) {
			record.print(result);
		}
		this.dumpQueueData(result);

		String data = result.toString();
		return data;
	}
	private void dumpWorker() throws PssInternalException {
		String data = this.getDump();		
		ThinServerLogger.getAudit().config("1000026",data,new Object[] { data });
	}

	/**
	 * Integer division: a queue time of 25 over 4 consumes gives an average of 6. With zero
	 * consumes the division is skipped and the average stays 0.
	 */
	private void dumpQueueData(StringBuffer result) {
		long average = 0;
		if (this.m_consumes > 0) {
			average = this.m_queueTime / this.m_consumes;
		}
		result.append("\n Queue time: " + this.m_queueTime + " consumes: " + this.m_consumes + " average: " + average + " size: " + ThinServerQueue.getInstance().getSize());
	}

	public synchronized void reportConsume(long queueTime) throws PssInternalException {
		this.m_queueTime += queueTime;
		this.m_consumes++;

	}
}
