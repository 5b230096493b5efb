package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;

/**
 * verifies that uhe file count in a given path is less than a maximal threshold<br>
 * configuration example:<br>
 *         {@code<verifier id="NT Full dump count" default-verification-operation="full_dump_verification_operation" 
 class="com.sydalia.shared.util.controller.verify.verifyimpl.FileCountVerifier">
        
        <description>
            <string lang="EN">Verify that there are no too many dumps in the ManagerEdge nt full dump directoriesfor agents.</string>
        </description>
        
        <rule-status-text>
            <h lang="EN">Full dumps count verification</h><br></br>
            <ul>
                <li>
                   PATH: " ${PATH} "</li><br></br>
                <li>
                   NUMBER_OF_FILES: " ${NUMBER_OF_FILES} "</li><br></br>
            </ul>
        </rule-status-text>
        
        <exception-tests>
            <comment lang="EN">update_in_process</comment>
        </exception-tests>
        
        <negative-rest-api><product-code>im</product-code><function-code>miniagent</function-code><function-type>UNDEFINED</function-type></negative-rest-api>
        <positive-rest-api><product-code>im</product-code><function-code>miniagent</function-code><function-type>UNDEFINED</function-type></positive-rest-api>
        
        <path>${SHARED.BACKUP_DISK}/full_dumps/NT</path>
        
        <max-number-of-files>230000</max-number-of-files>
    </verifier>
 
      }</pre>
 */
public class FileCountVerifier extends AbstractVerifier {

	/**
	 * The limit is exclusive: the test fails once the count reaches max-number-of-files.
	 */
	protected long m_maxNumberOfFiles;
	protected String m_path;
    
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.controller.verify.Verifier#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf configuration) throws Exception{
		super.init(configuration);
		m_path = configuration.getString("path");
		m_maxNumberOfFiles = configuration.getLong("max-number-of-files");
	}

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
        boolean result = true;
        File testDir = new File(m_path);
        // A missing or unreadable path gives a count of 0, so the test passes. Both files and
        // subdirectories are counted.
        long amount = (testDir.listFiles() == null)? 0: testDir.listFiles().length;
        // For example, with a limit of 230000, 229999 entries pass and 230000 fail.
        result = amount < m_maxNumberOfFiles;  
        status.put("PATH", m_path);
        status.put("NUMBER_OF_FILES", new Long(amount));
        return result;
    }
}
