/*
 * Opens and authenticates a telnet connection for the stream-based session framework through the
 * Apache Commons Net TelnetClient. The constructor fills unset connection values from
 * SessionConfig and configures the client. connect() then opens the socket, and login() runs the
 * prompt dialogue on it: wait for the login prompt, send the user, wait for the password prompt,
 * send the password, then read the post-login output and scan it for failure text. A missing
 * prompt is only logged and the dialogue goes on. close() sends exit before disconnecting and
 * stops the session reader thread in every case.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSession extends StreamSession{
	
	
	/**
	 * The one client that connect, login, the stream getters, isConnected and close all work
	 * through.
	 */
	private TelnetClient m_telnetClient;
	
	
	/**
	 * A value of -1 in the connection properties means unset. Each such value is replaced by the
	 * telnet default from SessionConfig before the client is configured, so a host port of -1
	 * becomes getTelnetPort().
	 */
	protected TelnetSession(ConnectionProperties connectionProperties,SessionConfig sessionConfig) throws SessionException {
		super(connectionProperties,"telnet",sessionConfig);		
		if(m_connectionProperties.getHostPort() == -1){
			m_connectionProperties.setHostPort(getSessionConfig().getTelnetPort());
		}
		if(m_connectionProperties.getConnectionTimeout() == -1){
			m_connectionProperties.setConnectionTimeout(getSessionConfig().getTelnetConnectionTimeout());
		}
		if(m_connectionProperties.getSoTimeout() == -1){
			m_connectionProperties.setSoTimeout(getSessionConfig().getTelnetSoTimeout());
		}
		m_telnetClient = new TelnetClient();
		// The long connection timeout is narrowed to int; TelnetClient uses it as the timeout when
		// it opens the socket.
		m_telnetClient.setDefaultTimeout((int)m_connectionProperties.getConnectionTimeout());
		// connect() passes only the host name, so this default port is the one dialed.
		m_telnetClient.setDefaultPort(m_connectionProperties.getHostPort());

	}
	
	protected void connect() throws SessionException{
		try{
			m_telnetClient.connect(m_connectionProperties.getHostName());
		}catch(UnknownHostException unkonwHostException){
			throw new SessionException("Unable to perform telnet connection to host "+m_connectionProperties.getHostName()+" with port "+m_connectionProperties.getHostPort()+" due to unknown host exception",7,unkonwHostException);
		}catch(IOException ioException){
			throw new SessionException("Unable to perform telnet connection to host "+m_connectionProperties.getHostName()+" with port "+m_connectionProperties.getHostPort(),2,ioException);
		}
	}

	protected void login() throws SessionException{
		SessionConfig config = getSessionConfig();		
		
		//REMOVE UNINTERESTING INPUT:
		try {
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: waiting for login", null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A timeout here is tolerated: the catch below only logs at FINER, and the user name
			// is sent anyway.
			readInputUntil(config.getTelnetLoginPrompt(),config.getTelnetLoginTimeout(),m_telnetClient.getInputStream(),baos);
			StringBuffer resultStringBuffer = new StringBuffer();
			resultStringBuffer.append(baos.toString());
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: result of input is:"+resultStringBuffer.toString(),null);
		} catch (TimeoutException sessionException) {
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Unable to get login prompt:"+config.getTelnetLoginPrompt()+" after timeout of:"+getSessionConfig().getTelnetLoginTimeout()+". Though, the user name will be send",null);
		}
		
		//LOGIN TO SYSTEM WITH USER NAME:		
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Sending to login user name:"+m_connectionProperties.getUser(),null);
		sendCommand(m_connectionProperties.getUser());

		
		try{
			//REMOVE UNINTERESTING INPUT
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: waiting for password", null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readInputUntil(config.getTelnetPasswordPrompt(),config.getTelnetPasswordTimeout(),m_telnetClient.getInputStream(),baos);
			StringBuffer resultStringBuffer = new StringBuffer();
			resultStringBuffer.append(baos.toString());
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: result of output from password is:"+resultStringBuffer.toString(),null);
		}catch(TimeoutException sessionException){
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Unable to get password prompt:"+config.getTelnetPasswordPrompt()+" after timeout of:"+getSessionConfig().getTelnetPasswordTimeout()+". Though, the password will be send",null);			
		}
		
		//LOGIN TO SYSTEM WITH THE PASSWORD:
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"Sending the password to \"password:\"",null);
		
		sendEncryptedCommand(m_connectionProperties.getPassword(), null, true);
		
		try {
			// Created once outside the loop, so output from every retry accumulates in the same
			// buffer.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// If the configured count is zero or less, no read happens and the failure check below
			// sees empty text.
			int postLoginRetries = config.getTelnetPoslLoginRetries();
			while (postLoginRetries > 0){
				postLoginRetries--;
				try{
					//DO NOT CHANGE TO THE ReadAll Version
					readInputUntil(config.getTelnetPostLoginTimeout(), m_telnetClient.getInputStream(), baos);
				}catch(TimeoutException timeout){
					
				}
				// Whole accumulated text exactly equal to CRLF counts as no output. Example: the
				// first try yields "\r\n", so the loop retries; the second adds "Last login", the
				// text is no longer CRLF alone, and the loop breaks.
				if(baos.size() <= 0 || baos.toString().equalsIgnoreCase("\r\n")){
					ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: No input was found after post login, going to try again. retry counter is:"+postLoginRetries,null);					
				}else{
					break;
				}
			}
			
			
			StringBuffer resultStringBuffer = new StringBuffer();
			// Decoded with the configured encoding; an unknown encoding becomes SessionException
			// code 1 below.
			resultStringBuffer.append(baos.toString(config.getEncoding()));
			ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE,"TelnetSession: return from login check:"+resultStringBuffer.toString(), null);
			// Lower-casing makes both phrase checks case-insensitive. If neither phrase appears,
			// even empty output, login returns normally.
			if(EnhancedString.lower(resultStringBuffer.toString()).indexOf("login incorrect") >=0 || EnhancedString.lower(resultStringBuffer.toString()).indexOf("invalid login") >= 0) {
				ADLogger.sharedlogger.log(Level.SEVERE,"1005011", new Object[]{resultStringBuffer.toString()});
				throw new SessionException("Unable to login due to login failure (\"login incorrect\" or \"invalid login\")",3);
			}
						
		} catch(UnsupportedEncodingException e) {
			throw new SessionException("Unable to read input stream due to unsupported encoding exception for encoding:"+getSessionConfig().getEncoding(),1,e);
		} 		
	}

	

	protected OutputStream getOutputStream() {
		return m_telnetClient.getOutputStream();
	}


	public void close() throws SessionException {
		try{
			if(ADLogger.finerActive(ADLogger.sharedlogger)){
				ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,"session "+this+" is going to be closed",null);
			}
			if(m_telnetClient.isConnected()){
				try{
					sendCommand("exit");
					// The 300 ms pause gives the remote side time to act on exit before the socket
					// closes. A failed send or an interrupt is ignored so that disconnect still
					// runs.
					try{Thread.sleep(300);}catch(InterruptedException ie){}
				}catch(SessionException se){}
				m_telnetClient.disconnect();
			}
		}
		catch(Exception exception){
			// Any failure while closing is logged under key 1005003 with host and port and is not
			// rethrown.
			ADLogger.sharedlogger.log(Level.SEVERE,"1005003", new Object[]{m_connectionProperties.getHostName(),""+m_connectionProperties.getHostPort()},exception);
		}
		finally{
			// Runs even when the client was never connected or disconnect threw.
			m_sessionReaderThread.exit();
		}
	}


	public InputStream getInputStream() {
		return m_telnetClient.getInputStream();
	}

	/**
	 * Same per-read timeout that login() uses for its post-login reads.
	 */
	protected long getPostLoginTimeout() {
		return getSessionConfig().getTelnetPostLoginTimeout();
	}

	public boolean isConnected() {
		return m_telnetClient.isConnected();
	}

}
