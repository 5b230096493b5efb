/*
 * Wraps one ServerTimeDetails as a pooled task whose work is a single getServerDiffOnce call,
 * which logs its own failures.
 */
package com.sydalia.infra.time.core;

import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 * a single server sync check
 */
public class ServerSynchronizerTask extends RunnableListItem
{
	private ServerTimeDetails m_server;
	
	public ServerSynchronizerTask(ServerTimeDetails server)
	{
		m_server = server;
	}
	
	protected void doWork() throws Exception
	{
		m_server.getServerDiffOnce();
	}
}
