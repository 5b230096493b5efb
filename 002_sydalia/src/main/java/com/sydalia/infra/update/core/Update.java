package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdate;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdates;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.install.UpdateClassMode;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteAnotherUpdate;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteDynamic;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteMandatory;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNodes;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.Random;

import org.jdom.Element;

public class Update implements Comparable, InterfaceObjectWithParameters {

	
	//Constants:
	public static final int ERROR_NO_SERVERS_VERSION_MATCH = 21314;
	public static final int ERROR_SOME_SERVERS_VERSION_NO_MATCH = 21315;

	public static final String MANIFEST = "manifest.xml";
	public static final String PRE_ACTION_ITEM_PARAMETER = "pre-update-action-item";
	public static final String UPDATE_ID = "update-id";
	public static final String DESCRIPTION = "description";
	
	
	//Members:
	private UpdateId m_id;
	private UpdateManifest m_manifest;
	private UpdateResources m_resources;

	
	//Constructors and Initializations:
	public Update(String folder) throws PssInternalException {
		m_manifest = new UpdateManifest(folder);
		m_id = m_manifest.getUpdateId();
		
		m_resources = new UpdateResources(folder);
	}

	// Methods:
	public UpdateId getId() {
		return m_id;
	}
	
	public UpdatesSet getAllCumulativeNewer() throws PssInternalException{
		return new UpdatesSet(KnownUpdates.getInstance().getAllNewerThan(m_id));
	}

	public UpdatesSet getAllCumulativeOlder() throws PssInternalException {
		return new UpdatesSet(KnownUpdates.getInstance().getAllOlderThan(m_id));
	}

	public UpdatesSet getDirectCumulativeNewer() throws PssInternalException {
		return new UpdatesSet(KnownUpdates.getInstance().getDirectNewerThan(m_id));
	}

	public UpdatesSet getDirectCumulativeOlder() throws PssInternalException {
		return new UpdatesSet(KnownUpdates.getInstance().getDirectOlderThan(m_id));
	}

	public Update getCumulativeNewest() throws PssInternalException {
		UpdateId cumulative = KnownUpdates.getInstance().getNewest(m_id);
		// Returns null when this update is already the newest in its cumulative chain.
		if (cumulative.equals(m_id)) return null;
		return UpdateLoader.loadUpdate(cumulative);
	}
	
	public boolean isCumulativeNewerFor(Update other) throws PssInternalException {
		if (getAllCumulativeNewer().contains(other)) {
			return true;
		}
		return false;
	}


	
	public UpdateManifest getManifest() {
		return m_manifest;
	}
	
	@Override
	public String toString() {
		return m_id.toString();
	}

	public int compareTo(Update other) {
		return m_id.compareTo(other.m_id);
	}

	@Override
	public boolean equals(Object object) {
		// The cast throws ClassCastException for any object that is not an Update.
		return equals((Update)object);
	}

	public boolean equals(Update other) {
		return m_id.equals(other.m_id);
	}

	/**
	 * Hashing by id matches equals, which also compares ids only.
	 */
	@Override
	public int hashCode() {
		return m_id.hashCode();
	}

	private DbServers getServersRequireInstall() throws PssInternalException {
		DbServers dbServers = new DbServers();

		for (DbProxy dbProxy : UpdatesCache.getAllProxies()) {
			dbServers.addAll(getServersRequireInstallPerProxy(dbProxy)); 
		}
		
		return dbServers;
	}

