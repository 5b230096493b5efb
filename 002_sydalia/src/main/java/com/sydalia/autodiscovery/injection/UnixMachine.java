/*
 * Prepares and removes the agent's working folder on a Unix host, and names the unzip tool for
 * AbstractMachine. Setup builds a new folder path under a configured root, creates the folder and
 * moves the session into it. Cleanup deletes a second configured folder recursively. Both read the
 * host name from the shared session wrapper.
 */
package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.util.logger.Level;

/**
 * This class represents Unix Machine
 *
 */
public class UnixMachine extends AbstractMachine
{
     //Unzip coomand       
	public static final String UNIX_UNZIP_COMMAND = "unzip";

    /** Constructor
     * @param sesion command session on the host
     */
     protected UnixMachine(InfraSessionWrapper sesion)
    {
        super(sesion);
    }
     
    /** Creates (if needed) and returns the agent's working dir,
     * and additionally changes session context to that dir (same as cd).
     * @return working dir.
     * @throws ADException
     */
    public String createAndLoginADWorkingFolder() throws ADException
    {
        String hostname = m_InfraSesssionWrapper.getHostName();
        String workingDir = ADConfig.getADConfig().getInfraSessionUnixRemoteInjectionFolder(hostname);
        // Puts a generated file name one level below the configured root, joined with '/'.
        workingDir = workingDir + "/" + FileUtils.generateUniqueFileName();
        // createDir only logs when creation fails, so an unusable folder surfaces as an
        // ADException from the cd that follows.
        createDir(workingDir);
        changeDir(workingDir);
        return workingDir;
    }

    /* (non-Javadoc)
     * @see com.sydalia.autodiscovery.injection.Machine#deleteADWorkingFolder()
     */
    public void deleteADWorkingFolder() throws ADException
    {
        String hostname = m_InfraSesssionWrapper.getHostName();
        // This path comes from a separate setting, not from the folder
        // createAndLoginADWorkingFolder returned.
        String workingDir = ADConfig.getADConfig().getUnixRemoteInjectionFolderToClean(hostname);
        try
        {
            // The cd to / moves the session out of the folder before rm -Rf removes it.
            String command = "cd /; rm -Rf " + workingDir;
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, 
                                   "UnixCommand running delete AD working dir command " + 
                                   command + " on host: " + hostname, 
                                   null);
             // No result buffer is passed, so this method never checks rm output; only session
             // errors and timeouts raise.
             m_InfraSesssionWrapper.runCommandByITL(command, 5000);
        }
        catch (SessionException e)
        {
            throw new ADException("1005163", 
                                  new Object[] {workingDir, hostname, e.getCause()}, 
                                  1, 
                                  e);
        }
        catch (TimeoutException e)
        {
            // Same message as above, but code 4 marks a timeout, as in AbstractMachine.
            throw new ADException("1005163", 
                                  new Object[] {workingDir, hostname, e.getCause()}, 
                                  4, 
                                  e);
        }
    }
    
    /* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.injection.AbstractMachine#getUnzipCommand()
	 */
	protected String getUnzipCommand() 
	{
		// AbstractMachine puts the toolkit path before this name when the host has no unzip.
		return UNIX_UNZIP_COMMAND;
	}
}
