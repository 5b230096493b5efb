/*
 * Turns one cached process row into a dashboard item, doing all parsing and evaluation in the
 * constructor so that criticality and problem are simply returned later. The row type decides the
 * shape: INSTANCE rows take name, server and criticality from the row and may refresh the
 * technology from the live instance, APPLICATION rows stand for an environment, and any other type
 * is reported for all instances and servers. The problem is derived from the proxy's PW agent
 * state, the row status and, for load processes, whether a missing load should be reported.
 */
package com.sydalia.infra.dashboard.core.processes;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.GuiOnlyPwAdminResource;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import java.util.HashMap;

public class DashboardItemProcess extends DashboardItemBase
{
	
	/**
	 * Parameter names under which getParameters publishes the item's values.
	 */
	public static final String PROCESS_ID = "processID";
	public static final String JOB_GROUP_ID = "jobGroupID";
	public static final String INSTANCE_ID = "instanceID";
	public static final String INSTANCE_NAME = "instanceName";
	public static final String TIMESTAMP = "timestamp";
	public static final String PROCESS = "process";
	public static final String TECHNOLOGY = "technology";
	public static final String PRODUCT = "product";
	public static final String SERVER_NAME = "serverName";

	// Query columns
	public static final String PROCESS_ID_FROM_QUERY = "PROCESS_ID";
	
	// Static members
	private static final String STS_LOAD = "J2EE_LOAD";
	/**
	 * Row column that holds the proxy-side instance id; it is also the second part of the item
	 * key.
	 */
	private static final String INSTANCE_IN_PROXY = "INSTANCE_ID_PROXY";
	
	// Members
	private String m_pwTechnology; // technology description passed as a parameter
	/**
	 * Technology code from the row, replaced by the live instance's technology for INSTANCE rows;
	 * an empty value is handled as no technology by the category and permission checks.
	 */
	private String m_technology;
	private String m_instanceName;
	private String m_serverName;
	private Criticality m_criticality;
	private String m_processTranslated;
	private ProductCode m_product;
	private int m_jobGroupId;
	private int m_processId;
	/**
	 * Proxy-side instance id published as INSTANCE_ID; APPLICATION rows overwrite it with the main
	 * id.
	 */
	private int m_idInProxy;
	/**
	 * Main-side id, used to look up the live instance, the agents' related instances, the
	 * permissions and the environment match.
	 */
	private int m_idInMain;
	private String m_timestamp;
	private DashboardProblem m_problem;
	/**
	 * Set only for INSTANCE rows; it gates the no-load check and the instance-level permission
	 * check.
	 */
	private boolean m_isInstance = false;
	/**
	 * Set only for APPLICATION rows, whose main id is compared with the selected environment's id.
	 */
	private boolean m_isEnvironment = false;

