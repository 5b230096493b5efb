/*
 * Holds a FIFO of ProxyRequestMessage for one proxy and requestor. Run on its own thread, it sends
 * the messages one at a time through RequestDispatcher until destroy sets the kill flag. The head
 * is removed only after a send that returns no error, so a failing message blocks the queue and is
 * retried. The whole object, queue included, is serialized to a backup file on each add.
 * syncBackup deletes that file once the queue is empty, and getInstance or loadQueueFromBackup
 * rebuild a queue from it after a restart.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProxyRequestQueueThread implements Runnable, Serializable {

	private static final long serialVersionUID = -1761127123693644460L;
	public static final String QUEUE_BACKUP_PREFIX = "queue-backup-";
	/**
	 * A relative path, which java.io.File resolves against the process working directory.
	 */
	public static String BACKUP_FOLDER_NAME = "products/i3fp/main/dispatch";
	
	private Integer m_proxyId;
	private ClientRequestorParameters m_clientRequestorParams;
	/**
	 * A concurrent queue, because the public add and remove methods may be called while run is
	 * consuming on its own thread.
	 */
	private Queue<ProxyRequestMessage> m_queue = new ConcurrentLinkedQueue<ProxyRequestMessage>();
	
	private boolean m_killed = false;
	
	
	
	/**
	 * Resumes the queue stored in this proxy and requestor's backup file if there is one, so
	 * pending messages survive a restart; otherwise the queue starts empty.
	 */
	public static ProxyRequestQueueThread getInstance(
			Integer proxyId, ClientRequestorParameters clientRequestorParams) throws PssInternalException{
		ProxyRequestQueueThread proxyRequestQueueThread = loadQueueFromBackup(proxyId, clientRequestorParams);
		if (proxyRequestQueueThread == null){
			proxyRequestQueueThread = new ProxyRequestQueueThread(
				proxyId, clientRequestorParams);
		}
		return proxyRequestQueueThread;
	}
	
	
	private ProxyRequestQueueThread(Integer proxyId, ClientRequestorParameters clientRequestorParams){
		m_proxyId = proxyId;
		m_clientRequestorParams = clientRequestorParams;
	}
	
	
	private static ProxyRequestQueueThread loadQueueFromBackup(Integer proxyId, ClientRequestorParameters clientRequestorParams) throws PssInternalException{
		File file = new File(getBackupFileName(proxyId, clientRequestorParams));
		return loadQueueFromBackup(file);
	}
	
	/**
	 * Returns null when the file does not exist. Read errors and class errors are logged and
	 * rethrown as InfraException.
	 */
	protected static ProxyRequestQueueThread loadQueueFromBackup(File file) throws PssInternalException{
		try {
			if (!file.exists()){
				return null;
			}			
			InputStream inputStream = new FileInputStream(file);
			ObjectInputStream objInputSream = new ObjectInputStream(inputStream);
			ProxyRequestQueueThread result = (ProxyRequestQueueThread)objInputSream.readObject();
			objInputSream.close();
			return result;
			
		} catch (IOException e) {
			MainDispatchLogger.getLogger().severe(
								"1002805",
							e);
			throw new InfraException(e, "Error loading queue backup from file" );
		} catch (ClassNotFoundException e) {
			MainDispatchLogger.getLogger().severe(
									"1002805",
								e);
			throw new InfraException(e, "Error loading queue backup from file" );
		}
	}
	
	public void run() {
		while(!killed()){
			handleNextMessage();
		}		
	}
	
	private boolean killed() {
		return m_killed;
	}


	/**
	 * Reads the pause from the registry and falls back to 60000 ms (one minute) when the setting
	 * cannot be read. An interrupt is logged and ends the wait early.
	 */
	private void waitRetryIterval() {
		int sleepMillis = 60000;
		try {
			sleepMillis = QuickRegistry.getValueInt("/registry/products/infrastructure/main/settings/dispatcher/queue-sleep-interval");
		} catch (PssInternalException e) {
			
		}
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException e) {
			MainDispatchLogger.getLogger().severe(
				"1002804",
				e);
			
		}
		
	}


	private void handleNextMessage() {
		ProxyRequestMessage message;
		// Uses peek rather than poll, so the message stays at the head until it is delivered and
		// an error or exception leaves it to be retried.
		if ((message = m_queue.peek()) != null){
			try {
				ProxyResponseMessage response = RequestDispatcher.sendAndReceive(m_proxyId,message);
				if (!response.hasError()){
					// A JaxbError reply without the error flag counts as delivered: it is logged,
					// and the message is still removed rather than retried.
					if (response.getResponse() instanceof JaxbError){
						MainDispatchLogger.getLogger().severe(
							"1002808", 
							new Exception(((JaxbError)response.getResponse()).getDescription()));
					}
					m_queue.remove();
					syncBackup();
				}else{
					MainDispatchLogger.getLogger().warning(
						"1002809", 
						response.m_exception);
					waitRetryIterval();
				}
			} catch (PssInternalException e) {
				MainDispatchLogger.getLogger().severe(
					"1002806", 
					e);
			}
		}else{
			try {
				// When the queue is idle, this clears any leftover backup file and polls again
				// every 2000 ms.
				syncBackup();
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				MainDispatchLogger.getLogger().severe(
					"1002804", 
					e);
				
			} catch (PssInternalException e) {
				MainDispatchLogger.getLogger().severe(
					"1002806", 
					e);
			}
		}
	}


	private Queue<ProxyRequestMessage> getQueue() {
		return m_queue;
	}


	public void addMessage(ProxyRequestMessage proxyRequestMessage) throws PssInternalException {
		getQueue().add(proxyRequestMessage);
		// Rewrites the backup after the add, so the new message is on disk before this method
		// returns. A backup failure propagates to the caller, with the message already queued.
		backup();
		MainDispatchLogger.getLogger().fine(
			new StringBuffer()
				.append("Dispatcher queue ")
				.append(m_clientRequestorParams.getClientRequestorId())
				.append("-")
				.append(m_proxyId)
				.append(", message added and queue backup done.")
				.toString());
		
	}


	public void removeHeadMessage() throws PssInternalException {
		if (m_queue.peek() == null){
			return;
		}
		m_queue.remove();
		syncBackup();
		MainDispatchLogger.getLogger().fine(
			new StringBuffer()
				.append("Dispatcher queue ")
				.append(m_clientRequestorParams.getClientRequestorId())
				.append("-")
				.append(m_proxyId)
				.append(", head message was removed.")
				.toString());
	}
	
	/**
	 * Builds, logs and returns a text listing the backup file name, the queue size and each
	 * pending message via ProxyRequestMessage.toString.
	 */
	public String getQueueInfo() throws PssInternalException{
		StringBuffer sb = new StringBuffer();
		sb.append("Queue backup file - ")
			.append(getBackupFileName(m_proxyId, m_clientRequestorParams))
			.append("\n ");
		
		if (m_queue.peek() != null){
			sb.append("Queue size - ")
				.append(m_queue.size())
				.append("\n");
			for (ProxyRequestMessage message : m_queue){
				sb.append("Message pending - ")
					.append(message.toString());
				sb.append("\n");
			}
		}else{
			sb.append("Queue is empty ");
		}
		
		MainDispatchLogger.getLogger().fine(sb.toString());
		return sb.toString();
	}
	
	private synchronized void backup() throws PssInternalException{
		File file = new File(getBackupFileName(m_proxyId, m_clientRequestorParams)); 
		try{
			OutputStream outputStream = new FileOutputStream(file);
			ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
			objOutputStream.writeObject(this);
			objOutputStream.close();
		}catch(IOException e){
			MainDispatchLogger.getLogger().severe(
				"1002807", 
				e);
			throw new InfraException(e, 
					"Error backing up the message queue to a file");
		}
	}
	
	/**
	 * Creates the backup folder if it is missing, then builds a path such as
	 * products/i3fp/main/dispatch/queue-backup-7-P-I for proxy 7 and client requestor id P-I.
	 */
	public static String getBackupFileName(Integer proxyId, ClientRequestorParameters clientRequestorParams) throws PssInternalException{
		File dir = new File(BACKUP_FOLDER_NAME);
		if (!dir.exists()){
			dir.mkdir(); 
		}
		return new StringBuffer()
			.append(BACKUP_FOLDER_NAME)
			.append("/")
			.append(QUEUE_BACKUP_PREFIX)
			.append(ProxyRequestQueueFactory.getQueueThredId(proxyId, clientRequestorParams))
			.toString();
	}
		
	
	/**
	 * Writes the current queue to disk, removes the file again if the queue is empty, then stops
	 * run after its current iteration.
	 */
	public void destroy() throws PssInternalException {
		backup();
		syncBackup();
		m_killed = true;
	}
	
	//deletes the backup file once the queue is empty
	private void syncBackup() throws PssInternalException{
		// A failed delete raises InfraException. In handleNextMessage that exception is logged and
		// the loop continues.
		synchronized (m_queue) {
			if (m_queue.size() == 0){
				File backupFile = new File(getBackupFileName(m_proxyId, m_clientRequestorParams));
				if (backupFile.exists()){
					MainDispatchLogger.getLogger().fine(
						new StringBuffer()
							.append("Dispatcher queue ")
							.append(m_clientRequestorParams.getClientRequestorId())
							.append("-")
							.append(m_proxyId)
							.append(" is empty, backup file deleted.")
							.toString());
					boolean rc = backupFile.delete();
					if (!rc){
						throw new InfraException(new Exception("Problem deleting the backup file"),
								"Problem deleting the backup file");
						
					}
				}
			}
		}
	}

	
	
	
}
