package com.sydalia.shared.loader.loaderImplementation;

import com.sydalia.pw.loader.RowSetsHandler;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.pw.scheduler.Scheduler;
import com.sydalia.pw.scheduler.SchedulerInstancesManager;
import com.sydalia.pw.scheduler.SchedulerTask;
import com.sydalia.pw.scheduler.SchedulerTaskGroup;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.loader.productRequestor.PWProductRequestor;
import com.sydalia.shared.loader.productRequestor.ProductRequestor;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.db.Installation;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Scheduled task that sends load requests to the product focal points for
 * the instances of an alarm's technology.
 * 
 */
public class SchedulerImplementation extends ReusableTask {

	/**
	 * registry folder where all PMDB and PW loader parameters are stored.
	 */
	public static final String LOADER_PARAMS_URL = "registry/products/pw/loader/parameters";

	public static final String LOADER_MESSAGE_CODE = "-data-load";

	public static final String LOADER_POST_CODE = "-post-load";

	public static final String FILES_LOADED_CODE = "-files-loaded";

	public static final String ST_LOADER_MESSAGE_CODE = "-storage-load";

	public static final String SIMPLE = "SIMPLE";

	public static final String FULL = "FULL";

	private static final String INSTANCE_NAME = "INSTANCE_NAME";

	private static final String INSTANCE_ID = "INSTANCE_ID";

	private static final String INSTALL_ID = "INSTALLATION_ID";

	private static final String PRODUCT_CODE = "PRODUCT_CODE";

	private static final String SERVER_NAME = "SERVER_NAME";

	private static final String TECHNOLOGY = "TECHNOLOGY";

	private static final String COLLECTOR_INSTALLATION_ID = "COLLECTOR_INSTALLATION_ID";

	// holds a list of running tasks to avoid multiple call with the same
	// params
	private static ArrayList<Integer> runningTasks = new ArrayList<Integer>();

	private Logger logger = LogService.loadLogger("com.sydalia.pw.loader", null,
			"PW", "FP", null, null, false, null, InstanceServersController.getInstance());

	// job history ids of the last successful and the last failed load
	private long okJobHistoryId = 0;

	private long badJobHistoryId = 0;

	private JobHistory defaultJh = null;

	// contains a group of all tasks that are run by the scheduler
	private SchedulerTaskGroup tasksGroup = null;

	private String m_targetFpProductCode = null;

	protected static final String SELECT_IS_SDK = "select INTE_TYPE from PS_INTE_TECHNOLOGY "
			+ "where INTE_DELETED='F' and INTE_CODE = ?";