	public DashboardItemProcess(DashboardCalculation _data, HashMap<String, String> row) throws PssInternalException
	{
		// Integer.valueOf throws NumberFormatException when this or any other numeric column is
		// missing or not a number, and the exception propagates out of the factory's produce call.
		super(_data.getLanguage(), row.get("PROXY_ALIAS"), Integer.valueOf(row.get("PROXY_ID")), DashboardDetailType.PROCESS, getKey(row));
		m_processId = Integer.valueOf(row.get(PROCESS_ID_FROM_QUERY));
		m_jobGroupId = Integer.valueOf(row.get("JOB_GROUP_ID"));
		m_technology = row.get("TECHNOLOGY");
		// Must run after m_processId and m_technology are set and before the INSTANCE branch can
		// replace m_technology, so the published technology text comes from the row's own column.
		handlePwTechnology();

		String type = row.get("ROW_TYPE");
		m_idInProxy = Integer.valueOf(row.get(INSTANCE_IN_PROXY));
		m_idInMain = Integer.valueOf(row.get("INSTANCE_ID_MAIN"));
		if (type.equals("INSTANCE"))
		{
			m_isInstance = true;
			m_instanceName = row.get("INSTANCE_NAME");
			m_serverName = row.get("SERVER_NAME");
			int iCriticality = Integer.valueOf(row.get("INSTANCE_CRITICALITY"));
			m_criticality = Criticality.produce(iCriticality);
			//What happens when an instance inside STS changes it's technology?
			I3Instance instance = _data.getInstance(m_idInMain);
			// When the calculation no longer knows the instance, the row's technology is kept.
			if (instance != null)
			{
				m_technology = instance.getTechnology().getCode();
			}
		}
		else if (type.equals("APPLICATION"))
		{
			m_isEnvironment = true;
			// The published instance id becomes the main id, but the key built in the super call
			// still uses the row's proxy-side column.
			m_idInProxy = m_idInMain;
			m_criticality = Criticality.MEDIUM;
			m_instanceName = row.get("INSTANCE_NAME");
			m_serverName = new UiMessage(17987,"all servers").getTextSafe(getLanguage());
		}
		else
		{
			// Rows of any other type are not tied to one instance and get MEDIUM criticality with
			// the generic all-instances and all-servers labels.
			m_criticality = Criticality.MEDIUM;
			m_instanceName = new UiMessage(17988,"all instances").getTextSafe(getLanguage());
			m_serverName = new UiMessage(17987,"all servers").getTextSafe(getLanguage());
		}
		
		String product = row.get("PRODUCT");
		m_product = RegisteredProducts.getInstance().produceProduct(product);
		String processCode = row.get("PROCESS");
		// The translated process name is looked up under a key built from i, the process code and
		// _PROCESS.
		m_processTranslated = GuiOnlyPwAdminResource.getInstance().getResource(EnhancedString.lower("i" + processCode + "_PROCESS"));
		int status = Integer.valueOf(row.get("STATUS"));
		int rows = Integer.valueOf(row.get("MAX_ROWS"));
		m_timestamp = row.get("LAST_RUN");
		String downtime = row.get("DOWNTIME");
		// Any non-empty DOWNTIME value overrides the criticality chosen above with DOWNTIME,
		// whatever the row type.
		if (!new EnhancedString(downtime).isEmptyOrNull())
		{
			m_criticality = Criticality.DOWNTIME;
		}
		// Evaluated last because the no-load check needs m_isInstance, m_idInMain and m_technology
		// already settled.
		m_problem = getProblem(_data, status, processCode, rows);
	}

	
	/**
	 * Fills the text published as TECHNOLOGY. It stays empty for process id 73 or an empty
	 * technology code; otherwise it is the technology's resource text in the item's language.
	 */
	private void handlePwTechnology() throws PssInternalException
	{
		m_pwTechnology = "";

		if (m_processId == 73) 
		{
			return;
		}
		
		if (m_technology.length() == 0)
		{
			return;
		}
		
		m_pwTechnology = RegisteredProducts.getInstance().produceTechnologyDynamic(m_technology).getResourceText(getLanguage());
	}

	/**
	 * Checks run in priority order: a stopped PW agent on the proxy wins over status 1 (failed),
	 * which wins over a missing load; when none applies the result is COMPONENT_OK.
	 */
	private DashboardProblem getProblem(DashboardCalculation _data, int _status, String _processCode, int _rows) throws PssInternalException
	{
		if (isPwStopped(_data))
		{
			return DashboardProblem.PROCESS_PW_DOWN;
		}
		if (_status == 1)
		{
			return DashboardProblem.PROCESS_FAILED;
		}
		if (isReportLoadRequired(_data, _processCode, _rows))
		{
			return DashboardProblem.PROCESS_NO_LOAD;
		}
		return DashboardProblem.COMPONENT_OK;
	}

	/**
	 * For example, PROCESS_ID 12 and INSTANCE_ID_PROXY 5 give the key 12_5.
	 */
	private static String getKey(HashMap<String, String> _row)
	{
		return new StringBuffer().append(_row.get(PROCESS_ID_FROM_QUERY)).append("_").append(_row.get(INSTANCE_IN_PROXY)).toString();
	}

