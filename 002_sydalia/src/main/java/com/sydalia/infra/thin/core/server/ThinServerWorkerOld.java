/*
 * Serves an old-format request whose first byte the dispatcher has already read. The stream begins
 * with an amount string. If it starts with GET, this is an echo connection test answered with a
 * small markup page. Otherwise the amount says how many packages follow, and each is read and
 * handled in turn. Data packages are stamped and queued. Install and uninstall packages run
 * against the instance and are answered with a parameter block. An error is sent to the client at
 * most once per worker and is then rethrown.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedInputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class ThinServerWorkerOld {

	private SSLSocket m_client;
	private boolean m_errorReturned;
	
	public ThinServerWorkerOld(SSLSocket client) {
		m_client = client;
		m_errorReturned = false;
	}

	public void doWork(BufferedInputStream buffered, String ip, int firstByte) throws Exception {
		
		// The first byte is passed in with the stream because the dispatcher has already consumed
		// it.
		String messageStart = ThinStreamer.readAmountStringWithCache(buffered,firstByte);
		
		//let's make sure that this is not a connection test, but really thin house data
		if(messageStart.startsWith("GET")) {
			handleEcho(buffered,ip);
			return;
		}
		
		//mark that current thread is main
		MainThread.setMainThread(true);

		int amount = ThinStreamer.verifyAmount(messageStart,2);

		for(int currentData=0;currentData<amount;currentData++) {
			boolean returnResponse = false;
			// Only the last data package in a batch writes a reply. For example, with amount 3,
			// the packages at index 0 and 1 send nothing and the one at index 2 replies. Install
			// and uninstall packages always write their own reply.
			if(currentData+1 == amount) {
				returnResponse = true; //only last response gets returned
			}	
			
			ThinPackageOld request = new ThinPackageOld(buffered,ip);
			handle(request,returnResponse);
		}
	}

	private void handleEcho(BufferedInputStream buffered, String ip) throws Exception {
		
		String input = "";
		// Only bytes that are already available are read, so the echo test never waits for more
		// input. Text that has not arrived yet is not seen, and the client then gets the FAIL
		// page.
		while(buffered.available() > 0) {
			input += (char) buffered.read();
		}
		
		String data = "<U>Precise SSL Listener</U>\n\n<B>SSL TEST OK</B>\n\nHeader received from client IP "+ip;
		if(input.indexOf("thin test") == -1) {
			data = "<U>Precise SSL Listener</U>\n\n<B>SSL TEST FAIL</B><P>Invalid input.</P>\n\nHeader received from client IP "+ip;
		}	
		
		data = new EnhancedString(data).replaceAll("\n", "<BR>");
		
		OutputStream output = m_client.getOutputStream();
		
		try {
			new EnhancedString(data).write(output);
		}catch(Exception e) {
			sendErrorToClient(e);
			throw e;
		}finally {
			output.close();	
		}
	}
	
	private void sendErrorToClient(Exception e) { 
		
		// This makes the method one-shot. setup, handle and handleEcho can each catch the same
		// exception as it travels up, and only the first call writes a reply.
		if(m_errorReturned == true) {
			return;
		}
		
		m_errorReturned = true;
		
		try {
			OutputStream output = m_client.getOutputStream();
			Parameters parameters = new Parameters();
			
			parameters.setParameter("error-code",PssInternalException.getError(e).getCode());
			parameters.setParameter("error-message",e.getMessage());
			parameters.setParameter("i3-time",I3Time.getTime());
			
			byte[] messageBuffer = EnhancedString.getBytes(parameters.toStringWithSeparator(false));
			
			// The error reply uses the same amount-prefixed framing as the success replies. Any
			// failure while sending it is ignored.
			ThinStreamer.writeAmountAndBuffer(output, messageBuffer, messageBuffer.length);
	
			output.close();
			
		}catch(Exception ignoreIt) {
			// do nothing, obviously we could not contact client
		}
	}

	private void handle(ThinPackageOld request, boolean returnResponse) throws Exception {

		try {
			handleWrapped(request,returnResponse);
			
		}catch(Exception e) {
			sendErrorToClient(e);
			throw e;
		}
	}

	private void handleWrapped(ThinPackageOld request, boolean returnResponse) throws Exception {
	
		Parameters header = request.getHeader();
		String type = request.getType();
			
		ThinInstance thinInstance = new ThinInstance(header,null,type);
		
		// Types are matched by prefix. Anything starting with 'data-' is queued, anything starting
		// with 'install' or 'uninstall' is set up, and all other types are rejected.
		if(type.startsWith("data-")) {
			addData(request,thinInstance,returnResponse);

		}else if(type.startsWith("install") || type.startsWith("uninstall")) {
			// Raises the socket timeout from the dispatcher's 30 seconds to five minutes
			// (1000*60*5 = 300000 ms) for the rest of this connection.
			m_client.setSoTimeout(1000*60*5);

			//set up this as a new source for data
			setup(type,request,thinInstance,returnResponse);

		}else {
			throw new InfraException(null,"invalid type "+type);
		}
	}

	private void addData(ThinPackageOld request, ThinInstance thinInstance, boolean returnResponse) throws Exception {
		
		OutputStream output = m_client.getOutputStream();

		// queue-time records, in epoch milliseconds, when the package was handed to the queue.
		request.getHeader().setParameter("queue-time",System.currentTimeMillis());
		
		if(request.getHeader().getParameterValueAsBooleanWithDefault("trunc", false) == true) {
			AuditLog.getInstance().reportDataTrunc(request.getIp());
		}
		
		ThinAvailableInstancesServer.getInstance().add(request.getInstanceId());
				
		// The queue's add returns nothing, so the success reply below is written whether or not a
		// full queue kept the package.
		ThinServerQueue.getInstance().add(request);

		writeDataOkResult(output, returnResponse, request, thinInstance);
	}

	private void setup(String type, ThinPackageOld request, ThinInstance thinInstance, boolean returnResponse) throws Exception {

		OutputStream output = m_client.getOutputStream();
		
		try {
			setupWrapped(type,request,output,thinInstance);
		
		}catch(Exception e) {
			sendErrorToClient(e);
			throw e;
	
		}finally {
			// Closing a socket's output stream also closes the socket, so a setup package ends the
			// connection whether it succeeds or fails.
			output.close();
		}
	}

	private void setupWrapped(String type, ThinPackageOld request, OutputStream output, ThinInstance thinInstance) throws PssInternalException {
		
		if(type.startsWith("install")) {

			installWrapped(type,request,output,thinInstance);

		}else if(type.startsWith("uninstall")) {

			uninstallWrapped(type,request,output,thinInstance);

		}else {
			throw new InfraException(null,"invalid type "+type);
		}
	}

	private void uninstallWrapped(String type, ThinPackageOld request, OutputStream output, ThinInstance thinInstance) throws PssInternalException {
		
		thinInstance.uninstall();
		
		Parameters response = new Parameters();
		response.setParameter("error-code",0);
		response.setParameter("i3-time",I3Time.getTime());		

		byte []result = EnhancedString.getBytes(response.toStringWithSeparator(false));
		ThinStreamer.writeAmountAndBuffer(output,result,result.length);
	}

	private void installWrapped(String type, ThinPackageOld request, OutputStream output, ThinInstance thinInstance) throws PssInternalException {
		
		DbInstance dbInstance = thinInstance.install();
		
		Parameters response = new Parameters();
		response.setParameter("error-code",0);
		response.setParameter("instance-id",getInstanceIdOnProxy(dbInstance));
		response.setParameter("server-id",dbInstance.getServer().getId());
		response.setParameter("real-name",dbInstance.getName());
		response.setParameter("i3-time",I3Time.getTime());		

		ThinConnectedInstances connectedInstances = ThinConnectedInstances.getInstance();
		boolean added = connectedInstances.addResponseIfRequired(response,thinInstance,request);

		byte []result = EnhancedString.getBytes(response.toStringWithSeparator(false));
		ThinStreamer.writeAmountAndBuffer(output,result,result.length);
		
		// ThinConnectedInstances sees the response before it is serialized. When it reports true,
		// the instance is marked ok only after the reply is written, so a failed write leaves it
		// unmarked.
		if(added) {
			connectedInstances.setInstanceOk(thinInstance);
		}
	}

	private int getInstanceIdOnProxy(DbInstance dbInstance) throws PssInternalException {
		return dbInstance.getTranslatedId();
	}

	private void writeDataOkResult(OutputStream output, boolean returnResponse, ThinPackageOld data, ThinInstance instance) throws PssInternalException {
	
		// Packages before the last one in a batch return here without writing, which leaves the
		// output open for the next package.
		if(returnResponse == false) {
			return;
		}

		Parameters response = new Parameters();
		response.setParameter("error-code",0);
		response.setParameter("i3-time",I3Time.getTime());		

		ThinConnectedInstances connectedInstances = ThinConnectedInstances.getInstance();
		boolean added = connectedInstances.addResponseIfRequired(response,instance,data);

		byte []result = EnhancedString.getBytes(response.toStringWithSeparator(false));
		ThinStreamer.writeAmountAndBuffer(output,result,result.length);

		if(added) {
			connectedInstances.setInstanceOk(instance);
		}
	}

}
