/*
 * Holds a process description parsed once from an XML element and exposes its PID, parent PID,
 * command line and working folder as an InterfaceOsProcess.
 */
package com.sydalia.shared.util.os;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class OsProcessByInsight implements InterfaceOsProcess {
  
    //////////////////////////////////////////////////////////////////////////////
    //      Members
    //////////////////////////////////////////////////////////////////////////////
    
    private int m_pid;
    private int m_parentPid;
    /**
     * Command line and working folder keep the element text as read; nothing here normalizes case
     * or path.
     */
    private String m_commandLine;
    private String m_workingFolder;
    
    //////////////////////////////////////////////////////////////////////////////
    //      Construction
    //////////////////////////////////////////////////////////////////////////////
    
    public OsProcessByInsight (Element xml) throws PssInternalException {
        super();
        
        // All four values are read through the mandatory helpers when the object is built; the two
        // ids are parsed as int and widened to long by getPid and getParentPid.
        m_pid           = XmlUtility.getChildTextMandatoryAsInt (xml, "pid");
        m_parentPid     = XmlUtility.getChildTextMandatoryAsInt (xml, "ppid");
        m_commandLine   = XmlUtility.getChildTextMandatory (xml, "process-command-line");
        m_workingFolder = XmlUtility.getChildTextMandatory (xml, "process-working-dir");
    }
    
    //////////////////////////////////////////////////////////////////////////////
    //     implements InterfaceOsProcess
    //////////////////////////////////////////////////////////////////////////////
 
    public long getPid() {
        
        return m_pid;
    }

    public long getParentPid (){
        return m_parentPid;
    }
    
    public String getCommandLine() {
        
        return m_commandLine;
    }

    
    public String getWorkingFolder() {
        
        return m_workingFolder;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    //     Public
    //////////////////////////////////////////////////////////////////////////////
    
    public String toString() {
      
        // Unlike OsProcessByAd, the result is a single line without the parent PID, e.g. "pid: 12
        // cmdline: run.sh working folder: /opt".
        String result = "pid: " + getPid() + " cmdline: " + getCommandLine() + " working folder: " + getWorkingFolder();
        return result;
    }

}