	@Override
	public Parameters getParameters(Object _configuration) throws PssInternalException
	{
		Parameters parameters = super.getParameters(_configuration);
		parameters.setParameter(PROCESS_ID, m_processId);
		parameters.setParameter(INSTANCE_ID, m_idInProxy);
		parameters.setParameter(INSTANCE_NAME, m_instanceName);
		parameters.setParameter(SERVER_NAME, m_serverName);
		parameters.setParameter(PRODUCT, m_product.getResourceText(getLanguage()));
		parameters.setParameter(PROCESS, m_processTranslated);
		parameters.setParameter(JOB_GROUP_ID, m_jobGroupId);
		parameters.setParameter(TIMESTAMP, m_timestamp);
		parameters.setParameter(TECHNOLOGY, m_pwTechnology);
		return parameters;
	}

	@Override
	protected String loadCategory() throws PssInternalException
	{
		String technologyName;
		// An empty technology falls back to a general message text. The category reads the
		// technology name, a dash and the processes text.
		if (m_technology.length() == 0)
		{
			technologyName = new UiMessage(17980).getText(getLanguage(), false);
		}
		else
		{
			TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(m_technology);
			technologyName = technologyCode.getResourceText(getLanguage());
		}
		return new StringBuffer().append(technologyName).append(" - ").append(new UiMessage(17983, "processes").getText(getLanguage(), false)).toString();
	}

	@Override
	protected Criticality loadCriticality() throws PssInternalException
	{
		return m_criticality;
	}

	@Override
	protected DashboardProblem loadProblem() throws PssInternalException
	{
		return m_problem;
	}
	
