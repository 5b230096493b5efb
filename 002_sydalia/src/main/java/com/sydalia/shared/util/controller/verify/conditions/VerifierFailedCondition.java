/*
 * Turns a named verifier's outcome into a condition. init looks the verifier up through the
 * Controller singleton and reads the optional "not" flag. evaluate takes either the cached or a
 * freshly forced result and maps it through that flag.
 */
package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;
import com.sydalia.shared.util.exception.PssInternalException;

public class VerifierFailedCondition implements Condition {

    protected Verifier m_verifier;
    protected boolean m_not;

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.conditions.Condition#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        String verifierName = configuration.getString("verifier-name");
        m_verifier = Controller.getInstance().getVerifier(verifierName);
        // With the default false, the condition holds when the verifier reports false. Setting
        // "not" to true flips this.
        m_not = configuration.getBoolean("not", false);
    }

    /* (non-Javadoc)
     * @throws PssInternalException
     */
    public boolean evaluate(boolean useCachedResults,RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        boolean testResult;
        if (useCachedResults) {
            testResult = m_verifier.getStatus(status, taskParameters);
        } else {
            testResult = m_verifier.forceGetStatus(status, taskParameters);            
        }
        // With m_not false, false yields !(false^false) = true, so a failed verifier satisfies the
        // condition. With m_not true, the verifier result is returned unchanged.
        return !(testResult ^ m_not);
    }
}
