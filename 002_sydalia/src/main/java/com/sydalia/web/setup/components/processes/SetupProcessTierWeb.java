/*
 * Defines the setup of a local web-server application tier that also supports clustering. It
 * reports the web technology, builds the optional collector installations from the install flags,
 * and declares the focal web process as a prerequisite. It also registers the tier's collection
 * entries, adds a cluster uninstall installer, and strips detected-only parameters before saving.
 * The public key constants are shared by these methods and by the entries: getComponents reads the
 * install flags, the summary code reads the ports complex parameter, and getWebServerRoot reads
 * the server type. Parameter loading runs the inherited loader first and derives the instance
 * identifier last.
 */
package com.sydalia.web.setup.components.processes;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterName;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterNameValidate;
import com.sydalia.infra.cluster.core.install.entries.EntryInstanceIdentifier;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApacheConfigurationFile;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationType;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationVersion;
import com.sydalia.web.setup.components.entries.apptier.EntryWebCollectExtendedInformation;
import com.sydalia.web.setup.components.entries.apptier.EntryWebCollectExtendedInformationValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebConfigurationFile;
import com.sydalia.web.setup.components.entries.apptier.EntryWebConfigurationFileVerify;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDetectedSite;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDialogResorceId;
import com.sydalia.web.setup.components.entries.apptier.EntryWebDynamicInstrumantationAddOn;
import com.sydalia.web.setup.components.entries.apptier.EntryWebFilterAddOn;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIisInstance;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIisInstanceAlreadyInstalled;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstanceName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebInstanceNameValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIsCluster;
import com.sydalia.web.setup.components.entries.apptier.EntryWebIsClusterValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebOaNotification;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPorts;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPortsDescription;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPortsValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerBits;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerType;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerTypeValidate;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServerVersion;
import com.sydalia.web.setup.components.entries.apptier.EntryWebServers;
import com.sydalia.web.setup.components.entries.apptier.EntryWebSiteName;
import com.sydalia.web.setup.components.entries.apptier.EntryWebSyntaxMandatory;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyIisMonitoringOptions;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyInstanceProperties;
import com.sydalia.web.setup.components.entries.apptier.EntryWebVerifyMonitoringOptions;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationKeyPath;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationKeyPathValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPassword;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPasswordValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPath;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebClientCertificationPathValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebSSLSpecialChipers;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerDomain;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerDomainValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerMethod;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerMethodValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerPassword;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerPasswordValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerUserName;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebServerUserNameValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseAuthentication;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseAuthenticationValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseClientCertification;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseClientCertificationValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseSSL;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebUseSSLValidate;
import com.sydalia.web.setup.components.entries.apptier.authentication.EntryWebVerifyConnectionParameters;
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerUninstallClusterActionItemWeb;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

import org.jdom.Element;

/**
 * Local tier process that also implements the cluster interface, so cluster loading and cleanup go
 * through SetupProcessTierWithCluster helpers built around this instance.
 */
