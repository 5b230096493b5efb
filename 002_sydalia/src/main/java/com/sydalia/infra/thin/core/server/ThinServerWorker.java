/*
 * Handles one accepted SSL client connection. It sets a 30-second read timeout, reports the
 * connection to the audit log and authenticates the peer. It then reads one byte to pick a
 * handler: '{' goes to the new-format worker, and any other byte goes to the old-format worker.
 * Failures are reported to the audit log, rethrown and logged as warnings by run. Once
 * authentication passes, the stream and socket are closed on every path.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.InfraException;

import java.io.BufferedInputStream;

import javax.net.ssl.SSLSocket;

public class ThinServerWorker implements Runnable {

	private SSLSocket m_client;
	private String m_user;
	
	public ThinServerWorker(SSLSocket client) {
		m_client = client;
	}

	@Override
	public void run() {
		
		try {
			
			doWork();
			
		}catch(Throwable e) {

			ThinServerLogger.getLogger().warning("1000032","handle request failed",new Object[]{m_user},e);
		}
	}
	
	private void doWork() throws Throwable {

		m_user = "unknown";
		m_client.setSoTimeout(1000*30);
		String ip = IpUtil.makeAddress(m_client.getInetAddress());
		
		AuditLog.getInstance().reportConnection(ip);
				
		securityCheck(ip, m_client);
		
		BufferedInputStream buffered = new BufferedInputStream(m_client.getInputStream(), 64 * 1024);
		
		try {
			doWorkWrapped(buffered, ip);
			
		}catch(Throwable e) {
			
			AuditLog.getInstance().reportError(ip,e);

			throw e;
			
		}finally {
			//clean client
			buffered.close();
			m_client.close();
		}		
	}

	private void doWorkWrapped(BufferedInputStream buffered, String ip) throws Exception {
		
		int firstByte = buffered.read();
		if(firstByte == -1) {
			throw new InfraException(null,"unexpected EOF");
		}
		
		// This byte has already been taken from the stream, so each handler gets it back: the new
		// worker puts '{' back in front of the stream itself, and the old worker receives
		// firstByte.
		if(firstByte == '{') {
			
			//new-format package
			new ThinServerWorkerNew(m_client).doWork(buffered,ip);
		
			return;
		}
		
		//old-format package
		new ThinServerWorkerOld(m_client).doWork(buffered,ip,firstByte);
	}
	
	private void securityCheck(String ip, SSLSocket client) throws Exception {

		try {
			ThinServerListener.getInstance().getAuthenticator().authenticate(ip,client);

		}catch(Throwable e) { //this comes from authenticator class

			try {
				//clean client
				m_client.close();
			}catch(Exception f) {
				//do nothing
			}
			
			throw new InfraException(e,"security check failed");
		}
	}
}
