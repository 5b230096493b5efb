/*
 * Copies the chosen metric settings from one source instance to a set of target instances.
 * AdditionalInitAndValidateParameters builds and checks the source instance and the property
 * selection, and it requires either a target instance or target environments; performAction later
 * relies on those fields. buildParameters collects the source technology's metrics in the chosen
 * metric groups and gathers the targets, either from the single target instance or from the
 * environments. It then drops the source from the targets and hands everything to
 * MetricsSettingsCopyOperator as a parameter map.
 */
package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.alerts.settings.cli.parameters.InstanceParameter;
import com.sydalia.alerts.settings.cli.parameters.MetricPropertiesParameter;
import com.sydalia.alerts.settings.operators.MetricsSettingsCopyOperator;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 	Action for copying settings from a single instance 
 *  to other instances according to {@link MetricPropertiesParameter}.
 */
public class CopySettingsFromInstanceAction extends AbstractCliAction
{
	/**
	 * Set during init; its instance id and technology id drive both the metric query and the copy.
	 */
	private InstanceParameter m_sourceInstance;
	/**
	 * Holds which of scheduling, thresholds and actions are copied.
	 */
	private MetricPropertiesParameter m_metricProperties;
	/** 
	 * Constructor.
	 * @param userId
	 * @param parameters
	 */
	public CopySettingsFromInstanceAction(String userId, Parameters parameters)
	{
		super(userId, parameters);
	}

	/**
	 * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#performAction()
	 */	
	protected void performAction() throws PssInternalException
	{
		MetricsSettingsCopyOperator operator = new MetricsSettingsCopyOperator(false);
		Map<String, Object> parameters = buildParameters();
		operator.operate(parameters);
	}

	/**
	 * @return parameters
	 * @throws PssInternalException
	 */
	private Map<String, Object> buildParameters() throws PssInternalException
	{
		List<String> metricIds = getMetricList();
		Set<String> instanceIds = getInstances();
		// Must remove the source instance id
		instanceIds.remove(m_sourceInstance.getInstanceId());
		if (instanceIds.size() == 0)
		{
			InfraException e = new InfraException(null, "There are no instances in your criteria except the source instance. Therefore the action is aborted.");
			e.setErrorNumber(11917);
			throw e;
		}
		// The three property flags are boxed as Boolean for the operator, and the target set
		// becomes a list, so its order is the HashSet's.
		return MetricsSettingsCopyOperator.buildParameters(getUserId(), 
				m_sourceInstance.getInstanceId(), 
				m_sourceInstance.getInstanceTechnologyId(), 
				Boolean.valueOf(m_metricProperties.isScheduling()), 
				Boolean.valueOf(m_metricProperties.isThresholds()), 
				Boolean.valueOf(m_metricProperties.isActions()), 
				metricIds, 
				new ArrayList<String>(instanceIds));
	}

	/**
	 * @return instances
	 * @throws PssInternalException
	 */
	private Set<String> getInstances() throws PssInternalException
	{
	    Set<String> rc = new HashSet<String>();
	    // A defined target instance takes precedence, and the environments are then not queried.
	    if (getTargetInstance().hasBeenDefined())
	    {
	        Hashtable<String, String> queryParameters = new Hashtable<String, String>();
	        queryParameters.put("INSTANCE_ID", getTargetInstance().getInstanceId());
	        I3DbQuery query = new I3DbQuery("CheckInstanceExistsInNodeCombinationTable", "in_alerts_settings.xml", queryParameters);
	        // No row means the instance is not in the checked table, which is reported as error
	        // 11922.
	        if (!query.skipToNextRow()) 
	        {
	        	PssInternalException e = new PssInternalException(
	            		"The instance you entered as target instance doesn't " +
	            		"exist in Alerts. \nVerify that Alerts Point is up and running.");
	        	e.setErrorNumber(11922);
		        throw e;
	        }
	        rc.add(getTargetInstance().getInstanceId());
	    }
	    else
	    {
	        // Get the instances for the environments
	        Hashtable<String, String> queryParameters = new Hashtable<String, String>();
            queryParameters.put("ENVIRONMENTS_ALL_IND", getEnvrionments().getAllIndication());
            queryParameters.put("ENVIRONMENTS", getEnvrionments().getValueForQuery());
            I3DbQuery query = new I3DbQuery("GetInstancesByEnvironments", "in_alerts_settings.xml", queryParameters);
            // Collecting into a set collapses any instance that the query returns more than once.
            while (query.skipToNextRow())
            {
                rc.add(query.getCurrentRowColumnValue("INSTANCE_ID"));
            }
	    }
		return rc;
	}

	/**
	 * @return metrics ids
	 * @throws PssInternalException
	 */
	private List<String> getMetricList() throws PssInternalException
	{
	    List<String> rc = new ArrayList<String>();
        Hashtable<String, String> queryParameters = new Hashtable<String, String>();
        // Metrics are limited to the source instance's technology, within the selected metric
        // groups.
        queryParameters.put("TECHNOLOGY_ID", m_sourceInstance.getInstanceTechnologyId());
        queryParameters.put("METRIC_GROUPS_ALL_IND", getMetricGroups().getAllIndication());
        queryParameters.put("METRIC_GROUPS", getMetricGroups().getValueForQuery());
        I3DbQuery query = new I3DbQuery("GetMetricsListByTechnologyAndMetricGroups", "in_alerts_settings.xml", queryParameters);
        while (query.skipToNextRow())
        {
            rc.add(query.getCurrentRowColumnValue("INDICATOR_ID"));
        }
		return rc;
	}

	/**
	 * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#AdditionalInitAndValidateParameters()
	 */	
	protected void AdditionalInitAndValidateParameters() throws PssInternalException
	{
		m_sourceInstance = new InstanceParameter(
				getParameters().getParameterValue("source-instance-name", true), 
				getParameters().getParameterValue("source-instance-server-name", true), 
				getParameters().getParameterValue("source-instance-technology-code", true), 
				getParameters().getParameterValue("source-instance-proxy-alias", true));
		m_sourceInstance.validate();
		m_metricProperties = new MetricPropertiesParameter(
				getParameters().getParameterValue("source-instance-metric-properties", true));
		m_metricProperties.validate();
		// Checked after validate, so a malformed value fails there first. An undefined source is
		// rejected with error 11912.
		if (!m_sourceInstance.hasBeenDefined())
		{
		    PssInternalException e = new PssInternalException("You must define a source instance to copy settings from.");
			e.setErrorNumber(11912);
		    throw e;
		}
		// At least one target selector must be defined, otherwise the action fails with error
		// 11909.
		if (!getTargetInstance().hasBeenDefined() && !getEnvrionments().hasBeenDefined())
		{
		    PssInternalException e = new PssInternalException(
		            "You must define either target instance or target environments' "
		            + "instances for this action to be performed.");
			e.setErrorNumber(11909);
		    throw e;
		}
	}

	/**
	 * @see com.sydalia.alerts.settings.cli.actions.AbstractCliAction#getActionDescription()
	 */	
	protected String getActionDescription()
	{
		return "copying settings from another instance";
	}

}