	/**
	 * PROCESS_NO_LOAD is reported only when every guard below passes; the first guard that fails
	 * returns false.
	 */
	private boolean isReportLoadRequired(DashboardCalculation _data, String _processCode, int _rows) throws PssInternalException
	{
		// First I will verify that the flag to report processes with no load is ON
		if (!_data.getReportNoLoad())
		{
			return false;
		}
		// Only instance related processes. Applications are ignored.
		if (!m_isInstance)
		{
			return false;
		}
		// Only for Load processes
		if (!_processCode.equals("LOAD") && !_processCode.equals(STS_LOAD) && !_processCode.equals("SMART_LINK_LOAD"))
		{
			return false;
		}
		// Only relevant when the query did not find rows in the system tables
		if (_rows > 0)
		{
			return false;
		}
		// Only for instances that still exist in I3Tree and Monitored
		I3Instance instance = _data.getInstance(m_idInMain);
		if (instance == null)
		{
			return false;
		}
		if (!instance.isMonitored())
		{
			return false;
		}
		// If the agent that controls this instance is down there may be no
		// rows in the system tables
		if (isRelatedAgentStopped(_data))
		{
			return false;
		}

		// Ignore storage instances in an Oracle environment
		if (isStorageIgnore())
		{
			return false;
		}
		
		// Ignore web load processes that are not expected to report rows
		if (isWebIgnore(_data, _processCode, instance))
		{
			return false;
		}
		
		// Ignore OS load processes other than the J2EE load
		if (isOsIgnore(_data, _processCode, instance))
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Only web technology rows can be ignored here: the STS_LOAD process, any remote thin
	 * instance, or a local instance whose WEB_SERVER_TYPE parameter maps to a type that has only
	 * the STS load.
	 */
	private boolean isWebIgnore(DashboardCalculation _data,	String _processCode, I3Instance instance) throws PssInternalException
	{
		if (!RegisteredProductWeb.TECHNOLOGY_WEB.equals(m_technology))
		{
			return false; 
		}
		
		if(_processCode.equals(STS_LOAD))
		{
			return true;
		}
		
		if(ThinInstance.isRemote(instance))
		{
			return true;
		}
		else
		{			
			String type = instance.getAddtionalParameters(true).getParameterValue("WEB_SERVER_TYPE", true);
			WebServerTypeCode webType = WebServerTypeCode.produce(type);
			if(webType.isOnlyStsLoad())
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * For OS technology rows, every process code other than STS_LOAD is ignored; both branches
	 * apply the same test, so the result depends only on the process code.
	 */
	private boolean isOsIgnore(DashboardCalculation _data, String _processCode, I3Instance instance) throws PssInternalException
	{
		if (!RegisteredProductInsight.TECHNOLOGY_OS.equals(m_technology))
		{
			return false; 
		}
		
		if(ThinInstance.isRemote(instance))
		{
			if(!_processCode.equals(STS_LOAD)) // Only load from JVM
			{
				return true;
			}
		}
		else
		{ // real OS
			if(!_processCode.equals(STS_LOAD)) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Storage rows are ignored only when the configuration of the item's proxy reports an Oracle
	 * environment; the proxy is loaded again on each call.
	 */
	private boolean isStorageIgnore() throws PssInternalException
	{
		if (!RegisteredProductStorage.TECHNOLOGY_STORAGE.equals(m_technology))
		{
			return false;
		}
		DbProxy proxy = new DbProxy(getProxyId(), false);
		boolean relevant = new ProxyConfiguration(proxy).isOracleEnvironment();
		if (!relevant)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when exactly one PW agent exists for the item's proxy and its status is
	 * STOP; zero agents or several agents give false.
	 */
	private boolean isPwStopped(DashboardCalculation _data) throws PssInternalException
	{
		Agents agents = _data.getAgents().filterByProxy(getProxyId());
		agents = agents.filterByProduct(RegisteredProductPw.PRODUCT_CODE);
		if (agents.getList().size() != 1)
		{
			return false;
		}
		AgentWithStatus agent = agents.getList().get(0);
		AgentResponseStatus status = agent.getStatus();
		if (status.getAgentStatus().equals(AgentStatus.STOP))
		{
			return true;
		}
		return false;
	}

	/**
	 * Scans every agent in the calculation and returns true as soon as one that lists m_idInMain
	 * among its related instances has status STOP.
	 */
	private boolean isRelatedAgentStopped(DashboardCalculation _data) throws PssInternalException
	{
		for (AgentWithStatus agent : _data.getAgents().getList())
		{
			for (Integer agentVal : agent.getRelatedInstancesIds())
			{
				if (m_idInMain == agentVal)
				{
					AgentResponseStatus status = agent.getStatus();
					if (status.getAgentStatus().equals(AgentStatus.STOP))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Instance rows check administrate-view on the instance by main id. All other rows check it on
	 * a technology resource, where an empty technology, smartlink, peoplesoft or the TPM product
	 * code are mapped to IN.
	 */
	public boolean hasPermission(UserPermissionsManager _userManager) throws PssInternalException
	{
		if (m_isInstance)
		{
			return _userManager.hasPermission(ResourceTypeInstance.getInstance(), m_idInMain, new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
		}
		String technology = m_technology;

		if (m_technology.length() == 0 || RegisteredProductInsight.TECHNOLOGY_SMARTLINK.equals(m_technology) ||
				RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT.equals(m_technology) ||
				RegisteredProductTpm.PRODUCT_CODE.equals(m_technology))
		{
			technology = "IN";
		}
		return _userManager.hasPermission(ResourceTypeTechnology.getInstance(), technology, new Permission[] { UserPermissionsManager.ADMINISTRATE_VIEW });
	}

	@Override
	public String toString()
	{
		return new StringBuffer().append(m_technology).append(" ").append(m_serverName).append(" ").append(m_instanceName).toString();
	}

	/**
	 * Requires a non-null environment in the calculation, which the factory checks before calling.
	 * Environment rows match on the environment id. Instance rows match when any application
	 * instance has their main id, and other rows when any application instance has their
	 * technology code; an empty application instance list matches neither.
	 */
	public boolean isEnvironmentRelated(DashboardCalculation _data) throws PssInternalException
	{
		if(m_isEnvironment)
		{
			if (_data.getEnvironment().getId() == m_idInMain)
			{
				return true;
			}
			
			return false;
		}
		
		for (DbInstance instance : _data.getApplicationInstances())
		{
			if (m_isInstance)
			{
				if (instance.getId() == m_idInMain)
				{
					return true;
				}
			}
			else
			{
				if (instance.getTechnologyCode().equals(m_technology))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected String getItemDescription() throws PssInternalException
	{
		// The instance, server, translated product and process name fill the placeholders of the
		// description message.
		UiMessage message = new UiMessage(17997, "item description");
		message.setParameter("instance",m_instanceName);
		message.setParameter("server",m_serverName);
		message.setParameter("product",m_product.getResourceText(getLanguage()));
		message.setParameter("process",m_processTranslated);
		return message.getText(getLanguage(), false);
	}
	
}
