/*
 * Holds the state of one update run (the update selection, the servers it touches with their
 * checked flags, the mode, language, user and parallel-setup parameters) and drives it from
 * selection through download, restart preparation and installation. The server list is derived
 * lazily from the applied updates and is set to null whenever the selection changes, so the next
 * getServers call rebuilds and re-sorts it. The state can be written to a fixed XML file and read
 * back, so a run can continue after a restart. Installing takes a DISK_SPACE scan and a PREPARE
 * scan in prepareForInstall, then an audited INSTALL scan in install. Each scan reports its
 * pending action items, minus any that repeat an item already kept.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.parallel.ParallelAction;
import com.sydalia.infra.setup.core.parallel.ParallelNotifier;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.install.ServersDiskSpace;
import com.sydalia.infra.update.core.install.ServersGroupUpdatesInstaller;
import com.sydalia.infra.update.core.install.UpdateClassMode;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.infra.update.core.load.Download;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.ServerWithUpdates;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.Random;

import org.jdom.Element;

public class UpdateManager {

	/*
	 * state members
	 */

	private static final String SERIALIZE_PATH = "./products/i3fp/update/restart/manager.xml";

	/**
	 * In TYPICAL mode getAppliedUpdates builds the selection itself; in other modes it stays null
	 * until setAppliedUpdates is called.
	 */
	private I3UpdateMode m_mode;
	/**
	 * Null until setAppliedUpdates, setAppliedUpdatesTypical or getFromXml sets it; most public
	 * methods dereference it, so one of these must run first.
	 */
	private AppliedUpdates m_appliedUpdates;
	/**
	 * Cache derived from m_appliedUpdates; null means getServers rebuilds it on next access.
	 */
	private ServersWithUpdates m_servers;

	private UiLanguage m_language;

	/**
	 * Sent with every parallel notification; seeded in the constructor and replaced wholesale when
	 * restored from XML.
	 */
	private Parameters m_parallelParametes;
	/**
	 * Not written by toXml, so a restored manager downloads again on its first setAppliedUpdates.
	 */
	private boolean m_isDownloadRequired;
	/**
	 * Set by handleActionItems on each scan; it is what the scans and getActionItems return.
	 */
	private ActionItems m_lastRelevantActionItems;

	/**
	 * Built once and reused, so every scan of this manager shares one folder.
	 */
	private String m_tempFolderForClasses = null;

	private int m_userId;

	/**
	 * Passed to the installers in scanServers; not serialized.
	 */
	private String m_cdPath = null;


	/*
	 * XML elements
	 */

	public static final String ELEMENT_ROOT = "manager-data";
	private static final String ELEMENT_USER_ID = "user-id";
	private static final String ELEMENT_MODE = "mode";
	private static final String ELEMENT_UPDATES = "updates";
	private static final String ELEMENT_SERVERS = "servers";


	/*
	 * construction
	 */

	public UpdateManager(int userId, I3UpdateMode mode, UiLanguage language) throws PssInternalException {
		m_mode = mode;
		m_isDownloadRequired = true;
		m_language = language;
		m_userId = userId;

		// Marks notifications as coming from an update process in install mode; setClientMachine
		// adds to the same parameters.
		m_parallelParametes = new Parameters();
		m_parallelParametes.setParameter("setup-process", "update");
		m_parallelParametes.setParameter("setup-mode", FactorySetupMode.INSTALL);
	}


	public void setClientMachine(String clientMachine) throws PssInternalException {
		m_parallelParametes.setParameter("setup-client-machine", clientMachine);
	}


	/*
	 * serialization
	 */

	private boolean m_postInstall = false;

	/**
	 * restartInstall calls this after the RESTART_INSTALL scan so getFromSerialized can rebuild
	 * the manager from the same path.
	 */
	public void serializeToFile() throws PssInternalException {
		new XmlPrinter(toXml()).print(SERIALIZE_PATH);
	}

	public static UpdateManager getFromSerialized() throws PssInternalException {
		Element element = new XmlBuilder(SERIALIZE_PATH).getRoot();
		return getFromXml(element);
	}

	/**
	 * Applied updates and servers are read from their child elements, so the servers keep their
	 * saved checked flags instead of being rebuilt; the constructor's parallel parameters are
	 * replaced by those stored in the root. The download flag, temp folder, CD path, post-install
	 * flag and last action items are not restored.
	 */
	public static UpdateManager getFromXml(Element root) throws PssInternalException {

		I3UpdateMode mode = I3UpdateMode.produce(root.getChildText(ELEMENT_MODE));
		UiLanguage language = new UiLanguage(root);
		int userId = XmlUtility.getChildTextMandatoryAsInt(root, ELEMENT_USER_ID);
		UpdateManager ret = new UpdateManager(userId, mode, language);

		ret.m_appliedUpdates = new AppliedUpdates(root.getChild(ELEMENT_UPDATES));
		ret.m_servers = new ServersWithUpdates(root.getChild(ELEMENT_SERVERS));
		ret.m_parallelParametes = ParametersXml.produce(root);

		return ret;
	}

	/**
	 * Dereferences m_appliedUpdates and m_servers, so both must be set; restartInstall meets this
	 * because scanServers calls getServers first.
	 */
	public Element toXml() throws PssInternalException {
		Element root = new Element(ELEMENT_ROOT);

		root.addContent(m_language.toXml());
		root.addContent(new Element(ELEMENT_USER_ID).setText(Integer.toString(m_userId)));
		root.addContent(new Element(ELEMENT_MODE).setText(m_mode.getCode()));
		root.addContent(m_appliedUpdates.toXml(ELEMENT_UPDATES, m_language, true));
		root.addContent(m_servers.toXml(m_language, ELEMENT_SERVERS));

		root.addContent(ParametersXml.toXml(m_parallelParametes));

		return root;
	}


	/*
	 * update management
	 */

	private void downloadUpdates(GuiApi guiApi) throws PssInternalException {
		// The flag is cleared only after a successful download, so a download that throws is
		// retried on the next call.
		if (!m_isDownloadRequired) {
			return;
		}

		Download download = new Download(guiApi);
		download.downloadVersionFileAndManifests();

		m_isDownloadRequired = false;
	}

	public AppliedUpdates getAppliedUpdates(GuiApi guiApi) throws PssInternalException {
		if (m_appliedUpdates == null && m_mode.equals(I3UpdateMode.TYPICAL)) {
			setAppliedUpdatesTypical(guiApi);
		}

		return m_appliedUpdates;
	}

	public void setAppliedUpdatesTypical(GuiApi guiApi) throws PssInternalException {

		// Narrows the auto-selected updates to those not installed on the whole system and fit for
		// installation, then applies them with prerequisites and cumulative replacement.
		UpdatesSet auto = KnownUpdates.getInstance().getAutoSelected();
		auto = auto.getNotInstalledOnEntireI3();
		auto = auto.getOkForInstallation(guiApi);

		setAppliedUpdates(guiApi, auto.getUpdatesIds(), true, true, false);

		m_servers = null; // so we will create servers by applied updates

	}

	public void setAppliedUpdates(GuiApi guiApi, UpdatesIds updatesIds, boolean autoAddPrerequisites, boolean autoReplaceWithCumulative,
								  boolean skipCumulativeCheck) throws PssInternalException {
		// Downloads first so the version file and manifests exist before the selection is built; a
		// new AppliedUpdates replaces any previous selection entirely.
		downloadUpdates(guiApi);
		m_appliedUpdates = new AppliedUpdates();
		m_appliedUpdates.addUpdatesAndPrerequisites(updatesIds, guiApi, autoAddPrerequisites, autoReplaceWithCumulative, skipCumulativeCheck);
		m_appliedUpdates.addKnownUpdates();
		m_servers = null; // so we will create servers by applied updates
	}

	/**
	 * Runs once after each install, since install sets the flag in a finally block even when it
	 * fails. The servers checked before are captured, the list is rebuilt from the applied
	 * updates, and any server checked now but not before is unchecked. Example: A checked and B
	 * unchecked before; if the rebuilt list marks A, B and C checked, B and C end up unchecked.
	 */
	public void updateRequiredServers() throws PssInternalException {

		if (!m_postInstall) {
			return;
		}
		m_postInstall = false;

		DbServers prevCheckedServers = m_servers.getCheckedServers();
		m_servers = null; // recreated by new updates

		for (Iterator iter = getServers().iterator(); iter.hasNext();) {
			ServerWithUpdates serverWithUpdate = (ServerWithUpdates)iter.next();
			if (serverWithUpdate.isChecked() && !prevCheckedServers.contains(serverWithUpdate.getServer())) {
				serverWithUpdate.setChecked(false);
			}
		}


	}

	public ServersWithUpdates getServers() throws PssInternalException {
		if (m_servers == null) {
			// The distribution source is verified before the server list is derived, and the list
			// is then sorted by priority.
			DistributionSource.verifyDistributionSourceOk();
			m_servers = m_appliedUpdates.getServers();
			m_servers.sortByPriority();
		}
		return m_servers;
	}


	/*
	 * toString
	 */

	public String toString() {
		return m_mode.toString();
	}


	/**
	 * Session
	 */

	public static UpdateManager getFromSession(Session session) throws PssInternalException {
		return (UpdateManager)session.getSessionObject(UpdateManager.class, true);
	}

	public void setAppliedUpdateChangeSelection(GuiApi guiApi, UpdatesIds updatesIds, boolean check) throws PssInternalException {
		UpdateLogger.fine("checking updates check(" + check + ") updates (" + updatesIds + ")");

		// A deep clone lets a failing add or remove put the previous selection back before the
		// wrapped exception is thrown; m_servers is cleared only on success.
		AppliedUpdates cloneForRecovery = m_appliedUpdates.deepClone();
		try {
			if (check) {
				m_appliedUpdates.addUpdatesAndPrerequisites(updatesIds, guiApi, false, false, false);
			} else {
				m_appliedUpdates.removeUpdatesAndPrerequisites(guiApi, updatesIds);
			}
		} catch (Exception e) {
			m_appliedUpdates = cloneForRecovery;
			throw new InfraException(e, "select updates failed");
		}

		m_servers = null; // so we will create servers by applied updates
	}

	public void setAppliedUpdateClearAllSelection() {
		// Marks every update as not applied instead of replacing the AppliedUpdates object.
		m_appliedUpdates.setMode(UpdateCheckedMode.NOT_APPLIED);
		m_servers = null; // so we will create servers by applied updates
	}

	public void setServersChangeSelection(GuiApi guiApi, DbServer dbServer, boolean b) throws PssInternalException {
		getServers().updateServerSelection(guiApi, dbServer, b, null);
	}

	public void setServersChangeSelection(GuiApi guiApi, DbServers dbServers, boolean b) throws PssInternalException {
		for (Iterator iter = dbServers.iterator(); iter.hasNext();) {
			DbServer dbServer = (DbServer)iter.next();
			// Passes the whole group along with each server; the single-server overload passes
			// null instead.
			getServers().updateServerSelection(guiApi, dbServer, b, dbServers);
		}
	}

	public void setServersClearAllSelection() throws PssInternalException {
		getServers().setChecked(false);
	}

	public long prepareForRestart(GuiApi guiApi, boolean noCollisionCheck)
			throws PssInternalException {

		// The collision check runs first, so a collision throws before anything is downloaded or
		// deleted.
		getServers().checkCollides(guiApi, noCollisionCheck);

		// Same object as m_appliedUpdates, not a copy.
		AppliedUpdates checkedUpdates = m_appliedUpdates;
		checkedUpdates.getUpdates(true, false).downloadAll(guiApi);
		checkedUpdates.getUpdates(true, false).getExistingActionItems(true).invokeDelete();
		checkedUpdates.getUpdates(true, false).integrateToResources(m_servers);
		// The prepareRestart result is returned only when the main infrastructure server is in the
		// list and checked; otherwise the result is 0.
		DbServer dbServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		ServerWithUpdates serverWithUpdate = getServers().get(dbServer);
		if (serverWithUpdate != null && serverWithUpdate.isChecked()) {
			return m_appliedUpdates.prepareRestart();
		}
		return 0;
	}

	public void restartInstall(GuiApi guiApi) throws PssInternalException {
		scanServers(guiApi, UpdateClassMode.RESTART_INSTALL);

		serializeToFile();
	}


	public ActionItems prepareForInstall(GuiApi guiApi) throws PssInternalException {
		// The DISK_SPACE scan's action items are discarded; only those of the PREPARE scan are
		// returned.
		scanServers(guiApi, UpdateClassMode.DISK_SPACE);
		return scanServers(guiApi, UpdateClassMode.PREPARE);
	}

	public ActionItems install(GuiApi guiApi) throws PssInternalException {
		try {
			// The audit entry is written before the INSTALL scan, so it is logged even if the scan
			// then fails.
			audit();
			m_appliedUpdates.ensureNoPreActionItems();
			ActionItems actionItems = scanServers(guiApi, UpdateClassMode.INSTALL);

			DistributionSource.clearCache();
			return actionItems;
		} finally {
			m_postInstall = true;
		}
	}


	/**
	 * Auditing
	 */

	private void audit() throws PssInternalException {
		String updatesList = m_appliedUpdates.getUpdates(true,true).toString();
		String serversList = getServers().getCheckedServers().getNamesList();
		Auditing.log(m_userId, "applying updates " + updatesList + " on servers " + serversList);
	}

	/*
	 * installation
	 */

	private String getTempFolderForClasses() {
		if (m_tempFolderForClasses == null) {
			// Timestamp plus a random long, which may be negative, e.g. "<time>_-42", keeps
			// folders from separate managers apart.
			m_tempFolderForClasses = "./products/i3fp/update/temp/" + new EnhancedTime().getTimeForFileName() + "_"
											+ new Random().nextLong();
		}
		return m_tempFolderForClasses;
	}

	private ActionItems scanServers(GuiApi guiApi, UpdateClassMode mode) throws PssInternalException {
		UpdateLogger.fine("scanning " + getServers());
		// Stuck transfers are cleared only in GUI mode, through the session's parallel-end
		// request.
		cleanStuckFileTransfer(guiApi);

		if (mode.equals(UpdateClassMode.PREPARE)) {
			BackupTask.backup(); // save current state before the upgrade
		}

		// Only updates from m_appliedUpdates.getUpdates(true, false) are passed by id, together
		// with the CD version, language and CD path.
		UpdatesApplyParameters parameters = new UpdatesApplyParameters(mode, guiApi, getTempFolderForClasses(),
																	   new ServersDiskSpace(), m_appliedUpdates.getCdVersion(),
																	   m_language, m_cdPath, m_appliedUpdates.getUpdates(true, false)
																		  .getUpdatesIds());

		ServersGroupUpdatesInstaller installer = getServers().getInstallers(parameters);

		ActionItems actionItems = new ActionItems();

		// The finally block handles action items, takes the post-install backup and syncs proxies
		// even when the scan throws; in that case actionItems is still the empty list, so
		// m_lastRelevantActionItems is emptied. Recover action items are completed only after an
		// INSTALL scan that succeeds.
		try {
			actionItems = installer.scanServers(parameters);
			if (mode.equals(UpdateClassMode.INSTALL)) {
				parameters.getRecoverActionItems().complete(actionItems);
			}
		} finally {
			handleActionItems(actionItems, guiApi, mode);
			if (mode.equals(UpdateClassMode.INSTALL)) {
				BackupTask.backup(); // save state after the upgrade
			}
			SyncProxy.syncToAllProxies(false, false, false);
		}
		// Returns the filtered list built by handleActionItems, not the raw scan result.
		return m_lastRelevantActionItems;
	}

	private void cleanStuckFileTransfer(GuiApi guiApi) throws PssInternalException {
		if (!GuiApi.isGuiMode(guiApi)) {
			return;
		}

		RequestParallelEnd.signalSessionError(guiApi.getSessionId());
	}

	/**
	 * In INSTALL mode the servers-versions action item, if any, is added to the caller's list. The
	 * list is then reloaded and cut to pending items. Each item matching an already kept one apart
	 * from its update is marked completed in the database; all others are kept. Example: pending
	 * X1, X2, Y where X2 matches X1 → X1 and Y kept, X2 completed.
	 */
	private void handleActionItems(ActionItems actionItems, GuiApi guiApi, UpdateClassMode mode) throws PssInternalException {
		if (mode.equals(UpdateClassMode.INSTALL)) {
			ActionItem actionItem = UpdatesCache.getServersVersions(false).handleActionItems();
			if (actionItem != null) {
				actionItems.add(actionItem);
			}
		}

		// Reset first so duplicates are looked for only within this scan.
		m_lastRelevantActionItems = new ActionItems();
		actionItems = actionItems.reload();
		actionItems = actionItems.filterByPending(true);
		for (ActionItem actionItem : actionItems.getItems()) {

			if (isIncludedByOtherUpdate(actionItem)) {
				DbActionItem dbActionItem = actionItem.getDbActionItem();
				dbActionItem.setCompleted(true);
				dbActionItem.update();
			} else {
				m_lastRelevantActionItems.add(actionItem);
			}
		}
	}

	/**
	 * Linear search over the items kept so far; the order of the pending list decides which
	 * duplicate survives.
	 */
	private boolean isIncludedByOtherUpdate(ActionItem actionItem) throws PssInternalException {
		for (ActionItem ai : m_lastRelevantActionItems.getItems()) {

			if (ai.isMatchByAllWithoutUpdate(actionItem)) {
				return true;
			}
		}

		return false;
	}


	public void parallelNotify(GuiApi guiApi, boolean start) throws PssInternalException {

		ParallelAction parallelCode;
		// true sends COLLECTION and false sends SETUP_END, both with the shared parallel
		// parameters.
		if (start) {
			parallelCode = ParallelAction.COLLECTION;
		} else {
			parallelCode = ParallelAction.SETUP_END;
		}

		ParallelRequest parallelData = new ParallelRequest(guiApi, m_parallelParametes, parallelCode);
		new ParallelNotifier().update(parallelData);
	}

	public ActionItems getActionItems() throws PssInternalException {
		// Reloads the list from the last scan and keeps the reloaded copy for later calls.
		m_lastRelevantActionItems = m_lastRelevantActionItems.reload();
		return m_lastRelevantActionItems;
	}


	public void refreshUpdatesList() throws PssInternalException {
		// The cache is cleared so addKnownUpdates picks up a freshly loaded list.
		KnownUpdates.clearCache();
		m_appliedUpdates.addKnownUpdates();
	}


	public void setServersSelectAll() {
		// Uses m_servers directly rather than getServers, so the list must already be built.
		m_servers.selectAll();
	}


	public int getUserId() {
		return m_userId;
	}


	public void setUserId(int userId) {
		m_userId = userId;
	}

	
	public void setCdPath(String cdPath) {
		m_cdPath = cdPath;
	}


}