	private DbServers getServersRequireInstallPerProxy(DbProxy dbProxy) throws PssInternalException {
		
		//Init:
		DbServers required = UpdatesCache.getAllServers(dbProxy);
		
		//The servers that require this update are the proxy's servers, 
		//minus those that have this update (or later) installed in them, 
		//minus those that have other cumulative installed in them:
		UpdatesSet checked = getAllCumulativeNewer();
		checked.add(this);
		for (Update update : checked) {
			// A minimum time of 0 means no completed install on this proxy, so that update's
			// required-table rows add nothing to the narrowing.
			if (update.getInstalledCompleteMinimumTime(dbProxy) == 0) continue;
			DbServers updateServers = DbUpdatesRequired.loadByUpdateIdAndProxy(update.getId(), dbProxy).getServers();
			// Narrows the proxy's servers to the intersection of each installed update's
			// required-table servers, starting from all servers of the proxy. Updates never
			// completed on this proxy (minimum time 0) are skipped and leave the set unchanged.
			required.retainAll(updateServers);
		}
		
		//Return:
		return required;
	}
	

	
	
	
	public long getInstalledCompleteMinimumTime(DbProxy dbProxy) throws PssInternalException {
		
		//Init:
		Long result = UpdatesCache.getInstalledCompleteMinimumTime(m_id, dbProxy);
		if (result != null) return result;
		
		//Find:
		DbUpdates updates = DbUpdates.loadByProxyUpdateIdAndCompletedOrderByTime(dbProxy, m_id, true);
		// Records are ordered by time, so the first one holds the earliest completed install time.
		if (updates.size() > 0) {
			result = net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(updates.getFirst().getUpdateTime());
		}
		else {
			result = net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(0);
		}

		//Return:
		UpdatesCache.setInstalledCompleteMinimumTime(m_id, dbProxy, result);
		return result;
	}
	
	
	
	public boolean isInstalledOnAnyServer() throws PssInternalException {
		
		DbUpdates updates = DbUpdates.loadByUpdateId(m_id);
		if (updates.size() > 0) return true;
		
		return false;
	}
	
	

	
	
	//servers Per update:
	public ServerUpdatePairList getServersPerUpdate(ServersVersions versions) throws PssInternalException {

		//Init:
		ServerUpdatePairList result = UpdatesCache.getUpdateServers(m_id);
		// The cache is keyed by update id alone, so any versions passed on a later call are
		// ignored until the cache is cleared.
		if (result != null) return result;
		
		result = getServersPerUpdateWorker(versions);
		UpdatesCache.setUpdateServers(m_id, result); 
		return result;
	}
	
			
	private ServerUpdatePairList getServersPerUpdateWorker(ServersVersions versions) throws PssInternalException {
		
		//We have a problem: some servers might not appear in any of the lists below.
		//Thus, while objects query later for all pairs they need, they may not get some of the servers.
		//How do we detect and screen them?
		
		
		//Step A: Filter what to install:
		DbServers mandatory = getServersByFilter(true, true);
		DbServers notMandatory = getServersByFilter(false, true);
		
		//Make sure that there is no overlap between mandatory and regular in the filter:
		notMandatory.removeAll(mandatory);
		
		//Step B: The servers in the filter that already have this update or one 
		//        that is more updated than this update installed (or failed) on them:
		DbServers allServersByFilter = new DbServers();
		allServersByFilter.addAll(mandatory);
		allServersByFilter.addAll(notMandatory);
		// Explicit records win over filter-based status: a server with a DbUpdate row for this
		// update or a newer cumulative gets its status from that row and is removed from the later
		// mandatory, regular and staging sets.
		ServerUpdatePairList result = getExplicitInstalledAndFailedServers(allServersByFilter);
		DbServers explicit = result.getServers();

		if (UpdateLogger.isLoggerLevelEnabled(Level.FINEST)){
			UpdateLogger.finest("filter for update "+this+":\n"+
							   "mandatory:\n"+mandatory.getNamesList()+"\n"+
							   "not mandatory:\n"+notMandatory.getNamesList());
		}
	
		//For the rest of the split to mandatory/regular, skip the servers already reported explicitly:
		mandatory.removeAll(explicit);
		notMandatory.removeAll(explicit);

		//Bring down only servers that require to install the update:
		DbServers requireInstall = getServersRequireInstall();
		mandatory.retainAll(requireInstall); 
		notMandatory.retainAll(requireInstall); 

		//Step C: add mandatory and regular to the result:
		result.add(this, mandatory, ServerStatus.APPLY_MADATORY, 0L);
		result.add(this, notMandatory, ServerStatus.APPLY_REQUIRED, 0L);

		//Step D: take the rest in the filter that will be applied as staging:
		DbServers staging = getServersByFilter(false, true); //Always take auto staging into account!
		staging.removeAll(explicit);
		staging.removeAll(requireInstall);
		addServersUpToDateStaging(result, staging);
		
		//Step E: update the servers list by version:
		updateServersByVersion(result, versions);
		
		//Step F: update what is blocked due to prerequirements:
		updateBlockedPrerequisites(result);

		//Step J: update what already has a higher clean version
		updateCleanInstallServer(result);
		
		if (UpdateLogger.isLoggerLevelEnabled(Level.FINEST)){
			UpdateLogger.finest("servers per update "+this+":\n"+
								result);
		}
		
		return result;
	}
	
	
	

