package com.sydalia.autodiscovery.injection;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.InfraSessionWrapper;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.CPPSession;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

/**
 * This class represents Windows Machine
 *
 */
public class WindowsMachine extends AbstractMachine
{
    //Unzip coomand       
	public static final String WINDOWS_UNZIP_COMMAND = "unzip.exe";

    /** Constructor
     * @param sesion command session on the host
     */
    protected WindowsMachine(InfraSessionWrapper sesion)
    {
        super(sesion);
    }

    /** on Windows, the agent's working dir is the current working dir
     * of the remote session.
     * @return working dir.
     * @throws ADException
     */
    public String createAndLoginADWorkingFolder() throws ADException
    {
        // Assumes the infra session is a CPPSession; any other type makes the cast throw
        // ClassCastException.
        CPPSession session = (CPPSession)m_InfraSesssionWrapper.getInfraSession();
        //get the session's current working dir
        try
        {
            // The existing session directory is returned as is; no folder is created and no
            // directory change is made.
            String workingFolder = session.getSessionPwd();
            ADLogger.focalLogger.log(Level.FINEST, ADLogger.NO_RESOURCE, 
                                   "session working dir on server " + 
                                   session.getConnectionProperties().getHostName() + 
                                   " is:" + workingFolder, 
                                   null);
            return workingFolder;
        }
        catch (SessionException e)
        {
            throw new ADException("Unable to get the session working dir",
                                  1, e);
        }
    }

    /* (non-Javadoc)
     * @see com.sydalia.autodiscovery.injection.Machine#deleteADWorkingFolder()
     */
    public void deleteADWorkingFolder() throws ADException {
        // nothing to delete on Windows
    }

    /* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.injection.AbstractMachine#getUnzipCommand()
	 */
	protected String getUnzipCommand() {
		return WINDOWS_UNZIP_COMMAND;
	}
}
