/*
 * Removes the chosen action types from the metrics of the affected instances. performAction groups
 * the affected instances by technology and metric with buildTechnologyMetricInstances, then hands
 * that grouping, the user id and the validated action-type list to a RemoveActionsOperator.
 */
package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.alerts.settings.cli.parameters.ActionsParameter;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.alerts.settings.operators.RemoveActionsOperator;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Map;

/**
 * Handles the remove metric actions action.
 *
 *
 */
public class RemoveActionsAction extends AbstractCliAction {
    
    /**
     * constructor.
     * @param userId the user id of the operation.
     * @param parameters the parameters.
     */
    public RemoveActionsAction(String userId, Parameters parameters) {
        super(userId, parameters);
    }

	protected void performAction() throws PssInternalException{
        Map<String, InstanceMetricsActivationContainer> instancesAndMetrics = getAffectedInstancesAndMetrics();
        int userId = this.getUserId();
        Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances=buildTechnologyMetricInstances(instancesAndMetrics);
        OperatorInterface operator = new RemoveActionsOperator(false);
        // getValues throws unless validate ran on this same thread, because the validated flag is
        // held per thread in a ThreadLocal.
        Map<String, Object> parameters = RemoveActionsOperator.buildParameters(userId, technologyMetricInstances, this.m_actionsToRemove.getValues());
        operator.operate(parameters);
	}
	
	
    /**
     * {@inheritDoc}
     */
	protected void AdditionalInitAndValidateParameters() throws PssInternalException{
    	String actions = this.getParameters().getParameterValue("action-types",true);
    	// The action-types value is wrapped and validated here, before performAction reads its
    	// values.
    	m_actionsToRemove = new ActionsParameter(actions);
    	m_actionsToRemove.validate();
	}
		
	protected String getActionDescription(){
		return "removing metric actions";
	}

	
	/**
	 * Null until AdditionalInitAndValidateParameters runs.
	 */
	private ActionsParameter m_actionsToRemove = null;

	
}
