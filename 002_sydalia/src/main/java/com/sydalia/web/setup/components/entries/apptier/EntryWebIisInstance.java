/*
 * Detects web server instances with the ww-detect-iis-instances collection script and maps each
 * detected instance's properties onto setup parameters. getScript builds the script input from the
 * collector DB server's installation folder and the chosen web-type. getConnections tells the
 * detector base class which detected keys under PREFIX feed web-real-name, web-iis-instance-number
 * and instance-identifier. When the script does not need to run, changeScriptResults appends one
 * fixed instance, so the connections still find data. The entry is mandatory only when web-type
 * equals the IIS type code.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * <code>EntryWebIisInstance</code>.
 * <br><b>The class will detect an IIS instance</b>
 */
public class EntryWebIisInstance extends CollectionEntryDetectScript
{
    /**
     * Root under which the script reports instances. getConnections filters on it, and
     * changeScriptResults builds keys beneath it such as PREFIX + /instance1/number.
     */
    private static final String PREFIX = "/products/i3fp/install/properties/instances";

    /**
     * Class constructor.
     * @param setupProcess - the process
     * @exception PssInternalException - on low-level error
     */
    public EntryWebIisInstance(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // web-type is among these scopes because both getScript and isMandatory read it.
        addScope("detected-proxy-id");
        addScope("web-type");
        addScope("collector-server-machine-name");
    }

    @Override
    protected Script getScript() throws PssInternalException
    {
    	// The cast requires the owning process to be a SetupProcessTierWeb; any other process type
    	// fails here with a ClassCastException.
    	SetupProcessTierWeb setupProcessAppTierWeb = (SetupProcessTierWeb)getSetupProcess();
        String serverType = getParameters().getParameterValue("web-type", true);

        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("i3root", setupProcessAppTierWeb.getCollectorDbServer().getInstallationFolder());
        input.addLine("server-type", serverType);

        // The script runs against the collector DB server, the same server whose installation
        // folder is passed as i3root.
        ScriptCollection script = new ScriptCollection(setupProcessAppTierWeb, "ww-detect-iis-instances", input, setupProcessAppTierWeb.getCollectorDbServer());
        script.setOldStdoutFormat(true, true);
        return script;    
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // web-real-name is the field this entry answers for; getConnections fills it from each
        // instance's real-name key.
        return "web-real-name";
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException
    {
        DetectorParametersConnections connections = new DetectorParametersConnections();

        // Only detected names under PREFIX are considered, and each connection maps a trailing key
        // to the parameter named second. For example, the fixed result PREFIX/instance1/real-name
        // = Default Web Site feeds web-real-name.
        connections.setFilter(PREFIX);        
        connections.addConnection("real-name","web-real-name");
        connections.addConnection("number","web-iis-instance-number");
        connections.addConnection("value","instance-identifier");

        return connections;
    }    
   
    @Override
    public boolean isMandatory() throws PssInternalException
    {
    	boolean isMandatory = super.isMandatory();

    	String webServerTypeCode = getParameters().getParameterValue("web-type", true);
		// The inherited requirement is kept but narrowed: for any web-type other than the IIS
		// code, the entry is never mandatory.
		isMandatory = isMandatory && WebServerTypeCode.IIS.equals(webServerTypeCode);	

    	return isMandatory;
    }
    
    // supplies fixed results when the script is not run
    @Override
    protected void changeScriptResults(Script script) throws PssInternalException
    {
    	
        // When the script really runs, its own results are kept as they are.
        if (script.isRunScriptRequired())
        {
            return;
        }    	
    	
        // All three fixed keys share the instance1 segment, so they form one instance: value
        // Default-Web-Site, number 1, real-name Default Web Site.
        String myPrefix = PREFIX + "/instance1/";
		ScriptResultDetect detect;
		
		detect = new ScriptResultDetect();
		detect.setDetectedName( myPrefix + "value");
		detect.setDetectedValue("Default-Web-Site");
		script.getScriptResults().add(detect);
		
		detect = new ScriptResultDetect();
		detect.setDetectedName( myPrefix + "number");
		detect.setDetectedValue("1");
		script.getScriptResults().add(detect);
		
		detect = new ScriptResultDetect();
		detect.setDetectedName( myPrefix + "real-name");
		detect.setDetectedValue("Default Web Site");
		script.getScriptResults().add(detect);    	
    }
}
