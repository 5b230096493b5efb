package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.FocalPoint.ISLogger;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.alerts.settings.integrations.mom.MomStatus;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.inform.InformController;
import com.sydalia.pulse.pulsefocal.logic.InstanceAppCache;
import com.sydalia.pulse.pulsefocal.logic.LogicController;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.XmlManager;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.scheduler.SchedulerManager;
import com.sydalia.shared.util.sentry.SentryIndication;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class  FocalController implements Controller, Runnable,
		ServerClassInterface,IVPSupportable {



	/**
	 * Free-text version string that generateIVPMessages reports verbatim as the sub-version entry.
	 */
	public static final String VERSION_DESCRIPTION = "Inform Alerts FocalPoint V8.5 Pilot (16/06/08)";// sub   version
																					// for
																					// Alerts
																					// project

	// Logger 
	public static LogServices rLogger = null;

	// Fields

	protected static PreciseServer server = null;

	protected static FocalController focalController = null;

	public static DataController dataController = null;

	public static LogicController logicController = null;

	public static InformController informController = null;

	private static QueueStatus reportsHandlerQueueStatus = null;

	private static QueueStatus actionManagerQueueStatus = null;

	private static String snmpStatus = "UP";

	private static String mailStatus = "UP";

	private static CleanerStatus cleanerThreadStatus = new CleanerStatus();

	private static Status insertionStatus = null;

	private static Status databaseAvailability = null;

	private static int snmpNumberOfRetries = 0;

	private static int mailNumberOfRetries = 0;
	
	private static final UiMessageConstants uim = new UiMessageConstants();

	// Request types
	public static final String REQUEST_TYPE_SAMPLE = "SAMPLE";

	public static final String REQUEST_TYPE_INIT = "INIT";
	
	public static final String REQUEST_TYPE_SHUTDOWN = "SHUTDOWN";

	public static final String REQUEST_TYPE_KEEPALIVE = "KEEPALIVE";
	
	// Constants for the IVP support
	public static final String IVPReportFileName = "products/pulse/pulsefocal/log/pspf_IVPReport";

	public static final int IVP_REPORT_NUM_OF_VERSIONS = 5;
	
	private static final String PSPF_IVP_SCRIPTS_FILE_NAME = "products/pulse/bin/pspf_ivp_scripts.xml"; 

	// Reserved points (DO NOT USE OR CHANGE)
	public static final String STS_RESERVED_POINT_INSTALLATION_ID = "101010";
	
	// Semaphore used to synchronyze all topologies with the map 
	public static SemaphoreWrapper HDSemaphore = new SemaphoreWrapper("Heat Diagaram Semaphore");
	

	// Methods
	
	/**
	 * Initializes the service.
	 * 
	 * @throws PssException
	 */
	public void init() throws PssException {

		// Order matters: the logger must exist before checkFocalUp logs, the status objects before
		// the controllers report status, and the controllers before the listener starts taking
		// requests.
		try {
			// The static reference is set first because initListener registers it with the IVP
			// controller.
			focalController = this;
			// Init the logger
			boolean succeedFocalUpCheck = true;
			rLogger = LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP",true);
			
			// Check if the focal is already up
			try {
				// The first check may fail before Util.pulseInit has run, since it uses
				// Util.communicationTimeout; on failure it is logged and retried after init.
				checkFocalUp();
			} catch (Exception e) {
				rLogger.log(3,"3555000",e);
				succeedFocalUpCheck = false;
			}
			
			Util.pulseInit();
			
			if (!succeedFocalUpCheck){
				// Second attempt after Util.pulseInit; this time an exception is not caught here
				// and aborts init through the outer catch.
				checkFocalUp();
			}

			// Init the Status variable
			initAvailabilityStatus();

			// Init the other related controllers first
			dataController = new DataController();
			dataController.init();
			// Refresh the instance/application cache
			InstanceAppCache.getInstance().updateInstanceAppCache();
			// InstanceAppCache is refreshed after the DataController is up and before the logic
			// controller is created.
			logicController = new LogicController();
			logicController.init();
			informController = new InformController();
			informController.init();
			
			// Init the listener
			initListener();
			
			// Start the self monitoring Alerts process
			SentryIndication ind = new SentryIndication("pulse", "PF", "FP");
			ind.useStuckRecovery("pspf_focal");
			ind.create();      
			
			
			// Activate the first time sync request. 
			SYNCManager sync = new SYNCManager();
			try {
				// Both sync requests are sent in order; a PssException on the first skips the
				// second and is only logged at finer level, so init continues.
				sync.activate("<root name=\"FOCAL\"><request id=\"4000\" desc=\"perform point init sync\"/></root>");
				sync.activate("<root name=\"FOCAL\"><request id=\"4004\" desc=\"perform point downtime sync\"/></root>");
			} catch (PssException e) {
				if (rLogger.finerActive()) rLogger.finer("Unable to complete Inform/Alerts sync process.");
			}
			
			Util.initGuiUrlPrefix();
		} catch (Exception ex) {
			rLogger.log(3,"3555001",ex);
			// Any failure in init is wrapped into a single PssException; run() then logs it and
			// exits the JVM.
			throw new PssException(67667,
					"FocalController:init Error - initializing Alerts FocalPoint",
					ex);
		}
	}

	/**
	 * Shutdown all the elements inside focalpoint.
	 */
	public static void shutdown() {
		// Called from main with "stop" in a fresh JVM as well; there the statics are null so only
		// the log line and print run, and rLogger being null ends in a swallowed exception.
		try{
			
			rLogger.log(3,"3555002"); 
			
			System.out.println("Focal Point is Shutting down.");
			// Stop the listeners
			if (server != null) {
				server.stopListeners();
			}
			
			// Set all the Status which depends on the focal point controller to
			// DOWN
			if (actionManagerQueueStatus != null) {
				// Statuses are marked failing with time 0 before the queues stop, so
				// getFocalKeepAlive and the getHandle checks report not ready during shutdown.
				actionManagerQueueStatus.updateStatus("QUEUE_FULL", 0);
			}
			if (reportsHandlerQueueStatus != null) {
				reportsHandlerQueueStatus.updateStatus("QUEUE_FULL", 0);
			}
			if (databaseAvailability != null) {
				databaseAvailability.updateStatus("DOWN", 0);
			}
			if (insertionStatus != null) {
				insertionStatus.updateStatus("FAIL", 0);
			}
			
			// Shut down the work queues before the elements using them
			if (logicController != null) {
				LogicController.getReportsHandler().shutdown();
			}
			if (logicController != null) {
				LogicController.getActionManager().shutdown();
			}
			if (dataController != null) {
				dataController.shutdown();
			}
			if (informController != null) {
				InformController.pointsManager.shutDown();
			}
			rLogger.log(4,"3555037");
			
		} catch (Exception e){
			// Any exception aborts the remaining shutdown steps; it is logged and not rethrown.
			rLogger.log(2,"3555003",e);

		}
	}
	
	/**
	 * Initialize the status data members.
	 * 
	 * @throws PssException
	 */
	protected void initAvailabilityStatus() throws PssException {
		// The third argument is the fatal downtime for each status, read from Util, so
		// Util.pulseInit must have run first.
		databaseAvailability = new Status("UP", "DOWN", Util.fatalDBAvailability);
		insertionStatus = new Status("SUCCESS", "FAIL", Util.fatalInsertionStatus);
		reportsHandlerQueueStatus = new QueueStatus(Util.fatalReportsQueueDowntime);
		actionManagerQueueStatus = new QueueStatus(Util.fatalActionsQueueDowntime);
	}

	/**
	 * Initializes the listener.
	 * 
	 * @throws PssException
	 */
	protected void initListener() throws PssException {
		try {

				// Create a server from the factory
				server = new PreciseServer("PF");
				// Start the listener
				server.startListeners();
				
				// Init the logger of class
				Logger.init();
				
				// Add focal controller to the IVP controller
				IVPController.getInstance().addManager(focalController);
				IVPController.loadIVPScriptsXmlFile(PSPF_IVP_SCRIPTS_FILE_NAME);
				IVPController.ivpServSetEnabled(true);
				// IVP reports are saved to the given file, keeping IVP_REPORT_NUM_OF_VERSIONS (5)
				// versions.
				IVPController.activateSaveOnIVPRequest(IVPReportFileName, IVP_REPORT_NUM_OF_VERSIONS);
	            
	            // Start the scheduler
	            SchedulerManager.startScheduler("PF");


		} catch (Exception ex) {
			// The cause is not logged here; it is carried in the PssException for init to log.
			rLogger.log(3,"3555004");
			throw new PssException(67666, "FocalController:initListener", ex);
		}
	}

	/**
	 * @return the reportsHandlerQueueStatus Value.
	 */
	public static String getReportsHandlerQueueStatus() {
		// Throws NullPointerException if called before initAvailabilityStatus; the same holds for
		// every status getter and setter below.
		return reportsHandlerQueueStatus.getStatus();
	}

	/**
	 * @param reportsHandlerQueueStatusParam
	 *            The reportsHandlerQueueStatus to set.
	 */
	public static void setReportsHandlerQueueStatus(
			String reportsHandlerQueueStatusParam) {
		reportsHandlerQueueStatus.updateStatus(reportsHandlerQueueStatusParam,
				System.currentTimeMillis());
		// On the first QUEUE_FULL error start the fatal check thread
		if (reportsHandlerQueueStatusParam == "QUEUE_FULL"
				&& reportsHandlerQueueStatus.isFirstError()) {
			try {
				rLogger.log(3,"3555005");
				LogicController.startCheckFatal();
			} catch (Exception ex) {
					rLogger.log(3,"3555006",ex);

			}
		}
	}

	/**
	 * @return True if the downtime of actionsMTQ queue exceeded the fatalDowntime. 
	 */
	public static boolean isFirstFatalActionManagerQueue(){
		return actionManagerQueueStatus.isFirstFatal();
	}
	
	/**
	 * @return True if the downtime of reportsHandlerQueue queue exceeded the fatalDowntime. 
	 */
	public static boolean isFirstFatalReportsHandlerQueue(){
		return reportsHandlerQueueStatus.isFirstFatal();
	}

	/**
	 * Set the First fatal status for reportsHandlerQueue
	 * @param firstFatal - The new first fatal flag for the reportsHandlerQueue
	 */
	public static void setFirstFatalReportsHandlerQueue(boolean firstFatal) {
		 reportsHandlerQueueStatus.setFirstFatal(firstFatal);
	}

	/**
	 * Set the First fatal status for actionManagerQueue
	 * @param firstFatal - The new first fatal flag for the actionManagerQueue
	 */
	public static void setFirstFatalActionManagerQueue(boolean firstFatal) {
		 actionManagerQueueStatus.setFirstFatal(firstFatal);
	}
	
	/**
	 * @return the actionManagerQueueStatus Value.
	 */
	public static String getActionManagerQueueStatus() {
		return actionManagerQueueStatus.getStatus();
	}

	/**
	 * @param actionManagerQueueStatusParam
	 *            The actionManagerQueueStatus to set.
	 */
	public static void setActionManagerQueueStatus(
			String actionManagerQueueStatusParam) {
		actionManagerQueueStatus.updateStatus(actionManagerQueueStatusParam,
				System.currentTimeMillis());
		// On the first QUEUE_FULL error start the fatal check thread
		if (actionManagerQueueStatusParam == "QUEUE_FULL"
				&& actionManagerQueueStatus.isFirstError()) {
			try {
				rLogger.log(3,"3555007");
				LogicController.startCheckFatal();
			} catch (Exception ex) {
				rLogger.log(3,"3555008",ex);
			}
		}
	}

	/**
	 * @return the snmpStatus Value.
	 */
	public synchronized static String getSnmpStatus() {
		return snmpStatus;
	}

	/**
	 * @param snmpStatusParam
	 *            The snmpStatus to set.
	 */
	public synchronized static void setSnmpStatus(String snmpStatusParam) {
		snmpStatus = snmpStatusParam;
	}

	/**
	 * @return the mailStatus Value.
	 */
	public synchronized static String getMailStatus() {
		return mailStatus;
	}

	/**
	 * @param mailStatusParam
	 *            The mailStatus to set.
	 */
	public synchronized static void setMailStatus(String mailStatusParam) {
		mailStatus = mailStatusParam;
	}

	/**
	 * The getter method for insertion status.
	 * 
	 * @return Insertion status.
	 */
	public static String getInsertionStatus() {
		return insertionStatus.getStatus();
	}
	
	/**
	 * The setter method for insertion status.
	 * 
	 * @param insertionStatusParam
	 *            - the status we recieved.
	 */
	public static void setInsertionStatus(String insertionStatusParam) {
		insertionStatus.updateStatus(insertionStatusParam,
				System.currentTimeMillis());
		// On the first FAIL error start the DB check in the DataController
		if (insertionStatusParam == "FAIL" && insertionStatus.isFirstError()) {
			try {
				rLogger.log(3,"3555009");
				DataController.startDBCheck();
			} catch (Exception ex) {
				rLogger.log(4,"3555010",ex);
			}
		}
	}

	/**
	 * @return True if the downtime of insertion exceeded the fatalDowntime parameter. 
	 */
	public static boolean isFirstInsertionStatusFatal(){
		return insertionStatus.isFirstFatal();
	}

	/**
	 * @return True if the downtime of DB availability exceeded the fatalDowntime parameter. 
	 */
	public static boolean isFirstDBAvailabilityFatal(){
		return databaseAvailability.isFirstFatal();
	}

	/**
	 * @return the dbStatus Value.
	 */
	public static String getDbStatus() {
		return databaseAvailability.getStatus();
	}

	/**
	 * @param dbStatusParam
	 *            The DBStatus to set. On the first "DOWN" error we start the
	 *            DB check in the data controller.
	 */
	public static void setDbStatus(String dbStatusParam) {

		databaseAvailability.updateStatus(dbStatusParam, System
				.currentTimeMillis());
		// On the first DOWN error start the DB check in the DataController
		if (dbStatusParam == "DOWN" && databaseAvailability.isFirstError()) {
			try {
				rLogger.log(3,"3555011");
				DataController.startDBCheck();
			} catch (Exception ex) {
				rLogger.log(3,"3555012",ex);
			}
		}
	}

	/**
	 * @return the mailNumberOfRetries Value.
	 */
	public synchronized static int getMailNumberOfRetries() {
		return mailNumberOfRetries;
	}

	/**
	 * The setter method for mailNumberOfRetries.
	 * 
	 * @param mailNumberOfRetriesParam
	 *            - the new number of mailNumberOfRetries.
	 */
	public synchronized static void setMailNumberOfRetries(
			int mailNumberOfRetriesParam) {
		mailNumberOfRetries = mailNumberOfRetriesParam;
	}

	/**
	 * The getter method for snmpNumberOfRetriesParam.
	 * 
	 * @return snmpNumberOfRetries.
	 */
	public synchronized static int getSnmpNumberOfRetries() {
		return snmpNumberOfRetries;
	}

	/**
	 * The setter method for setSnmpNumberOfRetriesParam.
	 * 
	 * @param snmpNumberOfRetriesParam - the new number of snmpNumberOfRetries.
	 */
	public synchronized static void setSnmpNumberOfRetries(
			int snmpNumberOfRetriesParam) {
		snmpNumberOfRetries = snmpNumberOfRetriesParam;
	}

	/**
	 * Returns true if and only if the DB is up and the insertion succeeds.
	 * 
	 * @return true if and only if the DB is up and the insertion succeeds.
	 */
	public synchronized static boolean getHandleSiteMapStatus() {
		// Depends on both Status objects returning the same interned literals they were built with
		// in initAvailabilityStatus; a status holding an equal but distinct string reads as false.
		if (getDbStatus() == "UP" && getInsertionStatus() == "SUCCESS") {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if and only if the request type is handled by the Focal
	 * point
	 * 
	 * @param requestType
	 *            - The type of the request.
	 * @return true if and only if the request type is handled by the Focal
	 *         point.
	 */
	public synchronized static boolean getHandlePointStatus(String requestType) {
		// Shutdown and keepalive are always answered, whatever the DB or queue state, so the point
		// can still be stopped or probed during an outage.
		if (requestType == REQUEST_TYPE_SHUTDOWN || requestType == REQUEST_TYPE_KEEPALIVE) {
			return true;
		}

		// Requests are matched by reference to these constants, so a requestType parsed from input
		// is matched only if it is the same interned string; anything else falls through to the DB
		// check.
		if (requestType == REQUEST_TYPE_SAMPLE) {

			// Samples go to the reports queue, so they are accepted only while that queue is
			// available, even when the DB is up.
			if (getReportsHandlerQueueStatus() == "QUEUE_AVAILABLE") {
				return true;
			}
			return false;

		}

		// For all other point operations we check only the DB Status
		if (getDbStatus() == "UP") {
			return true;
		}
		return false;

	}

	/**
	 * Returns true if and only if the database is available for GUI requests.
	 * 
	 * @return true if and only if the database status is UP.
	 */
	public synchronized static boolean getHandleGUIStatus() {

		if (databaseAvailability.getStatus() == "UP") {
			return true;
		}
		return false;

	}

	/**
	 * Main method.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {

			// A single argument other than "stop" does nothing; any other argument count starts
			// the FocalPoint.
			if (args.length == 1) {

				if (args[0].equalsIgnoreCase("stop")) {
					try{
						shutdown();
					}catch (Exception e)
					{
					}
				
				}
			} else {
				// Must be set before logging and config are initialised.
				System.setProperty("PRECISE_JVM", "PFFP");
				String separator = System.getProperty("file.separator");
				// set outLog
				ProductJavaLog.setOutLogPath("logs/alerts.focalpoint.out");
	            // Builds a path like "./products/pulse/pulsefocal/" using the platform separator.
	            FocalPointConfig.initialize(".". concat(separator).concat("products").concat(separator).concat("pulse").concat(separator).concat("pulsefocal").concat(separator));
				ISLogger.initialize();
				
				focalController = new FocalController();

				// Init and start the logger
				activateLogger();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runnable the main method.
	 */
	public void run() {
		// Runs in the thread started by activateLogger, so all logging inside init runs within the
		// logging thread group.
		JvmUtil.announceJVMUp("Inform/Alerts FocalPoint on "+Util.getMyHostName());
		try {
			//	Init all the fields
			focalController.init();
		} catch (Exception ex) {
			rLogger.log(3,"3555013");
			// Any failure in init ends the JVM, with exit code 0.
			System.exit(0);
		}
	}

	/*****************************************************************
	 * This method checks the focal point status.
	 * 
	 * @return the focal point status.
	 *****************************************************************/
	public static boolean getFocalKeepAlive() {
		// The point counts as alive only when the DB is up, inserts succeed and the reports queue
		// is available; a full action manager queue does not affect this.
		return getDbStatus() == "UP"
				&& getInsertionStatus() == "SUCCESS"
				&& getReportsHandlerQueueStatus() == "QUEUE_AVAILABLE";
	}

	/**
	 * Sets the cleaner thread status.
	 * 
	 * @param newStatus
	 */
	public static void setCleanerThreadStatus(int newStatus) {
		cleanerThreadStatus.setStatus(newStatus, null, null);
	}

	/**
	 * Sets the cleaner thread status with a message.
	 * @param newStatus
	 * @param msg
	 */
	public static void setCleanerThreadStatus(int newStatus, String msg) {
		cleanerThreadStatus.setStatus(newStatus, msg, null);
	}

	/**
	 * Set status by new status, message,
	 * and exception.
	 * @param newStatus
	 * @param msg
	 * @param e
	 */
	public static void setCleanerThreadStatus(int newStatus, String msg, Throwable e) {
		cleanerThreadStatus.setStatus(newStatus, msg, e);
	}
	
	/**
	 * Init the CleanerThreadStatus.
	 */
	public static void initCleanerThreadStatus(){
		cleanerThreadStatus.init();
	}

	/**
	 * Set the start time of CleanerThreadStatus by exact current time.
	 */
	public static void setCleanerThreadStartTime() {
		cleanerThreadStatus.setStartTime();
	}
	
	/**
	 * Set the end time of CleanerThreadEnd by exact current time.
	 */
	public static void setCleanerThreadEndTime() {
		cleanerThreadStatus.setEndTime();
	}

	/**
	 * <pre>
	 * Checks to see if the cleaner thread is working
	 * 
	 * input: none
	 * output: none
	 * return value: true if the thread is working at the moment
	 * 				otherwise, false
	 * </pre>
	 */
	public static boolean isCleanerThreadWorking(){
		return cleanerThreadStatus.isCleanerThreadWorking();
	}
	
	/**
	 * Update the cleaner result by calling the updateCleanerResult
	 * method of the field cleanerThreadStatus which is a CleanerStatus  object.
	 */
	public static void updateCleanerResult(){
		cleanerThreadStatus.updateCleanerResult();
	}
	
	/**
	 * Starts the controller thread inside a logging thread group.
	 */
	protected static void activateLogger() {
		try {
			// Create a new thread group with the Log extension thread group
			String productLogFile = "alerts.focalpoint";
			String productCode = "PF";
			String installationCode = "FP";

			ThreadGroup pssThreadGroup = new LogThreadGroupExtension(
					productLogFile, productCode, installationCode, null, null);

			// The controller runs in a new thread inside the logging group, and main returns once
			// it has started.
			new Thread(pssThreadGroup, focalController).start();
		} catch (Exception ex) {
			System.err.println("Can't Init logger, exit program");
			System.exit(0);
		}
	}
	
	/**
	 * Check if the FocalController is already up, and exit if it is.
	 * @throws Exception 
	 */
	protected void checkFocalUp() throws Exception {

			// A reply from the product port means another FocalPoint already answers there, so
			// this process exits.
			try {

			if (rLogger.finerActive()) rLogger.finer("3555014: Test whether Inform/Alerts FocalPoint is already up");
			
			String statusXml = "<?xml version='1.0'?><root name='SCM'><request id='3000'/></root>";	
			ByteArrayInputStream input = new ByteArrayInputStream(statusXml.getBytes("UTF-8"));
			ClientData cld = new ClientData(input);
			PortsData pd = new PortsData();
			// Port assigned to the "PF" product; the request goes to the local bind address.
			int PFport = pd.getProductPort("PF");
			
			ClientRequestor clr = new ClientRequestor("pu-focal", SiteConfigParms.getLocalBindAddress(),
					PFport);
			clr.setTimeout(Util.communicationTimeout);
			
			cld = clr.sendAndReceive(cld);

			rLogger.log(2,"3555015");
			// Reached only when sendAndReceive returned, meaning the port answered.
			System.exit(0);
			
		} catch (CommunicationConnectException e){
			// Nothing listens on the port, so no other FocalPoint is up
		} catch (CommunicationException e) {
			// A timeout or other communication error is only logged and startup continues; only a
			// successful reply exits the process.
			if(e.isInterrupted())
			{
				// The timeout is logged in seconds; for example 30000 ms is logged as 30.
				rLogger.log(2,"3555016", new Object[]{new Long(Util.communicationTimeout / 1000)}, e);
			}else
			{
				rLogger.log(2,"3555017", e);
			}
		}  	
				
	}
	

	/**
	 * Each request received by the listener is handled by a new XmlManager.
	 */
	public void serverClassFunction(ServerClassDataInterface data)
			throws Exception {
		new XmlManager().run(data);
	}
	
	/**
	 * Blocks until the semaphore is granted; acquire and release calls must pair up per requester.
	 */
	public static void acquireHDLock(String requester) throws  InterruptedException {
		HDSemaphore.acquire(requester);
	}

	public static void releaseHDLock(String requester) {
		HDSemaphore.release(requester);
	}
	
	public static void setEnableHDLock(boolean enabled) {
		HDSemaphore.setEnabled(enabled);
	}
	
	public static void IVPGetHDSemaphoreStatus(ArrayList<IVPMessage> messages) {
		HDSemaphore.getIVPStatus(messages);
	}
	
	
	public ArrayList<IVPMessage> generateIVPMessages(){
		ArrayList<IVPMessage> messages = new ArrayList<IVPMessage>();
		IVPMessage ivpMessage;
		
		ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.version","_none_",
				"Alerts/Focal sub version","TO_STRING_OBJECT_TYPE",VERSION_DESCRIPTION);
		messages.add(ivpMessage);
		
		// mailStatus and snmpStatus are read here without the synchronized accessors.
		if (mailStatus.equals("DOWN"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.mailStatus","_none_","The last mail delivery operation status as appear at the Focalcontroller","2210",
					"Could not perform the last mail delivery action.",null,null,"TO_STRING_OBJECT_TYPE",mailStatus);
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.mailStatus","_none_","The last mail delivery operation status as appear at the Focalcontroller",
					"TO_STRING_OBJECT_TYPE",mailStatus);
		}
		messages.add(ivpMessage);
		
		if (snmpStatus.equals("DOWN"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.SNMPStatus","_none_","The last SNMP trap operation status as appear at the Focalcontroller","2211",
					"Could not perform the last SNMP trap action",null,null,"TO_STRING_OBJECT_TYPE",snmpStatus);
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.SNMPStatus","_none_","The last SNMP trap operation status as appear at the Focalcontroller",
					"TO_STRING_OBJECT_TYPE",snmpStatus);
		}
		messages.add(ivpMessage);
		
		//if MOM is running
		if(Util.pulseRunMom) {
			// Requires that the logic controller and its action manager exist; called only when
			// MOM integration is on.
			MomIntegrationManager momManager = LogicController.actionManager.getMim();
			//MOM registration status
			int momRegistrationStatus = momManager.getRegistrationStatus();
			messages.add(this._momIvpHelper(momRegistrationStatus, "The MOM registration status.", "Registration", 2280));
			//alert insertion into MOM status
			int momInsertionStatus = momManager.getInsertionStatus();
			messages.add(this._momIvpHelper(momInsertionStatus, "The MOM alert insertion status.", "Insertion", 2285));
		}
		
		if (databaseAvailability.getStatus().equals("DOWN"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.DBStatus","_none_","The DB status as appear at the Focalcontroller","2212",
					"The database status is Down due to failures.~Make sure the Inform/Alerts database and its Listener agents are up.",null,null,"TO_STRING_OBJECT_TYPE",
					databaseAvailability.getStatus());
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.DBStatus","_none_","The DB status as appear at the Focalcontroller","TO_STRING_OBJECT_TYPE",
					databaseAvailability.getStatus());
		}
		messages.add(ivpMessage);
		
		if (insertionStatus.getStatus().equals("FAIL"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.insertion","_none_","The sample report insertion status as appear at the Focalcontroller","2213",
					"The sample insertion operation failed to insert data into the Inform/Alerts database.~For details, check the Inform/Alerts FocalPoint log file.",null,null,"TO_STRING_OBJECT_TYPE",
					insertionStatus.getStatus());
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.insertion","_none_","The sample report insertion status as appear at the Focalcontroller","TO_STRING_OBJECT_TYPE",
					insertionStatus.getStatus());
		}
		messages.add(ivpMessage);
		
		if (reportsHandlerQueueStatus.getStatus().equals("QUEUE_FULL"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.reportsMTQStatus","_none_","The reportsHandlerQueue status as appear at the Focalcontroller","2215",
					"The sample insertion queue is full.~Possible reasons: database failure, insertion operation failure, or database performance problems." ,
					null,null,"TO_STRING_OBJECT_TYPE",reportsHandlerQueueStatus.getStatus());
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.reportsMTQStatus","_none_","The reportsHandlerQueue status as appear at the Focalcontroller","TO_STRING_OBJECT_TYPE",
					reportsHandlerQueueStatus.getStatus());
		}
		messages.add(ivpMessage);
		
		if (actionManagerQueueStatus.getStatus().equals("QUEUE_FULL"))
		{
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.actionsMTQStatus","_none_","The actionManagerQueue status as appear at the Focalcontroller","2216",
					"The action manager queue is full, possibly due to heavy load during an action operation." ,
					null,null,"TO_STRING_OBJECT_TYPE",actionManagerQueueStatus.getStatus());
		}else
		{
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.actionsMTQStatus","_none_","The actionManagerQueue status as appear at the Focalcontroller","TO_STRING_OBJECT_TYPE",
					actionManagerQueueStatus.getStatus());
		}
		messages.add(ivpMessage);
		
		// List the points map held in the FocalPoint's memory
		ivpMessage = new IVPInfoMessage( "com.sydalia.pulse.pulsefocal.inform.pointsManager.pointsMap","_none_",
				"The current points map in the FocalPoint's memory","TO_STRING_OBJECT_TYPE"
				,InformController.pointsManager.getIVP());
		messages.add(ivpMessage);
		
		// Check if db index exist on samples table
		messages.add(this.IVPcheckDBIndexStatus());
		
		Properties properties = new Properties();
		// cleanAlertParameter is a count of hours held as a string; for example "50" shows as 2
		// days 2 hours. A non-numeric value throws NumberFormatException and the whole IVP report
		// fails.
		properties.setProperty("clean-alert-parameter (history size)",Util.cleanAlertParameter+" Hours ("+(Long.parseLong(Util.cleanAlertParameter)/24)+
				" days "+(Long.parseLong(Util.cleanAlertParameter)%24)+" hours)");
		properties.setProperty("cleaner-enabled",new Boolean(Util.cleanerEnabled).toString());
		// Milliseconds from midnight shown as hours:minutes; for example 9000000 ms shows as 2:30.
		// Minutes are not zero-padded.
		properties.setProperty("cleaner-start-time-from-midnight",Util.cleanerStartTime+" ms ("+(Util.cleanerStartTime/1000/60/60)
				+":"+(Util.cleanerStartTime/1000/60%60)+" hours)");
		// Interval in milliseconds shown in whole hours; for example 5400000 shows as 1 Hours.
		properties.setProperty("clean-interval",Util.cleanInterval+" ("+(Util.cleanInterval/1000/60/60)+" Hours)");
		
		ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.cleaner.cleanerSetup","_none_","The Cleaner setup",
				"DEFAULT_OBJECT_TYPE",properties);
		messages.add(ivpMessage);
		
		IVPGetHDSemaphoreStatus(messages);
		
		// IVP report for the Cleaner 
		IVPGetCleanerThreadStatus(messages);
		
		// IVP report for the Synchronizer
		IVPGetSyncOnTablesStatus(messages);

		
		return messages;
	}
	
	/**
	 * Map MomStatus groups to IVP messages.
	 * 
	 * @param status the MOM current status
	 * @param momIvpDescription the current MOM status description
	 * @param ivpKey the IVP unique key for the current entry by group
	 * @param ivpBaseId the IVP base id for the xml entry by group
	 */
	private IVPMessage _momIvpHelper(int status, String momIvpDescription, String ivpKey, int ivpBaseId){
		IVPMessage ivpMessage;
		
		// Status groups: 0 not integrated, 1 integrated, 100 communication failure, 200
		// configuration failure; any other group is reported as a general failure with the base
		// id.
		switch (MomStatus.getStatusGroup(status)) {
		case 0:
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.MOMStatus",ivpKey,momIvpDescription,"TO_STRING_OBJECT_TYPE","Inform Alerts is not integrated with MOM server.");
			break;
		case 1:
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.MOMStatus",ivpKey,momIvpDescription,"TO_STRING_OBJECT_TYPE","Inform Alerts is integrated with MOM server successfully.");
			break;
		case 100:
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.MOMStatus",ivpKey,momIvpDescription,String.valueOf(ivpBaseId),
					"Communication failure with MOM server.",null,null, "TO_STRING_OBJECT_TYPE","Communication failure with MOM server.");
			break;
		case 200:
			// The message id offset depends on the specific configuration failure
			int messageId = ivpBaseId;
			if (status == 201)
				messageId = ivpBaseId + 2;
			else if (status == 202)
				messageId = ivpBaseId + 3;
			else if (status == 203)
				messageId = ivpBaseId + 1;
			else
				messageId = ivpBaseId + 4;
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.MOMStatus",ivpKey,momIvpDescription,String.valueOf(messageId),
					"Failure in configuring Inform Alerts as a MOM product connector.",null,null, "TO_STRING_OBJECT_TYPE","Failure in configuring Inform Alerts as a MOM product connector.");
			break;
		default:
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.MOMStatus",ivpKey,momIvpDescription,
					String.valueOf(ivpBaseId),"General failure communicating with MOM server.",
					null,null, "TO_STRING_OBJECT_TYPE","General failure communicating with MOM server.");
			break;
		}
		
		return ivpMessage;
	}
	
	
	/**
	 * Checks a database index status.all indexes must defined on ALERTS_SAMPLES table
	 * 
	 * @return returns an IVP Message
	 */
	public IVPMessage IVPcheckDBIndexStatus()
	{
		// The status cannot be determined while the cleaner is running
		if (isCleanerThreadWorking()){
			return new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.cleaner.definedIndex","_none_","Checks indexes are defined on ALERTS_SAMPLES table",
					"TO_STRING_OBJECT_TYPE","Cleaner is currently running. status cannot be determined.");
		}
		
		// If the DB is considered down, skip the check and return an info message.
		if (getDbStatus() == "DOWN") 
		{
			return new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.cleaner.definedIndex","_none_","Checks indexes are defined on ALERTS_SAMPLES table",
					"TO_STRING_OBJECT_TYPE","DB is considered as down by the Alerts FocalPoint. Couldn't check index status",true);
		}
		
		// The index check itself queries the database, which is why it is skipped while the
		// cleaner runs or the DB is down.
		RequestHandler BL = new RequestHandler();
		return BL.IVPcheckDBIndexStatus();
	}
	
	/**
	 * retrieves the Cleaner thread status (start time, end time, duration, number of sequential failure and status).
	 * 
	 * <pre> input: messages
	 * output: messages
	 * return type: none
	 * </pre>
	 */
	private void IVPGetCleanerThreadStatus(ArrayList<IVPMessage> messages)
	{
		
		Properties properties = new Properties();
		IVPMessage ivpMessage;
		
		if (isCleanerThreadWorking()){
			long start = cleanerThreadStatus.getStartTime();
			String msg = "Cleaner is currently running. Cleaner has started it's run at "+new Date(start).toString();
			properties.setProperty("Cleaner Thread Start Time",new Date(start).toString()+ " ("+ start+")");
			properties.setProperty("Cleaner Thread End Time","?"); 
			properties.setProperty("Status:",msg);
			properties.setProperty("Cleaner Thread Duration Time","?"); 
			properties.setProperty("Cleaner Thread State","WORKING");
			properties.setProperty("Number of sequential failures",cleanerThreadStatus.getSequentialFailureCounter()+"");
			IVPMessage ivpMessage1 = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.cleaner.cleanerStatus","_none_",
					"Status of CleanerThreadStatus thread\nThe nuber of seqential failures indicates how many times the cleaner hasn't finished its cleaning work","DEFAULT_OBJECT_TYPE"
					,properties);
			messages.add(ivpMessage1);
		}
		else{
			long start = cleanerThreadStatus.getStartTime();
			long end = cleanerThreadStatus.getEndTime();
			// If the cleaner has never run, start is 0 and the dates show the epoch; if it is now
			// sleeping after a run, duration is that last run's length.
			long duration = end-start;
			String state;
			
			if (start==0)
				state = "SLEEPING - HAVE NOT RUN SINCE STARTUP";
			else
				state = "SLEEPING";
			
			properties.setProperty("Cleaner Thread Start Time",new Date(start).toString()+ " ("+ start+")");
			properties.setProperty("Cleaner Thread End Time",new Date(end).toString()+ " ("+ end+")"); 
			// Milliseconds split into minutes and seconds; for example 125000 ms shows as 2
			// minutes 5 seconds.
			properties.setProperty("Cleaner Thread Duration Time",duration + "ms ("+ (duration/60000)+" minutes "+(duration%60000)/1000+" seconds)"); 
			properties.setProperty("Cleaner Thread State",state);
			properties.setProperty("Number of sequential failures",cleanerThreadStatus.getSequentialFailureCounter()+"");
			boolean isError = false;
			if (cleanerThreadStatus.isErrorStatus()){
				properties.setProperty("Error:",cleanerThreadStatus.getFailureReason());
				isError = true;
			}
			ivpMessage = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.cleaner.cleanerStatus","_none_",
					"Status of CleanerThreadStatus thread\nThe nuber of seqential failures indicates how many times the cleaner hasn't finished its cleaning work","DEFAULT_OBJECT_TYPE"
					,properties,isError);
			messages.add(ivpMessage);
		}
		// The error entry is added in addition to the status entry, whether or not the cleaner is
		// currently working.
		if (cleanerThreadStatus.isErrorStatus()){
			ivpMessage = new IVPErrorMessage("com.sydalia.pulse.pulsefocal.control.cleaner.cleanerFailure","_none_",
					"Status of CleanerThreadStatus thread\nThe nuber of seqential failures indicates how many times the cleaner hasn't finished its cleaning work",
					"2222","Error in the clean process of old alerts samples history:~%P1%",cleanerThreadStatus.isErrorStatus() ?new Object[]{cleanerThreadStatus.getFailureReason()}:null,
							null,"TO_STRING_OBJECT_TYPE",cleanerThreadStatus.getFailureReason());
			messages.add(ivpMessage);
		}
	}
	
	
	/**
	 * retrieves the Infra sync requests status (current and max simultaneous requests, last request times and duration, total requests).
	 * 
	 * <pre> input: messages 
	 * output: messages 
	 * return type: none
	 * </pre>
	 */
	private void IVPGetSyncOnTablesStatus(ArrayList<IVPMessage> messages)
	{
		// Threshold for the IVP internal error; only the current count is tested, not the
		// historical maximum.
		final int MAX_SYNC_REQUESTS_ALLOWED_SIMULTANIOUS = 7;

		int requestsNumber = SYNCManager.getSyncRequestsThreadCounter();
		int maxRequestsNumber = SYNCManager.getMaxSyncRequestsThreadCounter();
		long startTime = SYNCManager.getStartTime();
		long endTime = SYNCManager.getEndTime();
		// When start and end times are equal the sync is still running, as described in the
		// message text below.
		long duration = endTime-startTime;
		long total = SYNCManager.getTotalSyncRequestsThreadCounter();
		Properties properties = new Properties();
		properties.setProperty("Max Infra sync requests occurred simultaniously",maxRequestsNumber+"");
		properties.setProperty("Current running Infra sync requests simultaniously",requestsNumber+"");
		properties.setProperty("Last request run dureation", duration+"ms ("+ (duration/60000)+" minutes "+(duration%60000)/1000+" seconds)");
		properties.setProperty("Last request starting time",new Date(startTime).toString());
		properties.setProperty("Last request ending time",new Date(endTime).toString());
		properties.setProperty("Max Infa Sync request expected to run simultaniously",MAX_SYNC_REQUESTS_ALLOWED_SIMULTANIOUS+"");
		properties.setProperty("Total Infa Sync requests performed from startup",total+"");
		boolean isInternalError = false;
		// Flagged only when strictly above 7; exactly 7 running requests does not raise the error.
		if (requestsNumber > MAX_SYNC_REQUESTS_ALLOWED_SIMULTANIOUS)
			isInternalError = true;
		IVPMessage msg = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.syncManager.InfraTablesSyncRequests","_none_",
				"Checks the current number of infra sync requests running simultaneously.\n" +
				"The specified max request number expected is speculated by the number of tables Alerts is mapped on.\n" +
				"In case the last time and start time are the same means the sync is currently working.\n" +
				"The number of total requests counts all the requests since startup of the FocalPoint\n"+
				"IVP internal error is raised when the current number" +
				" of sync requests from Infra to Alerts have reached the max number allowed-"+MAX_SYNC_REQUESTS_ALLOWED_SIMULTANIOUS+".\n" +
				"The state of high current running sync requests isn't expected to last (as well in massive installer changes) for long time.\n" +
				"That is the reason the current number of requests raise the internal IVP error and not max requests simultaniously which occured in the history \n" +
				"In case of internal error we should check for leak in our created threads or the calling thread of Infra, which are not finished",
				"DEFAULT_OBJECT_TYPE"
				,properties,isInternalError);
		messages.add(msg);
		
	}

	/**
	 * @return the uim
	 */
	public static UiMessageConstants getUiMessageConstants() {
		return uim;
	}

}
