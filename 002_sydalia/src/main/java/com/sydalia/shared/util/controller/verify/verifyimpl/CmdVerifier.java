package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The command verifier runs a script/command having two optional forms for Windows and for Unix.<br>
 * configuration example:<br>
 *         {@code
 <verifier id="DNS_is_up_cmd" class="com.sydalia.shared.util.controller.verify.verifyimpl.CmdVerifier">
        <description>
            <string lang="EN">To check if the WindowsLoadBalancer is up check for a TCP date sercice</string>
        </description>
        <exception-tests>
            <comment lang="EN">update_in_process</comment>
        </exception-tests>
        
        <rule-status-text>
            <h lang="EN">DNS Test</h><br></br>
            <ul>
                <li>
                   COMMAND: " ${COMMAND} "</li><br></br>
                <li>
                   COMMAND_OUTPUT: " ${COMMAND_OUTPUT} "</li><br></br>
            </ul>
        </rule-status-text>
        
        
        <cache-duration-seconds>60</cache-duration-seconds>
    
        <windows-command>nslookup www.yahoo.com</windows-command>
        <windows-ok-response>Server:  &#34;server&#34;</windows-ok-response>
        
        <unix-command>any unix command</unix-command>
    </verifier>
     }</pre>
 * 
 *
 */
public class CmdVerifier extends OSDependentVerifier {

    /**
     * The Windows test passes only when the trimmed output equals the configured response,
     * ignoring case. The Unix test passes only when there is no output.
     */
    protected String m_winCmd;
    protected String m_winOK;
    protected String m_unixCmd;

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.verifyimpl.OSDependentVerifier#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        super.init(configuration);
        m_winCmd = configuration.getString("windows-command");
        m_winOK = configuration.getString("windows-ok-response");
        m_unixCmd = configuration.getString("unix-command");
    }
    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.verifyimpl.OSDependentVerifier#doTestForWindows(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTestForWindows(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        status.put("COMMAND", m_winCmd);
        String cmdRes = runCmd(m_winCmd);
        status.put("COMMAND_OUTPUT", cmdRes);
        // A null output fails on Windows.
        return (cmdRes != null && cmdRes.trim().equalsIgnoreCase(m_winOK)); 
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.util.controller.verify.verifyimpl.OSDependentVerifier#doTestForUnix(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    protected boolean doTestForUnix(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        status.put("COMMAND", m_unixCmd);
        String cmdRes = runCmd(m_unixCmd);
        status.put("COMMAND_OUTPUT", cmdRes);
        // On Unix, null or whitespace-only output counts as success, so any printed text means
        // failure.
        return (cmdRes == null || cmdRes.trim().length() == 0);
    }

    /**
     * run the command 
     * @param cmd
     * @return the whole output of the command
     * @throws PssInternalException
     */
    protected String runCmd(String cmd) throws PssInternalException {
        // Blocks until the command finishes; no timeout is applied here.
        Command command = new Command(cmd);
        command.run();
        command.waitForCompletion();
        return command.getAllResult(); 
    }
}
