package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Used to hold the text that we give the script as input. Can be used as methods calls, so we accumulate the text and send it send it
 * at once at th end.
 * 
 *
 */
public class ScriptInput {

	/**
	 * Flag to enable or disable automatic addition of basic data (like server name).
	 * The defualt is true.
	 * Most of the places does need the parameters, however, for example: in post check do not need them.
	 */
	private boolean m_autoInput = true ;
	
	/**
	 * if we already added the basic line (server name, i3 root, etc...) 
	 */
	private boolean m_autoInputAdded = false ;
	/**
	 * the data for the script
	 */
	private String m_inputForScript = "" ;
	/**
	 * the data for the minute log.
	 */
	private String m_inputForLog = "" ;

	/**
	 * Constructor
	 */
	public ScriptInput() {
		super();
	}

	/**
	 * disable or enable automatic addition of basic data (like server name).
	 * The defualt is true.
	 * Most of the places does need the parameters, however, for example: in post check do not need them.
	 * 
	 * @param autoInput
	 */
	public void setAutoInput( boolean autoInput ) {
		m_autoInput = autoInput ;
	}

	/**
	 * add the server basic data ( name, installation to the script data. if not already added.
	 *
	 * @param dbServer
	 * @throws PssInternalException
	 */
	public void setServer( DbServer dbServer ) throws PssInternalException {
		if ( ! m_autoInput ) {
		    return;
		}
		if ( m_autoInputAdded ) {
		    return;
		}
		
		// Both lines go in once per input: later calls to setServer or setAlias are skipped once
		// m_autoInputAdded is set.
		addLine( "i3-root", dbServer.getInstallationFolder() );
		addLine( "server-name", dbServer.getName() );

		m_autoInputAdded = true ;
	}

	/**
	 * @param server
	 * @throws PssInternalException
	 */
	public void setAlias( DbServer server) throws PssInternalException {
		if ( ! m_autoInput ) {
		    return;
		}
		if ( m_autoInputAdded ) {
		    return;
		}

		addLine( "i3-root", server.getInstallationFolder() );
		addLine( "server-name", server.getName() );

		m_autoInputAdded = true ;
	}

	/**
	 * get the data for the minute log 
	 * 
	 */
	public String getInputForLog() {
		return m_inputForLog;
	}

	/**
	 * get the data for the script.
	 * 
	 */
	public String getInputForScript() {
        // The log copy is what gets logged, so decrypted passwords never reach the log text.
        SetupLogger.getLogger().fine(new StringBuffer().append("input for script is:\n").append(m_inputForLog).toString());
		return m_inputForScript;
	}

	/**
	 * add a line with empty name, just text. use for yes | no question for example.
	 * 
	 */
	public void addLineWithoutValue( String value ) {
		m_inputForScript += value + "\n" ;
		m_inputForLog += value + "\n" ;
	}
	
	/**
	 * add a line with name and value.
	 * 
	 * @param name
	 * @param setupProcess
	 * @throws PssInternalException
	 */
	public void addLineDirect( String name, SetupProcess setupProcess ) throws PssInternalException {
		addLineDirect(name, setupProcess.getParameters() ) ;
	}
	
	/**
	 * add a line with name and value.
	 * 
	 * @param name
	 * @param parameters
	 * @throws PssInternalException
	 */
	public void addLineDirect( String name, Parameters parameters ) throws PssInternalException {
		// Parameters whose name has the encrypted-password marker are sent decrypted under their
		// clear name; all others are sent as read.
		if ( name.indexOf( "-encrypted-password" ) != -1 ) {
			addPasswordLine( Parameters.getClearParameterName(name), parameters.getParameterValue( name, true) );
		}
		else {
			addLine( name, parameters.getParameterValue( name, true) );
		}
	}

	/**
	 * add a line with name and value.
	 * 
	 * @param name
	 * @param value
	 */
	public void addLine( String name, int value ) {
		addLine( name, Integer.toString(value) );
	}
	
	/**
	 * add a line with name an value.
	 * 
	 * @param name
	 * @param code
	 */
	public void addLine( String name, Code code ) {
		addLine( name, code.getCode() );
	}

	/**
	 * add a line with name and value.
	 * convert the boolean value to string.
	 * 
	 * @param name
	 * @param value
	 */
	public void addLine( String name, boolean value ) {
		addLine( name, Boolean.toString(value) );
	}
	/**
	 * add a line with name and value.
	 * 
	 * @param name
	 * @param value
	 */
	public void addLine( String name, String value ) {
		// Each line is "name value" with one space; a null name or value becomes the text "null".
		String line = name + " " + value + "\n" ;
		m_inputForScript += line ;
		m_inputForLog += line ;
	}
	
	/**
	 * add a line with password, decrypting.
	 * we assume that this is the last line, so we accept new line. for example diagnostic password does not allow new line
	 * 
	 * @param name
	 * @param value
	 * @throws PssInternalException
	 */
	public void addPasswordLine(String name, String value) throws PssInternalException {
		String password = "";
		// An empty value skips decryption and sends an empty password.
		if( value.length() == 0 ) {
		    password = "";
		} else {
		    password = new I3Encrypt().decrypt(value);
		}
		
		// A null name sends the password alone on its line, for prompts that expect only the
		// answer.
		String namePrefix = "" ;
		if ( name != null ) {
			namePrefix = name + " " ;
		}
		m_inputForScript += namePrefix + password + "\n" ;
		// The script gets the clear password while the log gets a fixed mask.
		m_inputForLog += namePrefix + "*** password ***\n" ;
	}	 
	


}