	/**
	 * Built with File.separator so the registry path matches the platform's separator.
	 */
	private final String KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH = new StringBuffer()
			.append(File.separator).append("registry").append(File.separator)
			.append("products").append(File.separator).append("pw").append(
					File.separator).append("NearRealTimeDB").append(
					File.separator).append("parameters").append(
					File.separator).append("nrt-summary").append(File.separator)
			.append("keepLoadToPwViaProductsFp").toString();

	
	/**
	 * Creates the task with its schedule.
	 */
	public SchedulerImplementation(int weekday, int hour, int mintues,
			int seconds, String timeUnits, int numUnits, int alarmId,
			String threadGroup, int timeout) {
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId,
				threadGroup, timeout);

	}

	/**
	 * executes FPs with parameters that were given.
	 * 
	 * @throws Throwable
	 */
	public void schedulerFunction(String technology,
			String productCode, boolean isSdk) throws Throwable {

		try {
			// Reset so the ids reported come only from this run's tasks.
			okJobHistoryId = 0;
			badJobHistoryId = 0;

			instanceRequestor(technology, productCode, isSdk);

			getTasksJobHistories();
		} catch (Throwable t) {

			// Still waits for and records the tasks that were started before the failure, then
			// rethrows so runTask logs it and writes a failed manager job history.
			getTasksJobHistories();

			throw t;
		}

	}

	/**
	 * goes over all instances of the technology and creates a load request
	 * for each instance that is scheduled to run.
	 * 
	 * @param technology
	 *            - the technology's name
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	private void instanceRequestor(String technology, String productCode,
			boolean isSdk) throws SQLException, PssInternalException {
		Document doc = SchedulerInstancesManager.getInstances(technology,productCode,
				m_alarmId, isSdk);
		RowSetsHandler answer = new RowSetsHandler(doc);
		List<Element> rowSets = answer.getRowSets();
		tasksGroup = new SchedulerTaskGroup();

		// when false, alarms 3, 41 and 35 send their requests to the
		// infrastructure FP instead of the products' FPs
		boolean keepLoadToPwViaProductsFp = true;
		// If the registry value cannot be read, the default true keeps requests on the products'
		// FPs.
		try {
			keepLoadToPwViaProductsFp = QuickRegistry
					.getValueBoolean(KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH);
		} catch (PssInternalException e) {
			logger.log(Level.FINE, "Failed to get registry value: "
							+ KEEP_LOAD_TO_PW_VIA_PRODUCTS_FP_REG_PATH);
		}

		// go over all rowsets
		for (int i = 0; i < rowSets.size(); i++) {
			List<Element> rows = answer.getRows(i);
			if (rows != null) {
				for (int j = 0; j < rows.size(); j++) {
					// For every row
					Element elem = rows.get(j);
					String instanceName = elem.getChildText(INSTANCE_NAME);
					String instanceId = elem.getChildText(INSTANCE_ID);
					String fpInstallationId = elem.getChildText(INSTALL_ID);
					String product = elem.getChildText(PRODUCT_CODE);
					String serverName = elem.getChildText(SERVER_NAME);
					String tech = elem.getChildText(TECHNOLOGY);
					String collectorInstallationId = elem
							.getChildText(COLLECTOR_INSTALLATION_ID);
					boolean sendRequest2InfraFp = false;
					
					/*
					 * for these alarms the registry value may route the request to the Infrastructure FP
					 */
					if(keepLoadToPwViaProductsFp == false &&
							(m_alarmId == 3 || m_alarmId == 41 || m_alarmId == 35)) {
						// Requests routed to the infrastructure FP skip both the interval check
						// and the agent permission check below.
						sendRequest2InfraFp = true;
					}
					
					else {

					// check that it's this instance's turn
						int instanceInterval = SchedulerInstancesManager
								.getInstanceInterval(doc, Integer
										.valueOf(instanceId));
	
						// An instance is sent a request only on runs where the 1-based run count
						// is a multiple of its interval; e.g. interval 3 fires when m_runsTime is
						// 2, 5, 8. An interval of -1 means the instance is never sent a request
						// from this branch.
						if(instanceInterval == -1 || ((m_runsTime + 1) % instanceInterval) != 0) {
							logger.log(Level.FINE,
									"-1",
									"Not sending load request to: " + instanceId
											+ "-" + product + "-"
											+ fpInstallationId + " because the"
											+ " instance is not scheduled to run.\n"
											+ "Instance interval: "
											+ instanceInterval + " Process execution times: " + m_runsTime,
									null, null, null, null, null,
									Integer.parseInt(instanceId), null, false);
							continue;
						}
	
						// check whether loading this instance's data is allowed
						if ((m_targetFpProductCode.equalsIgnoreCase("OR")
								|| m_targetFpProductCode.equalsIgnoreCase("SQ")
								|| m_targetFpProductCode.equalsIgnoreCase("SY")
								|| m_targetFpProductCode.equalsIgnoreCase("UD"))
								&& collectorInstallationId != null) {
							Installation installation = new Installation(Integer.parseInt(collectorInstallationId));
							
							String agentKey = null;
							
							// A per-instance collector is keyed by installation and instance;
							// otherwise the key is per server, so every instance on that server
							// shares it.
							if(installation.isPerInstance())
								agentKey = AgentKeyCreator.getKeyCreator(collectorInstallationId,instanceId).getAgentKey();
							// else (per server installation of the agent collector)
							else
								agentKey = AgentKeyCreator.getKeyCreator(collectorInstallationId,null).getAgentKey();
								
							// only agent collectors are checked
							if (installation.isAgent()) {
	
								//we create new task parameters object to be able to send the task also only to a specific agent key
								TaskParameters taskParameters = new TaskParameters();
								taskParameters.addServer(serverName);
								taskParameters.addAgentId(agentKey);
								// Skips only this instance when the controller refuses the load
								// for its specific server and agent key.
								if(! Controller.getInstance().canRun("LoadSpecificInstanceData", taskParameters))
									continue;
							}
						}
					}
				
					logger.log(Level.FINER,
							"-1",
							"new product request is created for: install - " + fpInstallationId + " product - "
									+ product + " server - " + serverName,
							null, null, null, null, null,
							Integer.parseInt(instanceId), null, false);
				
					// create product requestor and add him to the tasks group
					ProductRequestor productReq = getProductRequestor(
							instanceId, fpInstallationId, product, tech, serverName, instanceName, sendRequest2InfraFp);
					// The row index j is part of the key so two rows with the same instance,
					// installation, technology and product still become separate tasks.
					String taskKey = instanceId + "-" + fpInstallationId + "-"
							+ technology + "-" + product + "-" + j;
					tasksGroup.addTask(taskKey, productReq);
					
				}
			}
		}
	}

	/**
	 * Return the product requestor.
	 * 
	 * @param instanceId
	 * @param fpInstallationId
	 * @param product
	 * @param tech
	 * @param serverName
	 * @param instanceName
	 * @param sendRequest2InfraFp
	 * @return
	 */
	protected ProductRequestor getProductRequestor(String instanceId,
			String fpInstallationId, String product, String tech,
			String serverName, String instanceName, boolean sendRequest2InfraFp) {
		
		return PWProductRequestor.productRequestorFactory(Integer
				.parseInt(instanceId), fpInstallationId, product, tech,
				serverName, instanceName, m_alarmId, m_threadGroup, m_jobGroup,
				m_timeout, sendRequest2InfraFp) ;
	}

	/**
	 * goes over all tasks requests to product collectors and get their
	 * jobHistory IDs.
	 * 
	 */
	private void getTasksJobHistories() {
		int loadNum = 0;

		// wait until all the tasks are done before examining their results
		tasksGroup.waitForTasks();

		Iterator<SchedulerTask> tasks = tasksGroup.getTaskIterator();
		while (tasks.hasNext()) {
			ProductRequestor productReq = (ProductRequestor) tasks.next();

			// Each task overwrites the previous one, so only the last successful and the last
			// failed task's ids are kept.
			if (productReq.isAllEndedOk())
				okJobHistoryId = productReq.getJobHistoryID();
			else
				badJobHistoryId = productReq.getJobHistoryID();
			
			loadNum++;
		}

		tasks = null;

		logger.finer("results of products are: " + "number of loads="
				+ loadNum + " okJobHistoryId=" + okJobHistoryId
				+ ",badJobHistoryId=" + badJobHistoryId);
	}

	/**
	 * Override the pre processing implementation to verify that the focal
	 * point in charge of the alarm can run the load process.
	 * 
	 * @see com.sydalia.pw.scheduler.ReusableTask#preProcessRun()
	 */
	@Override
	protected void preProcessRun() throws PssInternalException {
		// get FP in charge product data
		try {
			m_targetFpProductCode = Scheduler
					.getAlarmTargetFpProductCode(m_alarmId);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "2000017", null, null, e);
		}
		
		TaskParameters taskParameters = new TaskParameters();
		// the alarm is targeted to some FP product code so we add it to the task parameter in order to check if we can run
		taskParameters.addProduct(m_targetFpProductCode+"/FP");
		// if the FP is down
		if(! Controller.getInstance().canRun("LoadProcessIntegrity", taskParameters))
		{
			logger.info("2000089", "Focal Point (procudt code: "
					+ m_targetFpProductCode
					+ ") is down, the PW scheduler skip this task alarm id("
					+ m_alarmId + ")", m_targetFpProductCode, m_alarmId);
	
			// Throwing here stops super.preProcessRun from running, so no tasks of this alarm are
			// queued while the FP or PMDB is down.
			throw new InfraException(null, m_targetFpProductCode
					+ " Focal Point is down or PMDB is down");
		}

		// else - let add the alarm tasks to pool and run them
		super.preProcessRun();
	}

	/**
	 * prepareThreadRun the product collection according to alarm and launches
	 * the collectors.
	 */
	public void runTask() {
		String technology = null;
		String productCode = null;
		boolean isSdk = false;
		okJobHistoryId = 0;
		badJobHistoryId = 0;
		
		try {
			List<String> params = Scheduler.getAlarmParameters(m_alarmId);
			productCode = Scheduler.getAlarmProductCode(m_alarmId);
			// The first alarm parameter is taken as the technology; an empty parameter list throws
			// and is handled as a failed load.
			technology = params.get(0);
			isSdk = getIsSdk(technology);
			
			// check if this alarm is still waiting, then don't send twice
			synchronized (runningTasks) {
				if (runningTasks.contains(new Integer(m_alarmId))) {
					logger.fine("Load for " + technology
							+ " is still running...");
					return;
				}
				runningTasks.add(new Integer(m_alarmId));
			}

			schedulerFunction(technology, productCode, isSdk);
			// The entry must be removed on both the normal path and the failure path, or every
			// later run of this alarm would stop at the contains check.
			synchronized (runningTasks) { runningTasks.remove(new Integer(m_alarmId)); }
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "2000017", null, null, e);
			try {
				// manager's JH
				defaultJh = m_jobGroup.getNewJobHistory(-1, "MANAGER", "LOAD");
				defaultJh.updateJobFailed(e.getMessage());
			} catch (Throwable t) {
				// failing to record the job history is ignored
			}
			// Same removal as on the normal path, so a failed load does not lock out future runs
			// of this alarm.
			synchronized (runningTasks) { runningTasks.remove(new Integer(m_alarmId)); }
		}
	}

	/**
	 * this function checks whether a given technology is an SDK technology.
	 * 
	 * @param technology
	 *            - the technology's ID
	 * @return true iff the technology is SDK
	 * @throws ConnectionPoolException
	 *             ,SQLException
	 */
	private boolean getIsSdk(String technology) throws SQLException,
			ConnectionPoolException {
		PreparedStatement pstmt = null;
		String technologyType = null;
		ConnectionManager connectionManager = null;
		Connection con = null;

		try {

			connectionManager = ConnectionManager.getInstance();
			con = connectionManager.getConnection("pw");

			// now we need to check if it is an sdk tech
			pstmt = con.prepareStatement(SELECT_IS_SDK);
			pstmt.setString(1, technology);
			// we return the technology type (for example whether it is
			// generic sdk)
			ResultSet rset = pstmt.executeQuery();

			if (rset.next())
				technologyType = rset.getString(1);
			// The connection is freed and released on both the success and the SQLException path
			// before returning or rethrowing.
			pstmt.close();
			connectionManager.freeConnection("pw", con);
			connectionManager.release();

			// Only type "SD" counts as SDK; a missing or deleted technology row gives false.
			if ((technologyType == null)
					|| (!(technologyType.equals("SD")))) {
				return false;
			} else {
				return true;
			}

			// catch sql exception
		} catch (SQLException sqle) {
			if (pstmt != null) {
				pstmt.close();
			}
			connectionManager.freeConnection("pw", con);
			connectionManager.release();
			throw sqle;
		}
	} // getIsSdk

}
