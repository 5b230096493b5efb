/*
 * Wraps a MessageRunnerWorker so that one message can run off the calling thread. start first
 * offers the task to ListenerClientsDispatcher and creates its own thread only when that call
 * returns false. getReturnedXmlLen passes its wait timeout through to the worker.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStream;
import java.io.OutputStream;

public class MessageRunnerThread implements Runnable {
	private MessageRunnerWorker m_worker;
	
	public MessageRunnerThread(String theProduct, boolean doTrace, QueryStringParms query, MessageParms parms, InputStream request, OutputStream response, String theClientAddress) throws CommunicationException {
		// Unlike MessageHandler's local run, this passes true as the first of the two trailing
		// worker flags.
		m_worker = new MessageRunnerWorker(theProduct, doTrace, query, parms, request, response, theClientAddress, true, true);
	}
	
	public void run() {
		m_worker.doWork();
	}
	
	public int getReturnedXmlLen( int timeout ) throws CommunicationException {
		return m_worker.getReturnedXmlLen(timeout);
	}
	
	/**
	 * When addTask returns true the dispatcher now holds the task, so no new thread is created and
	 * run happens there.
	 */
	public void start() throws PssInternalException {
		if (ListenerClientsDispatcher.addTask(this))
			return;	// in case of pool task register successfully as only simple listeners can start threads
		new Thread(this).start();
	}
}
