/*
 * Runs the SDK publish script and hands its XML answer to a PublishParser. createStdout loads the
 * whole returned stream as a string, requires it to begin with "+SUCCESS", drops the header line
 * and every CRLF pair, and parses the rest into m_result. loopOnScriptResults then builds a
 * PublishParser from that root, the product code string, the technology code and the setup process
 * proxy, parses, and marks the script finished. createStdout must therefore run before
 * loopOnScriptResults, getReturnedXml or getAllOutputData.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.core.PublishParser;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * class to run the script sdk publish and then create publish parser object.
 *
 */
public class ScriptSdkPublish extends ScriptRenameMove {

	private Element m_result; // the returned xml.
	private TechnologyCode m_technologyCode ;
	private ProductCode m_productCode ;

	/**
	 * @param setupProcess
	 * @param serviceId
	 * @param input
	 * @param technologyCode
	 * @param productCode
	 * @param dbServer
	 * @throws PssInternalException
	 */
	public ScriptSdkPublish(SetupProcess setupProcess, String serviceId, ScriptInput input, TechnologyCode technologyCode, ProductCode productCode, DbServer dbServer) throws PssInternalException {
		super(setupProcess, serviceId, input, dbServer);
		m_technologyCode = technologyCode;
		m_productCode = productCode ;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.setup.core.scripts.ScriptRenameMove#createStdout(com.sydalia.shared.util.communication.ClientData)
	 */
	protected void createStdout(ClientData clientMessageInformation) throws PssInternalException {
	    String requestResult = new EnhancedInputStream( clientMessageInformation.getReturnedInputStream() ).loadToString() ;
	    
	    // Any answer not starting with "+SUCCESS" throws below, with the raw text in the message.
	    if ( requestResult.startsWith("+SUCCESS")) {
	        int newLine = requestResult.indexOf('\n') ;
	        // A success header with no newline after it leaves no body to parse, so it fails.
	        if ( newLine == -1 ) {
	            throw new InfraException(null, new StringBuffer().append("missing newline in publish result:\n").append(requestResult).toString());
	        }
			// The cut starts at the newline itself, which is kept. Example: "+SUCCESS
			// ok\r\n<list>\r\n</list>" has '\n' at index 12, so the body is "\n<list>\r\n</list>".
			String publishList = requestResult.substring( newLine ) ;
            // Only "\r\n" pairs are removed; a lone '\n' stays, so the example becomes
            // "\n<list></list>".
            publishList = publishList.replaceAll("\r\n", "") ;
			
            m_result = XmlBuilderTraced.loadString( publishList ).getRoot() ;
	    }
	    else {
	        throw new InfraException(null, new StringBuffer().append("result not started with success").append(requestResult).toString());
	    }
	}

	@Override
	protected void loopOnScriptResults() throws PssInternalException {
		// Uses the root set by createStdout; the product code goes in as its string form.
		PublishParser publishParser = new PublishParser( m_result, m_productCode.getCode(), m_technologyCode, getSetupProcess().getProxy() ) ;
		publishParser.parse() ;
		
		// Reached only if parse returns without throwing.
		setFinished() ;
	}

	public Element getReturnedXml() {
		return m_result ;
	}
	public ScriptInputStreamFilter getStdout() {
		return null ;
	}

	protected String getAllOutputData() {
		return new XmlPrinter( m_result ).toString() ;
	}

}
