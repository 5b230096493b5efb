/*
 * Evaluates one configured condition and counts it holding as a failure. When it holds, the
 * configured operations run and the condition is evaluated again without caching, so an operation
 * can clear the problem. Each pass value is remembered per TaskParameters, letting the returned
 * RuleStatus report whether the outcome changed since the last run with equal parameters.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.conditions.Condition;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DefaultRule implements Rule {

    private String m_messageId;

    private List<Operation> m_operations;

    private Condition m_condition;

    /**
     * Keyed by TaskParameters, whose equality and hash come from its list contents, so distinct
     * but equal parameter objects share one history.
     */
    private HashMap<TaskParameters, Boolean> m_lastStatus = new HashMap<TaskParameters, Boolean>();

    /**
	 * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        m_condition = (Condition) InstanceFactory.newInstance(configuration.getConf("condition"));
        m_messageId = configuration.getString("message-id", null);

        // operations is not mandatory
        Iterator<Conf> iter;
        Conf operationsConf = null;
        // A missing "operations" element leaves m_operations null, and doRule then goes straight
        // to the result, as it does for an empty list.
        try {
            operationsConf = configuration.getConf("operations");
        } catch (ConfigurationException e) {
            operationsConf = null;
        }

        Conf operationConf;
        Operation operationObj;
        if (operationsConf != null) {
            m_operations = new ArrayList<Operation>();
            iter = operationsConf.getConfs("operation");
            operationConf = null;
            operationObj = null;
            while (iter.hasNext()) {
                operationConf = iter.next();
                operationObj = (Operation) InstanceFactory.newInstance(operationConf);
                m_operations.add(operationObj);
            }
        }
    }

    /**
     * @see com.sydalia.shared.util.controller.verify.Rule#doRule(boolean, TaskParameters)
     */
    public RuleStatus doRule(boolean useCachedResults, TaskParameters taskParameters) throws PssInternalException {
        RuleStatus status = new RuleStatus();

        boolean isCondApply = m_condition.evaluate(useCachedResults, status,taskParameters);

        // Operations run in configured order against the same status, and the uncached second
        // evaluation replaces the first one's result.
        if (isCondApply && m_operations != null && m_operations.size() > 0) {
            Iterator<Operation> iter = m_operations.iterator();

            while (iter.hasNext()) {
                Operation operation = iter.next();
                // execute operation
                operation.operate(status,taskParameters);
            }

            isCondApply = m_condition.evaluate(false, status,taskParameters); // get new state, without caching
        }

        boolean pass = !isCondApply;

        Boolean previousPassValue = m_lastStatus.get(taskParameters);
        // With no history the previous value counts as a pass, so a failure on the first run is
        // reported as changed and a first pass is not.
        if (previousPassValue == null) {
            previousPassValue = Boolean.valueOf(true);
        }

        status.setPass(pass);
        status.setChanged(pass != previousPassValue.booleanValue()); // did the value change?
        m_lastStatus.put(taskParameters, Boolean.valueOf(pass)); // save current result for next run

        // Null when "message-id" was omitted from the configuration.
        status.setMessageId(m_messageId);
        return status;
    }
}
