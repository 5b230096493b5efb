package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.util.logger.Level;

/**
 * This class represents Machine
 *
 */
public abstract class AbstractMachine implements Machine
{
     /**
     * Infrastructure session wrapper to the machine
     */
     protected InfraSessionWrapper m_InfraSesssionWrapper;
     
     /** Constructor
     * @param sesion command session on the host
           */
     protected AbstractMachine(InfraSessionWrapper sesion) {
        m_InfraSesssionWrapper = sesion;
    }
     
    /**Extracts a list of zip files into target path
     * @param zipFilesName
     * @param targetDir
     * @throws ADException 
     */
    public void extractFiles(String [] zipFilesName,
                             String targetDir) throws ADException 
    {
        String command = null;
        String hostName = m_InfraSesssionWrapper.getHostName();
        // An empty path means the plain command name is used, so the host's own unzip is found
        // through its search path; only a missing unzip switches to the toolkit copy.
        String unzipPath = "";
        
        //check if unzip exists on the host
        if(!HostsTransportCache.getUnzipExists(m_InfraSesssionWrapper.getServerId(), hostName))
        {
            // Invoke unzip from toolkit
        	unzipPath = "products/auto-discovery/toolkit";         
        }
        
        // Resolved once before the loop, because every archive on the host uses the same command.
        String unzipCommand = getUnzipCommand(unzipPath);
        for(int i = 0 ; i < zipFilesName.length ; i++)
        {        
            // -o overwrites existing files without prompting and -q keeps normal output quiet, so
            // any text left in resultSB is treated as an error report.
            command = "" + unzipCommand + " -oq " + zipFilesName[i] + " -d " + targetDir;
            StringBuffer resultSB = new StringBuffer();
            try
            {
                // Each archive gets its own 60000 ms limit, and the first failure stops the loop,
                // leaving later archives unextracted.
                m_InfraSesssionWrapper.runCommandByITL(command, 
                                                       60000, 
                                                       resultSB);
                // Any output at all counts as failure unless it contains the "may be an
                // executable" warning; such output is ignored even if it also carries other text.
                if (resultSB.length() > 0)
                {
                	//ignore the "may be an executable" warning issued by unzip
                	if (resultSB.indexOf("may be an executable") == -1)
                	{
                        throw new ADException("Unable to run command:" + 
                                              command + " on host " + 
                                              m_InfraSesssionWrapper.getHostName() + 
                                              ". Reason:" + resultSB,
                                              1);
                	}
                }
            }
            catch (SessionException e)
            {
                throw new ADException("Unable to run command:" + command + 
                                      " on host " + 
                                      m_InfraSesssionWrapper.getHostName(), 
                                      1, 
                                      e);
            }
            catch (TimeoutException e)
            {
                // Timeouts use code 4 and other session failures use code 1, so callers can tell
                // them apart.
                throw new ADException("Unable to run command:" + command + 
                                      " on host " + 
                                      m_InfraSesssionWrapper.getHostName() + 
                                      " because of timeout", 
                                      4, 
                                      e);
            }
        }
    }
      
    /**Creates directory under current job dir 
     * @param directory
     * @throws ADException
     */
    public void createDir(String directory) throws ADException
    {
        // A failed existence check reports false, so a create is attempted anyway.
        if (!checkDirectoryExists(directory))
        {
            //try to create dir
            try
            {
                m_InfraSesssionWrapper.getInfraSession().createDirectory(directory);
            }
            catch (ITLException e)
            {
                // A create failure is only logged, not thrown; a missing directory shows up later
                // when a command such as changeDir fails.
                ADLogger.focalLogger.log(Level.WARNING, "1005126", null, e);
            }
        }
    }
    
     /**returns true if the directory already exists and flse otherwise
     * @param directory
     */
    protected boolean checkDirectoryExists(String directory)
    {
        // The default true is always replaced: by the session's answer, or by false on
        // SessionException.
        boolean rc = true;
        try
        {
            rc = m_InfraSesssionWrapper.getInfraSession().isDirectoryExists(directory);
        }
        catch (SessionException e)
        {
            rc = false;
            //best effort: any error caught here result next attempt to create dir which can fail meaning 
            //something wrong with machine authorization
            ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, 
            		"unable to check whether directory " + directory + " exists.", null, e);
        }
        return rc;
    }
    
    /**change the home dir to new abs path
     * @param directory
     * @throws ADException
     */
    public void changeDir(String directory) throws ADException
    {
        // This only works if the session keeps its current directory between commands; later
        // relative paths depend on it.
        String command = "cd " + directory;
        runITLCommandNoOutput(command, 5000);
    }
    
    /**Runs ITL command that have no output but issue error and other possible outputs
     * @param command
     * @param timeout
     * @throws ADException
     */
    private void runITLCommandNoOutput(String command, 
                                       long timeout) throws ADException
    {
        ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
                               "running " + command + " on host: " + m_InfraSesssionWrapper.getHostName(), 
                               null);
        try
        {
            StringBuffer resultSB = new StringBuffer();
            m_InfraSesssionWrapper.runCommandByITL(command, timeout, resultSB);
            // Callers must pass commands that are silent on success, since any output turns into
            // an ADException.
            if (resultSB.length() > 0)
            {
                throw new ADException("Unable to run command:" + command + 
                                      " on host " + m_InfraSesssionWrapper.getHostName() +  ". Reason:" + resultSB,
                                      1);
            }
        }
        catch (SessionException e)
        {
            throw new ADException("Unable to run command:" + command + 
                                  " on host " + m_InfraSesssionWrapper.getHostName(), 
                                  1, 
                                  e);
        }
        catch (TimeoutException e)
        {
            throw new ADException("Unable to run command:" + command + 
                                  " on host " + m_InfraSesssionWrapper.getHostName() + 
                                  " because of timeout", 4, 
                                  e);
        }
    }
    
    /**
     * returns an instance of a zip command (OS specific)
     * @param pathToUnzip path to unzip utility
     * @return
     */
    private String getUnzipCommand(String pathToUnzip)
    {
    	String unzipCommand = getUnzipCommand();
        String osType = m_InfraSesssionWrapper.getHostOSType();
        // For example, toolkit path "products/auto-discovery/toolkit" on Unix gives
        // "products/auto-discovery/toolkit/unzip", with separators converted to suit the host OS.
        if (!pathToUnzip.equals(""))
        {
        	StringBuffer sb = new StringBuffer(pathToUnzip);
        	sb.append(FileUtils.getPathSeperatorByOs(osType)); 
        	sb.append(unzipCommand);
        	unzipCommand = FileUtils.convertPathByOsType(osType, sb.toString());
        }
    	
    	return unzipCommand;
    }
    
    /**
     * Gets the OS specific unzip command
     * @return
     */
    protected abstract String getUnzipCommand();
}