	private void updateCleanInstallServer(ServerUpdatePairList result)
	throws PssInternalException {
		
		//Init:
		UpdateVersion upgrade = getManifest().getVersions().getI3UpgradeVersion();
		if (upgrade == null) return;
		
		//For each server:
		for (ServerUpdatePair server : result) {
			UpdateVersion serverVersion = new UpdateVersion(server.getServer().getCleanVersion());
			if (upgrade.isLowerOrEqualThan(serverVersion)) {
				server.setStatus(ServerStatus.UP_TO_DATE_VERSION);
			}
		}
	}
	
	
	private void updateBlockedPrerequisites(ServerUpdatePairList result) throws PssInternalException {
		for (UpdatePrerequisite prerequisite : m_manifest.getPrerequisites()) {
			if (!(prerequisite instanceof UpdatePrerequisiteDynamic)) continue;
			UpdatePrerequisiteDynamic dynamic = (UpdatePrerequisiteDynamic)prerequisite;
			if (!dynamic.isBundleAllowed()) {
				updateBlockedPrerequisites(result, dynamic);
			}
		}
	}
	
	
	private void updateBlockedPrerequisites(ServerUpdatePairList myServers, UpdatePrerequisiteDynamic prerequisite) 
	throws PssInternalException {
		
		for (ServerUpdatePair myPair : myServers) {
			if (prerequisite.isServerBlocked(myPair.getServer())) {
				myPair.setStatus(ServerStatus.BLOCKED_DUE_TO_PREREQUIREMENTS);
			}
		}
	}

	
	
	
	private void addServersUpToDateStaging(ServerUpdatePairList result, DbServers stagingServers) throws PssInternalException {
		
		DbServers allReportedServers = new DbServers();
		
		//Add for this:
		addServersUpToDateStagingForThisUpdate(allReportedServers, result, stagingServers);

		//Take all the cumulative newer updates of this and add them:
		for (Update cumulative : getAllCumulativeNewer()) {
			cumulative.addServersUpToDateStagingForThisUpdate(allReportedServers, result, stagingServers);
		}
	}
	
	
	private void addServersUpToDateStagingForThisUpdate(DbServers allReportedServers, ServerUpdatePairList result, DbServers stagingServers) throws PssInternalException {

		
		if (UpdateLogger.isLoggerLevelEnabled(Level.FINEST)){
			UpdateLogger.finest("checking staging servers per update "+this+":\n"+
								stagingServers.getNamesList());
		}
		
		//The servers time is per each proxy:
		//So split the proxy's servers and deal with each set:
		for (DbProxy dbProxy : UpdatesCache.getAllProxies()) {
			DbServers proxyStagingServers = stagingServers.filterByProxy(dbProxy);
			addServersUpToDateStagingForThisUpdatePerProxy(dbProxy, allReportedServers, result, proxyStagingServers);
		}
	}

	private void addServersUpToDateStagingForThisUpdatePerProxy(DbProxy dbProxy, 
																DbServers allReportedServers, 
																ServerUpdatePairList result, 
																DbServers proxyStagingServers) throws PssInternalException {
		
		//If that cumulative was never installed, don't report the servers:
		long minimumInstallTime = getInstalledCompleteMinimumTime(dbProxy);
		// A proxy where this update never completed has no install time to report, so its staging
		// servers get no pair from this update.
		if (minimumInstallTime == 0) {
			return;
		}
		
		//Take the proxy's staging servers:
		DbServers updatedServers = new DbServers();
		updatedServers.addAll(proxyStagingServers); 
		
		//Remove servers already reported:
		updatedServers.removeAll(allReportedServers);
		
		//Update servers:
		result.add(this, updatedServers, ServerStatus.UP_TO_DATE_STAGING, minimumInstallTime);		
		
		//So not to report them again:
		allReportedServers.addAll(updatedServers);
	}

	
	
	
	

