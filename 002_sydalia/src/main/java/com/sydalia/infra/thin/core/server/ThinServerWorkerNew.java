/*
 * Serves a new-format request. It parses the package and then either uninstalls the instance, or
 * marks it available and queues it; data-install packages are not queued. One result element is
 * written and the output closed. On success it carries code 0; on failure it carries the
 * exception's code and text before the exception is rethrown.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.thin.core.data.ThinDataElement;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.JoinedStringInputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class ThinServerWorkerNew {

	private SSLSocket m_client;
	
	public ThinServerWorkerNew(SSLSocket client) {
		m_client = client;
	}

	public void doWork(BufferedInputStream buffered, String ip) throws Exception {
		
		Integer instanceId = null;
		
		try {
			// If parsing throws, instanceId stays null, so the error reply leaves out the
			// instance-id property.
			instanceId = doWorkWrapped(buffered);
			
			printResult(0,"success",instanceId);
			
		}catch(Exception e) {
			UiMessage error = PssInternalException.getError(e);
			
			printResult(error.getCode(), error.getTextSafe(),instanceId);
			
			throw e;
		}		
	}
	
	public void printResult(int resultCode, String resultMessage, Integer instanceId) throws PssInternalException, IOException {

		OutputStream out = m_client.getOutputStream();
		
		ThinDataElement element = new ThinDataElement();
		element.setProperty("error-code", resultCode);
		element.setProperty("error-message", resultMessage);
		
		if(instanceId != null) {
			element.setProperty("instance-id",  instanceId.intValue());
		}
		
		element.print(out);
		out.close();
	}

	public int doWorkWrapped(BufferedInputStream buffered) throws PssInternalException {

		//First character, which is very important
		JoinedStringInputStream input = new JoinedStringInputStream("{",buffered);
		
		ThinPackageNew packageNew = new ThinPackageNew(input,true,m_client);
		
		int instanceId = packageNew.getInstanceId();
	
		if(packageNew.getType().equals("uninstall")) {
			packageNew.getThinInstance().uninstall();
			return instanceId;
		}
		
		ThinAvailableInstancesServer.getInstance().add(instanceId);
		
		// A data-install package only marks the instance available. Every other type that is not
		// an uninstall is also placed on the shared ThinServerQueue for consumers.
		if(packageNew.getType().equals("data-install") == false) {
			ThinServerQueue.getInstance().add(packageNew);
		}
		
		return instanceId;
	}
}
