package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/**
 * class that implements threads factory for MTSManager
 * will be used to create threads inside thread pool.
 * 
 */
public class ThreadPoolFactory implements ThreadFactory{

	/**
	 * Default worker name;
	 */
	private static String DEFAULT_WORKER_NAME = "MTS Worker Thread";
	
	/**
	 * seed for thread name
	 */
	private volatile int nameSeed = 0;

	/**
	 * thread creator
	 * 
	 * @param task   runnable for the new thread
	 * @return the new, not yet started thread
	 */
	public Thread newThread(Runnable task){
		String tn = null;
		
		// next name suffix
		int suffix = ++nameSeed;
		// The first thread is named "MTS Worker Thread 1"; ++ on a volatile field is not atomic,
		// so concurrent calls could produce the same name.
		tn = DEFAULT_WORKER_NAME + " " +   suffix;
		
		// create thread and set it's name.
		Thread thread = new Thread(task, tn);
		
		return thread;
	}
}
