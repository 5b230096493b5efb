package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * class to hande old script STDOUT result and convert it to the new format that we expect.
 *
 */
public class ScriptOldOutputConvertor extends ScriptInputStreamFilter {
	/**
	 * hold one line read from the original streamn
	 */
	private String m_line;
	/**
	 * hold lines read, until they did have value the over com to more lines, or to finish.
	 */
	private LinkedList<String> m_lines ;
	/**
	 * the handler of the results, has internal list to hold the result data.
	 */
	private ScriptOutputHandlerToList m_outputHandler ;
	/**
	 * the converted data that created is accumulated here.
	 */
	private String m_convertedData ;
	/**
	 * if we need to simulate that at end of stream we have end script. for scripts that does not use this line.
	 */
	private boolean m_simulateScriptEnd;
	/**
	 * if we allow putting the handler action items in list
	 */
	private boolean m_allowActionItem ;
	/**
	 * if to directly read the next line, instead of handling it.
	 */
	private boolean m_directRead = false ;
	/**
	 * if we should allow handling only fail that comes from the old api, we should ignore the other messages that mey come from them and handled as new api. 
	 */
	private boolean m_allowOnlyFailFromOldApi = false;

	
	/**
	 * @param input
	 * @throws PssInternalException
	 */
	public ScriptOldOutputConvertor(InputStream input) throws PssInternalException {
		super(input);
		m_convertedData = "" ;
		m_lines = new LinkedList<String>() ;
		m_outputHandler = new ScriptOutputHandlerToList() ;
		m_outputHandler.setSetupMode(true) ;
	}
	

	/**
	 * handle case when the script does not sign end script, so we need to simulate end.
	 * 
	 * @param simulateScriptEnd
	 */
	public void simulateScriptEnd(boolean simulateScriptEnd) {
		m_simulateScriptEnd = simulateScriptEnd ;
	}


	/**
	 * @param allowActionItem if we allow putting the handler action items in list
	 * @param allowOnlyFailFromOldApi if we should allow handling only fail that comes from the old api
	 */
	public void setAllowActionItems( boolean allowActionItem, boolean allowOnlyFailFromOldApi ) {
		m_allowActionItem = allowActionItem ;
		m_allowOnlyFailFromOldApi = allowOnlyFailFromOldApi ;
		
	}


	/**
	 * read next line, after handle.
	 * 
	 * @throws PssInternalException
	 */
	public String readLine() throws PssInternalException {

		// Direct mode bypasses conversion so nested reads (resource text, success lines) get raw
		// lines while a line is being handled.
		if(m_directRead){
		    m_line = super.readLine();
		    return m_line;
		}

		m_line = getLineFromBuffer();

		// An empty buffer triggers reading and converting one more source line, which may push
		// several converted lines or none.
		if (m_line == null) {
			m_line = super.readLine() ;
			handleLine( m_line );
			m_line = getLineFromBuffer();
		}

		if ( m_line != null ) {
			// Keeps a copy of every converted line so it can be logged with the accumulated stream
			// data.
			m_convertedData += m_line + "\n" ;
		}
		return m_line;
	}


	/**
	 * get one line from the buffer, or null if the buffer is empty.
	 * 
	 * @return
	 * @throws PssInternalException 
	 */
	private String getLineFromBuffer() throws PssInternalException {
		if ( m_lines.size() == 0 ) {
		    return null ;
		}
		String result = m_lines.removeFirst();

        return result ;
	}


	/**
	 * handle one line and oush to mu buffer when needed.
	 * 
	 * @throws PssInternalException 
	 */
	private void handleLine(String line) throws PssInternalException  {
		// At end of stream a final progress of 100 of 100 is produced once, then the flag is
		// cleared so later reads return null.
		if ( line == null ) {
			// handle the simulate end script
			if ( m_simulateScriptEnd ) {
				m_outputHandler.reportProgress(100, 100) ;
				m_outputHandler.addResult( m_lines) ;
				m_simulateScriptEnd = false ;
			}
			return ;
		}
		
		// skip an empty line and handle the next one instead
		line = line.trim() ;
		if ( line.equals("") ) {
			// Blank lines are replaced by the next raw line, recursively, so a run of blanks is
			// skipped in one call.
			m_directRead = true ;
			String newLine = readLine() ;
			m_directRead = false ;
			handleLine(newLine);
			return ;
		}
		
		if ( line.equals("FAIL" )) {
			// The text after FAIL is read raw as a resource message and reported as an error.
			m_directRead =true ;
			ResourceStream resourceStream = new ResourceStream( this ) ;
			UiMessage messageToProxy = resourceStream.readResource() ;
			m_directRead = false ;
			m_outputHandler.reportError(messageToProxy);
			m_outputHandler.addResult( m_lines) ;
			return ;
		}		

		if ( handleLineOtherThanFail(line) ) {
			return ;
		}
		
		// Lines not recognised pass through unchanged.
		m_lines.add(line) ;
	}
	
