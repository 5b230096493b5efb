/*
 * Runs a collection script whose returned stream is XML rather than result lines. createStdout
 * parses the client's returned input stream into one JDOM root, kept in m_result, which
 * getReturnedXml and getAllOutputData later read back. loopOnScriptResults builds a single "XML"
 * result from the result factory, binds it to this script and the setup process, analyzes it and
 * keeps it only when saveResult agrees. getStdout returns null, so no line filter is offered.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * Script that reads detection results from the returned stream, and retores the xml.
 */

public class ScriptAutoDiscovery extends ScriptCollection {

    /**
     * Root of the returned XML; null until createStdout has run.
     */
    private Element m_result ;

    /**
     * Constructor used to scan the environment.
     *
     * @param setupProcess
     * @param serviceId
     * @param input
     * @throws PssInternalException
     */
    public ScriptAutoDiscovery(SetupProcess setupProcess, String serviceId, ScriptInput input) throws PssInternalException {
        // Passes "/main" as the server map name and false for UI output.
        super(setupProcess, serviceId, input, "/main", false);

    }

    /**
     * @param setupProcess
     * @param serviceId
     * @param input
     * @param dbServer
     * @throws PssInternalException
     */
    public ScriptAutoDiscovery(
    		SetupProcess setupProcess,
			String serviceId,
			ScriptInput input,
			DbServer dbServer
			) throws PssInternalException {
        super(setupProcess, serviceId, input, dbServer);

    }

    protected void createStdout(ClientData clientData) throws PssInternalException {
        // Reads the entire returned stream as one XML document.
        m_result = new XmlBuilderTraced( clientData.getReturnedInputStream() ).getRoot() ;
    }


    protected void loopOnScriptResults() throws PssInternalException {
        // One result object covers the whole XML answer, so this runs once instead of looping over
        // lines.
        ScriptResult result = getFactoryResult().produce("XML", false);
        result.setScript(this);
        result.setSetupProcess(getSetupProcess());
        result.analyzeResult();
        // Results for which saveResult returns false are analyzed but dropped from the script
        // results list.
        if (result.saveResult()) {
            getScriptResults().addLast(result);
        }
    }

    public Element getReturnedXml() {
        return m_result ;
    }

    public ScriptInputStreamFilter getStdout() {
        return null ;
    }

    protected String getAllOutputData() {
        return new XmlPrinter(m_result).toString() ;
    }

}
