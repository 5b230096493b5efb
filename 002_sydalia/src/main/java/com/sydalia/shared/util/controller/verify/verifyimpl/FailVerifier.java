package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * The FailVerifier fails the actual test.
 * Pay attention not to confuse this verifier with the VerifierFailedCondition.
 * 
 * @see com.sydalia.shared.util.controller.verify.conditions.VerifierFailedCondition
 */
public class FailVerifier extends AbstractVerifier{

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     * Test always returns false.......
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
        // Always fails, whatever the inputs.
        return false;
    }
}