	private ServerUpdatePairList getExplicitInstalledAndFailedServers(DbServers allServersByFilter) throws PssInternalException {
		ServerUpdatePairList result = new ServerUpdatePairList();		
		
		//Init:
		DbServers serversMandatory = getServersByFilter(true, true); 
		
		//Find for this update and all its cumulative and return the newest:
		UpdatesIds ids = getAllCumulativeNewer().getUpdatesIds();
		ids.add(m_id);
		
		//For each of the DbUpdate records, sorted from newest to oldest:
		for (DbUpdate dbUpdate : DbUpdates.loadByUpdatesIdsSortedByTimeStartingFromNewest(ids)) {
			if (result.getFirstByServer(dbUpdate.getServer()) != null) continue;
			if (!allServersByFilter.contains(dbUpdate.getServer())) continue;
			Update update = UpdateLoader.loadUpdate(dbUpdate.getUpdateId());
			
			//Find if required:
			ServerStatus status;
			// A completed record for this exact update is explicit; a completed record for a newer
			// cumulative counts as implicit. An incomplete record means the install failed, so the
			// server is reported as still needing the update and marked failed.
			if (dbUpdate.getCompleted()) {
				if (dbUpdate.getUpdateId().equals(m_id)){
					status = ServerStatus.UP_TO_DATE_EXPLICIT;
				}
				else status = ServerStatus.UP_TO_DATE_IMPLICIT;
			}
			else {
				
				if (serversMandatory.contains(dbUpdate.getServer())) {
					status = ServerStatus.APPLY_MADATORY;
				}
				else status = ServerStatus.APPLY_REQUIRED;
			}
			ServerUpdatePair pair = new ServerUpdatePair(dbUpdate.getServer(), status, update, dbUpdate.getUpdateTime());
			if (!dbUpdate.getCompleted()) {
				pair.setFailed(true);
			}
			
			//Add:
			result.add(pair); 
			
		}
		
		return result;
	}

	
	private void updateServersByVersion(ServerUpdatePairList servers, ServersVersions calling) throws PssInternalException {
		
		//Init:
		ServersVersions serversVersions; 
		// With null, the cached server versions are used.
		if (calling == null) {
			serversVersions = UpdatesCache.getServersVersions(false);
		}
		else {
			serversVersions = calling;
		}
		
		//Block servers that the version filter does not allow:
		for (ServerUpdatePair pair : servers) {
			// A server outside the version range keeps whether it was up to date, so the blocked
			// status tells up-to-date servers apart from those that still lack the update.
			if (!m_manifest.getVersions().appliesTo(serversVersions.getServerVersion(pair))) {
				//Keep whether the server was up to date so far:
				if (pair.getStatus().isUpToDate()) {
					ServerStatus.BLOCKED_DUE_TO_VERSION_UP_TO_DATE.updateServer(pair);
				}
				else {
					ServerStatus.BLOCKED_DUE_TO_VERSION_NOT_UP_TO_DATE.updateServer(pair);
				}
			}
		}

		updateServersForUpgradeUpdate(servers, serversVersions);
	}


	private void updateServersForUpgradeUpdate(ServerUpdatePairList servers, ServersVersions serversVersions) throws PssInternalException {

		//If its not an upgrade update, exit:
		UpdateVersion upgradeVersion = m_manifest.getVersions().getI3UpgradeVersion();
		if (upgradeVersion == null) return;
		
		//Go over all the servers (and check only the checked ones):
		for (ServerUpdatePair pair : servers) {

			//If this server was not checked yet, don't check it now:
			if (!pair.isChecked()) continue;
			
			//If the update failed previously, no action is required:
			if (pair.isFailed()) continue;
			
			//Check the version:
			if (upgradeVersion.isLowerOrEqualThan(serversVersions.getServerVersion(pair.getServer()))) {
				pair.setStatus(ServerStatus.UP_TO_DATE_STAGING);
			}
		}

	}
	


	
	
	
	public boolean isServerRequireInstall(DbServer dbServer, boolean includeCumulative) throws PssInternalException {
		
		//Init:
		Boolean result = UpdatesCache.getIsServerRequireInstall(m_id, dbServer, includeCumulative);
		if (result != null) return result;
		
		//Work:
		result = net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(isServerRequireInstallWorker(dbServer, includeCumulative));

		//Return:
		UpdatesCache.setIsServerRequireInstall(m_id, dbServer, includeCumulative, result);
		return result;
	}



