/*
 * Adapts an autodiscovery Process, captured for one DbServer, to InterfaceOsProcess by forwarding
 * the getters to it. Equality and hash code both use only the PID, so two wrappers of the same PID
 * are interchangeable in sets and maps. isI3InstallationProcess and isInfraProcess classify the
 * process by its working folder and command line. kill asks the agent of the server this object
 * was built with to end the process, rather than acting locally.
 */
package com.sydalia.shared.util.os;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

public class OsProcessByAd implements InterfaceOsProcess {
  
    //////////////////////////////////////////////////////////////////////////////
    //      Members
    //////////////////////////////////////////////////////////////////////////////
    
    private com.sydalia.autodiscovery.detectors.Process m_process;
    /**
     * Server whose agent receives the kill request; the getters do not use it.
     */
    private DbServer m_dbServer;

    /**
     * Resolved on first use by isInfraProcess and kept for later calls; only the fully qualified
     * class names are used.
     */
    private static Class i3FocalPointMainClass;
    private static Class listenerJavaMainClass;
    
    //////////////////////////////////////////////////////////////////////////////
    //      Construction
    //////////////////////////////////////////////////////////////////////////////
    
    public OsProcessByAd (DbServer dbServer , com.sydalia.autodiscovery.detectors.Process process) {
        
        m_process = process;
        m_dbServer = dbServer;

    }

    //////////////////////////////////////////////////////////////////////////////
    //     implements InterfaceOsProcess
    //////////////////////////////////////////////////////////////////////////////
 
    public String getCommandLine() {
        
        return m_process.getCommandLine();
    }

    public String getWorkingFolder() {
        
        return m_process.getWorkingDir();
    }
    
    public long getParentPid (){
        return m_process.getParentPID();
    }

    public long getPid () {
        
        return m_process.getPID();
    }

    //////////////////////////////////////////////////////////////////////////////
    //     component
    //////////////////////////////////////////////////////////////////////////////

    public String getExecutablePath() {
        
        return m_process.getExecutablePath();
    }

    //////////////////////////////////////////////////////////////////////////////
    //     Public
    //////////////////////////////////////////////////////////////////////////////
    
    
    
    public boolean equals (Object object) {
        
        // Delegates to the typed overload, so equality depends on the PID alone, not on the
        // command line or the server.
        return this.equals ((OsProcessByAd)object);
    }

    public boolean equals (OsProcessByAd process) {
        
        return m_process.getPID() == process.m_process.getPID();
    }

    public int hashCode() {        
        // Matches equals by hashing only the PID through Long.hashCode, e.g. PID 4242 hashes to
        // 4242 because the high 32 bits are zero.
        return new Long(m_process.getPID()).hashCode();
    }
    
    public String toString() {
        
        String result = 
             "pid: "            + getPid         ()     + "\n"              
           + "cmdline: "        + getCommandLine ()     + "\n"              
           + "working folder: " + getWorkingFolder()    + "\n"              
           + "ppid: "           + getParentPid   ()     + "\n"              
           ;
        return result;
    }

    /***
     * Decides whether the process in context is the process installed on given installationFolder.By &quot;process working folder&quot; the method identifies the process. false, otherwise <br>
     * <br>
     * 
     * @category I3_process
     * @category installation_process
     * @category existing_product_detection
     * @param installationFolder - installation folder
     * @return true for i3 component installation related process. false, otherwise
     * @throws PssInternalException
     * 
     */
    public boolean isI3InstallationProcess (String installationFolder) throws PssInternalException  {
        // A null working folder gives false. Otherwise both paths go through makeStandard, so the
        // test ignores case and is a plain string prefix check: a working folder equal to or below
        // the installation folder returns true.
        if (    (getWorkingFolder() != null)        &&

                makeStandard(getWorkingFolder()).startsWith (
                   makeStandard (installationFolder)
                )
        ) {
            return true;
        }		
        return false;
    }

    private String makeStandard (String installationFolder) throws PssInternalException {
        String result = installationFolder;
        // Lowercasing before getStandardName makes every comparison built on this result
        // case-insensitive.
        result = EnhancedString.lower (installationFolder);
    
        result = new EnhancedFile (result).getStandardName (false,false);
        return result;
    }
    
    public boolean isInfraProcess () {
        
        // Each check is a substring search of the command line, tried in order; the first hit
        // returns true, and false means no marker matched.
        if (this.getCommandLine().indexOf ("Infrastructure_Group")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ("psin_sentry")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ("psin_listener")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ("psin_i3fp")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ( (i3FocalPointMainClass!=null?i3FocalPointMainClass:(i3FocalPointMainClass=(new I3FocalPointMain[0]).getClass().getComponentType())).getName())!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ( (listenerJavaMainClass!=null?listenerJavaMainClass:(listenerJavaMainClass=(new ListenerJavaMain[0]).getClass().getComponentType())).getName())!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ( "com.veritas.gui.GUITomcat.TomcatMain")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ( "psin_gui")!=-1) {
            return true;
        }
        else if (this.getCommandLine().indexOf ( "-DBuildFolder")!=-1) {
            return true;
        }
        
        return false;
    }

    
    /***
     * kills the process represent by the OsProcess object.<br>
     * calls the listening agent for actual kill execution.<br>
     *@category kill-process
     *@category agent
     *@category service
     *@category in-kill-process
     *@category I3_process
     * @throws PssInternalException
     */
    public void kill () throws PssInternalException {
        
        // Builds a request document shaped like <root><pid>1234</pid></root> for PID 1234.
        Element root = new Element ("root");
        root.addContent (new Element ("pid").setText(Long.toString(this.getPid())));
        ClientData data = new ClientData (new Document(root));        
        
        // The in-kill-process service is addressed by this server's id, so the kill runs on that
        // server's agent.
        ClientRequestor cr = new ClientRequestor 
        ("in-kill-process" , "/server_id/" + m_dbServer.getId());
        
        data = cr.sendAndReceive (data);
        
        // The reply is parsed and checked for errors at all levels before returning.
        Element result = (new XmlBuilderTraced (data.getReturnedInputStream())).getRoot();
        XmlAnswer.checkNoErrorAllLevels (result);
    }
    
}
