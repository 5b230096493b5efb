/*
 * Starts the thin server listener on its own thread, but only when the listener reports that it is
 * required, and creates the server keys first. A PssInternalException from either step is logged
 * as severe rather than escaping the thread.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.ThinKeysCreator;
import com.sydalia.shared.util.exception.PssInternalException;

public class ThinServerStarter implements Runnable {

	public static void start() throws PssInternalException {
		if(ThinServerListener.isRequired() == false) {
			return;
		}
		new Thread(new ThinServerStarter()).start();
	}
	
	@Override
	public void run() {
		try {
			doWork();
		}catch(PssInternalException e) {
			ThinServerLogger.getLogger().severe("1000046", e);
		}
	}

	private void doWork() throws PssInternalException {
		
		// The caller's main-thread flag is saved here so that the finally block can restore it,
		// whatever key creation or the listener start does.
		boolean isMain = MainThread.isMainThread();
		
		try {
			MainThread.setMainThread(false);
			
			//Create server keys if required
			new ThinKeysCreator().createServerIfRequired();
	
			MainThread.setMainThread(true);
			
			//Start server
			ThinServerListener.start();
			
		}finally {
			MainThread.setMainThread(isMain);
		}
	}

}
