/*
 * Runnable that runs one handler's makeSupport on a task pool thread, at whatever stage was set on
 * the handler.
 */
package com.sydalia.infra.supportfiles.core;

public class ServerHandlerThread implements Runnable {

	private ServerHandler m_serverHandler;

	public ServerHandlerThread(ServerHandler serverHandler) {
		m_serverHandler = serverHandler;
	}

	public void run() {
		m_serverHandler.makeSupport();
	}
}
