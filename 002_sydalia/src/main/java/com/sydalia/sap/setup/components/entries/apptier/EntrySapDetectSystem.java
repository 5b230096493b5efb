/*
 * Runs the "sp-system-detector" script on a server, using connection values the user has already
 * entered. It turns the script output into state that other entries share. Host and
 * database-server results are first resolved through ServerLocator. The results are then split
 * into two ComplexParameters, for application servers and clients, which the rowset entries read
 * through the getters. General properties such as database type and SAP version are also stored as
 * defaults. When the script is not actually required, fixed defaults are written instead of values
 * from the output.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendBySap;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class EntrySapDetectSystem extends EntrySapRunOnSapServer
{
	/**
	 * Built from the script results on each executeOnServer call, and stays null before the first
	 * call. EntrySapDetectApplicationServers reads it.
	 */
	private ComplexParameter m_appServers = null;
	/**
	 * Filled the same way as m_appServers. EntrySapDetectClients reads it.
	 */
	private ComplexParameter m_clients = null;
	/**
	 * Records whether the script really needed to run. It decides whether defaults come from the
	 * script output or from fixed values.
	 */
	private boolean m_scriptInvoked;

	public EntrySapDetectSystem(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("sap-system");
		addScope("detected-application-server-host-name");
		addScope("app-rout-string");
		addScope("db-system-number");
		addScope("sap-user");
		addScope("sap-encrypted-password");
		addScope("client-id");
	}

	@Override
	protected void executeOnServer(DbServer dbServer) throws PssInternalException
	{
	  ScriptInput scriptInput = new ScriptInput();
	  // Only the lines added below are sent, because automatic input is switched off.
	  scriptInput.setAutoInput(false);
	  scriptInput.addLine("default-app-server", getParameters().getParameterValue("detected-application-server-host-name", true));
	  scriptInput.addLine("routing-string", getParameters().getParameterValue("app-rout-string", true));
      scriptInput.addLine("system-number", getParameters().getParameterValue("db-system-number", true));
      scriptInput.addLine("username", getParameters().getParameterValue("sap-user", true));
      // The password goes in through addPasswordLine rather than addLine, so it is handled apart
      // from the plain fields.
      scriptInput.addPasswordLine("password", getParameters().getParameterValue("sap-encrypted-password", true));
      scriptInput.addLine("client-id", getParameters().getParameterValue("client-id", true));
      ScriptCollection script = new ScriptCollection(getSetupProcess(), "sp-system-detector", scriptInput, dbServer);
      // The script's output is read in the older stdout format. Both flags are passed as true.
      script.setOldStdoutFormat(true, true);
      script.invoke();

      LinkedList<ScriptResult> scriptResults = script.getScriptResults();
      // Must run before extricateResults, because it rewrites detected values in place. The
      // parameters and the XML built later see the resolved server names.
      locateServers(scriptResults);
      // Set before extricateResults, which branches on it.
      m_scriptInvoked = script.isRunScriptRequired();
      extricateResults(scriptResults);
	}
	
    private void locateServers(LinkedList<ScriptResult> scriptResults) throws PssInternalException
    {
	  Iterator<ScriptResult> scriptResultsIterator = scriptResults.iterator();
	  while (scriptResultsIterator.hasNext())
	  {
	    ScriptResult result = scriptResultsIterator.next();
	    if (result instanceof ScriptResultDetect)
	    {
	      ScriptResultDetect detectResult = (ScriptResultDetect)result;
	      String name = detectResult.getDetectedName();
	      String nameAndPort = detectResult.getDetectedValue();
	      // Only results whose names end in "/host" or "/db-server" are resolved. For example,
	      // ".../app-servers/1/host" qualifies, while ".../port" is left unchanged.
	      if (name.endsWith("/host") || name.endsWith("/db-server"))
	      {
	        // The detected value is passed as both of the first two arguments. If locate returns
	        // null, the value stays as the script reported it.
	        ServerLocator serverLocator = new ServerLocator(nameAndPort, nameAndPort, 0, true, false, true, true, getSetupProcess().getProxy());
	        DbServer locatedServer = serverLocator.locate();
	        if (locatedServer != null)
	          detectResult.setDetectedValue(locatedServer.getName());
	      }
	    }
	  }
    }

    private void extricateResults(LinkedList<ScriptResult> scriptResults) throws PssInternalException
    {
	  // The app-server and client parameters are rebuilt on every run, replacing any from an
	  // earlier run.
	  handleAppServers(scriptResults);
      handleClients(scriptResults);
	  Defaults defaults = getDefaults();
      Element element = UiResponseFormatter.createXmlResult(scriptResults);
      // Flattens the response XML and selects the general-properties node. The child texts read
      // below come from that node.
      element = new XmlFlat(element).getElement("products/i3fp/install/properties/general");
      if (m_scriptInvoked)
      {
        defaults.setDefaultValue("db-server", element.getChildText("db-server"));
        defaults.setDefaultValue("detected-db-type", element.getChildText("db-type"));
        defaults.setDefaultValue("detected-db-server", element.getChildText("detected-db-server"));
        defaults.setDefaultValue("detected-is-sa", element.getChildText("is-sa"));
        defaults.setDefaultValue("detected-sap-ver", element.getChildText("sap-ver")); 
        defaults.setDefaultValue("detected-rfc-destination", 
                                 element.getChildText("rfc-destination"));
      }
      else
      {
        // When the script was not required, each of the six defaults gets a fixed value. The
        // database type comes from RecommendBySap's simulated recommendation for the proxy.
        defaults.setDefaultValue("db-server", "DBSERVER");
        defaults.setDefaultValue("detected-db-type", 
                                 RecommendBySap.simulateRecommendDb(getSetupProcess().getProxy()));
        defaults.setDefaultValue("detected-db-server", "DBSERVER");
        defaults.setDefaultValue("detected-is-sa", false);
        defaults.setDefaultValue("detected-sap-ver", "620");
        defaults.setDefaultValue("detected-rfc-destination", "poolhp3_H47_00"); 
      } 
    }

  private void handleAppServers(LinkedList<ScriptResult> scriptResults) throws PssInternalException
  {
    DetectorParametersConnections connections = new DetectorParametersConnections();
    connections.addImmediateConnection("name");
    connections.addImmediateConnection("host");
    connections.addImmediateConnection("routing-str");
    connections.addImmediateConnection("port");
    // Collects the results under the ".../properties/app-servers/" path into rows with name, host,
    // routing-str and port columns.
    m_appServers = new ComplexParameter("app-servers", scriptResults,
        "/products/i3fp/install/properties/app-servers/", null, connections); 
  }
  
  private void handleClients(LinkedList<ScriptResult> scriptResults) throws PssInternalException
  {
    DetectorParametersConnections connections = new DetectorParametersConnections();
    connections.addImmediateConnection("number");
    connections.addImmediateConnection("lang");
    // Builds client rows from the results under ".../properties/clients/", using number and lang
    // columns.
    m_clients = new ComplexParameter("clients", scriptResults,
        "/products/i3fp/install/properties/clients/", null, connections);  
  }
	
  public ComplexParameter getDetectedApplicationServers()
  {
	return m_appServers;
  }

  public ComplexParameter getDetectedClients()
  {
    return m_clients;
  }
	
  public boolean getIsScriptInvoked()
  {
    return m_scriptInvoked;
  }

  /**
   * Ignores marking this entry as done during a simulated invocation.
   */
  @Override
  public void setDone(boolean done, boolean isSimulateInvokation)
  {
    if (isSimulateInvokation)
      return;
	super.setDone(done, isSimulateInvokation);
  }
}
