/*
 * Keeps one ProxyRequestQueueThread per proxy and requestor, cached in a static map keyed by
 * "proxyId-product-installation". The first request for a key creates the queue, resuming it from
 * its backup file when one exists, starts it on a new thread and caches it; later requests reuse
 * it. recover scans the backup folder and restarts a queue for each file. Every public method
 * first checks, through MainThread, that it runs in the main JVM and main thread.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ProxyRequestQueueFactory {

	private final static String SEPERATOR = "-";
	/**
	 * Entries are only added, by getRequestQueueInstance and recover; this class never removes
	 * one.
	 */
	private static Map<String, ProxyRequestQueueThread> m_queueThreads = new HashMap<String, ProxyRequestQueueThread>();

	public static ProxyRequestQueueThread getRequestQueueInstance(
			Integer proxyId,
			ClientRequestorParameters clientRequestorParams) throws PssInternalException {
		verifyMainJvm();
		ProxyRequestQueueThread queueThread = m_queueThreads.get(getQueueThredId(
				proxyId,
				clientRequestorParams));
		if (queueThread == null) {
			queueThread = ProxyRequestQueueThread.getInstance(
					proxyId, clientRequestorParams);
			new Thread(queueThread).start();
			m_queueThreads.put(getQueueThredId(
					proxyId,
					clientRequestorParams), queueThread);
		}
		return queueThread;
	}

	private static void verifyMainJvm() throws PssInternalException {
		if (!MainThread.isMainJvm() || !MainThread.isMainThread())
			throw new InfraException(null,
					"ProxyRequestQueueFactory can be accessed only from the Main JVM and Main thread !!");
	}
	
	public static ProxyRequestQueueThread getRequestQueueInstance(
			File file) throws PssInternalException {
		verifyMainJvm();
		// Maps the file back to its key, so it only finds queues registered under the same id the
		// backup file was named with.
		ProxyRequestQueueThread queueThred = m_queueThreads.get(getQueueThreadId(file));
		if (queueThred == null) {
			throw new InfraException(null,
					new StringBuffer()
							.append("Queue was not found for backup file - ")
							.append(file.getName()).toString());
		}
		return queueThred;
	}

	protected static String getQueueThredId(Integer proxyId, ClientRequestorParameters clientRequestorParams) {
		return new StringBuffer().append(
				proxyId).append(SEPERATOR).append(
				clientRequestorParams.getClientRequestorId()).toString();
	}

	/**
	 * Strips the "queue-backup-" prefix. For file queue-backup-7-P-I this yields 7-P-I, the same
	 * key getQueueThredId builds for proxy 7 and codes P and I.
	 */
	private static String getQueueThreadId(File file) {
		String fileName = file.getName();
		return fileName.substring(ProxyRequestQueueThread.QUEUE_BACKUP_PREFIX.length());

	}

	public static void recover() throws PssInternalException {
		verifyMainJvm();
		File backupFolder = new File(
				ProxyRequestQueueThread.BACKUP_FOLDER_NAME);
		if (backupFolder.exists()) {
			// A file that fails to load is logged and skipped, so the remaining queues still
			// recover.
			for (File file : backupFolder.listFiles()) {

				try {
					ProxyRequestQueueThread requestQueue = ProxyRequestQueueThread
							.loadQueueFromBackup(file);
					new Thread(requestQueue).start();
					m_queueThreads.put(getQueueThreadId(file), requestQueue);
					MainDispatchLogger
							.getLogger()
							.fine(new StringBuffer()
									.append(
											"Request message queue was loaded succesfuly from backup file - ")
									.append(file.getName()).toString());
				} catch (PssInternalException e) {
					MainDispatchLogger.getLogger().severe(
							"1002805",
							e);
				}
			}
		}

	}
}
