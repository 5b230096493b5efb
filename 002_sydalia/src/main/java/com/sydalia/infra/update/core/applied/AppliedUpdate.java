package com.sydalia.infra.update.core.applied;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteAnotherUpdate;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisiteDynamic;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

/**
 * updates of a specific product
 *
 * @see AppliedUpdates
 */
public class AppliedUpdate implements Comparable
{
	/** attribute name of the checked indicator of the product */
	public final static String MODE = "mode";
	/** attribute name of the unique update id */
	public final static String UPDATE_ID = "update-id";
	/** attribute name of the product this update is related to */
	public final static String PRODUCT = "product";

	private Update m_update;
	private UpdateCheckedMode m_mode;

	/**
	 * produces an update of a specific product
	 *
	 * @param update        specific update
	 * @param mode          update application mode - explicit, implicit or not applied
	 */
	public AppliedUpdate(Update update, UpdateCheckedMode mode)
	{
		super();
		m_update = update;
		m_mode = mode;
	}


	/**
	 * Create a new applied update from xml
	 *
	 * @param xml the xml element to be parsed
	 * @throws PssInternalException
	 */
	public AppliedUpdate(Element xml) throws PssInternalException
	{
		super();
		// Both children are mandatory. The update id is resolved through the loader, so an unknown
		// id fails here rather than at use.
		String updateId = XmlUtility.getChildTextMandatory(xml, UPDATE_ID);
		String mode = XmlUtility.getChildTextMandatory(xml, MODE);
		m_update = UpdateLoader.loadUpdate(new UpdateId(updateId));
		m_mode = UpdateCheckedMode.produce(mode);
	}


	/**
	 * Generate xml of the applied update of a specific product
	 *
	 * @param language the requested language
	 * @return xml element representing the data
	 * @throws PssInternalException
	 */
	public Element toXml(UiLanguage language) throws PssInternalException
	{
		Parameters parameters = new Parameters();
		parameters.setParameter(UPDATE_ID, m_update.getId().toString());
		parameters.setParameter(MODE, m_mode);
		parameters.setParameter(PRODUCT, m_update.getResources().getProduct().getResourceText(language));

		// The parameters become one "row" element under the rowset syntax. The product text is
		// localised by the given language, while the id and mode are not.
		return ParametersXml.toXml(parameters, "row", XmlSyntax.ROWSET);

	}


	/**
	 * update product apply type to force if this update is forced
	 *
	 * @param otherAppliedUpdate         update to base the apply type on
	 */
	public void updateApplyType(AppliedUpdate otherAppliedUpdate)
	{
		// Modes only move upward. EXPLICIT from the other update always wins. IMPLICIT is taken
		// only when this one is NOT_APPLIED, so an existing EXPLICIT or IMPLICIT is never lowered.
		if (otherAppliedUpdate.m_mode.equals(UpdateCheckedMode.EXPLICIT))
		{
			m_mode = UpdateCheckedMode.EXPLICIT;
		}
		else if (otherAppliedUpdate.m_mode.equals(UpdateCheckedMode.IMPLICIT) && m_mode.equals(UpdateCheckedMode.NOT_APPLIED))
		{
			m_mode = UpdateCheckedMode.IMPLICIT;
		}
	}

