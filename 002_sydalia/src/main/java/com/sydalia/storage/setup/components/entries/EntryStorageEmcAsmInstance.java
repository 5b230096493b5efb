/*
 * Detects ASM instances by running the ad-detect-oracle auto-discovery script against the instance
 * server of the storage-mapping setup process. The entry and its script are active only when
 * emc-asm-enabled is true. Each XML result's servers/server/instances children are parsed into
 * DetectedOracleData. Only names starting with "+" are kept: they are stored in m_detected,
 * offered as the emc-asm-instance default and left in the XML, while the others are removed before
 * the base class handles the results. The home and port entries then read the chosen instance's
 * record through getDetected.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Asm instance (collection entry).
 * enabled only in asm.
 * script to detect and fetch.
 */
public class EntryStorageEmcAsmInstance extends CollectionEntryDetectAutoDiscoveryScript
{
	/**
	 * Detected ASM instances keyed by instance name; a later instance with the same name replaces
	 * the earlier one. It is written only by saveResultFromScript and read only by getDetected.
	 */
	private HashMap<String, DetectedOracleData> m_detected = new HashMap<String, DetectedOracleData>();
	
	public EntryStorageEmcAsmInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-asm-instance";
	}

    private boolean isAsm() throws PssInternalException
    {
    	return (getParameters().getParameterValueAsBooleanWithDefault("emc-asm-enabled", false));
    }
    
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
        if (!isAsm())
        {
        	return false;
        }
        
	    return true;
	}
    
    @Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}
    
    @Override
    protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException
    {
    	DetectorParametersConnections conn = new DetectorParametersConnections();
    	conn.addConnection("instanceName", "emc-asm-instance");
    	return conn;
    }
    
    @Override
    protected Script getScript() throws PssInternalException
    {
        if (!isAsm())
        {
        	return null;
        }
        
		// The cast requires a SetupProcessTierStorageMapping, which supplies the instance server
		// whose name and id become the script input lines.
		SetupProcessTierStorageMapping setupProcess = 
			(SetupProcessTierStorageMapping) getSetupProcess();
		DbServer server = setupProcess.getInstanceDbServer();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("server-name", server.getName());
		input.addLine("server-id", server.getId());
		ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), "ad-detect-oracle", input);
		script.setOptionalDetection(true);
		
		return script;
	}
    
    
	@Override
	protected void changeScriptResults(Script script) throws PssInternalException
	{
		// The sample result is added before the loop, so when the script is not run it is parsed
		// exactly like a real result.
		debug(script);
		for (ScriptResult result : script.getScriptResults())
		{
			// Only XML results carry instance lists; other result types are left for the base
			// class untouched.
			if (!(result instanceof ScriptResultXml)) 
			{
				continue;
			}
			
			ScriptResultXml xmlOfDocs = (ScriptResultXml) result;
			Element xml = xmlOfDocs.getXmlResult();
			handleResultFromScript(xml);
		}
		
		// The base class runs only after the instance list has been filtered and m_detected
		// filled.
		super.changeScriptResults(script);
	}
	
	/**
	 * when the script is not run, adds a fixed sample detection result.
	 */
	private void debug(Script script) throws PssInternalException
	{
		// When the script does run, its real output is used and no sample is added.
		if (script.isRunScriptRequired())
		{
			return;
		}
		
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		StringBuffer xml = new StringBuffer();
		xml.append("<detectResponse>");
		xml.append("<error><code>0</code><description>No error</description><parameters /></error>");
		xml.append("<servers>");
		// The sample server element is named after the collector-server-machine-name parameter.
		xml.append("<server name=\"").append(serverName).append("\"> <instances>");
		
		xml.append("<instance technology=\"AD\"><adDetectedVersion>10.x</adDetectedVersion>");
		xml.append("<homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir>");
		xml.append("<instanceName>ORCL</instanceName>");
		xml.append("<listenersVersions>10.1.0.2.0</listenersVersions>");
		xml.append("<ports>1521</ports><productName>oracle</productName>");
		xml.append("<services>orcl orclXDB</services><version>100</version>");
		xml.append("<versionBitsNum>32</versionBitsNum>");
		xml.append("</instance> ");
		
		// Of the two sample instances, only this one, named +ORCL with port 1111, passes the "+"
		// filter. It becomes the stored instance and the default, while ORCL with port 1521 is
		// dropped.
		xml.append("<instance technology=\"AD\"><adDetectedVersion>10.x</adDetectedVersion>");
		xml.append("<homeDir>C:\\oracle\\product\\10.1.0\\db_1</homeDir>");
		xml.append("<instanceName>+ORCL</instanceName>");
		xml.append("<listenersVersions>10.1.0.2.0</listenersVersions>");
		xml.append("<ports>1111</ports><productName>oracle</productName>");
		xml.append("<services>orcl orclXDB</services><version>100</version>");
		xml.append("<versionBitsNum>32</versionBitsNum>");
		xml.append("</instance> ");
		
		xml.append("</instances></server></servers> </detectResponse>");

		ScriptResultXml result = new ScriptResultXml();
		result.setResult(XmlBuilder.loadString(xml.toString()).getRoot());
		script.getScriptResults().add(result);		
	}

	private void handleResultFromScript(Element xml) throws PssInternalException
	{
		// Narrows the result to the instances element; a result without that path contributes
		// nothing.
		xml = new XmlFlat(xml).getElement("servers/server/instances");
		if (xml == null)
		{
			return;
		}
			
		// An explicit iterator is used so rejected instance elements can be removed from the
		// children while they are being walked.
		Iterator iter = xml.getChildren().iterator();
		while(iter.hasNext())
		{
			Element child = (Element) iter.next();
			if (!saveResultFromScript(child))
			{
				iter.remove();
			}
		}
	}
	
	/**
	 * <instance technology="AD">
     * <adDetectedVersion>10.x</adDetectedVersion>
     * <homeDir>C:\oracle\product\10.1.0\db_1</homeDir>
     * <instanceName>ORCL</instanceName>
     * <listenersVersions>10.1.0.2.0</listenersVersions>
     * <ports>1521</ports>
     * <productName>oracle</productName>
     * <services>orcl orclXDB</services>
     * <version>100</version>
     * <versionBitsNum>32</versionBitsNum>
  	   * </instance>
	 * only instances whose name starts with "+" are kept.
	 */
	private boolean saveResultFromScript(Element xml) throws PssInternalException
	{
		DetectedOracleData detected = new DetectedOracleData(xml);
		// A name such as ORCL returns false, and the caller removes its element; +ORCL continues
		// and is stored.
		if (!detected.getName().startsWith("+"))
		{
			return false;
		}
		
		m_detected.put(detected.getName(), detected);
		// This is called once per kept instance in document order, so each kept name is offered in
		// turn as the default for emc-asm-instance.
		getDefaults().setDefaultValue(getRequiredField(), detected.getName());
		return true;
	}
	
	/**
	 * Returns null for a name that was never detected, or before any detection results have been
	 * handled. The home and port entries treat that null as no suggestion.
	 */
	public DetectedOracleData getDetected(String instanceName)
	{
		return m_detected.get(instanceName);
	}

}