public class SetupProcessTierWeb extends SetupProcessTierLocal
		implements InterfaceSetupProcessWithCluster {
	/**
	 * getWebServerRoot compares the value stored under this key with WebServerTypeCode.OTHER to
	 * decide whether an instance root path exists.
	 */
	public static final String PARAMETER_WEB_SERVER_TYPE = "web-type";
	public static final String PARAMETER_WEB_DIALOG_RESOURCE_ID = "web-dialog-resource-id";
	public static final String PARAMETER_WEB_SERVER_VERSION = "web-server-version";
	public static final String PARAMETER_WEB_REAL_NAME = "web-real-name";

	public static final String PARAMETER_WEB_IIS_INSTANCE_NUMBER = "web-iis-instance-number";

	// Application

	public static final String PARAMETER_WEB_APPLICATION_TYPE = "web-application-used";
	public static final String PARAMETER_WEB_APPLICATION_VERSION = "web-application-used-version";
	/**
	 * Complex parameter whose children each describe one binding through the ip, port, ssl and
	 * optional host-header fields named further down; updatePortsSummary renders it.
	 */
	public static final String PARAMETER_WEB_PORTS = "web-ports";
	/**
	 * getComponents reads this flag to decide both the filters collector and the new-collector
	 * installation, and loadSelfParameters refills it from an existing TYPE_FILTERS installation.
	 */
	public static final String PARAMETER_WEB_INSTALL_WEB_FILTERS = "install-filters";
	/**
	 * getComponents reads this flag for the dynamic instrumentation collector; loadSelfParameters
	 * refills it from an existing TYPE_DYNAMIC_INSTRUMENTATION installation.
	 */
	public static final String PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION = "install-dynamic-instrumentation";
	/**
	 * Removed in removeNonUserParameters together with the other detected keys, so it is not kept
	 * among the user parameters.
	 */
	public static final String PARAMETER_WEB_DETECTED_COLLECT_EXTENDED_INFORAMTION = "web-detected-collect-extended-information";
	public static final String PARAMETER_WEB_CONFIGURATION_FILE = "web-configuration-file";
	/**
	 * Also removed in removeNonUserParameters.
	 */
	public static final String PARAMETER_WEB_DETECTED_WEB_SITE = "web-detected-web-site";
	public static final String PARAMETER_WEB_APACHE_CONFIGURATION_FILE = "web-apache-configuration-file";

	// Auth

	public static final String PARAMETER_WEB_SERVER_BITS = "web-server-bits";
	public static final String PARAMETER_WEB_SITE_NAME = "web-site-name";
	public static final String PARAMETER_WEB_USE_SPECIAL_SSL = "web-use-special-ssl-configuration";
	public static final String PARAMETER_WEB_SSL_CIPHERS = "web-special-ssl-ciphers";
	public static final String PARAMETER_WEB_SSL_USE_CLIENT_CERTIFICATION = "web-ssl-use-client-certification";
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_PATH = "web-ssl-client-certification-path";
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_ENCRYPTED_PASSWORD = "web-ssl-client-certification-encrypted-password";
	public static final String PARAMETER_WEB_SSL_CLIENT_CERTIFICATION_KEY_PATH = "web-ssl-client-certification-key-path";
	public static final String PARAMETER_WEB_SERVER_USE_AUTHENTICATION = "web-server-uses-authentication";
	public static final String PARAMETER_WEB_SERVER_USER_NAME = "web-server-i3-user-name";
	public static final String PARAMETER_WEB_SERVER_ENCRYPTED_PASSWORD = "web-server-i3-encrypted-password";
	public static final String PARAMETER_WEB_SERVER_DOMAIN = "web-server-domain";
	public static final String PARAMETER_WEB_SERVER_METHOD = "web-server-method";

	// Generic to detect different Instances

	public static final String PARAMETER_WEB_DETECTED_GENERIC = "web-detected-generic";

	// Auxiliar for Ports Complex

	public static final String COMPLEX_PARAMETER_WEB_PORTS_IP = "ip";
	/**
	 * Child field holding the port number as text; formatDomain places it after the ip or the
	 * localized port label.
	 */
	public static final String COMPLEX_PARAMETER_WEB_PORTS_PORT = "port";
	/**
	 * Child field read with Boolean.parseBoolean, so only "true" in any letter case selects https
	 * and every other value gives http.
	 */
	public static final String COMPLEX_PARAMETER_WEB_PORTS_SSL = "ssl";
	/**
	 * Optional child field; formatDomain checks it for absence and appends it in parentheses only
	 * when it is non-empty.
	 */
	public static final String COMPLEX_PARAMETER_WEB_PORTS_HEADER = "host-header";
	/**
	 * Sentinel ip value; formatDomain renders such a binding as localized port-on-all-IPs text
	 * instead of a URL.
	 */
	public static final String COMPLEX_PARAMETER_WEB_PORTS_IP_VALUE_ALL = "ALL";

	public static final String COMPLEX_PARAMETER_WEB_GENERIC_PATH = "path";
	public static final String COMPLEX_PARAMETER_WEB_GENERIC_VALUE = "value";

	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

	/**
	 * Returns three optional collector installations, added in this order: filters, dynamic
	 * instrumentation, new collector. The filters installation is handed the parameter key. The
	 * other two are handed booleans read here, and the new collector follows the install-filters
	 * value, not a key of its own. A fresh collection is built on each call.
	 */
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		ComponentsInstallations result = new ComponentsInstallations();

		// The same factory produces all three installations.
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		ComponentInstallation filterInstallation = factory
				.produceOptionalCollector(this,
						RegisteredProductWeb.TYPE_FILTERS,
						PARAMETER_WEB_INSTALL_WEB_FILTERS);
		result.addComponentInstallation(filterInstallation);

		boolean installFilter = this.getParameters()
				.getParameterValueAsBoolean(PARAMETER_WEB_INSTALL_WEB_FILTERS,
						true);
		boolean installDynamicInstrumentation = this.getParameters()
				.getParameterValueAsBoolean(
						PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION, true);
		ComponentInstallationPerInstance dynamicInstallation = factory
				.produceOptionalCollector(this,
						RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION,
						installDynamicInstrumentation);
		result.addComponentInstallation(dynamicInstallation);

		// The new-collector installation uses installFilter, so turning filters off also turns
		// this installation off.
		ComponentInstallationPerInstance newCollectorInstallation = factory
				.produceOptionalCollector(this,
						RegisteredProductWeb.TYPE_NEW_COLLECTOR, installFilter);
		result.addComponentInstallation(newCollectorInstallation);

		return result;
	}

	/**
	 * Declares a single prerequisite setup process, the focal web process, in a new collection per
	 * call.
	 */
	protected SetupProcesses getRequiredProcesses()
			throws PssInternalException {
		SetupProcesses result = new SetupProcesses();
		result.addSetupProcess(new SetupProcessFocalWeb());
		return result;
	}

	/**
	 * Extends the inherited entry list. Entries are appended in the order shown, and the ones
	 * named Validate or Verify follow the entry they check. The detected-site entry is kept in a
	 * local variable so that the server-bits entry can be made dependent on it.
	 */
	public CollectionEntries getCollectionEntries()
			throws PssInternalException {
		CollectionEntries result = super.getCollectionEntries();
		result.addEntry(new EntryWebPortsDescription(this));
		result.addEntry(new EntryWebOaNotification(this));
		result.addEntry(new EntryWebConfigurationFileVerify(this));
		result.addEntry(new EntryInstanceIdentifier(this));

		result.addEntry(new EntryClusterName(this));
		result.addEntry(new EntryClusterNameValidate(this));

		result.addEntry(new EntryWebIsCluster(this));
		result.addEntry(new EntryWebIsClusterValidate(this));

		result.addEntry(new EntryWebApacheConfigurationFile(this));

		result.addEntry(new EntryTierName(this));

		result.addEntry(new EntryWebCollectExtendedInformation(this));
		result.addEntry(new EntryWebCollectExtendedInformationValidate(this));

		result.addEntry(new EntryWebConfigurationFile(this));
		result.addEntry(new EntryWebApplicationType(this));
		result.addEntry(new EntryWebApplicationVersion(this));
		result.addEntry(new EntryWebDialogResorceId(this));
		result.addEntry(new EntryWebPorts(this));
		result.addEntry(new EntryWebPortsValidate(this));
		result.addEntry(new EntryWebIisInstance(this));
		// Kept as a local variable because the server-bits entry further down takes it as a
		// dependency.
		EntryWebDetectedSite entryWebDetectedSite = new EntryWebDetectedSite(
				this);
		result.addEntry(entryWebDetectedSite);
		result.addEntry(new EntryWebServerType(this));

		result.addEntry(new EntryWebServerTypeValidate(this));
		result.addEntry(new EntryWebServerVersion(this));

		result.addEntry(new EntryWebDynamicInstrumantationAddOn(this));
		result.addEntry(new EntryWebFilterAddOn(this));
		result.addEntry(new EntryWebServers(this));
		result.addEntry(new EntryWebIisInstanceAlreadyInstalled(this));
		result.addEntry(new EntryWebInstanceName(this));
		result.addEntry(new EntryWebInstanceNameValidate(this));
		result.addEntry(new EntryWebSyntaxMandatory(this));
		result.addEntry(new EntryWebVerifyIisMonitoringOptions(this));
		result.addEntry(new EntryWebVerifyInstanceProperties(this));
		result.addEntry(new EntryWebVerifyMonitoringOptions(this));

		EntryWebServerBits entryWebServerBits = new EntryWebServerBits(this);
		// Server bits are tied to the detected site entry through addDependency before the entry
		// is added to the list.
		entryWebServerBits.addDependency(entryWebDetectedSite);
		result.addEntry(entryWebServerBits);
		result.addEntry(new EntryWebSiteName(this));
		result.addEntry(new EntryWebClientCertificationKeyPath(this));
		result.addEntry(new EntryWebClientCertificationKeyPathValidate(this));
		result.addEntry(new EntryWebClientCertificationPassword(this));
		result.addEntry(new EntryWebClientCertificationPasswordValidate(this));
		result.addEntry(new EntryWebClientCertificationPath(this));
		result.addEntry(new EntryWebClientCertificationPathValidate(this));
		result.addEntry(new EntryWebSSLSpecialChipers(this));
		result.addEntry(new EntryWebUseClientCertification(this));
		result.addEntry(new EntryWebUseClientCertificationValidate(this));
		result.addEntry(new EntryWebUseSSL(this));
		result.addEntry(new EntryWebUseSSLValidate(this));
		result.addEntry(new EntryWebUseAuthentication(this));
		result.addEntry(new EntryWebUseAuthenticationValidate(this));
		result.addEntry(new EntryWebServerDomain(this));
		result.addEntry(new EntryWebServerDomainValidate(this));
		result.addEntry(new EntryWebServerMethod(this));
		result.addEntry(new EntryWebServerMethodValidate(this));
		result.addEntry(new EntryWebServerUserName(this));
		result.addEntry(new EntryWebServerUserNameValidate(this));
		result.addEntry(new EntryWebServerPassword(this));
		result.addEntry(new EntryWebServerPasswordValidate(this));
		result.addEntry(new EntryWebVerifyConnectionParameters(this));
		// The last three entries check that the focal component is up, that it is installed for
		// the web technology, and that the app tier framework is present.
		result.addEntry(new EntryVerifyFocalUp(this,
				RegisteredProductWeb.TYPE_FOCAL));
		result.addEntry(new EntryVerifyFocalInstalled(this,
				RegisteredProductWeb.TYPE_FOCAL,
				RegisteredProductWeb.TECHNOLOGY_WEB));
		result.addEntry(new EntryAppTierRequiresFramework(this,
				RegisteredProductWeb.TECHNOLOGY_WEB));
		return result;
	}

	/**
	 * Runs the inherited loader first, then overlays the values specific to this tier. The filter
	 * and dynamic-instrumentation flags are reloaded from existing component installations. After
	 * that come the cluster parameters and the instance registry data, with the passwords policy
	 * passed along. The instance identifier is derived last, from the parameter set that the
	 * earlier steps have filled.
	 */
	protected void loadSelfParameters(LoadPasswords loadPasswords,
			boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		new ParametersLoader(this).loadExistParameter(
				RegisteredProductWeb.TYPE_FILTERS,
				PARAMETER_WEB_INSTALL_WEB_FILTERS);
		new ParametersLoader(this).loadExistParameter(
				RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION,
				PARAMETER_WEB_ADDON_DYNAMIC_INSTRUMENTATION);
		// A cluster helper is wrapped around this process to load the cluster parameters into the
		// same parameter set.
		new SetupProcessTierWithCluster(this).loadSelfParameters();
		new InstallerInstanceWeb(this).registryLoad(loadPasswords);

		// Static call that works on getParameters() directly, after every loader above has run.
		EntryWebInstanceName.loadIdentifier(getParameters());
	}

	/**
	 * Adds the inherited summary lines, then adds the ports line only when the "is-cluster"
	 * parameter reads false.
	 */
	public void updateSummary(Summary summary) throws PssInternalException {
		super.updateSummary(summary);
		if (!getParameters().getParameterValueAsBoolean("is-cluster", true)) 
		{
			updatePortsSummary(summary);
		}
	}

	private void updatePortsSummary(Summary summary)
			throws PssInternalException {
		ComplexParameter parameterPorts = (ComplexParameter) this
				.getParameters().getParameter(PARAMETER_WEB_PORTS, true);
		String niceValue = "";

		// The UI XML form of the complex parameter holds one child element per binding.
		Element portsElement = parameterPorts.toUiXmlFormat();

		boolean first = true;

		for (Object domainObj : portsElement.getChildren()) {
			if (first) {
				first = false;
			} else {
				niceValue += ", ";
			}
			Element domain = (Element) domainObj;
			niceValue += this.formatDomain(domain);
		}
		summary.addAdvancedChange(PARAMETER_WEB_PORTS, niceValue, (this
				.getMode() instanceof SetupModeInstall));
	}

	private String formatDomain(Element domainElement)
			throws PssInternalException {
		boolean isSSL = Boolean.parseBoolean(domainElement
				.getChild(COMPLEX_PARAMETER_WEB_PORTS_SSL).getValue());
		String port = domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_PORT)
				.getValue();
		String ip = domainElement.getChild(COMPLEX_PARAMETER_WEB_PORTS_IP)
				.getValue();

		Element hostHeaderElement = domainElement
				.getChild(COMPLEX_PARAMETER_WEB_PORTS_HEADER);

		String hostHeader = "";
		if (hostHeaderElement != null) {
			hostHeader = hostHeaderElement.getValue();
		}
		String niceValue;
		if (isSSL) {
			niceValue = "https";
		} else {
			niceValue = "http";
		}

		// The ALL sentinel uses message constants resolved in the language taken from the current
		// parameters, so this text follows the UI language.
		if (ip.equals(COMPLEX_PARAMETER_WEB_PORTS_IP_VALUE_ALL)) {
			UiLanguage lang = new UiLanguage(this.getParameters());
			UiMessageConstants msg = new UiMessageConstants(lang);
			niceValue += " " + msg.getConstant("PORT") + " " + port + " - "
					+ msg.getConstant("ALL_IPS");
		} else {
			niceValue += "://" + ip + ":" + port;
		}

		if (!hostHeader.equals("")) {
			niceValue += " (" + hostHeader + ")";
		}

		return niceValue;
	}

	/**
	 * Returns an empty string for the OTHER server type. Otherwise it builds the instance
	 * directory under the collector database server's installation folder. For folder F and
	 * instance id X this gives "F/products/www/instances/X/", always with a trailing slash.
	 */
	public String getWebServerRoot() throws PssInternalException {
		String type = this.getParameters().getParameterValue(
				PARAMETER_WEB_SERVER_TYPE, true);
		if (WebServerTypeCode.OTHER.equals(type)) {
			return "";
		} else {
			String installationFolder = this.getCollectorDbServer()
					.getInstallationFolder();

			// getAllocatedInstanceId is called with true here, the same flag this class passes to
			// its other parameter lookups.
			return installationFolder + "/products/www/instances/"
					+ this.getAllocatedInstanceId(true) + "/";
		}
	}

	/**
	 * Appends the cluster uninstall action installer after the inherited installers.
	 */
	protected Installers getSelfInstallers() throws PssInternalException {
		Installers result = super.getSelfInstallers();

		result.addInstaller(new InstallerUninstallClusterActionItemWeb(this));

		return result;
	}

	/**
	 * Calls the inherited cleanup and the cluster helper's cleanup, then drops the three
	 * detected-value keys so only user-supplied parameters remain.
	 */
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		new SetupProcessTierWithCluster(this).removeNonUserParameters();
		this.getParameters().removeParameter(
				PARAMETER_WEB_DETECTED_COLLECT_EXTENDED_INFORAMTION);
		this.getParameters().removeParameter(PARAMETER_WEB_DETECTED_GENERIC);
		this.getParameters().removeParameter(PARAMETER_WEB_DETECTED_WEB_SITE);
	}
}
