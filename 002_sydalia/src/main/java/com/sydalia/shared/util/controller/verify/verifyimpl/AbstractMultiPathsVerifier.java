/*
 * Base for verifiers that run one check per configured path. init reads the path list, and doTest
 * calls the subclass's singleTest on every path. Paths that return false or throw are gathered
 * into a PrintableList. That list is published as FAILED_PATH and makes the test fail.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.report.message.PrintableList;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

public abstract class AbstractMultiPathsVerifier extends AbstractVerifier {

    /**
     * Status key that subclasses use to name the action being tested.
     */
    protected static final String ACTION = "ACTION";
    protected String[] m_paths;

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.Verifier#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception{
        super.init(configuration);
        m_paths = configuration.getStringArray("paths", "path");
    }
    
    /**
     * 
     * @param currentPath
     * @return - true if successful false if failed
     */
    protected abstract boolean singleTest(String currentPath) throws Exception;

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
        PrintableList failedPaths = new PrintableList();
        String currentPath;
        // Keeps going after a failure, so the report lists every failing path, not only the first.
        for (int i = 0; i < m_paths.length; i++) {
            currentPath = m_paths[i];
            try {
                if (!singleTest(currentPath)) {
                    failedPaths.add(currentPath);
                }
            }
            catch (Exception e) {
                // A thrown exception counts as a failed path, and the exception is also recorded
                // in status.
                failedPaths.add(currentPath);
                status.addException(e);
            }
        }
        // Example: with paths A, B, C where only B fails, FAILED_PATH becomes [B] and the result
        // is false. If nothing fails, FAILED_PATH is not set.
        if (failedPaths.size() > 0) {
            status.put("FAILED_PATH", failedPaths);
            return false;
        }
        return true;
    }
}
