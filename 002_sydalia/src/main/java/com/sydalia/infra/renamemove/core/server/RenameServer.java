/*
 * Renames a registered server from an old name to a new one across the infrastructure database,
 * the proxy entry, focal-point files on the proxy's servers, saved registry settings and the SQL
 * Server and Sybase collector settings, then runs the base server operation. invoke fixes the
 * order: registry settings are read while the server record still has the old name, the record and
 * its instances are renamed, the proxy and caches are updated, and only then does the base
 * operation run. loadProcessParameters briefly switches the database records back to the old name
 * so that settings stored under it can be loaded, and then switches them forward again. The proxy
 * is resolved once and cached in m_proxy for every later step.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServer;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.renamemove.core.focal.MoveFocalI3fp;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.dormant.DormantActionItem;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.server.I3FocalPointFile;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerVerifyInstance;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierSybase;

/**
 * Rename operation for one server. The base class is given the new name, while m_oldName is kept
 * to find and rewrite records and parameters that still carry the previous name.
 */
public class RenameServer extends ServerOperation {

	
	/**
	 * Message resource id shared by createActionItem and removeActionItem. Removal finds earlier
	 * items by this id, so both methods must use the same value.
	 */
	private static final int UPDATE_SERVER_RESOURCE = 17947;
	private String m_oldName;
	private String m_newName;
	/**
	 * When true, updateInfraDbServer changes only the short name and leaves the stored full name
	 * as it was.
	 */
	private boolean m_keepOldFullName;
	private int m_userId;
	/**
	 * Loaded lazily by getProxy() and reused by every later step.
	 */
	private DbProxy m_proxy;
	/**
	 * Optional. When null, updateProcessParameters leaves "installation-cd-path" untouched.
	 */
	private String m_cdPath;

	public RenameServer(String proxyAlias, String oldName, String newName, int userId , boolean keepOldFullName, String cdPath) {
		super(proxyAlias, newName, userId);
		m_oldName = oldName;
		m_newName = newName;
		m_userId = userId;
		m_keepOldFullName = keepOldFullName;
		m_cdPath = cdPath;
	}

	@Override
	protected DbProxy getProxy() throws PssInternalException {
		if (m_proxy == null) {
			m_proxy = getProxy(getProxyAlias(), m_oldName, m_newName);
		}
		return m_proxy;
	}

	/**
	 * Falls back in stages because the proxy alias may already have been renamed. For example, if
	 * the alias was "alpha", the old server name is also "alpha", and an earlier step aliased the
	 * proxy as "beta", then the first lookup misses and the second lookup finds it under "beta".
	 * When both lookups miss, the final call is made with the flag set to true.
	 */
	static public DbProxy getProxy(String alias, String oldName, String newName) throws PssInternalException {
		DbProxy proxy = DbProxy.loadByAlias(alias, false);
		if (proxy == null) {
			if (alias.equals(oldName)) {
				proxy = DbProxy.loadByAlias(newName, false);
			}
			if (proxy == null) {
				proxy = DbProxy.loadByAlias(alias, true); // throw exception...
			}
		}
		return proxy;
	}

	@Override
	protected String getInformerEvent() {
		return "RENAME-SERVER";
	}

	@Override
	protected void updateInformerParameters(InformerParameters informerParameters) throws PssInternalException {
		informerParameters.addFreeParameter("old-server", m_oldName);
	}

