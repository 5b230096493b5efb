/*
 * Wraps one remote infrastructure Session for auto-discovery and tracks whether login finished.
 * connectAndLogin0 runs the setup steps in order: it opens the session through SessionFactory from
 * the connection properties, creates the working folder through MachineFactory, then builds the OS
 * platform, reading the flavor with uname on unix hosts. Commands run either as raw text
 * (runCommandByITL) or by message code translated for the host's OS type. Most methods use
 * m_infraSession directly, so they need connectAndLogin0 to have run first; only the session-type
 * and injector getters return null before then.
 */
package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.injection.InjectorMgr;
import com.sydalia.autodiscovery.injection.MachineFactory;
import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.session.Command;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.autodiscovery.shared.util.OSPlatform;

public class InfraSessionWrapper extends AbstractADTransportSession
{
    private static final String AD_SET_SUDO_MSG_CODE = "ad-set-sudo";
    public static final String INJECTED_UNZIP_FOLDER = "products/auto-discovery/toolkit";
    
    /**
     * Set by connectAndLogin0 from the working folder that the machine creates; null until login
     * gets past that step.
     */
    private String m_workingDir;
    /**
     * Built after the working folder exists; runCommandByMsgCode reads its OS type, so it needs
     * this to be set.
     */
    private OSPlatform m_osPlatform;
    protected long m_lastUsedTime;
    private com.sydalia.autodiscovery.shared.session.Session m_infraSession;
    /**
     * Becomes true only as the last step of a connectAndLogin0 that threw nothing.
     */
    private boolean m_successfulLogin = false;

    protected InfraSessionWrapper(ConnectionProperties properties) {
        super(properties);
    }
    
    public boolean hasSessionSeverErrorOccurred() {
        return m_infraSession.hasSevereErrorOccurred();
    }
    
    public boolean isConnected() {
    	// The && short-circuits, so before login this returns false without touching the session,
    	// which may still be null.
    	return (m_successfulLogin && m_infraSession.isConnected());
    }
    
    public Session getInfraSession() {
    	return m_infraSession;
    }

    
    public void physicalClose() throws ADException {
        // Machine cleanup runs before the session is closed, so it can still use the open session.
        InjectorMgr.cleanupMachine(this);
        try
        {
            m_infraSession.close();
        }
        catch (SessionException e)  {
            throw new ADException("Unable to close session", ITLException.GENERAL_PROBLEM, e);
        }    
    }
    
    
    public String runCommandByMsgCode(I3DetectorCommand command, long timeout) throws ADException
	{
    	String response = null;
        try
        { 
        	// The command is replaced by its variant for the host's OS type; if none is found,
        	// nothing runs and null is returned.
        	command = I3ListenerXML.getCommandByMsgCode(command, m_osPlatform.getOSType());
        	if (command != null){
        		response = m_infraSession.runCommand(command, null, null, timeout);
        	}
		} catch(SessionException se) {
			
			// Both failures carry the command text and host name as message parameters; command is
			// non-null here because runCommand is reached only when it is non-null.
			throw new ADException("1005124", 
	                new Object[]{command.getCommandwithArgs(), m_connectionProperties.getHostName()},
	                ITLException.CREATE_INJECTOR_PROBLEM, se);
		} catch(TimeoutException te) {
			throw new ADException("1005125", 
	                new Object[]{command.getCommandwithArgs(), m_connectionProperties.getHostName()},
	                ITLException.CREATE_INJECTOR_PROBLEM, te);
		}
        
        return response;
	}

    private void basicInitOSPlatform() throws ADException
    {
        m_osPlatform = new OSPlatform(m_connectionProperties.getHostOSType());
        // Must come after the OSPlatform is built, because getOSFlavor reads its OS type.
        String osFlavor = getOSFlavor();
        m_osPlatform.setOSFlavor(osFlavor);
    }

