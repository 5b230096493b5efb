/*
 * The constructor sets up standalone configuration, reads the installation type, server name and
 * instance id from the input, and installs an UninstallEvent as the output event. run executes a
 * single UninstallerCommand with this script's context and an audit bean that records the
 * command's name. Failures are only logged, and run returns the current output event's text
 * whether or not the command succeeded.
 */
package com.sydalia.javaperf.install.uninstaller;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3Script;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.Arrays;

import org.jdom.Element;

/**
 * JavaPerf uninstaller script: runs the uninstall command and reports
 * the final event.
 */
public class Uninstaller extends I3Script {

    private static final long serialVersionUID = 1L;
    public static final String JECOL = "JECOL";
    public static final String FP = "FP";
    public static final String AGNOSTIC = "AGNOSTIC";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String UNINSTALL_SER = "UninstallAudit.ser";
    private static Trace trace = Trace.getInstance(Uninstaller.class);
    private static String TRACE_NAME = "Uninstaller";
    
    private String installationType;
    private String serverName;
    private String instanceId;
    
    public Uninstaller(I3InputParams inputParams) throws Exception {
        super(inputParams);   
        ConfigManager.initializeStandAloneConfiguration(TRACE_NAME);
        installationType = input.getString("INSTALLATION_TYPE");
        serverName = input.getString("SERVER");
        instanceId = input.getString("INSTANCE_ID");
        outputEvent = new UninstallEvent();
    }

    /* (non-Javadoc)
     * @see com.sydalia.javaperf.install.I3Script#run()
     */
    public String run() {
        final AuditBean auditor = new AuditBean();
        try {
            trace.log(TraceLevel.DEBUG, "run()");
            UninstallerCommand command = new UninstallerCommand(this);
            command.setInput(input);
            // The audit bean lists only this one command name, recorded before execution so it is
            // present in the saved audit even if execute throws.
            auditor.setCommandNames(Arrays.asList(new String[]{command.getCommandName()}));

            trace.log(TraceLevel.INFO, "Begin Uninstall...");
            CommandContext context = getContext();
            command.execute(context, auditor);

        } catch (Exception ce) {
            trace.log(TraceLevel.FATAL, "Uninstaller Failed", ce);
        } finally {
            // Set in finally so a failed uninstall still reports the output event text and still
            // writes the audit file.
            result = outputEvent.getEvent();
            serializeAuditor(auditor,UNINSTALL_SER);
        }
        return result;
    }

    /**
     * Package-private pass-through to the inherited getRootElement.
     */
    Element getRootElement0() throws Exception{
        return getRootElement();
    }
}
