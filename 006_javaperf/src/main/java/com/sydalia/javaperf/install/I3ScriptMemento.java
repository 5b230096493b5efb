package com.sydalia.javaperf.install;

import com.sydalia.javaperf.util.StringUtilities;

import java.util.Iterator;
import java.util.List;

/**
 * This class represents a Memento pattern that captures all relevant
 * information for recording the external state of I3Scripts. It extends
 * the CompositeCommandMemento class to capture information from the
 * install process.
 * 
 */
public class I3ScriptMemento extends CompositeCommandMemento
{
    static final long serialVersionUID = 1L;
	private I3InputParams input;
    private AuditBean commandAuditor;

    public I3ScriptMemento(String name)
    {
    		super(name);
        commandAuditor = new AuditBean();
    }

    public I3InputParams getInput()
    {
        return this.input;
    }

    public void setInput(I3InputParams input)
    {
        this.input = input;
    }

    public AuditBean getCommandAuditor()
    {
        return commandAuditor;
    }

    public void setCommandNames(List commandNames)
    {
        commandAuditor.setCommandNames(commandNames);
    }

    /**
     * Will return the value in the I3InputParams for the specified
     * input parameter name.
     */
    public String getInputParameter(String key)
    {
        String value = null;
        if(key != null)
        {
            // Keys are upper-cased to match how I3CommAgent stores stdin keys; input must be set
            // first or this throws.
            key = StringUtilities.upper(key);
            return input.getString(key);
        }

        return value;
    }

    /**
     * Returns true when the task is completed and the command auditor, if any,
     * also reports the task complete.
     */
    public boolean isTaskCompleted()
    {
        // Completion needs both the memento's own flag and the auditor's report.
        if (this.taskCompleted)
        {
            if (this.commandAuditor != null)
            {
                return this.commandAuditor.isTaskComplete();
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

	/**
	 * Passes the list of failed commands to the {@link #commandAuditor} via reportFailure.
	 * 
	 * @param CommandNames the commands that failed
	 */
    public void reportFailure(List CommandNames)
    {
    		// Failures are recorded only through the auditor; they are dropped when it is null.
    		if (commandAuditor != null)
    		{
    			commandAuditor.reportFailure(CommandNames);
    		}
    }

    /** 
     * Passes the list of failed commands to the {@link #commandAuditor} via reportFailedCommandsOnly.
     * 
     * @param CommandNames the commands that failed
     */
    public void reportFailedCommandsOnly(List CommandNames)
    {
    		if (commandAuditor != null)
    		{
            commandAuditor.reportFailedCommandsOnly(CommandNames);
    		}
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());

        if (input != null)
        {
        		buf.append("Script Input(s): " + NEWLINE);
            for(Iterator keys = input.keySet().iterator(); keys != null && keys.hasNext(); )
            {
                String key = (String)keys.next();

                buf.append(key).append("=").append(input.get(key)).append(NEWLINE);
            }
        }

        if (commandAuditor != null)
        {
        		buf.append(commandAuditor.toString());
        }

        return buf.toString();
    }
}
