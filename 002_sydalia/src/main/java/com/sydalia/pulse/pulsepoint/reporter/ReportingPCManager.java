package com.sydalia.pulse.pulsepoint.reporter;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.IllegalProductOperationException;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.KeepAliveService;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductConfig;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlManager;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlServices;
import com.sydalia.shared.multiThreads.mts.IllegalGroupOperationException;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSListener;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.Iterator;

/**
 * This is the component that deals with the communcation between a sampling point and the target focal product regarding it's set of samples.
 */
public class ReportingPCManager implements ReportingPCServices
{
	public static final int OK = 1;
	public static final int COMM_ERROR = 2;
	public static final int COMM_TIMEOUT = 3;
	public static final int BAD_MESSAGE = 4;
	public static final int FOCAL_ERROR = 5;

	/**
	 * ReportingPC logger
	 */
	public static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.Reporter.ReportingPC", "PU", "PUPNT", true);

	private ProductsControlServices productsControl;

	public ReporterServices reporter;
	private String focalCode;
	private boolean lastAvailability = true;

	/**
	 * Constructor. Receives the configuration of the focal product. Used to 
	 * send a keep alive request (in order to verify product's availability).
	 * @param focalConfig source of the communication. Code is used in samples and 
	 * contains the IP and port number of the focal product.
	 * @param keepAliveAttempts amount of keep alive requests sent when product is
	 * not available before giving up.
	 * @param keepAliveSleepInterval milliseconds between a keep alive request.
	 * @param reporterManager used to notify its listeners.
	 */
	public ReportingPCManager(ProductConfig focalConfig, int keepAliveAttempts, long keepAliveSleepInterval, ReporterServices reporterManager)
	{
		this(focalConfig, keepAliveAttempts, keepAliveSleepInterval, reporterManager, new UtilKeepAlive());
	}

	/**
	 * Constructor. Receives the configuration of the focal product. Used to 
	 * send a keep alive request (in order to verify product's availability).
	 * @param focalConfig source of the communication. Code is used in samples and 
	 * contains the IP and port number of the focal product.
	 * @param keepAliveAttempts amount of keep alive requests sent when product is
	 * not available before giving up.
	 * @param keepAliveSleepInterval milliseconds between a keep alive request.
	 * @param reporterManager used to notify its listeners.
	 * @param singleKeepAlive service that perform the single keep-alive message send.
	 */
	public ReportingPCManager(ProductConfig focalConfig, int keepAliveAttempts, long keepAliveSleepInterval, ReporterServices reporterManager, KeepAliveService singleKeepAlive)
	{
		KeepAliveService loopKeepAlive = new LoopKeepAlive(singleKeepAlive, keepAliveAttempts, keepAliveSleepInterval);
		// ProductsControlManager needs an MTS, but here every call is a no-op, so nothing is
		// scheduled on it.
		MTSEmpty mts = new MTSEmpty();//product control alway receives this parameter empty.
		productsControl = new ProductsControlManager(mts, loopKeepAlive);
	
		try
		{
			// If the focal product cannot be registered, the failure is only logged; later
			// isAvailable calls then fail and return false.
			productsControl.addProduct(focalConfig);
		}
		catch(IllegalProductOperationException e)
		{
			rlogger.log(1, "3512200", e);
		}
		
		if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512201: ReportingPC module created with parameters:\nKeep Alive attempts         :")
																.append(keepAliveAttempts)
																.append("\nKeep Alive sleep interval   :")
																.append(keepAliveSleepInterval)
																.toString());

		reporter = reporterManager;
		focalCode = focalConfig.getCode();
	}		

	/**
	 * Verify if the target focal product is available in order to send samples to
	 * it. It verifies product's last date and time of the any communication
	 * on the sampling point's side. It sends a keep alive message if last
	 * contact time out is over.
	 * @return true if the focal product is available to communicate with and false otherwise.
	 */
	public boolean isAvailable()
	{
		boolean newAvailability;
		try
		{
			newAvailability = productsControl.isAvailable(focalCode);
		}
		catch(IllegalProductOperationException e)
		{
			rlogger.log(1, "3522202", e);
			// A lookup failure returns false without updating lastAvailability, so it never fires
			// a notification.
			return false;
		}
		// Listeners hear only about transitions, not every poll. The first check notifies only if
		// the product starts out unavailable, because lastAvailability starts at true.
		if(lastAvailability != newAvailability) 
		{ // availability has changed
			lastAvailability = newAvailability;
			// The new state is still recorded after shutdown, but listeners are no longer called.
			if (!reporter.wasShutdown())
				notifyListeners(newAvailability);
		}

		return lastAvailability;
	}

	/**
	 * Reports the result of the last communication with the target focal
	 * product. It can be the last result of a sample send or the last
	 * result of a keep-alive message.
	 * @param result status of the communication with the focal point. Pre defined values.
	 */
	public void reportResult(int result)
	{
		try
		{
			// BAD_MESSAGE counts as a successful contact because the focal point answered; only
			// communication, timeout and focal errors mark it unavailable.
			if(result == OK || result == BAD_MESSAGE)
				productsControl.sampleResult(focalCode, true);
			else
				productsControl.sampleResult(focalCode, false);
		}
		catch(IllegalProductOperationException e) {}
	}

	/**
	 * Notifies listeners about a change on the availability of 
	 * the processing center or focal point.
	 */
	private void notifyListeners(boolean newAvailability)
	{
		if(rlogger.finerActive()) rlogger.finer("3512203: Notifying listeners about new availability state...");

		// The list is iterated without holding its lock, so a concurrent add or remove can throw
		// ConcurrentModificationException.
		for(Iterator<AvailabilityListener> iterador = reporter.getListenersList().iterator();
			iterador.hasNext();)
		{
			AvailabilityListener listener = iterador.next();
			listener.notifyUpdate(focalCode, newAvailability);
		}

		if(rlogger.finerActive()) rlogger.finer("3512204: Listeners notified");
	}

