package com.sydalia.pulse.pulsepoint.reporter;

import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.Bulk;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.IllegalMTQOperationException;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQManager;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQTask;
import com.sydalia.pulse.pulsepoint.CommunicationErrorException;
import com.sydalia.pulse.pulsepoint.CommunicationTimeoutException;
import com.sydalia.pulse.pulsepoint.InformFocalAvailabilityException;
import com.sydalia.pulse.pulsepoint.MalformedXmlException;
import com.sydalia.pulse.pulsepoint.msr.MSRServices;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the indeed implementation of the reporter module.
 */
public class ReporterManager implements ReporterServices
{
	private static final String IS_FULL_DESCRIPTION = "Inform/Alerts Point product's reporter module is disabled since maximum allowed size of queue reached";
	private static final String IS_DESABLED_DESCRIPTION = "Inform/Alerts Point product's reporter module is disabled since the Inform/Alerts Focal Point is UNAVAILABLE or a shutdown was requested.";

	/**
	 * Constant for run mode.
	 */
	public static final int LIVE_MODE = 1;
	/**
	 * Constant for run mode.
	 */
	public static final int JUNIT_MODE = 2;
	/**
	 * Run mode.
	 */
	public static int runMode = LIVE_MODE;

	/**
	 * Reporter logger
	 */
	public static LogServices rlogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.Reporter", "PU", "PUPNT", true);

	private MTQManager mtqManager;
	/**
	 * the Reporter/FocalPoint communication manager.
	 */
	public ReportingPCServices pcManager;
	/**
	 * the MSR module. Used to send the samples.
	 */
	public MSRServices msrManager;
	
	private List<AvailabilityListener> listenersList;
	private boolean shutdownFlag = false;
	private boolean enableFlag = true;

	private Object shutdownFlagKey = new Object();
	private Object enableFlagKey = new Object();

	/**
	 * the Reporter's Worker sleep interval.
	 */
	public long reportWorkerSleepInterval;

	/**
	 * Constructor with no dependecy injection.
	 * @param msr the msr module. The sampler configuration and communication manager is prepared.
	 * @param reporterConfig the reporter configuration.
	 */
	public ReporterManager(MSRServices msr, ReporterConfig reporterConfig)
	{
		this(msr, reporterConfig, null, null);
	}

