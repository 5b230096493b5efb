/*
 * Answers a server-class request by ignoring its input, detaching then reattaching the first
 * loaded proxy, starting the PW, IS, FS and PF agents against it, and finally writing two progress
 * lines to the caller.
 */
package com.sydalia.alerts.settings.attach;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.PrintStream;

public class SelfAttachListener implements ServerClassInterface
{
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		EnhancedInputStream inputStream = new EnhancedInputStream(myData.getInputStream());
		inputStream.copyToNull();

		PrintStream ps = new PrintStream(myData.getOutputStream());

		// detach and reattach 
		new AttachManager(Integer.toString(DbProxy.loadFirst().getId()), null).detach();
		// Each step loads the first proxy again rather than reusing one loaded instance.
		new AttachManager(Integer.toString(DbProxy.loadFirst().getId()), null).attach();

		Agent agent = new Agent(DbProxy.loadFirst(), "PW", "FP");
		// Only the PW agent ignores blocking action item 8556; the other agents start without it.
		agent.addIgnoredBlockingActionItem(8556);
		agent.start();

		agent = new Agent(DbProxy.loadFirst(), "IS", "FP");
		agent.start();

		agent = new Agent(DbProxy.loadFirst(), "FS", "FP");
		agent.start();

		// Start PF
		agent = new Agent(DbProxy.loadFirst(), "PF", "FP");
		agent.start();

		// Written only after every agent's start call has returned.
		ps.println("+PROGRESS");
		ps.println("+100 100");
	}
}
