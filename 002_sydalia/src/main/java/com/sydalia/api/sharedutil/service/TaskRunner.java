/*
 * Runs one configured ServiceTask on its own thread: the task is built inside the thread from its
 * Conf, then run, and any Throwable is logged, not propagated. Shutdown from another thread clears
 * the volatile running flag and forwards to the task.
 */
package com.sydalia.api.sharedutil.service;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.HashMap;

public class TaskRunner extends Thread {
	private ServiceTask task = null;

	private Conf taskConf;

	protected volatile boolean running = true;

	public TaskRunner(ThreadGroup group, Conf theTaskConf, String name) {
		super(group, name);
		taskConf = theTaskConf;
		Logger.trace(Logger.FINE,
				new StringBuffer().append("Task was constructed successfully :").append(name).toString());
	}

	public void run() {
		if (init() && this.running) {
			try {
				Logger.trace(Logger.FINE,
						new StringBuffer().append("Starting task :").append(Thread.currentThread().getName())
								.toString());
				this.task.run();
			} catch (Throwable t) {
				Logger.severe("9010003", new Object[] { Thread.currentThread().getName(), t },
						new Object[] { t });
			}
		}
	}

	public boolean init() {
		boolean initSuccess = false;

		// Retried every 120 s until creation succeeds or running is cleared; an interrupt cuts the
		// sleep short so the flag is rechecked.
		do {
			try {
				taskConf.setContext(new HashMap<>());
				this.task = (ServiceTask) InstanceFactory.newInstance(taskConf);
				initSuccess = true;
			} catch (Exception ex) {
				Logger.severe("9010004", new Object[] { Thread.currentThread().getName(), ex },
						new Object[] { ex });
				try {
					sleep(120000L);
				} catch (InterruptedException iex) {
				}
			}
		} while ((this.running) && (!initSuccess));

		// init returns true even after giving up, so run relies on running to skip the task.
		taskConf = null;

		Logger.trace(Logger.FINE,
				new StringBuffer().append("Task was initialized successfully :").append(Thread.currentThread().getName())
						.toString());
		return true;
	}

	public void shutdown() throws Exception {
		this.running = false;

		// Null while creation is still pending; then only the flag ends the retry loop.
		if (this.task != null)
			this.task.shutdown();
	}
}
