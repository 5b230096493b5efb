/*
 * Runs the "dn-col-detect" script on the instance database server for the server named in
 * "collector-server-machine-name". It then sorts each detected row into a general rowset or a web
 * rowset by the row's "type" child. EntryDotNetDetectType reads the web rowset to choose a default
 * type, and EntryDotNetDetectWebInstances displays that rowset. Both rowsets are replaced with
 * empty elements at construction and at the start of every execute. When the script does not need
 * to run, addResultsBypass injects fixed results so the same parsing path still produces rows.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

public class EntryDotNetDetectInstances extends CollectionEntryNoResponse
{
	
	/**
	 * Holds the rows whose type equals DotNetInstanceType.GENERAL. Each reset replaces it with a
	 * new empty element.
	 */
	private Element m_generalDetectedInstances;
	
	/**
	 * Holds the rows whose type equals DotNetInstanceType.WEB. Each reset replaces it with a new
	 * empty element.
	 */
	private Element m_webDetectedInstances;
	
	public EntryDotNetDetectInstances(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		
		// Called here so the getters return empty rowsets, not null, before execute has ever run.
		resetResults();
	}
	
	protected void execute() throws PssInternalException
	{
		// The cast means this entry can only be used inside a SetupProcessTierDotNet process; any
		// other process type throws ClassCastException.
		SetupProcessTierDotNet process = (SetupProcessTierDotNet)getSetupProcess();
				
		DbServer collectorDbServer = process.getInstanceDbServer();
				
		// Replaces the previous run's rowsets, so a second execute does not add its rows to the
		// first run's rows.
		resetResults();
		
		String collectorServer = getParameters().getParameterValue("collector-server-machine-name", true);
		
		ScriptInput scriptInput = new ScriptInput();
		
		scriptInput.setAutoInput(false);
		scriptInput.addLine("server-name", collectorServer);
		scriptInput.addLine("home-dir", collectorDbServer.getInstallationFolder());
		
		ScriptCollection scriptCollection = new ScriptCollection(getSetupProcess(), "dn-col-detect", scriptInput, collectorDbServer);
		scriptCollection.setOldStdoutFormat(true, true);
		
		DetectorParametersConnections connections = new DetectorParametersConnections();
		
		// Maps the script field default-instance-name to the instance-name parameter. The other
		// three fields keep their own names.
		connections.addConnection("default-instance-name", "instance-name");
		connections.addImmediateConnection("process-name");
		connections.addImmediateConnection("type");
		connections.addImmediateConnection("application-name");
		
		// Keeps only results under this server's path. For server "HOST1" the filter is
		// /instances/DN/HOST1, which matches bypass names such as /instances/DN/HOST1/IIS7/type.
		connections.setFilter("/instances/DN/" + getParameters().getParameterValue("collector-server-machine-name", true)); 
		
		scriptCollection.invoke();
		
		// Runs after invoke and before formatting, so injected results go through the same
		// formatter as real script output.
		addResultsBypass(scriptCollection);
				
		Element detectedInstances = UiResponseFormatter.getDetectedResponse(scriptCollection, connections);
		
		// Each row's children are moved, not copied. removeContent detaches them from the
		// formatted response, and they are attached under a new row in the matching rowset.
		for(Iterator instancesRows = detectedInstances.getChild("rowset").getChildren("row").iterator(); instancesRows.hasNext();)
		{
			Element instanceRow = (Element)instancesRows.next();
			
			String type = instanceRow.getChildText("type");
			
			Element rowset = getRowsetByType(type);
			
			// Rows whose type matches neither code are not kept.
			if (rowset != null)
			{
				Element row = new Element("row");
				
				row.addContent(instanceRow.removeContent());
				
				rowset.addContent(row);
			}
		}
	}
	
	// When the detection script is not run, fills in fixed sample results instead
	private void addResultsBypass(ScriptCollection scriptCollection) throws PssInternalException
	{
		if (scriptCollection.isRunScriptRequired() == true)
		{
			return;
		}
		
		String server = getParameters().getParameterValue("collector-server-machine-name", true);
		// Names sharing one prefix form one detected instance. Two are built here: IIS7 with type
		// "web" and SQL1 with type "sql-server". The SQL1 row is kept only if "sql-server" equals
		// one of the codes tested in getRowsetByType.
		String prefix = "/instances/DN/" + server + "/IIS7/";
		ScriptResultDetect scriptResultDetect = null;
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "application-name");
		scriptResultDetect.setDetectedValue("IIS7");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "process-name");
		scriptResultDetect.setDetectedValue("w3wp.exe");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "type");
		scriptResultDetect.setDetectedValue("web");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "default-instance-name");
		scriptResultDetect.setDetectedValue("AspNetIIS7");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		prefix = "/instances/DN/" + server + "/SQL1/";
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "sql-instance");
		// The SQL instance value is the server name converted to upper case.
		scriptResultDetect.setDetectedValue(EnhancedString.upper(server));
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "process-name");
		scriptResultDetect.setDetectedValue("C:\\Program Files\\Microsoft SQL Server\\MSSQL.1\\MSSQL\\Binn\\sqlservr.exe");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "type");
		scriptResultDetect.setDetectedValue("sql-server");
		scriptCollection.getScriptResults().add(scriptResultDetect);
		
		scriptResultDetect = new ScriptResultDetect();
		scriptResultDetect.setDetectedName(prefix + "default-instance-name");
		scriptResultDetect.setDetectedValue("SqlServer2005");
		scriptCollection.getScriptResults().add(scriptResultDetect);
	}
	
	/**
	 * Returns the general or web rowset for a matching code. Any other type gives null, including
	 * a null type from a row that has no "type" child.
	 */
	private Element getRowsetByType(String type) throws PssInternalException
	{
		Element result = null;
		
		if (DotNetInstanceType.GENERAL.equals(type))
		{
			result = m_generalDetectedInstances;
		}
		else if (DotNetInstanceType.WEB.equals(type))
		{
			result = m_webDetectedInstances;
		}
		
		return result;
	}
	
	/**
	 * Returns the live element. A caller holding this reference keeps the old rowset after the
	 * next execute replaces the field.
	 */
	public Element getGeneralDetectedInstances()
	{
		return m_generalDetectedInstances;
	}
	
	public Element getWebDetectedInstances()
	{
		return m_webDetectedInstances;
	}
	
	private void resetResults()
	{
		m_generalDetectedInstances = new Element("rowset");
		
		m_webDetectedInstances = new Element("rowset");
	}
	
}