	@Override
	protected void loadProcessParameters(SetupProcess process) throws PssInternalException {
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		// Evaluated before any renaming, so the same answer guides both the switch back to the old
		// name and the switch forward again.
		boolean isMain = RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbServer, false); // no need to check if it is master...
		// Any of these three instances may be null. The rename helpers skip a null instance.
		DbInstance os = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_OS, m_newName, true, false);
		DbInstance vc = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductInsight.TECHNOLOGY_VC, m_newName, true, false);
		DbInstance sm = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, m_newName, true, false);
		// Deep snapshot of the parameters, so that a failed load under the old name can be undone
		// before retrying under the new name.
		Parameters originalParameters = process.getParameters().deepClone();
		// Set only once restoring has finished. The catch block uses it to tell a failed load,
		// which is recoverable, from a failed restore, which is not.
		boolean restored = false;
		try {
			try {
				temporaryModifyServerToOldName(dbServer, isMain, os, vc, sm);
				RenameMoveLogger.getLogger().fine("trying to load parameters using old name for " + process.getParameters());
				// try with old name
				super.loadProcessParameters(process);
			} finally {
				// put back new name
				modifyServerToBackNewName(dbServer, isMain, os, vc, sm);
				restored = true;
			}
		} catch (Exception e) {
			// A failure while restoring names stops here; any other failure falls back to a plain
			// load under the new name from the snapshot taken above.
			if (!restored) {
				// PssInternalException is passed through unchanged. Any other exception is wrapped
				// so that the method's signature still holds.
				if (e instanceof PssInternalException) {
					throw (PssInternalException) e;
				}
				throw new InfraException(e, "restoring new server name failed");
			}
			RenameMoveLogger.getLogger().config("1002042", e); // return to state prior to reload which will load new name
			// Clears whatever the failed load wrote, then reinstates the snapshot, so the second
			// load starts from the state taken before the first attempt.
			process.getParameters().removeAll();
			process.getParameters().setParameters(originalParameters);
			super.loadProcessParameters(process);
		}
	}

	/**
	 * Renames in the reverse order of modifyServerToBackNewName: first the server record, then the
	 * focal XML on a main server, then the OS, VC and storage-mapping instances.
	 */
	private void temporaryModifyServerToOldName(DbServer dbServer, boolean isMain, DbInstance os, DbInstance vc, DbInstance sm) throws PssInternalException {
		// try with old name
		dbServer.setName(m_oldName);
		dbServer.update();
		if (isMain) {
			DriverRenameServer.updateI3fpXml(m_newName, m_oldName, true); // true is for check...
		}
		renameInstance(os, m_oldName);
		renameInstance(vc, m_oldName);
		renameInstance(sm, m_oldName);
	}
	
	private void renameInstance(DbInstance instance, String name) throws PssInternalException {
		if (instance ==  null) {
			return;
		}
		instance.setName(name);
		instance.update();
	}

	private void modifyServerToBackNewName(DbServer dbServer, boolean isMain, DbInstance os, DbInstance vc, DbInstance sm)
			throws PssInternalException {
		if (os != null) {
			os.setName(m_newName);
			os.update(); 
		}
		// On a main server, the focal XML is switched from the old name back to the new one,
		// undoing the change made in temporaryModifyServerToOldName.
		if (isMain) {
			DriverRenameServer.updateI3fpXml(m_oldName, m_newName, true); // true is for check...
		}
		
		renameInstance(os, m_newName);
		renameInstance(vc, m_newName);
		renameInstance(sm, m_newName);
		// put back new name
		dbServer.setName(m_newName);
		dbServer.update();
	}

	@Override
	protected void updateProcessParameters(SetupProcess process) throws PssInternalException {
		Parameters parameters = process.getParameters();
		updateServerParameters(parameters, m_oldName, m_newName); // generic replace
		handleServerIndications(parameters);
		updateInstanceName(parameters);
		// ensure that new changes are saved
		parameters.setParameter("component-still-active", true);
		parameters.setParameter("server-operation", ServerOperationMode.RENAME);
		parameters.setParameter("move-rename-old-server-machine-name", m_oldName);
		parameters.setParameter("move-rename-new-server-machine-name", m_newName);
		if (m_cdPath != null) {
			parameters.setParameter("installation-cd-path", m_cdPath);
		}
	}

	/**
	 * Renames the instance only on an exact, case-sensitive match. For old name "alpha" and new
	 * name "beta", "alpha" becomes "beta", while "ALPHA" or "alpha\\X" is left for other code to
	 * handle.
	 */
	private void updateInstanceName(Parameters parameters) throws PssInternalException {
		// update Instance Name
		String instance = parameters.getParameterValue("instance-name", false);
		if (instance == null) {
			return; // not registered
		}
		if (!instance.equals(m_oldName)) {
			return; // was already updated by upper level
		}
		parameters.setParameter("instance-name", m_newName);
	}

	/**
	 * Each prefix is completed with a server name to form a per-server key. The value stored under
	 * the old-name key is copied to the new-name key.
	 */
	private void handleServerIndications(Parameters parameters) throws PssInternalException {
		handleServerIndication(parameters, "server-machine-ssl-");
		handleServerIndication(parameters, "server-machine-ssl-port-");
		handleServerIndication(parameters, "server-machine-consumer-mode-");
		handleServerIndication(parameters, "server-machine-consume-target-");
		handleServerIndication(parameters, "server-machine-bind-listener-address-");
	}
	
	/**
	 * With prefix "server-machine-ssl-port-", old name "alpha" and new name "beta", the value of
	 * "server-machine-ssl-port-alpha" is written to "server-machine-ssl-port-beta". The old key is
	 * not removed.
	 */
	private void handleServerIndication(Parameters parameters, String parameterPrefix) throws PssInternalException {
		String value = parameters.getParameterValue(parameterPrefix + m_oldName, false);
		if (value == null) {
			return;
		}
		parameters.setParameter(parameterPrefix + m_newName, value);
	}
	@Override
	protected SetupMode getSetupMode() throws PssInternalException {
		return FactorySetupMode.INSTALL;
	}

	/**
	 * Only parameters whose names contain "server" are considered, and a value is replaced only
	 * when it equals fromServer exactly. With fromServer "alpha", a value of "alpha" becomes
	 * toServer, while "alpha.local" is left unchanged.
	 */
	public static void updateServerParameters(Parameters parameters, String fromServer, String toServer) throws PssInternalException {
		for (Parameter parameter : parameters.getParameters().values()) {
			if (!parameter. getName().contains("server")) { 
				
				continue;
			}
			if (parameter.getValue().equals(fromServer)) {
				parameter.setValue(toServer);
			}
			// Runs for every parameter that passed the name filter, because "other-remote-servers"
			// keeps its server names in sub-parameters rather than in its own value.
			handleOtherParameter(parameter, fromServer, toServer);
			
		}
	}
	
	private static void handleOtherParameter(Parameter parameter, String fromServer, String toServer)
			throws PssInternalException {
		// Acts only on "other-remote-servers" when it is a ComplexParameter. Each sub-parameter
		// whose "remote-server" attribute equals fromServer is rewritten to toServer.
		if (!parameter.getName().equals("other-remote-servers")) {
			
			return;
		}
		if (!(parameter instanceof ComplexParameter)) {
			return;
		}
		// handle other
		ComplexParameter complex = (ComplexParameter)parameter;
		for (ComplexSubParameter sub: complex.getSubParameters()) {
			if (sub.getAttributeValue("remote-server", true).equals(fromServer)) {
				sub.setAttribute("remote-server", toServer);
			}
		}
	}

	@Override
	public void invoke() throws PssInternalException {
		SetupLogger.trace("rename server from " + m_oldName + " to " + m_newName);

		// Must come first. The registry settings are read while the record still has the old name,
		// and the record is then renamed, which the following steps rely on when they look the
		// server up by m_newName.
		RegistrySettings registry = loadRegistyAndUpdateDb(getProxy(), m_oldName, m_newName, m_keepOldFullName); // can throw exception due to duplicate name
		updateInstances();
		updateProxyEntry(m_oldName, m_newName, getProxy());
		(new CacheUpdate()).updateLocalOnly();
		updateServers(m_newName, getProxy()); // update on remote servers
		updatePw();
		(new RegistrySync()).sync();
		(new CacheUpdate()).updateStandard();
		CacheUpdate.updateMainStandard();
		syncAndinform("RENAME-SERVER-START");
		// Reloaded under the new name because the record was renamed by loadRegistyAndUpdateDb.
		DbServer newServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		MoveFocalI3fp.updateProxiesMain(newServer);
		RenameMoveLogger.getLogger().fine("running base");
		super.invoke();
		RenameMoveLogger.getLogger().fine("saving registry");
		// Settings captured under the old name are written for the renamed server only after the
		// base operation has finished.
		registry.saveToRegistry(newServer);
		// save action item
		DormantActionItem.createActionItem(newServer);
		CacheUpdate.updateMain(true, false, false, false);
		RenameMoveLogger.getLogger().fine("done");
	}

	/**
	 * OS, storage mapping and VC have at most one instance named after the server. SQL Server and
	 * Sybase may have several, and each of those is checked separately.
	 */
	private void updateInstances() throws PssInternalException {
		updateInfraDbInstanceByServer(RegisteredProductInsight.TECHNOLOGY_OS, RegisteredProductInsight.TYPE_OS);
		updateInfraDbInstanceByServer(RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING, RegisteredProductStorage.TYPE_MAPPING);
		updateInfraDbInstanceByServer(RegisteredProductInsight.TECHNOLOGY_VC, RegisteredProductInsight.TYPE_VMWARE);
		updateInfraDbSqlInstances();
		updateInfraDbSybaseInstances();
	}

	/**
	 * The registry must be read before the server is renamed. Afterwards, a lookup by oldName
	 * finds nothing and loadRegistry falls back to the saved file.
	 */
	public static RegistrySettings loadRegistyAndUpdateDb(DbProxy proxy, String oldName, String newName, boolean keepOldFullName) throws PssInternalException {
		RegistrySettings settings = loadRegistry(proxy, oldName);
		updateInfraDbServer(proxy, oldName, newName, keepOldFullName);
		return settings;
	}

	/**
	 * The alias and the full name change only when they equal oldName exactly. The URL is
	 * rewritten only when it matches the default form; any other URL produces an action item for
	 * the user instead.
	 */
	public static void updateProxyEntry(String oldName, String newName, DbProxy dbProxy) throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update proxy");
		if (dbProxy.getAlias().equals(oldName)) {
			dbProxy.setAlias(newName);
		}
		if (dbProxy.getFullName().equals(oldName)) {
			dbProxy.setFullName(newName);
		}
		
		String url = dbProxy.getUrl();
		String defaultUrl = "http://" + oldName + ":" + getGuiPort(newName, dbProxy.getPort());
		if (url.equals(defaultUrl)) {
			url = (new EnhancedString(url)).replaceAll(oldName, newName);
			dbProxy.setUrl(url);
		} else {
			// it might be invalid URL...
			
			UiMessage message = new UiMessage(17948, "you might need to update URL");
			message.setParameter("old-name", oldName);
			message.setParameter("new-name", newName);
			// The action item is attached to the proxy's focal infrastructure installation.
			DbInstallation infra = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(dbProxy);
			ActionItem item = new ActionItem(infra, null, ActionItemOrigin.INSTALL, null, message, null);
			item.add();
		}
		// The proxy is saved in both branches, so alias and full-name changes persist even when
		// the URL is left as it was.
		dbProxy.update();
		
	}
	
	private static int getGuiPort(String address, int port) throws PssInternalException {
		SetupFileI3fp setupFile= new SetupFileI3fp(address, port);
		return setupFile.getGuiPort();
	}
	
	/**
	 * While the server still exists under the old name, its settings are built from the database
	 * and also written to a file. If the record has already been renamed, for example on a
	 * repeated run, the settings are read back from that file instead.
	 */
	private static RegistrySettings loadRegistry(DbProxy dbProxy, String oldName) throws PssInternalException {
		DbServer oldServer = DbServer.loadByProxyAndName(dbProxy, oldName, false, false);
		RegistrySettings registry;
		if (oldServer != null) {
			registry = new RegistrySettings(oldServer);
			// save registry to a file
			new XmlPrinter(registry.toXml()).print(getFileNameRegistry(oldName));
		} else {
			registry = new RegistrySettings(new XmlBuilder(getFileNameRegistry(oldName)).getRoot());
		}
		return registry;
	}

	private static String getFileNameRegistry(String serverName) throws PssInternalException {
		// The path is relative to the process's working directory and is keyed by the old server
		// name.
		return "./infra/rename_move/server_rename_" + serverName + ".xml";
	}

	private void updatePw() throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update PW");
		// The DBMS rename runs only when the PW focal component is installed on the proxy.
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalled(getProxy())) {
			// not required...
			return;
		}
		DbmsParameters.rename(getProxy(), m_oldName, m_newName, false);
	}

	/**
	 * Runs only when the infrastructure focal component is installed on the named server. It then
	 * rewrites the focal-point file on every server of the proxy, sharing a single action-item
	 * list across all of them.
	 */
	public static void updateServers(String serverAlias, DbProxy dbProxy) throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update servers");
		// get all servers that use this and update I3FP.
		DbServer server = DbServer.loadByProxyAndName(dbProxy, serverAlias, false, true);
		if (!RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false)) {
			// not required...
			return;
		}
		ActionItems items = ActionItems.getAllItems();
		for (DbServer dbServer : DbServers.loadByProxy(dbProxy, true, false)) {
			updateServer(items, dbServer);
		}
	}

	/**
	 * Relay servers are skipped. A failure on one server is caught, turned into an action item
	 * with a screen warning, and does not stop the loop in updateServers.
	 */
	private static void updateServer(ActionItems items, DbServer dbServer) throws PssInternalException {
		if (dbServer.getRelay()) {
			// no output from relay
			return; 
		}
		I3FocalPointFile i3fpFile = new I3FocalPointFile(dbServer);
		try {
			i3fpFile.updateFileOnServer();
			// remove current ACTION_ITEM
			removeActionItem(items, dbServer);
		} catch (Exception e) {
			// create ACTION_ITEM for this server
			createActionItem(dbServer, i3fpFile);
			UiMessage message = new UiMessage(17929);
			message.setParameter("server", dbServer.getName());
			// The screen message carries the raw generated file, whereas the action item built by
			// createActionItem holds a copy with control characters replaced.
			message.setParameter("data", i3fpFile.generateI3fpFile(false));
			CliLogger.warnToScreenAndContiue(message.getText());
			CliLogger.getLogger().warning("1002022", "server update failed", new Object[] {dbServer.getName()}, e);
		}
	}

	private static void removeActionItem(ActionItems items, DbServer dbServer) throws PssInternalException {
		// Keeps only this server's update items and removes them from both the shared list and
		// storage, so that later servers in the loop see a current list.
		ActionItems toRemove = items.filterByInstallationServer(dbServer);
		toRemove = toRemove.filterByResourceId(UPDATE_SERVER_RESOURCE);
		items.remove(toRemove);
		toRemove.invokeDelete();
	}

	private static void createActionItem(DbServer dbServer, I3FocalPointFile i3fpFile) throws PssInternalException {
		UiMessage message = new UiMessage(UPDATE_SERVER_RESOURCE);
		message.setParameter("server", dbServer.getName());
		String data = i3fpFile.generateI3fpFile(false);
		data = XmlUtility.replaceControlWithString(data, 1);
		message.setParameter("data", data);
		DbInstallation dbInstallation = RegisteredProductInfrastructure.getInfraInstallation(dbServer, false, true);// can throw exception
		ActionItem item = new ActionItem(dbInstallation, null, ActionItemOrigin.INSTALL, null, message, null);
		item.add();
	}

	/**
	 * Handles four cases. If neither name exists, a strict lookup of the old name is made. If both
	 * names exist, error 17928 is raised. If only the new name exists, the server was already
	 * renamed and nothing is done. Otherwise the old record is renamed.
	 */
	private static void updateInfraDbServer(DbProxy dbProxy, String oldName, String newName, boolean keepOldFullName) throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update DB");
		DbServer dbServerOld = DbServer.loadByProxyAndName(dbProxy, oldName, false, false);
		DbServer dbServerNew = DbServer.loadByProxyAndName(dbProxy, newName, false, false);
		if (dbServerOld == null && dbServerNew == null) {
			DbServer.loadByProxyAndName(dbProxy, oldName, false, true); // will throw exception with correct error...
		}
		if (dbServerOld != null && dbServerNew != null) {
			InfraException e = new InfraException(null, "cannot rename");
			e.setErrorNumber(17928);
			e.setParameter("old-server", oldName);
			e.setParameter("new-server", newName);
			throw e;
		}
		if (dbServerNew != null) {
			return;
		}
		// update server only
		dbServerOld.setName(newName);
		if (!keepOldFullName) {
			dbServerOld.setFullName(newName);
		}
		dbServerOld.update();
	}

	/**
	 * The server is looked up by the new name, so it must already be renamed, while the instance
	 * is still looked up by the old name. If no such instance exists, the method does nothing.
	 */
	private void updateInfraDbInstanceByServer(TechnologyCode technologyCode, ComponentInstallationTypeCollector type) throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update of instance " + technologyCode);
		DbServer server = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, technologyCode, m_oldName, true, false);
		if (instance == null) {
			// not installed
			return;
		}
		instance.setName(m_newName);
		instance.update();
		// Re-registers the component type for the renamed server without a setup process.
		type.registryAdd(null, server);
	}

	private void updateInfraDbSqlInstances() throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update Sql");
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		for (DbInstance dbInstance : dbServer.getInstances(true).filterByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL)) {
			updateInfraDbSqlInstance(dbInstance);
		}
	}
	
	private void updateInfraDbSybaseInstances() throws PssInternalException {
		RenameMoveLogger.getLogger().fine("update Sybase");
		DbServer dbServer = DbServer.loadByProxyAndName(getProxy(), m_newName, false, true);
		for (DbInstance dbInstance : dbServer.getInstances(true).filterByTechnology(RegisteredProductSybase.TECHNOLOGY_SYBASE)) {
			updateInfraDbSybaseInstance(dbInstance);
		}
	}

	/**
	 * Sybase instance names have the form "HOST\\suffix", and the host part is compared
	 * case-insensitively with the old name. For example, "ALPHA\\SYB1" with new name "beta"
	 * becomes "BETA\\SYB1".
	 */
	private void updateInfraDbSybaseInstance(DbInstance dbInstance) throws PssInternalException {
		String name = dbInstance.getName();
		String prefix = name.substring(0, name.indexOf("\\"));
		String suffix = name.substring(name.indexOf("\\") + 1);
		if (!prefix.equalsIgnoreCase(m_oldName)) {
			return;
		}
		name = EnhancedString.upper(m_newName) + "\\" + suffix;
		DbInstallation collector = dbInstance.getInstanceInstallations(true).getInstallations().filterByInstallationType(RegisteredProductSybase.INSTALLATION_COLLECTOR).getFirst();
		SetupProcessTierSybase process = (SetupProcessTierSybase)SetupProcessTier.produce(dbInstance, m_userId, FactorySetupMode.EDIT);
		// Loads the parameters through this class's override, which switches to the old name, then
		// applies the generic renames. "instance-name" is set afterwards because
		// updateInstanceName only handles a value equal to the plain old name.
		loadProcessParameters(process);
		updateProcessParameters(process);
		process.getParameters().setParameter("instance-name", name);
		// Registry entries for the collector are written before the instance record itself is
		// renamed.
		RegisteredProductSybase.TYPE_COLLECTOR.registryAdd(process, collector.getServer());
		RegisteredProductSybase.TYPE_COLLECTOR.registryAddPerInstance(process, collector.getServer(), dbInstance);
		dbInstance.setName(name);
		dbInstance.update();
	}
	
	private void updateInfraDbSqlInstance(DbInstance dbInstance) throws PssInternalException {
		CliLogger.getLogger().fine("handling SQL instance " + dbInstance.getNiceDescription());

		DbInstallation collector = dbInstance.getInstanceInstallations(true).getInstallations().filterByInstallationType(RegisteredProductSqlServer.INSTALLATION_COLLECTOR).getFirst();
		// If the computed name equals the current one, the instance is not tied to the old server
		// name and is left alone.
		String newInstanceName = DbmsParameters.getUpdateSqlInstanceName(dbInstance.getName(), m_oldName, m_newName);
		if (newInstanceName.equals(dbInstance.getName())) {
			CliLogger.getLogger().fine("handling not required");
			// nothing to do
			return;
		}
		SetupProcessTierSqlServer process = (SetupProcessTierSqlServer)SetupProcessTier.produce(dbInstance, m_userId, FactorySetupMode.EDIT);
		loadProcessParameters(process);
		updateProcessParameters(process);
		// The instance is renamed only if it is reachable under the new name. If it is not, the
		// current name is checked strictly: the method returns when that check passes, and fails
		// with error 17941 when neither name works.
		if (!isSqlInstanceOk(process, newInstanceName, false)) { 
			isSqlInstanceOk(process, dbInstance.getName(), true); // if not we might be in inconsistent state, move back to real SQL state
			return;
		}
		CliLogger.getLogger().fine("renaming instance to " + newInstanceName);
		
		process.getParameters().setParameter("instance-name", newInstanceName);
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryAdd(process, collector.getServer());
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryAddPerInstance(process, collector.getServer(), dbInstance);
		dbInstance.setName(newInstanceName);
		dbInstance.update();
	}
	

	/**
	 * Leaves "instance-name" set to the tested name as a side effect. A failed script returns
	 * false when mustBeOk is false and raises error 17941 when it is true.
	 */
	private boolean isSqlInstanceOk(SetupProcessTierSqlServer process, String instanceName, boolean mustBeOk) throws PssInternalException {
		process.getParameters().setParameter("instance-name", instanceName);
		CliLogger.getLogger().fine("checking with parameters:" + process.getParameters());
		try {
			EntrySqlServerVerifyInstance.runScript(process);
			return true;
		} catch (Exception e) {
			if (!mustBeOk) {
				RenameMoveLogger.getLogger().fine("ignoring error from script since we only check if instance is accessible", e);
				return false; // exception is ok as we check if instance is accessible
			}
			// one of the instances must work!
			InfraException renameMoveException = new InfraException(e, "one of the instances must be valid");
			renameMoveException.setErrorNumber(17941);
			renameMoveException.setParameter("internal", e.getMessage());
			throw renameMoveException;
		}
	}
	
	

}
