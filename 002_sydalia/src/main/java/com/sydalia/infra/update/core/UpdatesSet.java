/*
 * Holds a set of updates, added directly or loaded by id, with no null member allowed. Besides
 * filters and checks on whether any member has a property, it resolves each update to the newest
 * member of the same set that supersedes it. It also orders the updates into install bundles. Main
 * bundles take their sub-updates, and leftover updates become bundles of their own. The bundles
 * are joined, sorted by dependency, then placed so that none comes before a bundle it depends on
 * unless a cycle forces it.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.install.InstalledBundle;
import com.sydalia.infra.update.core.install.InstalledBundles;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteAnotherUpdate;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UpdatesSet extends HashSet<Update> {

	public UpdatesSet() {
		super();
	}
	
	/**
	 * Loads each id through UpdateLoader, so a single failing load aborts the constructor with an
	 * exception.
	 */
	public UpdatesSet(UpdatesIds updatesIds) throws PssInternalException {
		add(updatesIds);
	}
	
	public void add(UpdateId updateId) throws PssInternalException {
		Update update = UpdateLoader.loadUpdate(updateId);
		add(update);
	}
	
	public void add(UpdatesIds updatesIds) throws PssInternalException {
		for (UpdateId updateId : updatesIds) {
			add(updateId);
		}
	}
	
	/**
	 * Does a linear scan by id and returns null when no member has that id.
	 */
	public Update getUpdate(UpdateId updateId) {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getId().equals(updateId))
				return update;
		}
		return null;
	}
	
	public UpdatesIds getUpdatesIds() {
		UpdatesIds updatesIds = new UpdatesIds();
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			updatesIds.add(update.getId());
		}
		return updatesIds;
	}
	
	/**
	 * Copies the members into a list and sorts it, so the text does not depend on hash order.
	 */
	public String toString() {
		UpdatesList updatesList = new UpdatesList();
		updatesList.addAll(this);
		Collections.sort(updatesList);
		EnhancedList<Update> strings = new EnhancedList<Update>(updatesList);
		return strings.toNiceString();
	}
	
	public UpdatesSet getNotInstalledOnEntireI3() throws PssInternalException {
		UpdatesSet updatesSet = new UpdatesSet();
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (!update.isInstalledOnAllProxysServers()) 
				updatesSet.add(update);
		}
		return updatesSet;
	}

	public UpdatesSet getOkForInstallation(GuiApi gui) throws PssInternalException {
		UpdatesSet updatesSet = new UpdatesSet();
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.isOkForInstallation(gui, false)) 
				updatesSet.add(update);
		}
		return updatesSet;
	}
	
	/**
	 * Starts from this set's own member with the same id, then repeatedly follows
	 * getDirectCumulativeNewer to the first newer update that is also in this set, stopping when
	 * there is none. If A is superseded by B and B by C, a set holding A, B and C yields C. A set
	 * holding only A and C yields A, since the chain breaks at B.
	 */
	public Update getNewestIncludedUpdate(Update update) throws PssInternalException {
		Update result = getUpdate(update.getId());

		while (true) {
			UpdatesSet includedUpdatesSet = update.getDirectCumulativeNewer();
			if (includedUpdatesSet.size() == 0)
				return result;
			boolean foundIt = false;
			for (Iterator iterator = includedUpdatesSet.iterator(); iterator.hasNext();) {
				Update includedUpdate = (Update) iterator.next();
				Update newResult = getUpdate(includedUpdate.getId());
				if (newResult == null)
					continue;
				result = newResult;
				update = result;
				foundIt = true;
				break;
			}
			if (!foundIt)
				return result;
		}
		
	}
	
	/**
	 * Repeatedly takes the first bundle and places it once it depends on none of the bundles still
	 * waiting; otherwise it goes to the back. isBundleCircular gets a per-bundle counter and the
	 * starting bundle count, and when it returns true the bundle is placed anyway. That is the
	 * only way out when bundles depend on each other in a cycle.
	 */
	public InstalledBundles getBundlesSorted() throws PssInternalException  {
		InstalledBundles installedBundles = getBundlesGroups();
		
		int maxCircular = installedBundles.size();
		InstalledBundles result = new InstalledBundles();
		HashMap<InstalledBundle, Integer> movedToEndCounter = new HashMap<InstalledBundle, Integer>();
		
		while (!installedBundles.isEmpty()) {
			InstalledBundle bundleA = installedBundles.removeFirst();
			if (InstalledBundles.isBundleCircular(movedToEndCounter, bundleA, maxCircular) || !bundleA.depends(installedBundles)) {
				result.add(bundleA);
			} else {
				installedBundles.addLast(bundleA);
			}
		}
		
		result.verifyBundles();
		return result;
	}
	
	private InstalledBundles getBundlesGroups() throws PssInternalException {
		// Works on a copy, so removing grouped updates does not alter this set.
		UpdatesSet work = new UpdatesSet();
		work.addAll(this);
		
		InstalledBundles installedBundles = getMainBundles(work);
		// Must run after getMainBundles because both take updates out of the same work set;
		// whatever remains afterwards becomes a single-update bundle below.
		getBundlesUpdates(work, installedBundles);
		
		UpdateLogger.fine(new StringBuffer().append("main bundles before sorting:\n").append(installedBundles).toString());
		
		for (Iterator iterator = work.iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			installedBundles.add(new InstalledBundle(update));
		}
		
		installedBundles = installedBundles.join();
		installedBundles.sortByDependencies();
		
		return installedBundles;
	}
	
	private InstalledBundles getMainBundles(UpdatesSet work) throws PssInternalException {
		InstalledBundles installedBundles = new InstalledBundles();
		for (Iterator iterator = work.iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getManifest().getPrerequisites().isMainBundleForAny()) {
				installedBundles.add(new InstalledBundle(update));
				// Removing through the iterator lets the loop drop entries while walking the set.
				iterator.remove();
			}
		}
		return installedBundles;
	}
	
	/**
	 * For each sub-update prerequisite of a main bundle, loads that update and picks the newest
	 * member of this whole set reachable from it, possibly itself. Removing that update from work
	 * keeps it from also becoming a standalone bundle. Prerequisites with no member anywhere in
	 * their chain are skipped.
	 */
	private void getBundlesUpdates(UpdatesSet work, InstalledBundles installedBundles) throws PssInternalException {
		for (InstalledBundle installedBundle : installedBundles) {
			Update bundleNewestUpdate = installedBundle.getBundle();
			for (UpdatePrerequisite updatePrerequisite : bundleNewestUpdate.getManifest().getPrerequisites()) {
				if (!(updatePrerequisite instanceof UpdatePrerequisiteAnotherUpdate))
					continue;
				UpdatePrerequisiteAnotherUpdate prerequisiteAnotherUpdate = (UpdatePrerequisiteAnotherUpdate)updatePrerequisite;
				if (!prerequisiteAnotherUpdate.isSubUpdate())
					continue;
				Update subUpdate = UpdateLoader.loadUpdate(prerequisiteAnotherUpdate.getUpdateId());
				Update newestIncludedUpdate = getNewestIncludedUpdate(subUpdate);
				if (newestIncludedUpdate == null)
					continue;
				installedBundle.addSubUpdate(newestIncludedUpdate);
				work.remove(newestIncludedUpdate);				
			}
		}
	}
	
	public ActionItems getExistingActionItems(boolean preInstall) throws PssInternalException {
		ActionItems actionItems = new ActionItems();
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			actionItems.add(update.getExistingActionItems(preInstall));
		}
		return actionItems;
	}
	
	public void downloadAll(GuiApi gui) throws PssInternalException {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			update.getManifest().getPackages().downloadAll(gui, false);
		}
	}
	
	public boolean isContainingBlockAttach() throws PssInternalException {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getManifest().isBlockAttach())
				return true;
		}
		return false;			
	}
	
	public boolean isContainingBlockAttachAll() throws PssInternalException {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getManifest().isBlockAttachAll())
				return true;
		}
		return false;			
	}
	
	public boolean isContainingUpgrade() throws PssInternalException {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getManifest().getVersions().isUpgrade())
				return true;
		}
		return false;			
	}
	
	public void integrateToResources(ServersWithUpdates serversWithUpdates) throws PssInternalException {
		// Does nothing unless the registry setting "update-resources" is true; the message cache
		// is cleared only after every update has been integrated.
		if (!UpdateRegistrySettings.getInstance().getSettingBoolean("update-resources"))
			return;
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			update.getResources().integrateToResources(serversWithUpdates);
		}
		UiMessageConstants.clearCache();
	}
	
	/**
	 * Sorts first so the output order is stable, skips hidden updates and puts a separator before
	 * each shown entry except the first. No leading separator appears even when the first updates
	 * are hidden. With A and C visible and B hidden, plain text gives A's and C's descriptions on
	 * two lines.
	 */
	public String getShortDescription(UiLanguage uiLanguage, boolean forHtml) throws PssInternalException {
		UpdatesList updatesList = new UpdatesList();
		updatesList.addAll(this);
		Collections.sort(updatesList);
		StringBuffer result = new StringBuffer();
		boolean first = true;
		for (Update update : updatesList) {
			if (update.getManifest().isHidden())
				continue;
			if (first) 
				first = false;
			else if (forHtml)
				result.append("<BR>");
			else
				result.append("\n");
			result.append(update.getShortDescription(uiLanguage, forHtml));
		}
		return result.toString();
	}
	
	/**
	 * Returns the first member with a non-zero restart timeout, and throws InfraException when
	 * there is none. When several members qualify, which one comes back depends on hash order.
	 */
	public Update getRestartUpdate() throws InfraException {
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			if (update.getManifest().getI3fpRestartTimeout() != 0)
				return update;
		}
		throw new InfraException(null, "restart update not found");
	}
	
	/**
	 * Every add path of this class ends here, including add(UpdateId) and the inherited addAll, so
	 * a null update is rejected with a runtime exception.
	 */
	public boolean add(Update update) {
		if (update == null)
			throw new PssInternalRuntimeException(null, "internal error - add update null");
		return super.add(update);
	}

	/**
	 * Replaces each member by its newest superseding member in this set, and duplicates collapse:
	 * with B superseding A, a set holding A and B becomes just B. getUpdate always finds a member
	 * by its own id, so no null reaches add.
	 */
	public UpdatesSet getOnlyNewest() throws PssInternalException {
		UpdatesSet result = new UpdatesSet();
		for (Iterator iterator = iterator(); iterator.hasNext();) {
			Update update = (Update) iterator.next();
			Update newestUpdate = getNewestIncludedUpdate(update);
			result.add(newestUpdate);
		}
		return result;
	}

	
}
