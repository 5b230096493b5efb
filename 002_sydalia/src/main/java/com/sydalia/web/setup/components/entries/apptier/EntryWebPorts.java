/*
 * Detects the listening ports of the selected web server instance and offers them as the complex
 * web-ports parameter, with ip, port, ssl and host-header fields. isScopeExist grows the scope
 * step by step: it clears the optional scopes, then adds server version, application, application
 * version and type-specific fields only as earlier answers allow. getComplexParameter passes the
 * gathered answers to the ww-detect-domains script on the collector DB server and adds fixed
 * results when the script is not run. It then builds the parameter from the results under the
 * web-data ports path and stores it as the default. For cluster installs, handleDefaults sets an
 * empty default instead.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectComplex;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * <code>EntryWebPorts</code>.
 * <br><b>The class will detect web ports +ssl</b>
 */
public class EntryWebPorts extends CollectionEntryDetectComplex
{
	public EntryWebPorts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		// These five scopes are fixed; the rest are added conditionally by isScopeExist.
		addScope("detected-proxy-id");
		addScope("web-type");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("is-cluster");
	}

	@Override
	protected boolean isScopeExist(boolean isPrefixScope) throws PssInternalException
	{
		// Conditional scopes are removed first, so each call recomputes them from the current
		// answers. Without this, a scope added for an earlier web-type would linger, for example
		// web-real-name after switching away from IIS.
		removeScope("web-server-version");	
		removeScope("web-application-used");
		removeScope("web-application-used-version");
		
    	removeScope("web-real-name");
    	removeScope("web-iis-instance-number");
    	
		removeScope("web-configuration-file");
		removeScope("web-apache-configuration-file");
		
		
		
		// If a base scope is missing, the dependent scopes are not checked.
		if (!super.isScopeExist(isPrefixScope))
		{
			return false;
		}	    	
		
		WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(getParameters());
		WebServerType webServerType = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());

		// Each level is checked right after it is added, because the next level's configuration is
		// read from that parameter: getWebServerVersion needs web-server-version, and
		// getApplication needs web-application-used.
		if (webServerType.isVersionListEnabled())
		{
			addScope("web-server-version");
			if (!super.isScopeExist(isPrefixScope))
			{
				return false;
			}				
			
			WebServerVersion webServerVersion = webServerType.getWebServerVersion(getParameters());
			if (webServerVersion.isApplicationsListEnabled())
			{
				addScope("web-application-used");
				if (!super.isScopeExist(isPrefixScope))
				{
					return false;
				}					

		    	if (webServerVersion.getApplication(getParameters()).isVersionListEnabled())
		    	{
		    		// The application version is not checked here; the final super.isScopeExist
		    		// call covers it.
		    		addScope("web-application-used-version");
		    	}
			}
		}		
		
		// The type-specific scopes mirror what getComplexParameter sends. IIS sends the real name
		// and instance number; other types send a configuration file and, for the ORACLE_AS code,
		// an apache configuration file.
		if (WebServerTypeCode.IIS.equals(webServerTypeCode))
		{
			addScope("web-real-name");
			addScope("web-iis-instance-number");
		}
		else
		{
			// Types flagged with an empty configuration do not ask for a configuration file;
			// getComplexParameter then sends configuration-file as an empty string.
			if (!webServerTypeCode.isEmptyConfiguration())			
			{
				addScope("web-configuration-file");
			}

			if (WebServerTypeCode.ORACLE_AS.equals(webServerTypeCode))
			{
				addScope("web-apache-configuration-file");
			}
		}
		
		return super.isScopeExist(isPrefixScope);
	}	    

	@Override
	protected String[] getComplexParameterFieldsNames() throws PssInternalException
	{
		// Field names of each port row; EntryWebPortsValidate reads the ip field of these rows.
		return new String[]{ 
				"ip", 
				"port", 
				"ssl", 
				"host-header"};
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
        // For non-cluster installs nothing is set here; getComplexParameter makes the detected
        // result the default instead.
        if (getParameters().getParameterValueAsBoolean("is-cluster", true))
        {
        	//we always set empty value with default type because for cluster
        	//we don't enter automatically detected ports
            getDefaults().setDefaultValue(new ComplexParameter("web-ports", ""));
        }
	}
	
	@Override
	protected ComplexParameter getComplexParameter() throws PssInternalException
	{
    	// The cast requires a SetupProcessTierWeb process, whose collector DB server gives both
    	// i3root and the server the script runs on.
    	SetupProcessTierWeb setupProcessAppTierWeb = (SetupProcessTierWeb)getSetupProcess();
    	Parameters parameters = getParameters();

		String webType = parameters.getParameterValue("web-type", true);
		String serverName = parameters.getParameterValue("collector-server-machine-name", true);
    	ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("i3root", setupProcessAppTierWeb.getCollectorDbServer().getInstallationFolder());
        input.addLine("server-type", webType);
        input.addLine("server-name", serverName);
        input.addLine("instance-name", parameters.getParameterValue("instance-name", true));
        // Optional answers fall back to empty strings, so these lines are sent even when
        // isScopeExist did not add their scopes.
        input.addLine("server-version", parameters.getParameterValueWithDefault("web-server-version", ""));
        input.addLine("app-type", parameters.getParameterValueWithDefault("web-application-used", ""));
        input.addLine("app-version", parameters.getParameterValueWithDefault("web-application-used-version", ""));
        
        // The IIS branch requires a real name and an instance number. Other types send
        // configuration-file with an empty fallback, and the ORACLE_AS branch also requires the
        // apache configuration file.
        if (WebServerTypeCode.IIS.equals(webType))
        {
            input.addLine("real-name", parameters.getParameterValue("web-real-name", true));
            input.addLine("iis-id", parameters.getParameterValue("web-iis-instance-number", true));
        }
        else
        {
        	input.addLine("configuration-file", parameters.getParameterValueWithDefault("web-configuration-file", ""));
        	if (WebServerTypeCode.ORACLE_AS.equals(webType))
        	{
        		input.addLine("apache-conf-file", parameters.getParameterValue("web-apache-configuration-file", true));
        	}       			
        }
        // Sent with an empty fallback because EntryWebServerBits makes this value mandatory only
        // for some web types.
        input.addLine("web-server-bits", parameters.getParameterValueWithDefault("web-server-bits", ""));
        
        
    	ScriptCollection script = new ScriptCollection(getSetupProcess(), "ww-detect-domains", input, setupProcessAppTierWeb.getCollectorDbServer());        	
    	script.setOptionalDetection(true);
    	script.setOldStdoutFormat(true, true);
    	
    	// Invoking the script here makes its results available before bypass inspects and extends
    	// them.
    	script.invoke();

    	// Must run after invoke and before the ComplexParameter is built; otherwise the fixed row
    	// would be missing from it.
    	bypass(script);    	
    	
    	// Results under the ports path are grouped per domain into rows. For example, the three
    	// fixed results under ports/domain1/ become one row: ip ALL, port 7070, ssl false.
    	ComplexParameter complexParameter = new ComplexParameter(
    				"web-ports", 
    				script.getScriptResults(),
    				"/products/i3fp/install/properties/web-data/ports", null, getConnections());
    	
    	//keep the detected result as the default
    	getDefaults().setDefaultValue(complexParameter);
    	
    	return complexParameter;
	}
	
	
    /**
     * Adds one fixed port row only when the script did not need to run; no host-header value is
     * supplied.
     */
    private void bypass(ScriptCollection script) throws PssInternalException
    {
        if (script.isRunScriptRequired())
        {
            return;
        }    	
    	
		ScriptResultDetect detect;
		
		detect = new ScriptResultDetect();
		detect.setDetectedName( "/products/i3fp/install/properties/web-data/ports/domain1/ip");
		detect.setDetectedValue("ALL");
		script.getScriptResults().add(detect);
		
		detect = new ScriptResultDetect();
		detect.setDetectedName( "/products/i3fp/install/properties/web-data/ports/domain1/port");
		detect.setDetectedValue("7070");
		script.getScriptResults().add(detect);		

		detect = new ScriptResultDetect();
		detect.setDetectedName( "/products/i3fp/install/properties/web-data/ports/domain1/ssl");
		detect.setDetectedValue("false");
		script.getScriptResults().add(detect);		

    }
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "web-ports";
	}
	
	
	@Override
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }	
}