    private String getOSFlavor() throws ADException
    {
    	// Hosts that are not unix keep "windows"; unix hosts get the raw uname output, so output
    	// "Linux" becomes the flavor.
    	String osFlavor = "windows";
    	
        if (m_osPlatform.getOSType().equals("unix")){
        	StringBuffer resultSB = new StringBuffer();
        	try{
            	m_infraSession.runCommand("uname", 10000, resultSB);
			} catch(SessionException se) {
    		    throw new ADException("1005124", 
                        new Object[]{"uname", m_connectionProperties.getHostName()},
                        ITLException.CREATE_INJECTOR_PROBLEM, se);
    		} catch(TimeoutException te) {
    			throw new ADException("1005125", 
                        new Object[]{"uname", m_connectionProperties.getHostName()},
                        ITLException.CREATE_INJECTOR_PROBLEM, te);
    		}
        	
        	osFlavor = resultSB.toString();
        }

        return osFlavor;
    }
    
    public void connectAndLogin0() throws ADException
    {
    	try {
	        initInfraSession();
	
	        // The working folder is created through the session that initInfraSession just opened,
	        // so this order is required.
	        m_workingDir = MachineFactory.createMachine(this).createAndLoginADWorkingFolder(); 
	        
	        basicInitOSPlatform();
    	}
        catch(SessionException se) {
            throw new ADException("1005127",
                    null,
                    ITLException.CREATE_SESSION_PROBLEM, se); 
        }
        catch (ADException e) {
        	// The half-opened session is closed, and any close failure is ignored so that the
        	// original error is the one rethrown.
        	if (m_infraSession != null) {
        		try {
					m_infraSession.close();
				} catch (SessionException e1) {
				}
        	}
        	throw new ADException("1005127",
                    null,  
                    ITLException.CREATE_SESSION_PROBLEM, e); 
        }

        // Reached only when the session, the working folder and the OS platform were all set up.
        m_successfulLogin = true;
    }
    

    private void initInfraSession() throws SessionException 
    { 
        String hostName = m_connectionProperties.getHostName();
        String user = m_connectionProperties.getUser();
        String password = m_connectionProperties.getPassword();
        String osType = m_connectionProperties.getHostOSType();
        // The factory comes from registry configuration; host, OS type and credentials come
        // unchanged from the connection properties.
        SessionFactory factory = SessionFactory.getInstanceByi3RegistryConfig();
        m_infraSession = factory.getSession(hostName, osType, user, password);
    }


    public long getLastUsedTime() {
        return m_lastUsedTime;       
    }
    
    public String runCommandByITL(String command, long timeout) throws SessionException, TimeoutException {
        // Wraps the raw text in a Command with null for the two middle arguments; the overload
        // below writes the output into the caller's buffer instead of returning it.
        return m_infraSession.runCommand(new Command(command), null, null, timeout) ;
    }
    
    public void runCommandByITL(String command, long timeout, StringBuffer resultStringBuffer) throws SessionException, TimeoutException {
        m_infraSession.runCommand(command, timeout, resultStringBuffer) ;
    }
    
    
    protected long getDefaultSessionTransportSessionTimeout() {
        // The default timeout comes from the global ADConfig, not from the connection properties.
        return (ADConfig.getADConfig()).getInfraSessionTimeout();
    }

    
    public String getWorkingDir() {
        return m_workingDir;
    }
    
    public String getInfraSessionType() {
        String sessionType = null;
        if (m_infraSession != null) {
            sessionType = m_infraSession.getSessionType();
        }
        return sessionType;
    }
    
    public String getSessionType() {
        return getInfraSessionType();
    }
    
    public String getLastUsedInjector() {
        String injectorType = null;
        if (m_infraSession != null) {
            injectorType = m_infraSession.getInjectorName();
        }
        return injectorType;
    }


	@Override
	protected void postLoginActions() throws ADException {
		// Only unix hosts get the sudo setting, sent as "USE_SUDO 1" or "USE_SUDO 0" under the
		// ad-set-sudo message code.
		if (m_connectionProperties.getHostOSType().equals("unix")) {
			boolean useSudo = (ADConfig.getADConfig()).getUseSudo();
			int arg = (useSudo?1:0);
            runCommandByMsgCode(AD_SET_SUDO_MSG_CODE, "USE_SUDO " + arg);
		}
		
	}
	
	
}
