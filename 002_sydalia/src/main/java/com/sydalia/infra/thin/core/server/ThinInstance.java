/*
 * Registers a remote application instance, described by caller parameters, in the local database
 * and links it to the installations that collect its data. The constructor reads and validates the
 * parameters, replaces characters not allowed in the instance name, resolves the technology, and
 * from it picks the focal component type and the remote-monitoring installation code. install()
 * holds a per-host lock while it checks prerequisites, picks a free instance name, creates the
 * server and instance records, links installations, refreshes caches and sends informer requests.
 * If a step after the instance record is added fails, that record is removed. uninstall() runs the
 * technology's remote setup process in uninstall mode. The database proxy is cached statically and
 * shared by all objects of this class until reset() clears it.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.cluster.core.install.ClusterName;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceId;
import com.sydalia.infra.setup.components.installers.general.InstallerUpdateI3FocalPoint;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceInformer;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.entities.EntityRemoteServer;
import com.sydalia.infra.setup.core.maintenance.MaintenanceMode;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.thin.core.server.security.ThinIdentifiers;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.HashMap;

public class ThinInstance {

	/**
	 * Older vendor name of remote instances, still recognized as remote.
	 */
	public static final String VENDOR_BACKWARD_COMPATIBLE = "J2eeRemote";
	/*
	 * Vendor set on remote instances; the older one is still supported for back compatibility.
	 */
	public static final String VENDOR = "Remote";
	/**
	 * Appended to "apptier-" plus the lowercased technology code to form the setup process name
	 * used by uninstall().
	 */
	public static final String PROCESS_SUFFIX = "-remote";
	/**
	 * One lock object per host name. The map is read and written only inside the static
	 * synchronized getLocker, and entries are never removed.
	 */
	private static volatile HashMap<String,Object> m_lockers = new HashMap<>();
	/**
	 * Shared by every object of this class and filled on first use by getProxy(); reset() clears
	 * it so the next call rebuilds it.
	 */
	private static volatile DbProxy m_proxyCached = null;

	private String m_host;
	private String m_instance;
	private TechnologyCode m_technology;
	private InstallationCode m_installation;
	private ComponentInstallationTypeUnique m_focal;
	private String m_application;
	private String m_tier;
	/**
	 * Comes from the "recovered-id" parameter or an automatic lookup. It is set back to null when
	 * an instance with that id still exists.
	 */
	private Integer m_recoveredId;
	/**
	 * Set only when the recovered id is not in use; a non-null value adds a REUSE-INSTANCE-ID
	 * informer request.
	 */
	private Integer m_previousMainId;
	/**
	 * False when no "application" parameter was given; m_application is then "Default" and install
	 * adds an action item asking for one.
	 */
	private boolean m_isApplicationConfigured;
	private String m_folder;
	/**
	 * Stored as the instance's cluster data, so a later install with the same value is recognized
	 * as the same instance by findAvailableInstanceName.
	 */
	private String m_uniqueId;
	private String m_getOsData;

	/**
	 * Order matters here: the name is sanitized before validateInstanceName checks it, the
	 * technology is resolved before the tier default reads it, and the host is lowercased only
	 * after ThinIdentifiers has validated the raw value.
	 */
	public ThinInstance(Parameters a_parameters, TechnologyCode a_technology, String a_type) throws PssInternalException {
		m_instance = getAndValidateField(a_parameters, "instance", true);
		fixInstanceChars();
		fillTechnology(a_technology, a_type);
		m_host = getAndValidateField(a_parameters, "server", true);
		loadStandard(a_parameters);
		if (m_tier == null) {
			m_tier = m_technology.getResourceText();
		}
		m_host = EnhancedString.lower(m_host);
		EntryInstanceNameValidate.validateInstanceName(m_instance, new UiMessage(EntryInstanceNameValidate.ERROR_INVALID_INSTANCE_NAME), null);
		// Unlike the other fields, folder and unique-id are read directly and do not go through
		// ThinIdentifiers.validate.
		m_folder = a_parameters.getParameterValue("folder", true);
		m_uniqueId = a_parameters.getParameterValue("unique-id", true);

		m_getOsData = a_parameters.getParameterValue("get-os-data", false);
	}

	/**
	 * An explicit technology wins over the type string. Looking up the focal product needs the
	 * proxy, so constructing an object can already hit the database. The cast assumes that the
	 * focal type for that product is a unique installation type.
	 */
	private void fillTechnology(TechnologyCode a_technology, String a_type) throws PssInternalException {
		if (a_technology == null) {
			m_technology = getTechnology(a_type);
		} else {
			m_technology = a_technology;
		}
		ProductCode focalProduct = m_technology.getFocalProductCode(getProxy());
		m_focal = (ComponentInstallationTypeUnique)RegisteredProducts.getInstance().getTypes().getType(focalProduct, InstallationCode.FOCAL, true);
		m_installation = m_technology.getRemoteMonitoringInstallationCode();
	}

	/**
	 * Maps a request type string to a technology; for example "installww" gives the web
	 * technology. The four lists do not overlap, so the order of checks does not change the
	 * result. Any other string throws InfraException.
	 */
	private TechnologyCode getTechnology(String a_type) throws PssInternalException {
		if (isDotNet(a_type)) {
			return RegisteredProductDotNet.TECHNOLOGY_DOTNET;
		}
		if (isWeb(a_type)) {
			return RegisteredProductWeb.TECHNOLOGY_WEB;
		}
		if (isJ2ee(a_type)) {
			return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
		}
		if (isOs(a_type)) {
			return RegisteredProductInsight.TECHNOLOGY_OS;
		}
		throw new InfraException(null, "invalid type " + a_type);
	}

	/**
	 * Matches type strings by exact, case-sensitive comparison. A null type throws
	 * NullPointerException here and in the three sibling checks.
	 */
	public static boolean isJ2ee(String a_type) {
		if (a_type.equals("data-smartlink")) {
			return true;
		}
		if (a_type.equals("data-jr")) {
			return true;
		}
		if (a_type.equals("install")) {
			return true;
		}
		if (a_type.equals("uninstall")) {
			return true;
		}
		if (a_type.equals("data-test")) {
			return true;
		}
		return false;
	}

	public static boolean isWeb(String a_type) {
		if (a_type.equals("data-smartlink-web")) {
			return true;
		}
		if (a_type.equals("installww")) {
			return true;
		}
		if (a_type.equals("data-ww")) {
			return true;
		}
		if (a_type.equals("uninstallww")) {
			return true;
		}
		return false;
	}

	public static boolean isOs(String a_type) {
		if (a_type.equals("data-os")) {
			return true;
		}
		if (a_type.equals("installos")) {
			return true;
		}
		if (a_type.equals("uninstallos")) {
			return true;
		}
		return false;
	}

	public static boolean isDotNet(String a_type) {
		if (a_type.equals("data-smartlink-dotnet")) {
			return true;
		}
		if (a_type.equals("data-dn")) {
			return true;
		}
		if (a_type.equals("installdn")) {
			return true;
		}
		if (a_type.equals("uninstalldn")) {
			return true;
		}
		return false;
	}

	/**
	 * The static field is read once into a local, so the null check and the returned value see the
	 * same reference. Two threads may both build a proxy at first use, and the later write wins.
	 */
	private DbProxy getProxy() throws CommunicationException, PssInternalException {
		DbProxy proxy = m_proxyCached;
		if (proxy == null) {
			proxy = new SiteConfigParms().getLocalDbServer().getProxy();
			m_proxyCached = proxy;
		}
		return proxy;
	}

	/**
	 * Application and tier are optional; an absent tier stays null here and the constructor then
	 * fills it from the technology.
	 */
	private void loadStandard(Parameters a_parameters) throws PssInternalException {
		m_application = getAndValidateField(a_parameters, "application", false);
		m_tier = getAndValidateField(a_parameters, "tier", false);
		if (m_application == null) {
			m_isApplicationConfigured = false;
			m_application = "Default";
		} else {
			m_isApplicationConfigured = true;
		}
		m_recoveredId = getAndValidateFieldInteger(a_parameters, "recovered-id", false);
	}

	/*
	 * Replaces every character that is not allowed in an instance name with '_'.
	 */
	private void fixInstanceChars() throws PssInternalException {
		// The length is kept, one output character per input character; for example "my app#1"
		// becomes "my_app_1".
		StringBuffer result = new StringBuffer();
		for (int charIndex = 0; charIndex < m_instance.length(); charIndex++) {
			char currentChar = m_instance.charAt(charIndex);
			if (isValidChar(currentChar)) {
				result.append(currentChar);
			} else {
				result.append("_");
			}
		}
		m_instance = result.toString();
	}

	/**
	 * Accepted characters are letters and digits as EntryInstanceNameValidate defines them, plus
	 * '.', '_' and '-'.
	 */
	private boolean isValidChar(char a_char) {
		if (EntryInstanceNameValidate.isLetter(a_char)) {
			return true;
		}
		if (EntryInstanceNameValidate.isDigit(a_char)) {
			return true;
		}
		if (a_char == '.') {
			return true;
		}
		if (a_char == '_') {
			return true;
		}
		if (a_char == '-') {
			return true;
		}
		return false;
	}

	private Integer getAndValidateFieldInteger(Parameters a_parameters, String a_name, boolean a_isMandatory) throws PssInternalException {
		String value = getAndValidateField(a_parameters, a_name, a_isMandatory);
		if (value == null) {
			return null;
		}
		// A value that is not a decimal integer, such as "12a", makes the Integer constructor
		// throw NumberFormatException.
		return new Integer(value);
	}

	/**
	 * An absent value is returned as null and skips validation; a present value must pass
	 * ThinIdentifiers.validate for its field name.
	 */
	private String getAndValidateField(Parameters a_parameters, String a_name, boolean a_isMandatory) throws PssInternalException {
		String value = a_parameters.getParameterValue(a_name, a_isMandatory);
		if (value == null) {
			return null;
		}
		ThinIdentifiers.validate(a_name, value);
		return value;
	}

	public void uninstall() throws PssInternalException {
		// For a technology code "Web" the process name would be "apptier-web-remote". The setup
		// runs as the "admin" user, and the instance lookup asks the loaders to fail when the
		// server or instance is missing.
		String processName = "apptier-" + EnhancedString.lower(m_technology.getCode()) + PROCESS_SUFFIX;
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		DbInstance instance = getExistingInstance(true);
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-process", processName);
		parameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);
		parameters.setParameter("instance-id", instance.getId());
		parameters.setParameter("show-historical-data", false);
		SetupProcess.produceAndRunWithRequest(parameters, null, adminUserId, false);
	}

	/*
	 * Installs are serialized per host.
	 */
	public DbInstance install() throws PssInternalException {
		// Under the same lock, findAvailableInstanceName and getInstanceServer each check the
		// database and then create records, so two installs for one host cannot interleave those
		// steps. The lock is local to this JVM.
		Object locker = getLocker(m_host);
		synchronized (locker) {
			return installLocked();
		}
	}

	/**
	 * Static synchronized, so for a given host string the lookup and insert happen as one step and
	 * every caller gets the same lock object.
	 */
	private static synchronized Object getLocker(String a_lockItem) {
		Object locker = m_lockers.get(a_lockItem);
		if (locker == null) {
			locker = new Object();
			m_lockers.put(a_lockItem, locker);
		}
		return locker;
	}

	private DbInstance installLocked() throws PssInternalException {
		// Both prerequisite checks run before any record is created, so a failure here leaves
		// nothing to roll back.
		if (!m_focal.isInstalled(getProxy())) {
			throw new InfraException(null, m_focal.getNiceTranslation(UiLanguage.DEFAULT) + " is not installed");
		}
		DbInstallations installations = DbInstallations.loadByProxyAndType(getProxy(), m_installation, false);
		if (installations.size() == 0) {
			throw new InfraException(null, "consumer is not installed");
		}
		findAvailableInstanceName();
		DbInstance instance = addInstance();
		// Catching Exception also rolls back runtime failures, and each one is wrapped in
		// InfraException. Failures inside addInstance are not caught here.
		try {
			install(instance, installations);
			addApplicationActionItem(instance, installations.getFirst());
			updateCacheAndInform(instance);
			return instance;
		} catch (Exception e) {
			// remove created instance
			new EntityInstance(instance).remove(true);
			throw new InfraException(e, "install failed, instance rolledback");
		}
	}

	private void addApplicationActionItem(DbInstance a_instance, DbInstallation a_installation) throws PssInternalException {
		// Runs only when the application was defaulted to "Default". The item is attached to the
		// first consumer installation.
		if (m_isApplicationConfigured) {
			return;
		}
		UiMessage message = new UiMessage(23045, "you need to define application for you instance.");
		message.setParameter("instance-name", m_instance);
		message.setParameter("server-name", m_host);
		ActionItem item = new ActionItem(a_installation, a_instance, ActionItemOrigin.INSTALL, null, message, null);
		item.add();

	}

	private void install(DbInstance a_instance, DbInstallations a_installations) throws PssInternalException {
		// Links the instance to every consumer installation and then to three focal types. connect
		// skips links that already exist, so a type that is also among the consumers is not linked
		// twice.
		for (DbInstallation installation : a_installations) {
			connect(a_instance, installation);
		}
		connect(a_instance, RegisteredProductPw.TYPE_FOCAL);
		connect(a_instance, RegisteredProductAlertsFocal.TYPE_FOCAL);
		connect(a_instance, RegisteredProductInsight.TYPE_FOCAL);
	}

	private void updateCacheAndInform(DbInstance a_instance) throws CommunicationException, PssInternalException {
		// Updates the local cache, the main cache and the proxy sync before the first product
		// refresh and the informer requests; a standard cache update and a second product refresh
		// follow.
		new CacheUpdate().updateLocalOnly();
		CacheUpdate.updateMainStandard();
		SyncProxy.syncToProxyStandard(getProxy().getId());
		InstallerUpdateI3FocalPoint.updateProducts(getProxy());
		inform(a_instance);
		new CacheUpdate().updateStandard();
		InstallerUpdateI3FocalPoint.updateProducts(getProxy());
	}

	/*
	 * Appends "_<n>" to the instance name until it is free or belongs to the same unique id.
	 */
	private void findAvailableInstanceName() throws PssInternalException {
		// Suffixes are always built from the original name, so the names tried are "app", "app_1",
		// "app_2" and so on, never "app_1_2". A name held by an instance with the same unique id
		// is reused. Each pass does a database lookup through getExistingInstance.
		String originalName = m_instance;
		int index = 0;
		while (true) {
			DbInstance instance = getExistingInstance(false);
			if (instance == null) {
				return;
			}
			if (m_uniqueId.equals(instance.getClusterData())) {
				return;
			}
			index++;
			m_instance = originalName + "_" + index;
		}
	}

	private void inform(DbInstance a_instance) throws PssInternalException {
		// INSTALL is always sent; REUSE-INSTANCE-ID follows only when getRecoveredInstanceId found
		// a previous main id.
		informPerMode(a_instance, "INSTALL");
		if (m_previousMainId != null) {
			informPerMode(a_instance, "REUSE-INSTANCE-ID");
		}
	}

	/**
	 * Each call builds and sends its own requestor holding one request for the installed
	 * infrastructure focal installation.
	 */
	private void informPerMode(DbInstance a_instance, String a_workMode) throws PssInternalException {
		DbInstallation i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(getProxy());
		InformerParameters parameters = InstallerInstanceInformer.getParameters(a_instance, i3fp, a_workMode, m_previousMainId);
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}

	private DbInstance addInstance() throws PssInternalException {
		// The maintenance check comes before any write, so an install during maintenance creates
		// no server or instance.
		MaintenanceMode.verify();
		SetupLogger.trace("starting install of " + m_technology + " remote instance " + m_instance + " on " + m_host + " folder " + m_folder);
		DbServer instanceServer = getInstanceServer();
		updateServer(instanceServer);
		EntityInstance entityInstance = new EntityInstance(m_instance, m_technology, instanceServer, m_application, m_tier);
		if (RegisteredProductWeb.TECHNOLOGY_WEB.equals(m_technology)) {
			entityInstance.setApplicationCode(ApplicationCode.WEB.getCode());
		}
		getRecoveredInstanceId(entityInstance);
		// This vendor value is what isRemote later recognizes.
		entityInstance.setInstanceVendor(VENDOR);
		handleCluster(entityInstance, instanceServer);
		DbInstance instance = entityInstance.add();
		// The unique id is written after add(), which requires the extra update() call to save it.
		instance.setClusterData(m_uniqueId);
		instance.update();
		return instance;
	}

	private void updateServer(DbServer a_server) {

		// OS data is optional. When present, parse or fill errors of type PssInternalException are
		// logged and ignored, so install goes on with the server as loaded.
		if (new EnhancedString(m_getOsData).isEmptyOrNull()) {
			return;
		}

		try {
			GetOs getOs = new GetOs(XmlBuilder.loadString(m_getOsData).getRoot());
			getOs.fillDbServer(a_server);
		} catch (PssInternalException e) {
			SetupLogger.trace(e, "Error updating remote server ignoring and continue. get os data is: " + m_getOsData);
		}
	}

	private void handleCluster(EntityInstance a_entityInstance, DbServer a_server) throws CommunicationException, PssInternalException {
		// Only web instances get a cluster: a standalone cluster named from the proxy, technology,
		// instance name and server name.
		if (!RegisteredProductWeb.TECHNOLOGY_WEB.equals(m_technology)) {
			return;
		}
		ClusterName arguments = new ClusterName(getProxy(), m_technology, m_instance, a_server.getName());
		String clusterName = arguments.getClusterName();
		DbCluster cluster = SetupProcessTierWithCluster.addCluster(getProxy(), clusterName, m_technology, ClusterType.STANDALONE);
		a_entityInstance.setCluster(cluster);
	}

	/**
	 * For example, with recovered id 57: the entity is given 57 in every case. If instance 57
	 * still exists, the field is cleared and no previous main id is looked up; otherwise
	 * m_previousMainId is fetched for 57.
	 */
	private void getRecoveredInstanceId(EntityInstance a_entityInstance) throws PssInternalException {
		if (m_recoveredId == null) {
			m_recoveredId = EntryTierRecoveredInstanceId.getAutoRecoveredId(getProxy(), m_instance, m_host, m_technology);
		}
		if (m_recoveredId == null) {
			return;
		}
		a_entityInstance.setRecoveredInstanceId(m_recoveredId);
		if (DbInstance.loadById(m_recoveredId, false) != null) {
			m_recoveredId = null;
			return;
		}
		m_previousMainId = InstallerInstanceInformer.getPreviousMainId(m_recoveredId, getProxy());
	}

	/**
	 * Resolves the installation for a focal component type on the proxy and links it like any
	 * other installation.
	 */
	private void connect(DbInstance a_instance, ComponentInstallationTypeUnique a_collectorType) throws PssInternalException {
		DbInstallation installation = DbInstallation.loadByComponentInstallationType(getProxy(), a_collectorType, false, true);
		connect(a_instance, installation);
	}

	/**
	 * An existing link is left as is, so calling this again for the same pair adds nothing.
	 */
	private void connect(DbInstance a_instance, DbInstallation a_installation) throws PssInternalException {
		DbInstanceInstallation instanceInstallation = DbInstanceInstallation.load(a_instance, a_installation, false);
		if (instanceInstallation != null) {
			return;
		}
		instanceInstallation = new DbInstanceInstallation(a_instance, a_installation, true);
		instanceInstallation.add();
	}

	/**
	 * Reuses the server record for this host on the proxy or creates a remote server with locate
	 * turned off.
	 */
	private DbServer getInstanceServer() throws PssInternalException {
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_host, false, false);
		if (server != null) {
			return server;
		}
		EntityRemoteServer entityServer = new EntityRemoteServer(getProxy(), m_host, null);
		entityServer.setUseLocate(false);
		server = entityServer.addNew();
		return server;
	}

	/**
	 * The lookup uses the current m_instance, so after findAvailableInstanceName it finds the
	 * suffixed name. With a_errorIfMissing false it returns null when the server or the instance
	 * is absent.
	 */
	public DbInstance getExistingInstance(boolean a_errorIfMissing) throws PssInternalException {
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_host, false, a_errorIfMissing);
		if (server == null) {
			return null;
		}
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, m_technology, m_instance, false, a_errorIfMissing);
		return instance;
	}

	public int getExistingInstanceTranslatedId() throws PssInternalException {
		// Delegates to ThinCache with the proxy, host, current instance name and this object.
		int id = ThinCache.getInstance().getTranlatedInstanceId(getProxy(), m_host, m_instance, this);
		return id;
	}

	public static void reset() {
		m_proxyCached = null;
	}

	/**
	 * Both the current and the older vendor name count as remote; a null vendor gives false
	 * because the constants are on the left of equals.
	 */
	public static boolean isRemote(DbInstance a_instance) throws PssInternalException {
		return isRemote(a_instance.getVendor());
	}

	public static boolean isRemote(I3Instance a_instance) throws PssInternalException {
		return isRemote(a_instance.getVendor());
	}

	private static boolean isRemote(String a_vendor) throws PssInternalException {
		if (ThinInstance.VENDOR.equals(a_vendor)) {
			return true;
		}
		if (ThinInstance.VENDOR_BACKWARD_COMPATIBLE.equals(a_vendor)) {
			return true;
		}
		return false;
	}
}