//==================================== SUB CLASSES =========================================

	/**
	 * Sends a single keep-alive test message to the focal product.
	 */
	static class UtilKeepAlive implements KeepAliveService
	{
		public UtilKeepAlive(){}

		public boolean request(
			  int accessKind,
			  String server,
			  String productCode,
			  String message,
			  String API,
			  String installationId,
			  long timeout)
		{
			return Util.sendXMLTest(accessKind, server, productCode, message, API, installationId, timeout);
		}
	}

	/**
	 * Repeats the single keep-alive request up to the configured number of attempts,
	 * sleeping between failures, until it succeeds or the reporter is shut down.
	 */
	class LoopKeepAlive implements KeepAliveService
	{
		private int m_keepAliveAttempts;
		private long m_sleepInterval;
		private KeepAliveService m_singleRequester;

		public LoopKeepAlive(KeepAliveService singleRequester, int keepAliveAttempts, long sleepInterval)
		{
			m_keepAliveAttempts = keepAliveAttempts;
			m_sleepInterval = sleepInterval;
			m_singleRequester = singleRequester;
		}

		public boolean request(
			  int accessKind,
			  String server,
			  String productCode,
			  String message,
			  String API,
			  String installationId,
			  long timeout)
		{
			int loopCounter = 0;
			boolean finish = false;
			boolean returnValue = false;

			// Runs at most m_keepAliveAttempts times; with zero or fewer attempts nothing is sent
			// and the result is false. For example, 3 attempts with a 1000 ms interval send up to
			// 3 requests and sleep at most 2 seconds.
			while(loopCounter < m_keepAliveAttempts && !returnValue && !finish)
			{
				// reporter is the enclosing manager's field, assigned after productsControl is
				// built, so a keep-alive run inside the constructor would see null.
				if(reporter.wasShutdown()) //stop request loop only on shutdown
				{
					finish = true;
					continue;
				}

				returnValue = m_singleRequester.request(accessKind, server, productCode, message, API, installationId, timeout);

				// No sleep after the last attempt or after a shutdown, so the caller gets the
				// result without an extra wait.
				if(!returnValue && loopCounter < (m_keepAliveAttempts - 1) && !reporter.wasShutdown())
				{ //we have one more request, so sleep
					try
					{
						if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512205: Sleeping...(")
																				  .append(m_sleepInterval)
																				  .append(" milliseconds)")
																				  .toString());
						Thread.sleep(m_sleepInterval);
					}
					catch(InterruptedException e)
					{
						rlogger.log(2, "3512206", e);
					}
				}
				loopCounter++;
			}//while
			
			return returnValue;
		}
	}

	/**
	 * An empty MTS. Passed to the ProductControl.
	 */
	class MTSEmpty implements MTSServices
	{
		public void addGroup(String groupCode, int threadLimit) throws IllegalGroupOperationException {}

		public void addTask(Object key, Task task) throws IllegalMTSOperationException {}

		public void addTask(Object key, Task task, String groupCode) throws IllegalGroupOperationException, IllegalMTSOperationException {}
		
		public void shutdown() {}

		public void terminate(Object key) throws IllegalMTSOperationException {}

		public void terminateAll() {}

		public void pause(Object key) {}
		
		public void resume(Object key) {}

		public void pauseAll() {}

		public void resumeAll() {}

		public void reschedule(Object key) throws IllegalMTSOperationException {}

		public void resample(Object key) throws IllegalMTSOperationException {}

		public void addMTSListener(MTSListener listener) {} 

		public void removeMTSListener(MTSListener listener) {}
	}
}
