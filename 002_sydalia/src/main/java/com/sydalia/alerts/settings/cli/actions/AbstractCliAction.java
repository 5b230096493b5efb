package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.alerts.settings.cli.parameters.EnvironmentsParameter;
import com.sydalia.alerts.settings.cli.parameters.InstanceParameter;
import com.sydalia.alerts.settings.cli.parameters.MetricGroupsParameter;
import com.sydalia.alerts.settings.cli.parameters.TechnologiesParameter;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * One metric-settings action of the alerts command line: its parameters are checked, then it is
 * performed for the user who runs the command line.
 */
public abstract class AbstractCliAction
{
	/**
	 * The id is kept as text; getUserId parses it on each call and throws NumberFormatException
	 * for a non-number.
	 */
	private String m_userId;
	private Parameters m_parameters;
	private InstanceParameter m_targetInstance;
	private EnvironmentsParameter m_environments;
	private TechnologiesParameter m_technologies;
	private MetricGroupsParameter m_metricGroups;

	public AbstractCliAction(String userId, Parameters parameters)
	{
		m_userId = userId;
		m_parameters = parameters;
	}

	/**
	 * The common checks run, then the action's own checks, then the work. A failed check throws
	 * before performAction runs.
	 */
	public void perform() throws PssInternalException
	{
		initAndValidateParameters();
		AdditionalInitAndValidateParameters();
		performAction();
	}

	protected Parameters getParameters()
	{
		return m_parameters;
	}

	protected int getUserId()
	{
		return Integer.parseInt(m_userId);
	}

	protected abstract void performAction() throws PssInternalException;

	/**
	 * Reads and checks the parameters that choose the instances and metrics of every action: the
	 * target instance, or the environments (and technologies) of the instances, and the metric set.
	 * A list that is not given stays unvalidated, and reading it then fails naming the parameter.
	 */
	private void initAndValidateParameters() throws PssInternalException
	{
		m_targetInstance = new InstanceParameter(
				m_parameters.getParameterValue("target-instance-name", false),
				m_parameters.getParameterValue("target-instance-server-name", false),
				m_parameters.getParameterValue("target-instance-technology-code", false),
				m_parameters.getParameterValue("target-instance-proxy-alias", false));
		// The target instance is validated even when none of its four parts was given, unlike the
		// lists below.
		m_targetInstance.validate();
		m_environments = new EnvironmentsParameter(m_parameters.getParameterValue(EnvironmentsParameter.NAME, false));
		if (m_environments.hasBeenDefined())
		{
			m_environments.validate();
		}
		m_technologies = new TechnologiesParameter(m_parameters.getParameterValue(TechnologiesParameter.NAME, false));
		if (m_technologies.hasBeenDefined())
		{
			m_technologies.validate();
		}
		m_metricGroups = new MetricGroupsParameter(m_parameters.getParameterValue(MetricGroupsParameter.NAME, false));
		if (m_metricGroups.hasBeenDefined())
		{
			m_metricGroups.validate();
		}
	}

	protected InstanceParameter getTargetInstance()
	{
		return m_targetInstance;
	}

	protected EnvironmentsParameter getEnvrionments()
	{
		return m_environments;
	}

	protected MetricGroupsParameter getMetricGroups()
	{
		return m_metricGroups;
	}

	/**
	 * @return the target instance, or else the instances of the environments, of the technologies
	 * given (all when none is given)
	 */
	private Set<String> getInstanceIds() throws PssInternalException
	{
		Set<String> rc = new HashSet<String>();
		// A target instance wins, and environments and technologies are then ignored.
		if (m_targetInstance.hasBeenDefined())
		{
			rc.add(m_targetInstance.getInstanceId());
			return rc;
		}
		Hashtable<String, String> queryParameters = new Hashtable<String, String>();
		queryParameters.put("ENVIRONMENTS_ALL_IND", m_environments.getAllIndication());
		queryParameters.put("ENVIRONMENTS", m_environments.getValueForQuery());
		I3DbQuery query = new I3DbQuery("GetInstancesByEnvironments", "in_alerts_settings.xml", queryParameters);
		// With no technology list, or its all indication "1", every instance the environment query
		// returns is kept.
		boolean allTechnologies = !m_technologies.hasBeenDefined() || m_technologies.getAllIndication().equals("1");
		while (query.skipToNextRow())
		{
			String instanceId = query.getCurrentRowColumnValue("INSTANCE_ID");
			if (allTechnologies || m_technologies.getValues().contains(ProxyDistributor.getTechnologyByInstanceId(instanceId)))
			{
				// The set drops an instance that the query returns more than once.
				rc.add(instanceId);
			}
		}
		return rc;
	}

