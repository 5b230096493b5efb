package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;
import java.io.IOException;

/**
 * The Delete Permission verifier tests that a delete file operation can be performed by try to delete 
 * a predifined file in a set of paths.<br>
 * configuration example:<br>
 *         {@code
 <verifier id="I3bDataDisk" class="com.sydalia.shared.util.controller.verify.verifyimpl.DeletePermissionVerifier">
        <description>
            <string lang="EN">verifies that we can delte in the DATA disk</string>
        </description>
        <exception-tests>
            <comment lang="EN">update_in_process</comment>
        </exception-tests>
        
        <rule-status-text>
            <h lang="EN">Create & Delete File</h><br></br>
            <ul>
                <li>
                   ACTION: " ${ACTION} "</li><br></br>
                <li>
                   PATH: " ${PATH} "</li><br></br>
            </ul>
        </rule-status-text>
        
        <cache-duration-seconds>60</cache-duration-seconds>
        
        <paths>
            <path>${2.DATA_DISK}</path>
        </paths>
        
        <test-file-name>deletePermissionTest.txt</test-file-name>
    </verifier>
}

 *
 */
public class DeletePermissionVerifier extends AbstractMultiPathsVerifier {

    /**
     * File name created and deleted in each path to prove delete permission.
     */
    protected String m_testFileName;

    public void init(Conf configuration) throws Exception{
        super.init(configuration);
        m_testFileName = configuration.getString("test-file-name"); 
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.verifyimpl.AbstractMultiPathsVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
        // ACTION is set before the per-path tests so the report shows it even when a path fails.
        status.put(ACTION, "delete");
        return super.doTest(status, taskParameters);
    }
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.verifyimpl.AbstractMultiPathsVerifier#singleTest(java.lang.String)
     */
    protected boolean singleTest(String currentPath) throws IOException {
        // An existing file of this name is deleted by the test. A missing directory makes
        // createNewFile throw, which counts as a path failure.
        File testFile = new File(currentPath, m_testFileName);
        if (!testFile.exists()) {
            testFile.createNewFile();
        }
        // Passes only if the delete succeeds.
        return (testFile.delete());
    }
}
