package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.fileutilimp.PrefixSuffixFilenameFilter;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;

/**
 * verifies that the file count in a given path is larger than a minimal threshold<br>
 * configuration example:<br>
 *         {@code
<verifier id="Backup_Disk_Check" default-verification-operation="check_failed_reverse_operation" 
class="com.sydalia.shared.util.controller.verify.verifyimpl.FileExistenceVerifier">
        
        <description>
            <string lang="EN">verify that we have enough backup files.</string>
        </description>
        
        <exception-tests>
            <comment lang="EN">update_in_process</comment>
        </exception-tests>
        
        <rule-status-text>
            <h lang="EN">Backup Disk Check</h><br></br>
            <ul>
                <li>
                   NUM_FULL_BACKUP: " ${NUMBER_OF_FILES} "</li><br></br>
            </ul>
        </rule-status-text>
        
        <cache-duration-seconds>3600</cache-duration-seconds>
        
        <path>${2.BACKUP_DISK}</path>
        
        <prefix>backup</prefix>
        
        <min-number-of-files>2</min-number-of-files>
    </verifier>
}</pre>
 */
public class FileExistenceVerifier extends AbstractVerifier {

	/**
	 * Counts files matching the prefix and suffix; both default to empty.
	 */
	protected String m_path;
	protected long m_minThreshold;
	protected long m_maxThreshold;
	protected String m_prefix;
	protected String m_suffix;
	protected PrefixSuffixFilenameFilter m_prefixSuffixFilenameFilter;
    
	/* (non-Javadoc)
	 * @see com.sydalia.shared.util.controller.verify.Verifier#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf configuration) throws Exception{
		super.init(configuration);
		m_path = configuration.getString("path");
		m_prefix = configuration.getString("prefix","");
		m_suffix = configuration.getString("suffix","");
		// Without "max-number-of-files" there is in effect no upper limit. Without
		// "min-number-of-files" the minimum is 0.
		m_maxThreshold = configuration.getLong("max-number-of-files", Long.MAX_VALUE);
		m_minThreshold = configuration.getLong("min-number-of-files", 0);

		m_prefixSuffixFilenameFilter = new PrefixSuffixFilenameFilter(m_prefix, m_suffix);		
	}

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
        File testDir = new File(m_path);
        File[] files = testDir.listFiles(m_prefixSuffixFilenameFilter);
        // A missing or unreadable path gives a count of 0, which fails whenever the minimum is
        // above 0.
        long amount = (files == null)? 0: files.length;
        status.put("PATH", m_path);
        status.put("FILES_PREFIX", m_prefix);
        status.put("FILES_SUFIX", m_suffix);
        status.put("NUMBER_OF_FILES", new Long(amount));
        // The range is min inclusive and max exclusive: with a minimum of 2, two matching files
        // pass.
        return (amount >= m_minThreshold && amount < m_maxThreshold);
    }
}