	/**
	 * @return every metric of the chosen instances, keyed by InstanceMetricsActivationContainer.getKey,
	 * with its activation and whether its group is in the metric set
	 */
	protected Map<String, InstanceMetricsActivationContainer> getInstancesAndMetricsIncludingAllMetrics() throws PssInternalException
	{
		Map<String, InstanceMetricsActivationContainer> rc = new HashMap<String, InstanceMetricsActivationContainer>();
		for (String instanceId : getInstanceIds())
		{
			Hashtable<String, String> queryParameters = new Hashtable<String, String>();
			queryParameters.put("INSTANCE_ID", instanceId);
			// Each instance is queried with its own technology.
			queryParameters.put("TECHNOLOGY_ID", ProxyDistributor.getTechnologyByInstanceId(instanceId));
			I3DbQuery query = new I3DbQuery("GetMetricsAvailability", "in_alerts_settings.xml", queryParameters);
			while (query.skipToNextRow())
			{
				// IS_ENABLED must be non-empty, and only its first character is kept.
				InstanceMetricsActivationContainer instanceMetric = new InstanceMetricsActivationContainer(instanceId,
						query.getCurrentRowColumnValue("INDICATOR_ID"),
						query.getCurrentRowColumnValue("IS_ENABLED").charAt(0),
						m_metricGroups.isMetricGroupInRequest(query.getCurrentRowColumnValue("GROUP_NAME")));
				// A repeated key keeps the row read last.
				rc.put(instanceMetric.getKey(), instanceMetric);
			}
		}
		return rc;
	}

	/**
	 * @return the metrics of the chosen instances that are in the metric set
	 */
	protected Map<String, InstanceMetricsActivationContainer> getAffectedInstancesAndMetrics() throws PssInternalException
	{
		Map<String, InstanceMetricsActivationContainer> rc = new HashMap<String, InstanceMetricsActivationContainer>();
		// This runs every query of getInstancesAndMetricsIncludingAllMetrics again, then keeps
		// only the metrics in the set.
		for (InstanceMetricsActivationContainer instanceMetric : getInstancesAndMetricsIncludingAllMetrics().values())
		{
			if (instanceMetric.isMetricInSet())
			{
				rc.put(instanceMetric.getKey(), instanceMetric);
			}
		}
		return rc;
	}

	/**
	 * Groups the instances by technology and metric, keyed "technology_metric".
	 */
	protected static Map<String, TechnologyMetricInstancesContainer> buildTechnologyMetricInstances(
			Map<String, InstanceMetricsActivationContainer> instancesAndMetrics) throws PssInternalException
	{
		Map<String, TechnologyMetricInstancesContainer> rc = new HashMap<String, TechnologyMetricInstancesContainer>();
		for (InstanceMetricsActivationContainer instanceMetric : instancesAndMetrics.values())
		{
			String technologyId = ProxyDistributor.getTechnologyByInstanceId(instanceMetric.getInstanceId());
			// E.g. technology "AM" and metric 12 give "AM_12".
			String key = technologyId + "_" + instanceMetric.getMetricId();
			TechnologyMetricInstancesContainer container = rc.get(key);
			if (container == null)
			{
				container = new TechnologyMetricInstancesContainer(technologyId, instanceMetric.getMetricId(), new HashSet<String>());
				rc.put(key, container);
			}
			// There is one container per key, and its set holds each instance once.
			container.getInstances().add(instanceMetric.getInstanceId());
		}
		return rc;
	}

	/**
	 * Reads and checks the parameters that this action adds to the common ones.
	 */
	protected abstract void AdditionalInitAndValidateParameters() throws PssInternalException;

	protected abstract String getActionDescription();
}
