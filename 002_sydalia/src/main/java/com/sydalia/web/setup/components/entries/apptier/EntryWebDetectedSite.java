/*
 * Setup entry that fills web-detected-web-site and related fields by running an auto-discovery
 * script picked by the web server type. getScript maps web-type to one of six script names and
 * feeds the script the name and id of the instance's database server; for any other type it
 * returns null. getXmlDetectorConnections maps fields of the script's XML result onto setup
 * parameters, adding the Apache configuration file for the Oracle application server type. When
 * the Apache script reports that it need not run, bypassResults adds a fixed XML result in its
 * place. The entry is mandatory only for the six types with a script, and enabled only when
 * detection produced a result.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAutoDiscoveryScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebDetectedSite extends CollectionEntryDetectAutoDiscoveryScript {

	/**
	 * Script name for the Apache type, also used by bypassResults to recognize the Apache script
	 * by its service id.
	 */
	private static final String APACHE = "ad-detect-apache";

	public EntryWebDetectedSite(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("collector-server-machine-name");
		addScope("web-type");
	}

	@Override
	protected DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException {
		// Each connection pairs a tag name in the script's XML result with the setup parameter
		// that receives its value. For example, configFile goes to web-configuration-file.
		DetectorParametersConnections prms = new DetectorParametersConnections();

		prms.addConnection("configFile", "web-configuration-file");
		prms.addConnection("version", "web-server-version");
		prms.addConnection("description", "web-detected-web-site");
		prms.addConnection("versionBitsNum", "web-server-bits");

		// if server type is Oracle application server,
		// then the configuration file of the apache server running in it is detected as well
		String type = getParameters().getParameterValue("web-type", true);
		// Only the Oracle application server type gets the extra apacheConfigFile mapping, so for
		// other types detection does not fill web-apache-configuration-file.
		if (WebServerTypeCode.ORACLE_AS.equals(type)) {
			prms.addConnection("apacheConfigFile", "web-apache-configuration-file");
		}

		return prms;
	}

	@Override
	protected Script getScript() throws PssInternalException {

		// the detection script is chosen by the web server type
		String type = getParameters().getParameterValue("web-type", true);
		// A web type outside the six mapped ones gives a null name, and the method then returns
		// null instead of a script.
		String scriptName = getScriptName(type);
		if (scriptName != null) {
			// The cast requires this entry to run inside a SetupProcessTierWeb; any other process
			// type throws ClassCastException here.
			SetupProcessTierWeb p = (SetupProcessTierWeb) getSetupProcess();
			DbServer server = p.getInstanceDbServer();

			ScriptInput input = new ScriptInput();
			input.addLine("server-name", server.getName());
			input.addLine("server-id", server.getId());
			input.setAutoInput(false);

			ScriptAutoDiscovery script = new ScriptAutoDiscovery(getSetupProcess(), scriptName, input);
			script.setOptionalDetection(true);

			// Must run after the script is built and before it is returned, so any fixed result is
			// already in its result list when the caller uses it.
			bypassResults(script);

			return script;
		}
		return null;
	}

	private void bypassResults(ScriptAutoDiscovery script) throws PssInternalException {

		// when the apache script does not need to run, fill in fixed results manually
		if (script.isRunScriptRequired()) {
			return;
		}

		// Only the Apache script gets a fixed result; any other service id returns with the result
		// list untouched.
		if (!script.getServiceId().equals(APACHE)) {
			return;
		}

		// The fixed response lists one server with two instances. Each instance carries the
		// configFile, version, description and versionBitsNum tags that getXmlDetectorConnections
		// maps onto parameters.
		String result = "<detectResponse> " + "<servers> " + "<server name='buildhost.example'>" + "<instances> " + "<instance technology='WW'> "
				+ "<adDetectedVersion>2.0.63</adDetectedVersion> " + "<configFile>/qa_nfs/Applications/Apache/Apache-2.0.63_buildhost.example/httpd/conf/httpd.conf</configFile> "
				+ "<description>/qa_nfs/Applications/Apache/Apache-2.0.63_buildhost.example/httpd/conf/httpd.conf</description> "
				+ "<executablePath>/qa_nfs/Applications/Apache/Apache-2.0.63_buildhost.example/httpd//bin/httpd</executablePath> " + "<extendedAPI>false</extendedAPI> "
				+ "<homeDir>/qa_nfs/Applications/Apache/Apache-2.0.63_buildhost.example/httpd</homeDir> " + "<instanceName>Apache listener</instanceName> "
				+ "<pidFile>/qa_nfs/Applications/Apache/Apache-2.0.63_buildhost.example/httpd/logs/httpd.pid</pidFile> " + "<productName>apache</productName> "
				+ "<version>2.0.x</version> " + "<versionBitsNum>32</versionBitsNum> " + "</instance> " + "<instance technology='WW'> "
				+ "<adDetectedVersion>2.2.13</adDetectedVersion> "
				+ "<configFile>/qa_nfs/Applications/Apache/apache-2.2.15_buildhost.example/httpd/conf/httpd.conf</configFile> "
				+ "<description>/qa_nfs/Applications/Apache/apache-2.2.15_buildhost.example/httpd/conf/httpd.conf</description> "
				+ "<executablePath>/qa_nfs/Applications/Apache/apache-2.2.15_buildhost.example/httpd//bin/httpd</executablePath> " + "<extendedAPI>false</extendedAPI> "
				+ "<homeDir>/qa_nfs/Applications/Apache/apache-2.2.15_buildhost.example/httpd</homeDir> " + "<instanceName>Apache listener</instanceName> "
				+ "<pidFile>/qa_nfs/Applications/Apache/apache-2.2.15_buildhost.example/httpd/logs/httpd.pid</pidFile> " + "<productName>apache</productName> "
				+ "<version>2.2.x</version> " + "<versionBitsNum>32</versionBitsNum> " + "</instance> " + "</instances> " + "</server> " + "</servers> "
				+ "</detectResponse>";

		ScriptResultXml res = new ScriptResultXml();
		res.setResult(XmlBuilder.loadString(result).getRoot());
		// The parsed root element is appended, as a ScriptResultXml, to the script's own result
		// list alongside any results already there.
		script.getScriptResults().add(res);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-detected-web-site";
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		if (super.isMandatory()) {
			String type = getParameters().getParameterValue("web-type", true); //$NON-NLS-1$
			// The type list matches the six types that getScriptName maps, so a type without a
			// detection script never makes this entry mandatory.
			if (super.isMandatory() && (WebServerTypeCode.APACHE.equals(type) || WebServerTypeCode.WEBLOGIC.equals(type) || WebServerTypeCode.SUN_ONE.equals(type)
					|| WebServerTypeCode.WEBSPHERE.equals(type) || WebServerTypeCode.ORACLE_AS.equals(type) || WebServerTypeCode.SAP_WAS_J2EE.equals(type))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		Parameters params = getParameters();
		// All three conditions must hold, so an empty detection result disables the entry even
		// when the server type allows a detected web site.
		return super.isEnabled() && CollectorInstallConfiguration.getInstance().getWebServerType(params).isDetectedWebSiteEnabled() && !isDetectionResultEmpty();
	}

	private String getScriptName(String type) {

		String script = null;

		if (WebServerTypeCode.APACHE.equals(type)) {
			script = APACHE;
		} else if (WebServerTypeCode.WEBLOGIC.equals(type)) {
			script = "ad-detect-weblogic";
		} else if (WebServerTypeCode.SUN_ONE.equals(type)) {
			script = "ad-detect-sun-one";
		} else if (WebServerTypeCode.WEBSPHERE.equals(type)) {
			script = "ad-detect-websphere";
		} else if (WebServerTypeCode.ORACLE_AS.equals(type)) {
			script = "ad-detect-oracle-as";
		} else if (WebServerTypeCode.SAP_WAS_J2EE.equals(type)) {
			script = "ad-detect-sap-was";
		}

		// Null for a null or unmapped type, since every comparison calls equals on the constant.
		return script;
	}
}