	/**
	 * Constructor. 
	 * @param msr the msr module. The sampler configuration and communication manager is prepared.
	 * @param reporterConfig the reporter configuration.
	 * @param mtq the MTQ manager. If it's null, it creates a new one.
	 * @param reportingPC the reporting pc manager. If it's null, it creates a new one.
	 */
	public ReporterManager(MSRServices msr, ReporterConfig reporterConfig, MTQManager mtq, ReportingPCServices reportingPC)
	{
		if(rlogger.finerActive()) rlogger.finer("3512000: Reporter Manager constructor started...");

		msrManager = msr;
		
		// A null mtq or reportingPC gets a default built from reporterConfig, so reporterConfig
		// must be non-null even when both are supplied. The manager passes itself as the task
		// factory or listener source before the constructor finishes.
		if(mtq == null)
			mtqManager = new MTQManager(reporterConfig.getMTQConfig(), this);
		else
			mtqManager = mtq;

		if(reportingPC == null)
			pcManager = new ReportingPCManager(reporterConfig.getFocalConfig(), reporterConfig.getKeepAliveAttempts(), reporterConfig.getKeepAliveSleepInterval(), this);
		else
			pcManager = reportingPC;
		
		// Synchronized so listeners can be added and removed while ReportingPCManager iterates;
		// callers that iterate must still lock the list themselves.
		listenersList = Collections.synchronizedList(new ArrayList<>());

		reportWorkerSleepInterval = reporterConfig.getReportWorkerSleepInterval();
			
		if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512001: Reporter module created with parameter:\nReport Worker sleep interval:")
																	.append(reporterConfig.getReportWorkerSleepInterval())
																	.toString());
	}

	/**
	 * Pass the sample to the FIFO queue. It throws an exception if the queue is full or if it is disabled.
	 */
	public void report(String report, boolean urgent) throws IllegalReporterOperationException
	{
		// The lock covers only the flag check, so setEnable(false) can land between the check and
		// the hand-off to the MTQ and the report is still queued.
		synchronized(enableFlagKey)
		{
			if(!enableFlag)
				throw new IllegalReporterOperationException("Illegal operation. The reporter module is disabled");
		}
		
		try
		{
			mtqManager.handle(report, urgent);
		}
		catch(IllegalMTQOperationException e)
		{
			// Only the message text of the MTQ exception is kept; its stack trace is not chained
			// into the new exception.
			throw new IllegalReporterOperationException(new StringBuffer().append("Illegal operation. The MTQ is full: ")
																		  .append(e.getMessage())
																		  .toString());
		}
	}

	/**
	 * Enable or disable the reporter module.
	 * @param enable true to enable or false to disable. It generates a log msg.
	 */
	public void setEnable(boolean enable)
	{
		synchronized(enableFlagKey)
		{
			enableFlag = enable;
			if(enable)
				rlogger.log(4, "3512002");
			else
				rlogger.log(4, "3512003");
		}
	}

	/**
	 * Indicates if the reporter module is read to accept reports.
	 * @return boolean. false if the queue is full or disabled by a call to setEnable(false).
	 */
	public boolean isActive()
	{
		synchronized(enableFlagKey)
		{
			// Reading isFull inside the enable lock does not lock the queue, so the result can be
			// out of date as soon as it is returned.
			return (enableFlag && !mtqManager.isFull());
		}
	}

	/**
	 * Clear the reporting queue.
	 */
	public void clear()
	{
		mtqManager.clear();
		if(rlogger.finerActive()) rlogger.finer("3512004: Clear performed.");
	}

	/**
	 * Add a listener for reporting module events.
	 * @param listener
	 */
	public void addListener(AvailabilityListener listener)
	{
		if(listenersList.add(listener))
			if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512005: New listener ")
																	  .append(listener.toString())
																	  .append(" added.")
																	  .toString());
	}
	
	/**
	 * Remove a previously added listener for reporting module events.
	 * @param listener
	 */
	public void removeListener(AvailabilityListener listener)
	{
		// Removes only the first entry equal to the listener; a listener added twice stays
		// registered once.
		int index = listenersList.indexOf(listener);
		if(index == -1)
			return;
		
		AvailabilityListener removed = listenersList.remove(index);
		if(removed != null)
			if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512006: Listener ")
																	  .append(removed.toString())
																	  .append(" removed.")
																	  .toString());
	}
	
	/**
	 * This method MUST be called before unloading the module. It will stop all active Threads.
	 */
	public void shutdown()
	{
		// The flag is set before the MTQ shuts down so that workers in siesta or keep-alive loops
		// see it and stop.
		synchronized(shutdownFlagKey)
		{
			shutdownFlag = true;
		}
		mtqManager.shutdown();
		
		if(rlogger.finerActive()) rlogger.finer("3512007: SHUTDOWN performed.");
	}

	/**
	 * Indicates if the shutdown method was previously called.
	 * @return true if the shutdown method was called.
	 */
	public boolean wasShutdown()
	{
		synchronized(shutdownFlagKey)
		{
			return shutdownFlag;
		}
	}

	public List<AvailabilityListener> getListenersList()
	{
		return listenersList;
	}


	/**
	 * Called by the MTQ to get a new worker; each call returns a separate ReportWorker bound to
	 * this manager.
	 */
	public MTQTask getMTQTask()
	{
		if(rlogger.finerActive()) rlogger.finer("3512008: New ReportWorker instance generated.");
		
		return new ReportWorker();
	}

	/**
	 * Here the sample is reported to the FocalPoint. If the sample can't be reported 
	 * this worker will wait with a sleep loop. This loop will be broken only when the 
	 * connection is reestablished, when the message is malformed or when the module is shutdowned.
	 */
	class ReportWorker extends MTQTask
	{
		public void handle(Bulk bulk)
		{
			// A null bulk is logged and dropped without touching the focal state.
			if(bulk == null)
			{
				rlogger.log(2, "3512009");
				return;
			}

			boolean finish = false;

			if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512010: ReportWorker ")
																	  .append(bulk.toString())
																	  .append(" started execution")
																	  .toString());			

			while(!finish)
			{
				// Each pass either sends the bulk once or sleeps once, so a focal point that stays
				// unavailable keeps this worker in the loop until shutdown.
				if(!pcManager.isAvailable())
				{
					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512011: Focal state is unavailable. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" waits...")
																			  .toString());			
					//siesta
					finish = siesta();
					continue;
				}

				try
				{
					msrManager.sendSample(bulk);
					// OK is reported only after sendSample returns normally; each failure below
					// reports its own result code instead.
					pcManager.reportResult(ReportingPCManager.OK);

					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512012: Report succeeded. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" finishing.")
																			  .toString());			
					finish = true;//success!
				}
				catch(CommunicationErrorException cee)
				{
					pcManager.reportResult(ReportingPCManager.COMM_ERROR);
					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512013: Communication Error. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" waits...")
																			  .toString(), cee);			
					finish = siesta();
				}
				catch(CommunicationTimeoutException cte)
				{
					pcManager.reportResult(ReportingPCManager.COMM_TIMEOUT);
					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512014: Communication Timeout. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" waits...")
																			  .toString(), cte);			
					finish = siesta();
				}
				catch(InformFocalAvailabilityException fae)
				{
					pcManager.reportResult(ReportingPCManager.FOCAL_ERROR);
					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512015: Focal unavailable. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" waits...")
																			  .toString(), fae);			
					finish = siesta();
				}
				catch(MalformedXmlException mxe)
				{
					//The request CANT be repeated if the msg is wrong
					pcManager.reportResult(ReportingPCManager.BAD_MESSAGE);
					if(rlogger.finerActive()) rlogger.finer(new StringBuffer().append("3512016: Bad XML report message. ReportWorker ")
																			  .append(bulk.toString())
																			  .append(" finishing.")
																			  .toString(), mxe);			
					//fail! this message will not be inform point friendly.
					finish = true;
				}
			}
		}

		/**
		 * Sleep and return shutdown flag.
		 * @return true if the module was shut down.
		 */
		private boolean siesta()
		{
			// Checked before sleeping so that a worker entering siesta after shutdown returns at
			// once instead of waiting a full interval.
			if(wasShutdown())
				return true;

			try
			{
				Thread.sleep(reportWorkerSleepInterval);
			}
			catch(InterruptedException e){}

			// The flag is read again after the sleep, so a shutdown requested during the sleep
			// ends the loop on the next pass. An interrupt only cuts the sleep short and is
			// otherwise ignored.
			return wasShutdown();
		}

	}

	public ArrayList<IVPMessage> generateIVPMessages()
	{
		ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
		IVPMessage msg = null;

		// The full-queue message takes precedence: when the queue is full and the module is also
		// disabled, only the isFull message is produced. An active module yields an empty list.
		if(!isActive())
		{
			if(mtqManager.isFull())
			{
				msg = new IVPErrorMessage("com.sydalia.pulse.pulsepoint.reporter.isFull", 
											 "_none_",
											 IS_FULL_DESCRIPTION,
											 "2430",
											 "The Inform/Alerts InformPoint's reporter module is disabled: " +
												 "Maximum allowed size (%P1% samples) of queue reached.~" + 
												 "The reason may be overloading (due to massive simultaneous sampling) or because i3 FocalPoint or Inform/Alerts " +
												 "FocalPoint are unavailable. ~If these products are up, make sure they are running without errors.",
											 new Object[] {new Integer(mtqManager.getMaxCapacity())});
				retVal.add(msg);
			}
			else if(!enableFlag)
			{
				msg = new IVPErrorMessage("com.sydalia.pulse.pulsepoint.reporter.disabled", 
											 "_none_",
											 IS_DESABLED_DESCRIPTION,
											 "2431",
											 "The Inform/Alerts InformPoint's reporter module is disabled." + 
												 "~The reason may be a shutdown request or failure in i3 FocalPoint " + 
												 "or Inform/Alerts FocalPoint. Use the verify process to make sure " +
												 "these products are up and running without errors.");
				retVal.add(msg);
			}
		}

		return retVal;
	}

}
