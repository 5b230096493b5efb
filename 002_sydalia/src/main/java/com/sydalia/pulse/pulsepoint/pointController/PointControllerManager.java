package com.sydalia.pulse.pulsepoint.pointController;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPReport;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.InformPointException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.msr.MSRManager;
import com.sydalia.pulse.pulsepoint.msr.MSRServices;
import com.sydalia.pulse.pulsepoint.reporter.ReporterConfig;
import com.sydalia.pulse.pulsepoint.reporter.ReporterManager;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.requestsHandler.RequestsHandlerManager;
import com.sydalia.pulse.pulsepoint.requestsHandler.RequestsHandlerServices;
import com.sydalia.pulse.pulsepoint.sampler.SamplerManager;
import com.sydalia.pulse.pulsepoint.sampler.SamplerServices;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class PointControllerManager implements PointControllerServices {
	public static final String VERSION = "Inform Alerts InformPoint V8.5 Pilot (16/06/08))";
	
	private static final String REGISTRY_DESCRIPTION = "Inform/Alerts Point product's registry parameters";
	private static final String INSTALLATION_ID_DESCRIPTION = "Inform/Alerts Point product's installation id";
	private static final String HOSTNAME_DESCRIPTION = "Inform/Alerts Point product's server hostname";
	private static final String IS_MAIN_INFORM_POINT_DESCRIPTION = "Is this Inform/Alerts Point located on the same server with Inform/Alert Focal Point";
	private static final String VERSION_DESCRIPTION = "Inform/Alerts Point sub version";
	
	// IVP relative files
	private static final String PSPU_IVP_SCRIPTS_FILE_NAME = "products/pulse/bin/pspu_ivp_scripts.xml";
	
	// lifecycle stages 
	public static final int STARTUP_BEGINS_STAGE = 0;
	public static final int SETUP_STAGE = 1;
	public static final int COMPONENTS_CREATION_STAGE = 2;
	public static final int SAMPLER_STARTED_STAGE = 3;
	public static final int SHUTDOWN_STAGE = 4;
	
	/**
	 * Kill Manager return values. 
	 */
	public static final int INFORM_POINT_STARTUP_FAILURE = 2000;
	public static final int SETUP_FAILURE = 2001;
	public static final int COMPONENTS_CREATION_FAILURE = 2002;
	public static final int SAMPLER_INIT_FAILURE = 2003;
	
	// I3 Master responses to the keepAlive request
	public static final int KEEP_ALIVE_OK = 0;
	public static final int KEEP_ALIVE_ERROR = 1;
	
	private static final long SLEEPING_TIME_BEFORE_39 = 3000;

	public  static LogServices
	     m_rLogger = LogWizard.getLogger(
	          "com.sydalia.alerts.informpoint.PointController",
	          "PU","PUPNT",true);
	

	/**
	 * An object hold all the supported I3Point managers and thier command executers.
	 * The I3PointController use it in order to collect I3Point IVP information without 
	 * the need to introduce each new building component create
	 */
	 private static IVPController m_ivpController;
	
     private MSRServices m_comm;
     private ReporterServices m_reporter;
     public SamplerServices  m_sampler;
     private LogTimer m_logTimerThread;
     private RequestsHandlerServices m_requestsHandler;
         
	// Current value of this Inform Point life cycle
	public volatile int lifeCycle = STARTUP_BEGINS_STAGE;
	public volatile boolean
          m_isShutdownRequested;
	
	public  InitSamplerThread 
	     m_initSamplerThread;
	 
	
	/**
	 * Logs the host name and creates the init sampler thread.
	 */
	public PointControllerManager(){
		m_rLogger.log(3, "3500001", new Object[]{Util.getMyHostName()});
		
		//create and name the init sampler thread
		this.m_initSamplerThread = new InitSamplerThread();
		this.m_initSamplerThread.setName( "InitSamplerThread" );
	}
	
	
	public int getLifeCycle(){
		return lifeCycle;
	}
	
	
	public int getInitSamplerThreadStatus(){
		return m_initSamplerThread.getStatus();
	}
	
	/**
	 * Point startup
	 */
	public void startup()
	{
	     startup(null,null,null,null,null);
	}
	
	/**
	 * Point startup
	 */
	public void startup(MSRServices comm, ReporterServices reporter, 
					    SamplerServices sampler, 
					    RequestsHandlerServices requestsHandler, 
					    IVPController ivpController ) {
 
		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500002: Infrom/Alerts InformPoint Controller starting up...");
		}
		
		try {
			// setup the controller
			if ( setup() == false ) {
				m_rLogger.finer("3500003: Setup has failed causing the Alerts/InformPoint to perform shutdown");
				quickPointShutdown(
                              SETUP_FAILURE
					     ,"Setup has failed, causing the Alerts/InformPoint to perform shutdown");
					return;
			}
		}
		catch (RuntimeException re )
		{
			// catch uncaught runtime-exception
			m_rLogger.log(4, "3500004", re );
			quickPointShutdown(
					SETUP_FAILURE
				   ,"Setup has failed because of a Runtime Exception " 
				      	      + "causing the Alerts/InformPoint to perform shutdown:\n"
				      	      + "Exception message:" + re.getMessage() );
			return;
		}
		
		try{
			// info point build components
			buildComponents(comm, reporter, sampler, requestsHandler, ivpController);
		}
		catch (CommunicationException ce)
		{
			m_rLogger.log(1, "3500005",ce );
			quickPointShutdown(
					COMPONENTS_CREATION_FAILURE
					,ce.getMessage() );
			return;
		}
		catch (RuntimeException re )
		{
			// catch uncaught runtime-exception
			m_rLogger.log(1, "3500006", re );
			quickPointShutdown(
					COMPONENTS_CREATION_FAILURE
					,re.getMessage());
			return;
		}
		
		
		// Retries the main-point check up to 15 times, sleeping 60 seconds after each failure, so
		// startup can wait about 15 minutes before giving up with COMPONENTS_CREATION_FAILURE.
		InformPointException informPointException=null; 
		boolean found=false;
		int retriesCounter = 0;
		while (!found && retriesCounter<15){
			try{
				retriesCounter++;
				Util.checkMainInformPoint();
				found=true;
			}
			catch(InformPointException ipe){
				informPointException=ipe;
				
				// The logged remaining count is 15 minus attempts so far, e.g. 14 after the first
				// failure and 0 after the last, when the loop ends without a further check.
				m_rLogger.log(4, "3500054",
						new Object[]{Integer.valueOf(60), 
						Integer.valueOf(15-retriesCounter)});
				try {
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
					m_rLogger.log(2, "3503033", e);
					quickPointShutdown(
							COMPONENTS_CREATION_FAILURE
							,e.getMessage());
					return;
				}
			}
		}
		// informPointException is non-null here, because the loop can only end unfound after at
		// least one caught InformPointException.
		if (!found){
			m_rLogger.log(2, "3503033");
			quickPointShutdown(
					COMPONENTS_CREATION_FAILURE
					,informPointException.getMessage());
			return;
		}
		
		
		
		m_rLogger.log(4, "3500007");
		
		/*
		 *  when the sampler set up we can only send the msr message about the enabling of the 
		 *  components since the sampler module does not yet send a MSR message about the 
		 *  addition of a node and the request handler might receive a request and send out
		 *  data to a not yet defined destination
		*/		
		// start up the sampler  
		m_initSamplerThread.start();
	}
	/**
	 * Point setup
	 * create I3Point global data structure and load the registry.
	 */
	private boolean setup() 
	{
		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500008:Inform/Alerts InformPoint Controller setting up global data...");
		}
		// lifeCycle is volatile and advances through the stage constants, so other threads can
		// read how far startup has got.
		lifeCycle = SETUP_STAGE;

		// init I3Point global data 
		Util.initData();
		// create a log file for the I3Point process
		Util.createLog();		
		//wait for I3 focal to register the point
		if (!Util.waitForI3Focal()){
			m_rLogger.log(4, "3500009");
			return false;
		}
		
		// Start measuring loading registry time
		long time1Long = System.currentTimeMillis();
		Date time1 = new Date(time1Long);
		
		if(!Util.loadRegistry()){
			m_rLogger.log(2, "3500010");
			return false;
		}
		
		// Finish measuring loading registry time
		long time2Long = System.currentTimeMillis();
		Date time2 = new Date(time2Long);
		
		// The load time is the difference of the two readings, e.g. 1200 ms for end 5200 and start
		// 4000.
		long loadregistryPeriod = time2Long-time1Long;
		
		// Insert loading registry statistics to IVP report
		Properties statistics = new Properties();
		statistics.setProperty("load registry start time", time1.toString());
		statistics.setProperty("load registry end time", time2.toString());
		
		statistics.setProperty("Time of loading registry (in milliseconds)", Long.toString(loadregistryPeriod));
		
		IVPController.getInstance().insertHookedIVPMessage(new IVPInfoMessage("com.sydalia.pulse.pulsepoint.pointController.loadRegistry","_none_","Load registry statistics ","DEFAULT_OBJECT_TYPE",statistics));
		IVPController.loadIVPScriptsXmlFile(PSPU_IVP_SCRIPTS_FILE_NAME);
		// load the unique installation ID of this point
		if (!Util.loadPointInstallationId(15)){
			m_rLogger.log(4, "3500011");
			return false;
		}
		
		/*
		 * Fail when another point is detected.
		 */
		if (Util.checkAnotherPoint()){
			m_rLogger.log(4, "3500012");
			return false;
		}

		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500013:Infrom/Alerts InformPoint Controller global data set up successfully");
		}
		return true;
	}



	/**
	 * MSR, reporter, sampler are built and initialized
	 * @throws CommunicationException 
	 */
	private void buildComponents(MSRServices comm, ReporterServices reporter, 
						         SamplerServices sampler, 
						         RequestsHandlerServices requestsHandler, 
								 IVPController ivpController) 
	throws CommunicationException
	{		
		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500014:Infrom/Alerts InformPoint Controller building components...");
		}

		// Components are built in order MSR, reporter, sampler, requests handler, because each
		// later one is built with the earlier ones.
		lifeCycle = COMPONENTS_CREATION_STAGE;
		
		// build IVP controller object
		if(ivpController == null){
			m_ivpController = IVPController.getInstance();
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500050: IVP controller created");
			}
		}else{
			m_ivpController = ivpController;
		}
		
		// build MSR object
		if (comm == null )
		{
			m_comm = new MSRManager();
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500015:MSR module created");
			}
		}
		else
		{
			m_comm = comm;
		}
		m_comm.setEnable(true);
		
		
		// build reporter object and register the PointController to receive updates.
		if (reporter == null)
		{
	        ReporterConfig reporterConfig = Util.getReporterConfig(); 
			m_reporter = new ReporterManager(m_comm, reporterConfig);
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500016: REPORTER module created");
			}
		}
		else
		{
			m_reporter = reporter;
		}
		m_reporter.setEnable(true);
		// The controller is registered as a reporter listener, so notifyUpdate can enable or
		// disable the reporter as availability changes.
		m_reporter.addListener(this);
		
		
		// build sampler object
		if (sampler == null)
		{
			m_sampler = new SamplerManager(m_reporter);
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500017: SAMPLER module created");
			}
		}
		else
		{
			m_sampler = sampler;
		}
		
		
		// The log timer is created only when enabled, and pointShutdown interrupts it under the
		// same flag, so the field is null when the flag is off.
		if(Util.enableLogTimer){
			m_logTimerThread = new LogTimer(Util.logTimerInterval,m_sampler);
			m_logTimerThread.start();
		}		
		
		// build requests handler object
		if (requestsHandler == null)
		{
			m_requestsHandler = new RequestsHandlerManager(m_sampler, this);
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500018: REQUESTS_HANDLER module created");
			}
		}
		else
		{
			m_requestsHandler = requestsHandler;
		}
		m_requestsHandler.setEnable(true);
		m_requestsHandler.startup();
		
		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500019: Inform/Alerts InformPoint Controller built components successfully");
		}
		// The managers are registered with the IVP controller only after all of them are built, so
		// IVP collection never sees a null component.
		m_ivpController.setManagers(new IVPSupportable[]{
			this,
			m_reporter,
			m_sampler,
			m_comm,
			m_requestsHandler}
		);
	}


	/**
	 * Keep-alive check of the Point.
     * @return always KEEP_ALIVE_OK
	 */
	public int keepAliveRequest()
	{
		// No check is made; any caller that gets an answer sees KEEP_ALIVE_OK.
		return KEEP_ALIVE_OK;
	}

	/**
	 * shutdown the components and threads, the order is important!</p>
	 * After the components are shut down the method waits a while,
	 * sends the shutdown message and, if requested, terminates the JVM.
	 */
	public void pointShutdown(boolean systemExit)
	{
		m_rLogger.log(4, "3500049");
		
		// This flag is set first, so notifyUpdate stops re-enabling the reporter while it is being
		// shut down.
		m_isShutdownRequested = true;
		
		lifeCycle = SHUTDOWN_STAGE;
		Util.deleteSentryFile();
		/*
		 * The order is important!
		 * [1] shut down the initSampler thread
		 * [2] disable requests handler
		 * [3] disable the MSR
		 * [4] disable reporter
		 * [5] shut down requests handler
		 * [6] stop the log timer
		 * [7] clear and shut down reporter
		 * [8] shut down sampler
		 */
		m_initSamplerThread.shutdown();
		m_requestsHandler.setEnable(false);
		m_comm.setEnable(false); 
		m_reporter.setEnable(false);
		m_requestsHandler.shutdown();
		if(Util.enableLogTimer){
			m_logTimerThread.interrupt();
		}
		m_reporter.clear();
		m_reporter.shutdown();
		
		m_sampler.shutdown();
		    		
		// The pause before the shutdown message lasts SLEEPING_TIME_BEFORE_39, which is 3000 ms;
		// an interrupt only logs and the shutdown goes on.
		try {
			Thread.sleep(SLEEPING_TIME_BEFORE_39);			
		} catch (InterruptedException e) {
			m_rLogger.log(1, "3500020",e );
		}

		sendShutdownMessage();
		
		if ( m_rLogger.finerActive() ) {
			m_rLogger.finer("3500021: Shutdown message was sent to the InformFocal");
		}
		
		System.out.println("Alerts/Inform InformPoint was shut down...");
		m_rLogger.log(3, "3500022");
		
		if (systemExit)
		{
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500023: Terminating JVM...");
			}
			// The JVM exits only when the caller asks for it; otherwise the method returns after
			// sending the shutdown message.
			System.exit(0);
		}
	}
	
	
	private void sendShutdownMessage(){
		Util.sendPointShutdownMessage();
	}
 
	/**
	 * Called as  a listener by reporter when Inform is down or up.
	 */
	public void notifyUpdate(String productCode,boolean available) {
		
		// the component is a listener, so ignore the update as we are down
		if (m_isShutdownRequested){
		   return;
		}
		
		/*
		 * enable or disable the reporter according to the availability.
	 	 */
		if (available){
			m_rLogger.log(4, "3500024");
		}
		else{
			m_rLogger.log(4, "3500025");
		}
		
		m_reporter.setEnable(available);
	}
	
	/**
	 * Quick shutdown, rather than the normal and more polished one.
	 */
	public void quickPointShutdown(int errorCode,String description)
	{
		m_rLogger.log(4, "3500026", new Object[]{description});
		// The error code passed on here is one of the 2000-range kill values defined above, e.g.
		// SETUP_FAILURE is 2001.
		Util.KMStop(errorCode, description, true);
	}
    
	
	public void initSync() {
		m_initSamplerThread.initSync();
	}

	/*************************************************************************/ 	 
     /*
	  * A thread that runs the init sync of the sampler.
      * The thread is a state machine; each state sets the initSamplerThreadStatus
      * field (INITIALIZING, INIT_SYNC, RUNNING_SYNC and so on).
	  */
    class InitSamplerThread extends Thread
	{
		public static final int BEFORE_INIT = 0;
		public static final int INITIALIZING = 1;
		public static final int INIT_FAILED = 2;
		public static final int INIT_SUCCEEDED = 3;
		public static final int INIT_SYNC = 4;
		public static final int RUNNING_SYNC = 5;
		public static final int INIT_SYNC_RETRY = 6;
		
		/**
		 * Status, sync-request and shutdown flags are volatile because run, initSync, shutdown and
		 * getStatus are called from different threads.
		 */
		private volatile int initSamplerThreadStatus = BEFORE_INIT;
		private volatile boolean isSyncRequested = false;
		private volatile boolean isSyncShutRequested = false;

		public void run()
		{			
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("Inside InitSamplerThread - run");
			}
			initSamplerThreadStatus = INITIALIZING;
			
			//stop if a shutdown was already requested
			if(m_isShutdownRequested){
				return;
			}
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500027: Init Sampler Thread started..");
			}
			lifeCycle = SAMPLER_STARTED_STAGE;
			try
			{
				runSync();
			}
			catch (RuntimeException re )
			{
				// catch uncaught runtime-exception 
				m_rLogger.log(1, "3500028",re );
				quickPointShutdown (
						SAMPLER_INIT_FAILURE
					  , "The Infrom/Alerts InformPoint is stopped due to an unexpected error"
					    	+ re.getMessage());
				// The status is set to INIT_FAILED only after the quick shutdown call returns.
				initSamplerThreadStatus = INIT_FAILED;
			}
		}
		
		
		/**
		 * @return the initSamplerThreadStatus
		 */
		public int getStatus() {
			return initSamplerThreadStatus;
		}

		/**
		 * initiate a new init sync
		 */
		public void initSync() {
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("Inside PointControllerManager - initSync");
			}	
			// The flag is set and notify is sent under the monitor that runSync waits on, so a
			// request that arrives between the isSyncRequested check and wait is not lost.
			synchronized (this){
				isSyncRequested = true;
				notify();
			}
		}
		
		/**
		 * The method held an outer loop. On each iteration the following occurs:
		 * [1] init sync is executing on sampler
		 * [2] thread sleeps until:
		 * 		[a] a new init sync request has arrived (isSyncRequested == true)
		 * 	  	[b] the retry timeout after a failed init sync has expired
		 * [3] finally, thread starts a new iteration (see comments)
		 * 
		 */
		public void runSync(){
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("Inside InitSamplerThread - runSync");
			}
			initSamplerThreadStatus = INITIALIZING;
			boolean activateTimeout = false;
			long startTime = Util.getI3CommonTime();
			long endTime = -1;
			String startTimeStr = new Date(startTime).toString();
			String endTimeStr = "End time: Not defined - sync is working";
			
			
			// main loop 
			while(!isSyncShutRequested){
			    boolean rc = false;
				try{
					// The request flag is cleared before the sync runs, so a request that arrives
					// during the sync sets it again and skips the following wait.
					isSyncRequested = false;
					if ( m_rLogger.finerActive() ) {
						m_rLogger.finer("3500029: The Infrom/Alerts InformPoint is about to execute init sync.");
					}
					
					IVPController.getInstance().insertHookedIVPMessage( new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.syncStartEndTime","_none_",
							"init sync start/end time","DEFAULT_OBJECT_TYPE","Sync start time: " + startTimeStr + ", " + "End time: " + endTimeStr));
					
					// INITIALIZING only on the first pass; a later pass is RUNNING_SYNC, which
					// picks the log message and the failure handling below.
					if (initSamplerThreadStatus==INITIALIZING){
						m_rLogger.log(4, "3500052");
					}else{
						m_rLogger.log(4, "3500030");
					}
					// Fire the init sync process
					rc = m_sampler.initSync();
					if (initSamplerThreadStatus==INITIALIZING){
						m_rLogger.log(4, "3500051");
					}else{
						m_rLogger.log(4, "3500031");
					}
					
				} catch (Exception e){
					m_rLogger.log(1, "3500032", e);
					rc = false;
				}
				// A failed first sync ends the loop and stops the point, while a failed later sync
				// only schedules a retry after the sync timeout.
				if (initSamplerThreadStatus==INITIALIZING){
	                if (!rc){
	                	initSamplerThreadStatus = INIT_FAILED;
	                	isSyncShutRequested = true;
	                	/*
	                	 * the initial sync has failed, so a quick point shutdown 
	                	 * has to be performed.
	                	 */
						m_rLogger.log(4, "3500033");
   						quickPointShutdown(
   								SAMPLER_INIT_FAILURE
   							, "Init Sync process has failed to initialize the nodes that has to be sampled");
	                }
	                else{
	                	initSamplerThreadStatus = INIT_SYNC;
	                	// The sentry file is created only after the first successful sync;
	                	// pointShutdown deletes it.
	                	Util.createSentryFile();	                	
	                	activateTimeout = false;
	    				m_rLogger.log(4, "3500034");
	                }
				} else{
					//RUNNING_SYNC
					/*
					 * If a later init sync has failed the thread will wait for
					 * the sync timeout and then try again to perform an init sync request.
					 * When timeout activated a message is written to the log.
					 */
					if (!rc)
					{
						activateTimeout = true;
						// The timeout is kept in milliseconds and logged in seconds, e.g. 300000
						// is logged as 300.
						m_rLogger.log(2, "3500035", new Object[]{new Long(Util.getSyncTimeout()/1000L)});
					}
					else
					{
	    				//clear timeout activation
						activateTimeout = false;			
	    				if ( m_rLogger.finerActive() ) {
	    					m_rLogger.finer("3500036: InformPoint has successfully passed the init sync.");
	    				}
					}
				}

				// A request that arrived during the sync skips the wait, so the next sync runs at
				// once.
				if (!isSyncRequested){
					synchronized (this) {
						if (activateTimeout) {
							m_rLogger.log(4, "3500037", new Object[]{new Long(Util.getSyncTimeout()/1000L)});
							endTimeStr = "init Sync Failed. No end time. Going to restart in "+ (Util.getSyncTimeout())/1000 + " seconds";
							IVPController.getInstance().insertHookedIVPMessage( new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.syncStartEndTime","_none_",
									"init sync start/end time","DEFAULT_OBJECT_TYPE","Sync start time: " + startTimeStr + ", " + "End time: " + endTimeStr));
							initSamplerThreadStatus = INIT_SYNC_RETRY;
							try {
								// This wait ends when the timeout expires or when initSync or
								// shutdown calls notify; either way the loop then runs another
								// sync unless shutdown was requested.
								wait(Util.getSyncTimeout());
							} catch (InterruptedException e) {
								m_rLogger.log(2, "3500038",e );
							}
						} else {
				    		if ( m_rLogger.finerActive() ) {
				    			m_rLogger.finer("3500039: InformPoint is going to wait until an init sync request arrives");
				    		}
				    		//Get the end time and update the XML file in IVP report 
				    		endTime = Util.getI3CommonTime();
				    		endTimeStr = new Date(endTime).toString();
				    		IVPController.getInstance().insertHookedIVPMessage( new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.syncStartEndTime","_none_",
									"init sync start/end time","DEFAULT_OBJECT_TYPE","Sync start time: " + startTimeStr + ", " + "End time: " + endTimeStr));
				    		
				    		initSamplerThreadStatus = INIT_SYNC;
        					try {
        						// This wait has no timeout, so only initSync or shutdown can wake
        						// the thread; a wakeup without either flag set still leads to
        						// another sync.
        						if (!isSyncRequested && !isSyncShutRequested) {
        							wait();
        						}
        					} catch (InterruptedException e) {
        						m_rLogger.log(2, "3500040",e );
        					}
        					//Prepare values for the next sync in order to write it to XML file 
        					startTime = Util.getI3CommonTime();
        					startTimeStr = new Date(startTime).toString();
        					endTimeStr = "End time: Not defined - sync is working";
						}
					}
				} 
				else if ( m_rLogger.finerActive() ) {
					m_rLogger.finer("3500041: Aviod waiting after init sync, since another init sync request has arrived");
				}
				
				// an init sync request has arrived or the
				// init sync delay has just expired
				initSamplerThreadStatus = RUNNING_SYNC;
				
				if ( m_rLogger.finerActive() ) {
					m_rLogger.finer("3500042: Woke up from waiting for init sync requests");
				}
			}
			m_rLogger.finer("3500043: The Inform/Alerts InformPoint has stopped waiting for initSync requests");
		}
		
		/**
		 * set the isSyncShutRequested to true which causes to stop 
		 * the continues oscillation between init sync request action 
		 * and wait actions.
		 */
		public void shutdown() {
			if ( m_rLogger.finerActive() ) {
				m_rLogger.finer("3500044: Perform notify() to initSamplerThread (runSync() method) for shutting down");
			}	
			synchronized (this){
				// Setting the flag under the monitor before notify lets a thread in either wait
				// see it on waking and leave the loop after its current pass.
				isSyncShutRequested = true;
				notify();
			}
		}


		public String getInitSamplerThreadStatusStr() {
			String initSamplerStr = "";
			switch (getInitSamplerThreadStatus()) {
			case InitSamplerThread.BEFORE_INIT:
				initSamplerStr = "InitSamplerThread is before initialize";
				break;
			case InitSamplerThread.INITIALIZING:
				initSamplerStr = "InitSamplerThread initializing for the first time";
				break;
			case InitSamplerThread.INIT_FAILED:
				initSamplerStr = "InitSamplerThread has failed";
				break;
			case InitSamplerThread.INIT_SYNC:
				initSamplerStr = "InitSamplerThread is waiting for sync requests";
				break;
			case InitSamplerThread.RUNNING_SYNC:
				initSamplerStr = "InitSamplerThread is running sync process";
				break;
			case InitSamplerThread.INIT_SYNC_RETRY:
				initSamplerStr = "InitSamplerThread has failed. it is waiting a while before retry";
				break;
			default:
				initSamplerStr = "Status not Found !!!";
				break;
			}
			return initSamplerStr;
		}
		
		
	}


		public static IVPController getIVPController(){
			return m_ivpController;
		}

		/**
		 * Returns the IVP report of the IVP controller.
		 */
		public IVPReport getIVPReport(){
			return m_ivpController.getIVPReport();
		}

		/**
		 * (non-Javadoc)
		 * @see IVPSupportable#generateIVPMessages()
		 */
		public ArrayList<IVPMessage> generateIVPMessages() {

			ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>(); 
			
			
			StringBuffer regDump = Util.getRegLogOutput();
			String installationId = Util.getPointInstallationId();
			String hostName = Util.getMyHostName();
			boolean isMainInformPoint = Util.getIsMainInformPoint();
			
			IVPMessage versionMessage = new IVPInfoMessage("com.sydalia.pulse.pulsepoint.pointController.version","_none_", 
					VERSION_DESCRIPTION,"TO_STRING_OBJECT_TYPE",VERSION); 
			IVPMessage registryMessage = new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.registryDump","_none_",
					REGISTRY_DESCRIPTION, "TO_STRING_OBJECT_TYPE",regDump.toString());
			IVPMessage installationIdMessage = new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.installationId","_none_",
					INSTALLATION_ID_DESCRIPTION, "TO_STRING_OBJECT_TYPE",installationId);
			IVPMessage hostnameMessage = new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.hostName","_none_",
					HOSTNAME_DESCRIPTION, "TO_STRING_OBJECT_TYPE",hostName);
			IVPMessage isMainInformPointMessage = new IVPInfoMessage( "com.sydalia.pulse.pulsepoint.pointController.isMainInformPoint","_none_",
					IS_MAIN_INFORM_POINT_DESCRIPTION, "TO_STRING_OBJECT_TYPE",(isMainInformPoint ?"Yes" : "No")); 
			
			retVal.add(versionMessage);
			retVal.add(registryMessage);
			retVal.add(installationIdMessage);
			retVal.add(hostnameMessage);
			retVal.add(isMainInformPointMessage);
			retVal.add(getSamplerThreadStatus());
			
			return retVal;
		}
		
		private IVPMessage getSamplerThreadStatus(){
			IVPMessage initSamplerThreadMessage;
			// In the retry state an error message is reported instead of the plain status text;
			// its delay in seconds comes from waitForFocalSleep, not from the sync timeout.
			if (m_initSamplerThread.getStatus() == InitSamplerThread.INIT_SYNC_RETRY){
				initSamplerThreadMessage = new IVPErrorMessage("com.sydalia.pulse.pulsepoint.pointController.InitSamplerThreadStatus",
						"_none_",
						"Thread InitSamplerThreadStatus sync status",
						"2420",
						"The Inform/Alerts InformPoint has been unable to get the most updated installation status.~" +
						"The InformPoint will automatically retry this action in %P1%" + " seconds." +
						"~Make sure i3 FocalPoint and Inform/Alerts FocalPoint are running without errors.",
						new Object[]{new Long(Util.waitForFocalSleep/1000L)});	
			}else{
				initSamplerThreadMessage = new IVPInfoMessage("com.sydalia.pulse.pulsepoint.pointController.InitSamplerThreadStatus",
						"_none_", 
						"Thread InitSamplerThreadStatus sync status",
						"TO_STRING_OBJECT_TYPE",
						m_initSamplerThread.getInitSamplerThreadStatusStr());
			}
			return initSamplerThreadMessage;
		}
}
