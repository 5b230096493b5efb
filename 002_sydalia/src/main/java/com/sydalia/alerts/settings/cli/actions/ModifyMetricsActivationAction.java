/*
 * Sets the activation flag of the metrics chosen on the command line and sends the complete
 * instance-and-metric map to a MetricsActivationOperator. performAction loads two maps keyed
 * alike, one holding every metric and one holding only the affected ones. It writes 'Y' or 'N'
 * into the full map's entries whose keys appear among the affected ones, then builds the operator
 * parameters from that full map and the user id.
 */
package com.sydalia.alerts.settings.cli.actions;

import com.sydalia.alerts.settings.operators.MetricsActivationOperator;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.Map;

/**
 * Handles the modify metrics activation action.
 *
 *
 */
public class ModifyMetricsActivationAction extends AbstractCliAction {
    
    /**
     * constructor.
     * @param userId the user id of the operation.
     * @param parameters the parameters.
     */
    public ModifyMetricsActivationAction(String userId, Parameters parameters) {
        super(userId, parameters);
    }

	protected void performAction() throws PssInternalException{
        Map<String, InstanceMetricsActivationContainer> allInstancesAndMetrics = getInstancesAndMetricsIncludingAllMetrics();
        Map<String, InstanceMetricsActivationContainer> affectedInstancesAndMetrics = getAffectedInstancesAndMetrics();
        int userId = getUserId();
        OperatorInterface operator = new MetricsActivationOperator(false);
        // The flags must be written before the parameters are built from the map on the next line;
        // entries not among the affected ones reach the operator as loaded.
        setAllMetricsByArgument(allInstancesAndMetrics, affectedInstancesAndMetrics.values());
        Map<String, Object> parameters = MetricsActivationOperator.buildParameters(userId, allInstancesAndMetrics);
        operator.operate(parameters);
	}
	
	 private void setAllMetricsByArgument(Map<String, InstanceMetricsActivationContainer> allInstancesAndMetrics, Collection<InstanceMetricsActivationContainer> affectedInstancesAndMetrics){
	     /* set all metrics based on the user parameter */
	     for (InstanceMetricsActivationContainer instanceMetricsActivation : affectedInstancesAndMetrics){
	         char enabled;
	         if(m_enable){
	             enabled = 'Y';
	         }else{
	             enabled = 'N';
	         }
	         // Every affected key must also be a key of the full map; otherwise get returns null
	         // and this call throws a NullPointerException.
	         allInstancesAndMetrics.get(instanceMetricsActivation.getKey()).setEnabled(enabled);
	     }
	    
	 }
	 
    /**
     * {@inheritDoc}
     */
	protected void AdditionalInitAndValidateParameters() throws PssInternalException{
		this.m_enable = this.getParameters().getParameterValueAsBoolean("enable",true);
	}
		
	protected String getActionDescription(){
		return "setting metrics activation status";
	}

	
	/**
	 * Read from the enable parameter by AdditionalInitAndValidateParameters and false until that
	 * runs.
	 */
	private boolean m_enable;

    
}
