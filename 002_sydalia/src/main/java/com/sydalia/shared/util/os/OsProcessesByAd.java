package com.sydalia.shared.util.os;

import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.infra.agents.core.sentry.SentryIndications;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/*******************************************************************************
 * Container for the processes running on a server, as returned by the
 * autodiscovery processes probe, or a subset of them.
 * </br>
 * used API:</br>
 * <ul>
 * <li> {@link OsProcessesByAd#retainOnlyI3InstallationProcesses}
 * <li> {@link OsProcessesByAd#retainOnlyNonInfra}
 * <li> {@link OsProcessesByAd#kill()}
 * </ul>
 */
public class OsProcessesByAd extends LinkedList<OsProcessByAd> {
    
    /**
     * The server that was probed; used for the installation folder, the sentry indication and kill
     * routing.
     */
    private DbServer m_dbServer;
    
    //////////////////////////////////////////////////////////////////////////////
    //      Construction
    //////////////////////////////////////////////////////////////////////////////
    
    public OsProcessesByAd () throws PssInternalException 
    {
        // Defaults to the local server as given by site configuration.
        this (
            new SiteConfigParms().getLocalDbServer()
        );
    }
    
    public OsProcessesByAd (DbServer dbServer) throws PssInternalException 
    {
        // Default probe message code.
        this (
                dbServer,
                "ad-processes-probe"
        );
    }
    
    public OsProcessesByAd (DbServer dbServer, String probMessageCode) throws PssInternalException {
        
        m_dbServer = dbServer;
        
        ProcessesProbeParams prcParams = new ProcessesProbeParams ();
        // Working directory and parent data are requested because isI3InstallationProcess and
        // getParentPid rely on them.
        prcParams.setProcessWorkingDirInd ();
        prcParams.setParentProcessInfo ();
        prcParams.setParentProcessPWD ();
        
        ProcessesProbeResult res;
        try {
            res = 
                new ProbesManager (dbServer.getId(),dbServer.getName()).getProcessesProbeResult ( prcParams, probMessageCode);
        }
        catch ( Exception e){
            // Any probe failure is wrapped with the server name; the list then stays empty and the
            // constructor fails.
            throw new InfraException (e , "failed getting server " + m_dbServer.getName() + " processes");
        }
        Iterator i = res.getProcesses ().getProcesses ().iterator();
        while ( i.hasNext()){
            
            Object p = (com.sydalia.autodiscovery.detectors.Process ) i.next ();
            
            // Probe entries that are not autodiscovery Process objects throw ClassCastException
            // here.
            this.add (new OsProcessByAd (dbServer,(com.sydalia.autodiscovery.detectors.Process)p));
        }
    }
    
    /** 
     *******************************************************************************
     * write content
     * @param outputStream to be able write to a file
     * @exception PssInternalException
     *******************************************************************************
     */
    
    public void list (PrintStream stream ) throws PssInternalException  
    {
        Iterator i = this.iterator();
        
        while ( i.hasNext() ){
            OsProcessByAd process = (OsProcessByAd)i.next();
            
            stream.println ("pid: " + process.getPid() + "(" + process.getParentPid() + ")");
            stream.println ("exe: " + process.getExecutablePath ());
            stream.println ("dir: " + process.getWorkingFolder ());
            stream.println ("cmd: " + process.getCommandLine ());
            stream.println ();
        }
    }
    
    public String toString() {
        
        String result = "";
        
        Iterator i = this.iterator();
        
        while ( i.hasNext() ){
            OsProcessByAd process = (OsProcessByAd)i.next();
            // Repeated string concatenation; cost grows with the square of the process count.
            result += process + "\n";
        }
        return result;
    }
    
    /***
     * Retains in the collection only processes that are installed from the installation folder of the server and throw away all other processes
     *  {@link OsProcessByAd#isI3InstallationProcess(String)} This usually translated to maintaining processes with dominant "working folder" of the installation.<br>
     * <br>
     * 
     * @category I3_process
     * @category installation_process
     * @category existing_product_detection
     * @throws PssInternalException
     * 
     */
    
    public void retainOnlyI3InstallationProcesses () throws PssInternalException {
        Iterator i = this.iterator();
        
        while (i.hasNext()){
            OsProcessByAd process = (OsProcessByAd)i.next();
            // The installation folder is read again for each process.
            if (!process.isI3InstallationProcess (m_dbServer.getInstallationFolder() )){
                // Removal goes through the iterator so the list is not modified during iteration.
                i.remove();
            }
        }
    }

    public void retainOnlyNonInfra() throws PssInternalException {
        Iterator i = this.iterator();
        
        while (i.hasNext()){
            OsProcessByAd process = (OsProcessByAd)i.next();
            if (process.isInfraProcess ()){
                i.remove();
            }
        }
    }

    /***
     * delete the sentry indication , then kills all processes in the collection by process logic.<br>
     * 
     * @category sentry
     * @category cmdbox(sentry)
     * @category infra(installation,setup)
     * 
     * {@link OsProcessByAd#kill()}
     */
    public void kill () throws PssInternalException {
        
        // The sentry indication is removed before any kill, presumably so the killed processes are
        // not treated as failures. A kill that throws stops the loop, leaving the remaining
        // processes running and the indication already gone.
        SentryIndications.remove (m_dbServer);
        
        Iterator i = this.iterator();
        while ( i.hasNext()){
            OsProcessByAd process = (OsProcessByAd)i.next();
            process.kill ();
        }
    }
    
    /***
     * @return A Map data structure containing as entries pairs of process pid and its OsProcessByAd.<br>
     * @throws PssInternalException
     */
    public Map<Long, OsProcessByAd> getProcesses () throws PssInternalException
    {
        Map<Long, OsProcessByAd> result = new HashMap<Long, OsProcessByAd> ();
        Iterator i = this.iterator();
        while (i.hasNext()){
            OsProcessByAd process = (OsProcessByAd)i.next();
            // Duplicate PIDs keep the last process seen.
            result.put (new Long (process.getPid ()) , process);
        }
        return result;
    }
    
}
