/*
 * Combines child conditions with a logical OR. init builds one Condition for each "condition"
 * entry under the "or" section, in the order they are declared. evaluate asks each child in that
 * order with the same arguments and returns as soon as one reports true. If init has not run, the
 * list is empty and evaluate returns false.
 */
package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrCondition implements Condition {
    /**
     * Filled only by init. Its order is both the configuration order and the evaluation order.
     */
    private List m_conditions = new ArrayList();

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.conditions.Condition#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        Iterator confIterator = configuration.getConf("or").getConfs("condition");
        Conf conditionConf = null;
        Condition conditionObj = null;
        while (confIterator.hasNext()) {
            conditionConf = (Conf) confIterator.next();
            conditionObj = (Condition) InstanceFactory.newInstance(conditionConf);
            m_conditions.add(conditionObj);
        }
    }

    /**
     * @throws PssInternalException
     * @see com.sydalia.shared.util.controller.verify.conditions.Condition#evaluate(boolean, com.sydalia.shared.util.controller.report.RuleStatus, com.sydalia.shared.util.controller.verify.TaskParameters)
     */
    public boolean evaluate(boolean useCachedResults, RuleStatus status, TaskParameters taskParameters)
            throws PssInternalException {
        Iterator iter = m_conditions.iterator();
        while (iter.hasNext()) {
            Condition cond = (Condition) iter.next();
            // Short-circuits. With three children where the first returns true, the other two are
            // never evaluated and add nothing to status.
            if (cond.evaluate(useCachedResults, status, taskParameters)) {
                return true;
            }
        }
        // Also reached when the list is empty, so an "or" with no children never passes.
        return false;
    }
}