	/**
	 * @param scriptLine
	 * @return true if we completly handled the line
	 * @throws PssInternalException
	 */
	private boolean handleLineOtherThanFail(String scriptLine) throws PssInternalException {

		// In fail-only mode, OK, progress, action-item and detector lines are all passed through
		// as plain lines.
		if ( m_allowOnlyFailFromOldApi ) {
		    return false ;
		}
		
		if ( scriptLine.equals("OK") ) {
			m_outputHandler.reportProgress(100, 100) ;
			m_outputHandler.addResult( m_lines) ;
			return true ;
		}
		
		// A progress line needs two numbers and two tokens before its description, e.g. "3 10 a b
		// copying files" gives progress 3 of 10 and description "copying files".
		if ( scriptLine.matches( "[\\s]*[\\d]+[\\s]+[\\d]+[\\s]+[\\S]+[\\s]+[\\S]+[\\s]+.*" )) {
			int pos = scriptLine.indexOf(" ") ;
			String current = scriptLine.substring( 0, pos ).trim() ;
			scriptLine = scriptLine.substring(pos).trim();
			
			pos = scriptLine.indexOf(" ") ;
			String outOf = scriptLine.substring( 0, pos ).trim() ;
			scriptLine = scriptLine.substring(pos).trim();

			pos = scriptLine.indexOf(" ") ;
			scriptLine = scriptLine.substring(pos).trim();

			pos = scriptLine.indexOf(" ") ;
			scriptLine = scriptLine.substring(pos).trim();

			String description = scriptLine ;
			m_outputHandler.reportProgress( Integer.parseInt(current), Integer.parseInt(outOf) ) ;
			m_outputHandler.addResult( m_lines) ;
			
			UiMessage messageToProxy = new UiMessage( 11100, description) ;
			messageToProxy.setParameter("details", description) ;
			m_outputHandler.reportProgressDescription( messageToProxy ) ;
			m_outputHandler.addResult( m_lines) ;
			return true ;
		}
		
		// Lines starting with a number and a colon are action items, taken only when action items
		// are allowed.
		if ( m_allowActionItem && scriptLine.matches("[\\s]*[\\d]+[\\s]*[:].*" )) {
			m_directRead =true ;
			ResourceStream resourceStream = new ResourceStream( this ) ;
			UiMessage messageToProxy = resourceStream.readResource( scriptLine ) ;
			m_directRead = false ;
			m_outputHandler.reportActionItem( messageToProxy) ;
			m_outputHandler.addResult( m_lines) ;
			return true ;
		}
		
		// Detector lines must be "<name> <value>" and be followed by a line reading success, case
		// ignored; anything else throws.
		if ( scriptLine.startsWith("/") || scriptLine.startsWith("\\") || scriptLine.startsWith("products")
				|| scriptLine.startsWith("instances") ||  scriptLine.startsWith("servers") || 	scriptLine.startsWith("ARM ") ) {
			int position = scriptLine.indexOf( ' ' ) ;
			if ( position == -1 ) {
				throw new InfraException(null, new StringBuffer().append("bad formatted result from script, should be in format:  <name> <value>. line is: ").append(scriptLine).toString());
			}
			String detectorName = scriptLine.substring( 0, position ) ;
			String resultValue = scriptLine.substring( position+1 ) ;
			m_directRead =true ;
			String success = readLine() ;
			m_directRead = false ;
			if ( success != null && success.equalsIgnoreCase("success") ) {
				m_outputHandler.reportDetection( detectorName, resultValue );
				m_outputHandler.addResult( m_lines) ;
				return true ;
			}
			else {
				throw new InfraException( null, new StringBuffer().append("detector has failed, success incidication is (").append(success).append(")").toString() );
			}
		}		
		
		return false ;
	}

	public String getAccumulatedStreamData() {
		String result = super.getAccumulatedStreamData();
        SetupLogger.getLogger().fine(new StringBuffer().append("converted data is:\n").append(m_convertedData).toString());
		
		return result ;
	}

	public void rollbackLine() throws PssInternalException {
		if ( m_directRead ) {
			super.rollbackLine() ;
		}
		else {
			// Outside direct mode the last converted line is pushed back to the buffer front so
			// the next readLine returns it again.
			m_lines.addFirst( m_line ) ;
		}
	}	

}
