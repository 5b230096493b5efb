/*
 * Acts on a user's answer to a restart notification. If the answer contains a restart element, the
 * handling class and user id are stored in the session and the session is saved to file. A restart
 * script is then run, and the call waits for it to finish. The static fields must already have
 * been filled by NotifyRequestRestart.toXml, otherwise the constructor throws.
 */
package com.sydalia.shared.util.requests.progress.restart;

import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.session.Session;

import java.io.File;

import org.jdom.Element;

/*
 * this class keeps recovery data and initiates server restart.
 */
public class ActionRestart 
{
	public static final String			HANDLING_CLASS		= "__HANDLING_CLASS";
	public static final String			USER_ID				= "__USER_ID";
	
	/**
	 * Shared by every instance and thread and set by NotifyRequestRestart.toXml, so the most
	 * recent notification decides which class and user are stored.
	 */
	public volatile static Class <? extends InterfaceRestartRecover>	m_handlingClass	= null;
	public volatile static Integer 		m_userId   			= null;
	
	public 	 ActionRestart(Element userResponse, Session session, Element resultForUser ) throws PssInternalException
	{
		Element restartElement	= userResponse.getChild(NotifyRequestRestart.RESTART);
		// An answer without a restart element leaves the session untouched and runs nothing.
		if (  restartElement == null )
		{
			return ;
		}
		
		if ( m_handlingClass == null )
		{
			throw new InfraException(null, "handling class is not set");
		}

		if ( m_userId == null )
		{
			throw new InfraException(null, "user id is not set");
		}

		// Set session objects
		session.setSessionObject(HANDLING_CLASS, m_handlingClass.getName());
		session.setSessionObject(USER_ID, m_userId);
		// The session is written to file before the script runs, so the stored class name and user
		// id are already saved when the restart happens.
		session.saveToFile();
		
		runRestartScript();
	}
	
	public static void runRestartScript() throws PssInternalException
	{
		// Relative to the working directory; the extension comes from the local OS details, and
		// the path is then converted to the OS's separator format.
		String scriptPath = "./products/i3fp/bin" +
			 		File.separator + "psin_restart_i3fp." + 
			 		(new LocalOsDetails()).getScriptExtension();
        scriptPath = I3Paths.toOsFormat(scriptPath);
		Command command = new Command(scriptPath);
		command.run();
		command.waitForCompletion();
	}
}