	private boolean isServerRequireInstallWorker(DbServer dbServer, boolean includeCumulative) throws PssInternalException {

		//Init:
		UpdatesSet checked = new UpdatesSet();
		if (includeCumulative) checked = getAllCumulativeNewer();
		checked.add(this);
		
		//Now Check:
		for (Update update : checked) {
			
			//Try check by version first:
			if (update.isServerUpToDateByVersion(dbServer)) return false;
			
			//Then check by explicit install:
			if (update.getInstalledCompleteMinimumTime(dbServer.getProxy()) == 0) continue;

			//Then check by "entry found" in the cache:
			if (UpdatesCache.getUpdateRequiredEntryFound(update.getId(), dbServer)) continue;
			
			// Completed on the proxy with no required entry for this server, so the server is
			// treated as covered.
			return false;
		}

		//Default return is true:
		return true;
	}


	private boolean isServerUpToDateByVersion(DbServer dbServer) throws PssInternalException {
		
		//If its not an upgrade update, exit:
		UpdateVersion upgradeVersion = m_manifest.getVersions().getI3UpgradeVersion();
		if (upgradeVersion == null) return false;
		
		//Get the server version:
		ServersVersions versions = UpdatesCache.getServersVersions(false);
		UpdateVersion serverVersion = versions.getServerVersion(dbServer);
		
		//Check the version:
		if (upgradeVersion.isHigherThan(serverVersion)) return false;
		
		return true;
	}

	
	