	/**
	 * Method that return a list of all updates that this update is required for it's installation. The method will check the manifest, and for each update that
	 *	 exists as a prereq retutn the id in AppliedUpdate. The resolve of the update for the product id will be at product level (proxy).
	 *	 For cumulative updates only the precedent cumulative should be directly added, and all previse manifest will be loaded in the next phases when we look for more difs.
	 *  For implicit pre-reuisite, the cumulative will be added only if the pre-req was implicit and its means the cumulative wasn't installed previously.
	 *  If the pre-req is explicitly, then always the cumulative should be added, even if you installed it before (reapply)
	 *
	 *
	 * @param includedAndNew    prerequisite or force apply or select product or server (new modifications)
	 * @param isCollectDirectBundle
	 * @param requisiteBase -dependence on received update
	 * @return product & applied update , or null if dependence is of server update or product related to cumulative update
	 * throws PssInternalException
	 */
	private AppliedUpdate getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle, UpdatePrerequisite requisiteBase) throws PssInternalException
	{
		// Only prerequisites naming another update give an applied update. Every other kind yields
		// null and is skipped by the caller.
		if (!(requisiteBase instanceof UpdatePrerequisiteAnotherUpdate))
		{
			return null;
		}

		UpdatePrerequisiteAnotherUpdate requisite = (UpdatePrerequisiteAnotherUpdate) requisiteBase;
		Update updateRequired = UpdateLoader.loadUpdate(requisite.getUpdateId());
		if (!isAddRequiredApply(isCollectDirectBundle, updateRequired, requisite))
		{
			return null;
		}

		UpdateCheckedMode mode;
		if (isCollectDirectBundle)
		{
			mode = UpdateCheckedMode.EXPLICIT;
		}
		else
		{
			mode = UpdateCheckedMode.IMPLICIT;
		}

		/** we want to collect all implied updates */
		AppliedUpdate existingAppliedUpdate = includedAndNew.getNewestIncludedUpdate(updateRequired, true, false);
		// Nothing newer is already included, so the newest known update for the required id is
		// added instead of the exact one named. With cumulative updates this takes in the
		// intermediate ones without walking each manifest.
		if (existingAppliedUpdate == null)
		{
			UpdateId cumulativeId = KnownUpdates.getInstance().getNewest(requisite.getUpdateId());
			updateRequired = UpdateLoader.loadUpdate(cumulativeId);
			AppliedUpdate addedAppliedUpdate = new AppliedUpdate(updateRequired, mode);
			return addedAppliedUpdate;
		}

		// The update is already included. Only bundle collection re-adds it, and only to raise a
		// non-EXPLICIT entry to EXPLICIT. Otherwise the existing entry stands.
		if (isCollectDirectBundle && !existingAppliedUpdate.m_mode.equals(UpdateCheckedMode.EXPLICIT))
		{
			AppliedUpdate addedAppliedUpdate = new AppliedUpdate(updateRequired, mode);
			return addedAppliedUpdate;
		}

		return null;
	}

	/**
	 * Test if to collect the required apply. This is the special option of re-apply or bundle mode, when we are forced
	 * to add updates that were installed before
	 *
	 * @param isCollectDirectBundle
	 * @param updateRequired
	 * @param requisite
	 * @throws PssInternalException
	 */
	private boolean isAddRequiredApply(boolean isCollectDirectBundle, Update updateRequired, UpdatePrerequisiteAnotherUpdate requisite) throws PssInternalException
	{
		// A dynamic prerequisite that disallows bundles is never collected, whatever the mode,
		// reapply setting or install state.
		if (requisite instanceof UpdatePrerequisiteDynamic)
		{
			UpdatePrerequisiteDynamic dynamic = (UpdatePrerequisiteDynamic) requisite;
			if (!dynamic.isBundleAllowed())
			{
				return false;
			}
		}

		// bundle mode and it is allowed in the requisite - we collect
		if (isCollectDirectBundle)
		{
			return true;
		}

		// The "reapply-force" registry setting collects prerequisites even when they are already
		// installed everywhere.
		if (UpdateRegistrySettings.getInstance().getSettingBoolean("reapply-force"))
		{
			return true;
		}

		// Without bundle mode or a forced reapply, a prerequisite is collected only while some
		// proxy server still lacks it.
		if (!updateRequired.isInstalledOnAllProxysServers())
		{
			return true;
		}

		return false;
	}


	/*
	  * Get the all required updates for a specific update
	  *
	  * @param includedAndNew    prerequisite or force apply or select product or server (new modifications)
	  * @param isCollectDirectBundle
	  * @param currentUpdate the update for which we should look for the prereq
	  * @return all required updates - as applied level
	  * throws PssInternalException
	  */
	private AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle, Update currentUpdate) throws PssInternalException
	{
		AppliedUpdates updates = new AppliedUpdates();
		for (UpdatePrerequisite requisite : currentUpdate.getManifest().getPrerequisites().getPrerequisitesBundle(isCollectDirectBundle))
		{
			AppliedUpdate addedAppliedUpdate = getRequiredApplies(includedAndNew, isCollectDirectBundle, requisite);
			if (addedAppliedUpdate != null)
			{
				UpdateLogger.fine("adding required update " + addedAppliedUpdate + " for update " + currentUpdate);

				updates.addUpdate(addedAppliedUpdate, true);
			}
		}

		return updates;
	}


	/**
	 * Collect all the transitive prerequisites with or without bundle nodes, accordding to the boolean flag isCollectDirectBundle.
	 * The bundle node represents the installation of a direct prerequisite
	 *
	 * @param includedAndNew
	 * @param isCollectDirectBundle
	 * @return the all the collected updates
	 * @throws PssInternalException
	 */
	private AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew, boolean isCollectDirectBundle) throws PssInternalException
	{
		AppliedUpdates updates = new AppliedUpdates();

		UpdatesIds toResolve = new UpdatesIds();
		UpdatesIds resolved = new UpdatesIds();

		toResolve.add(m_update.getId());

		// Worklist walk over the prerequisite graph, starting from this update. Ids already in
		// resolved are never queued again, so a prerequisite cycle still ends the loop.
		while (!toResolve.isEmpty())
		{
			UpdateId currentId = toResolve.iterator().next();
			Update currentUpdate = UpdateLoader.loadUpdate(currentId);
			AppliedUpdates currentRequirements = getRequiredApplies(includedAndNew, isCollectDirectBundle, currentUpdate);
			updates.addUpdates(currentRequirements, true);

			resolved.add(currentId);
			toResolve.remove(currentId);

			// Only ids returned as new requirements are followed further. A prerequisite skipped
			// in getRequiredApplies (already present, or not needing collection) does not have its
			// own prerequisites walked from here.
			for (UpdateId newRequired : currentRequirements.getUpdatesIds())
			{
				if (!resolved.contains(newRequired))
				{
					toResolve.add(newRequired);
				}
			}
		}

		return updates;
	}

	/**
	 * Call to collect all the transitive updates and put them in the main list. Call the specific methods for collecting bundle and non bundle updates
	 *
	 * @param includedAndNew
	 * @throws PssInternalException
	 */
	public AppliedUpdates getRequiredApplies(AppliedUpdates includedAndNew) throws PssInternalException
	{
		AppliedUpdates updates = new AppliedUpdates();

		// we first override with bundle updates
		updates.addUpdates(getRequiredApplies(includedAndNew, true), true);
		updates.addUpdates(getRequiredApplies(includedAndNew, false), true);

		return updates;
	}


	/**
	 * @return the update for the current product
	 */
	public Update getUpdate()
	{
		return m_update;
	}


	/**
	 * Method that returns list server-created-update-package which belongs to this update of the current product
	 *
	 * @return list of this update servers
	 */
	public ServerUpdatePairList getServers() throws PssInternalException
	{
		// A NOT_APPLIED update contributes no servers. It returns a fresh empty list rather than
		// null.
		if (m_mode.equals(UpdateCheckedMode.NOT_APPLIED))
		{
			return new ServerUpdatePairList();
		}

		ServerUpdatePairList updateServers = m_update.getServersPerUpdate(null);
		// Only EXPLICIT marks servers checked, and only where possible. IMPLICIT lists its
		// servers, all unchecked.
		if (m_mode.equals(UpdateCheckedMode.EXPLICIT))
		{
			updateServers.setCheckedIfPossible();
		}
		else
		{
			updateServers.setChecked(false);
		}

		return updateServers;
	}


	/**
	 * @inheritDoc
	 */
	public boolean equals(Object object)
	{
		if (!(object instanceof AppliedUpdate))
		{
			return false;
		}
		return this.equals((AppliedUpdate) object);
	}


	/**
	 * @param other product update
	 * @return true if this applied update equals other update
	 */
	public boolean equals(AppliedUpdate other)
	{
		// Equality and hashCode look only at the update, never the mode. Two entries for the same
		// update with different modes are equal and collide in sets.
		return m_update.equals(other.m_update);
	}

	/**
	 * @inheritDoc
	 */
	public int hashCode()
	{
		return m_update.hashCode();
	}

	/**
	 * @inheritDoc
	 */
	public String toString()
	{
		return m_update.toString() + " mode=" + m_mode;
	}

	/**
	 * Return true if this update is marked as property for installation.
	 */
	public boolean isChecked()
	{
		return m_mode.isChecked();
	}


	/**
	 * Return all the updates that require this applied update (not in the list of removed).
	 *
	 * @param allToRemove
	 * @param appliedUpdates
	 */
	public AppliedUpdates getUpdatesRequireThis(AppliedUpdates allToRemove, AppliedUpdates appliedUpdates) throws PssInternalException
	{
		AppliedUpdates usingUpdates = new AppliedUpdates();

		boolean foundUsing;
		// Repeats full scans until one adds nothing. A checked update found in one pass can make
		// later passes match. The loop ends because each pass either adds an update not yet in
		// usingUpdates or stops.
		do
		{
			foundUsing = false;
			for (AppliedUpdate existingUpdate : appliedUpdates)
			{
				if (existingUpdate.isChecked())
				{
					if (!usingUpdates.contains(existingUpdate) && !allToRemove.contains(existingUpdate))
					{
						// isRequiring tests the requirement list of existingUpdate against this
						// update and against every update already collected, so later passes
						// find the next level of using updates.
						boolean requiring = existingUpdate.isRequiring(this);
						for (AppliedUpdate usingUpdate : usingUpdates)
						{
							if (!requiring && existingUpdate.isRequiring(usingUpdate))
							{
								requiring = true;
							}
						}
						if (requiring)
						{
							foundUsing = true;
							usingUpdates.add(existingUpdate);
						}
					}
				}
			}

			// on more scan to include next level updates that uses the previous level updates
		} while (foundUsing);

		return usingUpdates;
	}


	/**
	 * Return true if this update requires the checkForRequiring
	 *
	 * @param checkForRequiring
	 */
	private boolean isRequiring(AppliedUpdate checkForRequiring) throws PssInternalException
	{
		// An empty included list means every prerequisite is treated as not yet included. This
		// gives the full requirement set of this update, independent of the current selection.
		AppliedUpdates empty = new AppliedUpdates();
		for (AppliedUpdate myRequirement : this.getRequiredApplies(empty))
		{
			if (checkForRequiring.getUpdate().equals(myRequirement.getUpdate()))
			{
				return true;
			}

			// A cumulative update newer than a requirement also counts as satisfying it, because
			// collection may have replaced the named update with the newest cumulative.
			if (checkForRequiring.getUpdate().isCumulativeNewerFor(myRequirement.getUpdate()))
			{
				return true;
			}
		}

		return false;
	}


	/**
	 * Set the apply mode of this update.
	 *
	 * @param mode - the new apply mode
	 */
	public void setMode(UpdateCheckedMode mode)
	{
		m_mode = mode;
	}


	/**
	 * @return the mode as holds
	 */
	public UpdateCheckedMode getMode()
	{
		return m_mode;
	}


	/**
	 * Change the current update btw the applied update (for cumulative)
	 *
	 * @param update
	 */
	public void refresh(Update update)
	{
		// Swaps in another update, such as a newer cumulative, while keeping the mode. Equality
		// and hashCode change with it, so an instance held in a hashed collection should be
		// removed before refreshing.
		m_update = update;
	}


	public int compareTo(AppliedUpdate other)
	{
		// Ordering follows the update alone, consistent with equals.
		return m_update.compareTo(other.m_update);
	}


	/**
	 * Create a copy - update and mode
	 *
	 * @return The copy
	 */
	public AppliedUpdate deepClone()
	{
		// Shares the same Update reference. Only the applied-update wrapper and its mode are
		// copied, so later setMode or refresh on the copy leaves the original unchanged.
		AppliedUpdate update = new AppliedUpdate(m_update, m_mode);
		return update;
	}


	// raw Comparable bridge
	public int compareTo(Object other)
	{
		return compareTo((AppliedUpdate) other);
	}
}
