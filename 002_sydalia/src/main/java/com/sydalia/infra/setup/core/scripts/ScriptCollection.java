package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * class which is used instead script that does changes into system.
 * used only for activties where the script returns just a list of values (no updates).
 *
 */
public class ScriptCollection extends ScriptRenameMove {

	private boolean m_optional = false ;
	
	/**
	 * @param setupProcess
	 * @param serviceId
	 * @param input
	 * @param server
	 * @throws PssInternalException
	 */
	public ScriptCollection(SetupProcess setupProcess, String serviceId, ScriptInput input, DbServer server) throws PssInternalException {
		super(setupProcess, serviceId, input, server);
		 
		// Collection scripts report no expected duration and may not add action items, since they
		// only return values.
		setExpectedTimeSeconds(0) ;
		setAllowActionItems(false) ;
	}

	/**
	 * @param setupProcess
	 * @param serviceId
	 * @param input
	 * @param serverMapName
	 * @param uiOutput
	 * @throws PssInternalException
	 */
	public ScriptCollection(SetupProcess setupProcess, String serviceId, ScriptInput input, String serverMapName, boolean uiOutput) throws PssInternalException {
		super(setupProcess, serviceId, input, serverMapName, uiOutput);

		setExpectedTimeSeconds(0) ;
		setAllowActionItems(false) ;
	}
	
	/**
	 * if set to true, the PSS does not have to have one of the detection results.
	 * if set, detection errors outside gui mode will be logged to the log (config) and not thrown.
	 * 
	 */
	public void setOptionalDetection( boolean optionalDetection ) {
		m_optional = optionalDetection ;
		
		// When ignore is already allowed, the include-ignore flag is left as it was, so optional
		// detection never turns it off.
		if ( ! isAllowIgnore() ) {
		    setIncludeIgnore(optionalDetection);
		}
		// Optional detection and the OK result are exclusive: turning one on turns the other off.
		setIncludeOk(! optionalDetection );
		
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.scripts.ScriptRenameMove#invoke()
	 */
	public void invoke() throws PssInternalException {
		try { 
			super.invoke();
		}
		catch (PssInternalException ex) {
			// Errors are swallowed only when detection is optional and not in GUI mode; in every
			// other case the caller still gets the exception.
			if ( ! m_optional ) {
				throw ex ;
			}
			else
			{
				if ( GuiApi.isGuiMode( getGuiApi() ) ) {
					throw ex ;
				}
				else {
					// The failure is logged at config level, and invoke returns normally as if the
					// script had finished.
					CliLogger.getLogger().config( "1000176", ex );				
				}
			}
		}
	}	 
	
	


}