	//getPrerequisitesAndUpdateToCumulative:
	public ServerAndUpdateNodes getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode mode) throws PssInternalException {
		
		//Init:
		ServerAndUpdateNodes prerequisites = new ServerAndUpdateNodes();		
		
		//Add automatic prerequisites (the mandatory servers of this update in the same proxy):
		addMadatoryPrerequisites(dbServer, prerequisites, mode);
		
		//Order per what is written in the manifest:
		for (UpdatePrerequisite prerequisite : m_manifest.getPrerequisites()) {
			ServerAndUpdateNode requirement = prerequisite.getPrerequisitesAndUpdateToCumulative(appliedUpdates, dbServer, mode);
			if (requirement != null) {
				prerequisites.add(requirement);
			}
		}
		return prerequisites;
	}


	private void addMadatoryPrerequisites(DbServer dbServer, ServerAndUpdateNodes prerequisites, UpdateCheckedMode mode) throws PssInternalException {
		for (DbServer mandatoryServer : getServersByFilter(true, true)) {
			
			//If same server that we are installing now, ignore:
			if (mandatoryServer.equals(dbServer)) continue;
			
			//Take only servers in the same proxy:
			if (!mandatoryServer.getProxy().equals(dbServer.getProxy())) continue;
			
			//Take only servers that still require the update:
			if (!isServerRequireInstall(mandatoryServer, true)) continue;
			
			//Add this mandatory node as a prerequisite:

			//But first, get its status (we assume here all the mandatory servers are registered in the table):
			ServerUpdatePair pair = getServersPerUpdate(null).getFirstByServer(mandatoryServer);
			
			ServerAndUpdateNode node = new ServerAndUpdateNode(mandatoryServer, pair.getStatus(), this, mode, new UpdatePrerequisiteMandatory(), pair.getUpdateTime());			
			prerequisites.add(node);
		}
	}
	
	
	public void updateRequiredForAllProxiesServers() throws PssInternalException {
		
		for (DbProxy dbProxy : DbProxies.loadAll(true)) {
			updateRequiredTable(true, this, null, dbProxy);
		}
	}
	
	
	public void updateRequiredForProxyServers(DbProxy dbProxy) throws PssInternalException {
		updateRequiredTable(true, this, null, dbProxy);
	}
	
	

	private void removeServerRequired(DbServer dbServer) throws PssInternalException {		
		updateRequiredTable(false, this, dbServer, null);
	}

	

	/**
	 * Static and synchronized, and also limited to the main thread. In add mode removeServer is
	 * unused; in remove mode dbProxy is unused.
	 */
	public static synchronized void updateRequiredTable(boolean addRowsMode, Update update, DbServer removeServer, DbProxy dbProxy) throws PssInternalException {
		
		MainThread.verifyMainThread();

		if (addRowsMode) {
			
			//If the update was already installed on the proxy's servers, nothing will be added to the table:
			if (update.getInstalledCompleteMinimumTime(dbProxy) != 0) return;
			
			
			//Table entry for: update-id/server, per server on the proxy:
			for (DbServer dbServer : update.getServersByFilter(false, true)) {
				if (dbServer.getProxy().equals(dbProxy)){
					
					DbUpdateRequired dbUpdateRequired = new DbUpdateRequired(dbServer, update.getId(), true);
					dbUpdateRequired.addOrUpdate();				
				}
			}
		}
		else {
			//Remove for a specific server:
			//Find the entry to remove: 
			DbUpdateRequired dbUpdateRequired;
			dbUpdateRequired = DbUpdateRequired.load(update.getId(), removeServer, false);
			if (dbUpdateRequired != null) {
				dbUpdateRequired.delete();
			}
		}
	}
	

	
	
	
	
	
	
	public void updateInstallStart(DbServer dbServer) throws PssInternalException {
		
		MainThread.verifyMainThread();
		
		//Add the update-required entries for the proxy's servers:
		updateRequiredForProxyServers(dbServer.getProxy());
		
		//Record the install as not completed yet:
		DbUpdate dbUpdate = new DbUpdate(dbServer, m_id, true);
		dbUpdate.setCompleted(false);
		dbUpdate.addOrUpdate();
		
		//Clear cache:
		UpdatesCache.clearCache();
	}
	
	
	
	public void updateInstallComplete(DbServer dbServer) throws PssInternalException {
		
		MainThread.verifyMainThread();
		
		//Enter the database entry:
		DbUpdate dbUpdate = new DbUpdate(dbServer, m_id, true);
		dbUpdate.setCompleted(true);
		dbUpdate.addOrUpdate();

		//Remove from table the server (Update required table)
		removeServerRequired(dbServer);
		
		//Clear cache:
		UpdatesCache.clearCache();
	}

	
	
	
	
	
	
	public boolean isOkForInstallation(GuiApi guiApi, boolean showWarning) throws PssInternalException {

		//In case this is an upgrade update:
		if (m_manifest.getVersions().isUpgrade()) {
			return isOkForInstallationUpgrade(guiApi, showWarning);
		}
		
		//Regular update:
		return isOkForInstallationNormal(guiApi, showWarning);
	}

	
	
	private boolean isOkForInstallationUpgrade(GuiApi guiApi, boolean showWarning) throws PssInternalException {

		DbServers serversNotOk = new DbServers();
		
		//This is an upgrade update otherwise we wouldnt get there:
		for (ServerVersion server : UpdatesCache.getServersVersions(false).getServers()) {
			// Servers that match either the applicable versions or the ignored versions pass. Any
			// other server blocks an upgrade.
			if (m_manifest.getVersions().appliesTo(server.getVersion())) continue;
			if (m_manifest.getVersionsIgnored().appliesTo(server.getVersion())) continue;
			serversNotOk.add(server.getServer());
		}
		

		//Verify:
		if (serversNotOk.size() == 0) {
			return true;
		}
		
		//If here, we either return false or throw an exception for the user:
		if (!showWarning) return false;
		
		//Show exception with parameters:
		InfraException e = new InfraException(null, "some servers not match update version");
		e.setParameter("update", m_id.toString());
		e.setParameter("versions", m_manifest.getVersions().toString());
		e.setParameter("servers", serversNotOk.getNamesList());
		e.setErrorNumber(ERROR_SOME_SERVERS_VERSION_NO_MATCH);
		throw e;
	}


	//isOkForInstallationNormal returns true if one of the servers has a version for which this update applies
	private boolean isOkForInstallationNormal(GuiApi guiApi, boolean showWarning) throws PssInternalException {

		//As soon as we hit that version for which event applies, we're ok:
		for (ServerVersion server : UpdatesCache.getServersVersions(false).getServers()) {
			// A normal update needs just one server with an applicable version, unlike an upgrade,
			// which needs all servers to pass.
			if (m_manifest.getVersions().appliesTo(server.getVersion())) return true;
		}
		
		//If here we have a failure - we either return false or throw an exception:
		if (!showWarning) return false;
		
		//Show exception with parameters:
		InfraException e = new InfraException(null, "none of the servers match update version");
		e.setErrorNumber(ERROR_NO_SERVERS_VERSION_MATCH);
		e.setParameter("update", m_id.toString());
		throw e;
	}

	
	public boolean isInstalledOnAllProxysServers() throws PssInternalException {
		
		//If this update is included as part of a DVD, it counts as installed:
		if (isIncludedAsPartOfDvd()) return true;
		
		//Otherwise check whether any server still requires it:
		DbServers requireInstall = getServersRequireInstall();
		if (requireInstall.size() > 0){
			return false;
		}
		return true;
	}
	
	
	public boolean isIncludedAsPartOfDvd() throws PssInternalException {
		
		//Init:
		String included = UpdateRegistrySettings.getInstance().getIncludedUpdates();
		
		//Find update:
		if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(included, "|"+m_id+"|")) {
			return true;
		}
		return false;
	}

	public UpdateResources getResources() {
		return m_resources;
	}

	public boolean depends(Update other) throws PssInternalException {
		
		for (UpdatePrerequisite prerequisite : m_manifest.getPrerequisites()) {
			
			//ThisUpdate depends on another update:
			if (!(prerequisite instanceof UpdatePrerequisiteAnotherUpdate)) {
				continue;
			}
			UpdatePrerequisiteAnotherUpdate prerequisiteAnotherUpdate = (UpdatePrerequisiteAnotherUpdate) prerequisite;			
			
			//Direct dependency - 
			Update update = UpdateLoader.loadUpdate(prerequisiteAnotherUpdate.getUpdateId());
			if (update.equals(other)) return true;
			
			//Cumulative dependency - check if the required update is cumulatively newer than the other:
			if (other.isCumulativeNewerFor(update)) return true;
		}
		
		//Default:
		return false;
	}


	public ActionItems getExistingActionItems(boolean pre) throws PssInternalException {

		ActionItems items = ActionItems.getPendingItems();
		items = items.filterByUpdate(m_id.toString());
		items = items.filterBySetupParameter(PRE_ACTION_ITEM_PARAMETER, Boolean.toString(pre));
		return items;
	}


	//Debugging method:
	public void print(UiLanguage language, PrintStream out) throws PssInternalException {

		ServerUpdatePairList list = getServersPerUpdate(null);
		
		out.println("Servers for update "+m_id+"\n");
		out.print(list.toString());
		out.print("\n\n");
	}



	

	public DbServers getServersByFilter(boolean onlyMandatory, boolean getAutoStaging) throws PssInternalException {

		//Regular or auto-staging filter:
		getAutoStaging = getAutoStaging && m_manifest.isAutoStaging();
		
		return m_manifest.getFilter().getServers(onlyMandatory, getAutoStaging, true);
	}


	public boolean isColliding(Update another) {
		// Collision counts when either manifest lists the other.
		if (m_manifest.getColliding().contains(another.getId())) return true;
		if (another.m_manifest.getColliding().contains(getId())) return true;
		return false;
	}

	
	
	
	

	
	//Removes the packages of colliding and cumulative older updates, then this update's packages marked deleted:
	public void handlePackagesRemoval(DbProxy dbProxy) throws PssInternalException {
		
		//Colliding:
		for (UpdateId collidingId : KnownUpdates.getInstance().getColliding(m_id)) {
			Update colliding = UpdateLoader.loadUpdate(collidingId);
			colliding.removeCollidingPackages(dbProxy, this);
		}
		
		//Cumulative older:
		for (UpdateId cumulativeOlderId : KnownUpdates.getInstance().getAllOlderThan(m_id)) {
			Update cumulativeOlder = UpdateLoader.loadUpdate(cumulativeOlderId);
			cumulativeOlder.removeCollidingPackages(dbProxy, this);
		}
		
		//Own packages: remove those marked deleted:
		m_manifest.getPackages().removeMarkDeleted(dbProxy);
	}
	
	
	private void removeCollidingPackages(DbProxy dbProxy, Update newInstalledCollidingUpdate) throws PssInternalException {

		//Mark my packages as deleted by the newly installed update:
		m_manifest.getPackages().markDeleted(dbProxy, newInstalledCollidingUpdate.getId());
	}


	
	public void restart() throws PssInternalException {
		
		//Prepare temp folder:
		String tempFolderForClasses = "./products/i3fp/update/temp/"+new EnhancedTime().getTimeForFileName()+"_"+new Random().nextLong();
		
		//Prepare cd-path:
		String cdVersion = getManifest().getVersions().getCdVersion();
		
		//Prepare parameters:
		UpdatesApplyParameters parameters = new UpdatesApplyParameters(UpdateClassMode.RESTART, 
																	   null,
																	   tempFolderForClasses,
																	   null,
																	   cdVersion,
																	   UiLanguage.DEFAULT,
																	   null,
																	   new UpdatesIds()); 
		
		//Apply:
		m_manifest.getInstaller().invoke(parameters, this, RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
	}

	
	public static void verifyPermissions(int userId, boolean viewOnly) throws PssInternalException {
		UserPermissionsManager manager = new UserPermissionsManager(userId);
		verifyPermissions(manager, viewOnly);
	}

	public static void verifyPermissions(Element  request, boolean viewOnly) throws PssInternalException {
		UserPermissionsManager manager = new UserPermissionsManager(request);
		verifyPermissions(manager, viewOnly);
	}

	private static void verifyPermissions(UserPermissionsManager manager, boolean viewOnly) throws PssInternalException {
		
		//Init:
		if (viewOnly) {
			manager.verifyPermission(ResourceTypeTechnology.getInstance(),
									 "IN",
									 new Permission[]{UserPermissionsManager.ADMINISTRATE_VIEW});
		}
		else {
			manager.verifyPermission(ResourceTypeTechnology.getInstance(), 
					 				 "IN",
					 				 new Permission[]{UserPermissionsManager.ADMINISTRATE_INSTALL});
		}		
	}

	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException {

		//Init:
		UiLanguage language = (UiLanguage)configuration;
		Parameters parameters = new Parameters();
		
		//Add update-id:
		parameters.setParameter(UPDATE_ID, m_id.toString());
		
		//Add description:
		parameters.setParameter(DESCRIPTION, getShortDescription(language, false));
		
		return parameters;
	}

	
	public String getShortDescription(UiLanguage language, boolean isHtml) throws PssInternalException {
		
		//Get all:
		String description;
		if (isHtml) {
			description = "<B>";
		}
		else {
			description = "";
		}
		
		//Add i3 version:
		UpdateVersion version = m_manifest.getVersions().getI3UpgradeVersion();
		if (version != null) {
			String versionDescription = UpdateBaseVersion.getVersionDescription(language, version);
			description += versionDescription+" ("+m_id+")";
		}
		else {
			description += m_id.toString();
		}
		
		if (isHtml) {
			description += "</B>";
		}

		//Add title:
		description += " - "+m_resources.getLanguageResource(language).getTitle();
		
		return description;
	}

	
	
	public boolean isBundlingAllowed(Update another) throws PssInternalException {
		
		//Check this update:
		if (!m_manifest.getPrerequisites().isBundlingAllowed(another.getId())) return false;
		
		//Check the other:
		if (!another.getManifest().getPrerequisites().isBundlingAllowed(getId())) return false;
		
		return true;
	}
	
	public int compareTo(Object other) {
		return compareTo((Update) other);
	}
	
}
