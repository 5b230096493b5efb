package com.sydalia.infra.update.core.applied;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNodes;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.infra.update.requests.apply.RequestRestartStart;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * a list of {@link AppliedUpdate}s.<br>
 * implements actions you can perform upon this list.
 */
public class AppliedUpdates extends LinkedList<AppliedUpdate> {

    public static final int ERROR_ADD_REQUIRED_GUI = 21300;
    public static final int ERROR_ADD_REQUIRED_CLI = 21301;
    /**
     * This names the parameter that carries the required update ids in the add-prerequisites
     * error.
     */
    public static final String ERROR_ADD_REQUIRED_PARAMETER_REQUIRED = "required";

    public static final int ERROR_USE_CUMULATIVE_GUI = 21302;
    public static final int ERROR_USE_CUMULATIVE_CLI = 21303;

    public static final int ERROR_REMOVE_DEPENDENCIES_GUI = 21307;

    public static final int ERROR_ACTION_ITEMS = 21311;

    public static final int ERROR_COLLIDES = 21320;

    /**
     * constructs an empty list.
     */
    public AppliedUpdates() {
    }

    /**
     * constructs a list from an xml element (in the format as saved by {@link #toXml(String,UiLanguage,boolean)}).
     *
     * @param xml xml element
     *
     * @throws PssInternalException an internal error occurred
     */
    public AppliedUpdates(Element xml) throws PssInternalException {
        // Only children named "row" are read, and other children are ignored. The root element's
        // name is not checked.
        for (Object element : xml.getChildren("row")) {
            Element childXml = (Element) element;

            AppliedUpdate update = new AppliedUpdate(childXml);
            add(update);
        }

    }

    /**
     * adds a set of updates and all their prerequisites.
     *
     * @param updatesIds                the updates to add
     * @param guiApi                    gui api for raising 'are you sure' popup for each prerequisite's addition
     * @param autoAddPrerequisites      true to add pre-requisites without asking
     * @param autoReplaceWithCumulative true to replace updates with their cumulatives without asking
     * @param skipCumulativeCheck       true to skip the cumulative check (use only after you know its ok)
     *
     * @throws PssInternalException an internal error occurred
     */
    public void addUpdatesAndPrerequisites(UpdatesIds updatesIds, GuiApi guiApi, boolean autoAddPrerequisites, boolean autoReplaceWithCumulative, boolean skipCumulativeCheck) throws PssInternalException {
        // The cumulative swap comes before the installation check, so isOkForInstallation judges
        // the cumulative that will actually be added, not the update first picked.
        if (!skipCumulativeCheck) {
            updatesIds = getCumulativeIds(updatesIds, guiApi, autoReplaceWithCumulative);
        }

        // Every explicit pick is collected before any prerequisite is resolved. Each later
        // addUpdateAndPrerequisites call then sees all of them and will not prompt for a
        // prerequisite that is itself one of the picks.
        AppliedUpdates allApplies = new AppliedUpdates();

        // drop updates not ok for installation, collect the rest as explicit applies
        for (Iterator iterator = updatesIds.iterator(); iterator.hasNext();) {
            UpdateId updateId = (UpdateId) iterator.next();

            Update update = UpdateLoader.loadUpdate(updateId);
            if (!update.isOkForInstallation(guiApi, true)) {
                iterator.remove();
                continue;
            }

            allApplies.add(new AppliedUpdate(update, UpdateCheckedMode.EXPLICIT));
        }

        // This loop runs only over the ids that passed the installation check, because rejected
        // ids were removed above.
        for (UpdateId updateId : updatesIds) {
            addUpdateAndPrerequisites(updateId, guiApi, autoAddPrerequisites, allApplies);
        }
    }

    /**
     * removes a set of updates and all its dependants.<br>
     *
     * @param guiApi     gui api for raising 'are you sure' popup for each dependants's removal.
     * @param updatesIds the ids of updates to remove.
     *
     * @throws PssInternalException an internal error occurred
     */
    public void removeUpdatesAndPrerequisites(GuiApi guiApi, UpdatesIds updatesIds) throws PssInternalException {
        // collect the checked updates we want to remove
        AppliedUpdates allToRemove = new AppliedUpdates();
        // Only checked entries are collected. An id that is absent or already unchecked needs no
        // removal and causes no prompt.
        for (UpdateId updateId : updatesIds) {
            AppliedUpdate existing = get(updateId, true);
            if (existing == null) {
                continue;
            }

            allToRemove.add(existing);
        }

        // Each dependency lookup is given allToRemove, so an update the user already chose to
        // remove is not listed again as a dependant of another chosen one.
        for (AppliedUpdate removed : allToRemove) {
            removeUpdatesAndPrerequisites(guiApi, removed, allToRemove);
        }

    }

    /**
     * removes an update and all its dependants.
     *
     * @param guiApi      gui api for raising 'are you sure' popup for each dependants's removal.
     * @param removed     the update to remove.
     * @param allToRemove all updates to remove (avoid double notifications about dependencies)
     *
     * @throws PssInternalException an internal error occurred
     */
    private void removeUpdatesAndPrerequisites(GuiApi guiApi, AppliedUpdate removed, AppliedUpdates allToRemove) throws PssInternalException {
        // The prompt comes before anything is cleared, and the removed update and all its
        // dependants are set to NOT_APPLIED together.
        AppliedUpdates usingRemovedUpdate = removed.getUpdatesRequireThis(allToRemove, this);
        confirmRemoveUpdates(removed, guiApi, usingRemovedUpdate);

        // Entries are never deleted from the list, only marked NOT_APPLIED, so they stay available
        // for later selection and for toXml.
        clearUpdate(removed);

        clearUpdates(usingRemovedUpdate);
    }

    private void clearUpdate(AppliedUpdate removed) throws PssInternalException {
        // A lookup that returns only checked entries makes clearing an already unchecked update a
        // no-op.
        AppliedUpdate existing = get(removed.getUpdate().getId(), true);
        if (existing != null) {
            existing.setMode(UpdateCheckedMode.NOT_APPLIED);
        }
    }

    private void clearUpdates(AppliedUpdates removed) throws PssInternalException {
        for (AppliedUpdate update : removed) {
            clearUpdate(update);
        }
    }

    /**
     * notifies about updates to be cleared
     *
     * @param removed                the updates to be removed
     * @param guiApi                 gui api
     * @param usingRemovedUpdateList updates using the updates to be removed
     *
     * @throws PssInternalException an internal error occurred
     */
    private void confirmRemoveUpdates(AppliedUpdate removed, GuiApi guiApi, AppliedUpdates usingRemovedUpdateList) throws PssInternalException {
        // The set built here is separate from usingRemovedUpdateList. Dropping hidden updates
        // affects only the prompt, and they are still cleared by the caller.
        UpdatesSet usingRemovedUpdate = usingRemovedUpdateList.getUpdates(false, false);

        // remove hidden dependencies -- user doesn't see them
        for (Iterator iterator = usingRemovedUpdate.iterator(); iterator.hasNext();) {
            Update update = (Update) iterator.next();
            if (update.getManifest().isHidden()) {
                iterator.remove();
            }
        }

        // No prompt is raised when every dependant is hidden or there are none.
        if (usingRemovedUpdate.size() == 0) {
            return;
        }

        InfraException e = new InfraException(null, "removing updates");
        e.setParameter("update", removed.getUpdate().getId().toString());
        e.setParameter("dependencies", usingRemovedUpdate.getUpdatesIds().toString());
        e.setErrorNumber(ERROR_REMOVE_DEPENDENCIES_GUI);

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);

        NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(
                buttons, e.getUiMessage());

        // guiApi must be non-null once a visible dependant exists, since there is no command-line
        // branch here. Any answer other than OK goes to signalProcessAbort.
        UserResponse response = guiApi.signalUserAction(request, e);
        if (response.getButton().equals(ButtonType.OK)) {
            return;
        }

        guiApi.signalProcessAbort(e);
    }

    /**
     * replaces the update ids with their cumulatives if exists and if prompted the user accepted.<br>
     * uses newest cumulative for that update.
     *
     * @param updatesIds                the update ids to check
     * @param guiApi                    gui api for raising 'select cumulative' popup for each cumulative
     * @param autoReplaceWithCumulative true to replace with cumulatives without asking
     *
     * @return the update ids after the cumulative check
     *
     * @throws PssInternalException an internal error occurred
     */
    private UpdatesIds getCumulativeIds(UpdatesIds updatesIds, GuiApi guiApi, boolean autoReplaceWithCumulative) throws PssInternalException {
        UpdatesIds result = new UpdatesIds();

        for (UpdateId updateId : updatesIds) {
            Update update = UpdateLoader.loadUpdate(updateId);

            Update cumulative = update.getCumulativeNewest();
            if (cumulative != null) {
                if (autoReplaceWithCumulative) {
                    update = cumulative;
                } else if (confirmReplaceCumulative(guiApi, update, cumulative)) {
                    update = cumulative;
                }
            }

            result.add(update.getId());
        }

        return result;
    }

    /**
     * raise 'are you sure' popup for cumulative replacement.
     *
     * @param guiApi     gui api for raising 'select cumulative' popup for each prerequisite
     * @param update     the update originally selected
     * @param cumulative the cumulative of that update
     *
     * @return true if should replace with cumulative
     *
     * @throws PssInternalException an internal error occurred
     */
    private boolean confirmReplaceCumulative(GuiApi guiApi, Update update, Update cumulative) throws PssInternalException {
        InfraException e = new InfraException(null, "replace with cumulative");
        e.setParameter("update", update.getId().toString());
        e.setParameter("cumulative", cumulative.getId().toString());

        // Without a gui and without autoReplaceWithCumulative, an available cumulative raises
        // ERROR_USE_CUMULATIVE_CLI rather than silently keeping the original update.
        if (guiApi == null) {
            e.setErrorNumber(ERROR_USE_CUMULATIVE_CLI);
            throw e;
        }

        e.setErrorNumber(ERROR_USE_CUMULATIVE_GUI);

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.IGNORE);

        NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(
                buttons, e.getUiMessage());

        UserResponse response = guiApi.signalUserAction(request, e);
        // IGNORE, or any other button, keeps the originally selected update.
        if (response.getButton().equals(ButtonType.OK)) {
            return true;
        }

        return false;
    }

    /**
     * adds an update and its prerequisites.
     *
     * @param updateId              id of update to add
     * @param guiApi                gui api for raising 'are you sure' popup for each prerequisite's addition
     * @param autoAddPrerequisites  true to add pre-requisites without asking
     * @param allNewSelectedUpdates all updates which are about to be included in the list
     *
     * @throws PssInternalException an internal error occurred
     */
    private void addUpdateAndPrerequisites(UpdateId updateId, GuiApi guiApi, boolean autoAddPrerequisites, AppliedUpdates allNewSelectedUpdates) throws PssInternalException {
        // This is a scratch list, rebuilt on each call. Filling it runs addUpdate, so a collision
        // or bundling refusal between the new picks and this list's checked updates throws here,
        // before anything is added to this list.
        AppliedUpdates includedAndNew = new AppliedUpdates();
        includedAndNew.addUpdates(allNewSelectedUpdates, false);
        includedAndNew.addUpdates(this, false);

        Update update = UpdateLoader.loadUpdate(updateId);
        AppliedUpdate appliedUpdate = new AppliedUpdate(update, UpdateCheckedMode.EXPLICIT);

        AppliedUpdates requirements = appliedUpdate.getRequiredApplies(includedAndNew);

        // The prompt comes before either add, so the update and its requirements are added only
        // after confirmAddUpdates returns normally.
        if (!autoAddPrerequisites) {
            confirmAddUpdates(updateId, guiApi, requirements, includedAndNew);
        }

        // The update is added first and its requirements after it. With false, matching is by id,
        // so a requirement already on the list gets updateApplyType instead of a second entry.
        addUpdate(appliedUpdate, false);
        addUpdates(requirements, false);
    }

    /**
     * prompts the user if to add updates
     *
     * @param updateId      update id we are about to use
     * @param guiApi        gui api for raising the popups
     * @param requirements  the required updates
     * @param includedApply the updates already included, so no need to ask again about them.
     *
     * @throws PssInternalException an internal error occurred
     */
    private void confirmAddUpdates(UpdateId updateId, GuiApi guiApi, AppliedUpdates requirements, AppliedUpdates includedApply) throws PssInternalException {
        UpdatesIds newRequirements = new UpdatesIds();

        for (AppliedUpdate requirement : requirements) {
            // we ignore actually included apply.
            if (includedApply.getNewestIncludedUpdate(requirement.getUpdate(), true, false) != null) {
                continue;
            }

            if (requirement.getUpdate().getManifest().isHidden()) {
                continue;
            }

            newRequirements.add(requirement.getUpdate().getId());
        }

        if (newRequirements.size() == 0) {
            return;
        }

        confirmAddUpdatesNotify(updateId, guiApi, newRequirements);
    }

    /**
     * raises the popup for asking if to add updates
     *
     * @param updateId            update id we are about to use
     * @param guiApi              gui api for raising the popups
     * @param requirementsIdsWrap the update ids to add
     *
     * @throws PssInternalException an internal error occurred
     */
    private void confirmAddUpdatesNotify(UpdateId updateId, GuiApi guiApi, UpdatesIds requirementsIdsWrap) throws PssInternalException {
        InfraException e = new InfraException(null, "adding updates");
        e.setParameter("update", updateId.toString());
        // The parameter name matches ERROR_ADD_REQUIRED_PARAMETER_REQUIRED.
        e.setParameter("required", requirementsIdsWrap.toString());

        // Without a gui, a needed visible prerequisite cannot be confirmed, so it becomes an
        // ERROR_ADD_REQUIRED_CLI exception instead of a silent add.
        if (guiApi == null) {
            e.setErrorNumber(ERROR_ADD_REQUIRED_CLI);
            throw e;
        }

        e.setErrorNumber(ERROR_ADD_REQUIRED_GUI);

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);

        NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(
                buttons, e.getUiMessage());

        UserResponse response = guiApi.signalUserAction(request, e);
        if (response.getButton().equals(ButtonType.OK)) {
            return;
        }

        guiApi.signalProcessAbort(e);
    }

    /**
     * adds an applied update.
     *
     * @param appliedUpdate applied update to add
     * @param updateToNewest true to match an existing update by the newest included update instead of by id
     *
     * @throws PssInternalException an internal error occurred
     */
    public void addUpdate(AppliedUpdate appliedUpdate, boolean updateToNewest) throws PssInternalException {
        AppliedUpdate existing;
        // With updateToNewest, an existing entry that includes this update (for example a newer
        // version) is updated instead of adding a second entry. Otherwise only an exact id match
        // counts.
        if (updateToNewest) {
            existing = getNewestIncludedUpdate(appliedUpdate.getUpdate(), false, false);
        } else {
            existing = get(appliedUpdate.getUpdate().getId(), false);
        }

        // A brand-new entry is checked for both collision and bundling before it is appended. A
        // match of an existing entry skips the bundling check.
        if (existing == null) {
            checkCollides(appliedUpdate);
            checkBundlingAllowed(appliedUpdate);

            add(appliedUpdate);
            return;
        }

        // The collision check runs on whichever side is checked, because checkCollides ignores
        // unchecked updates. When the existing entry is unchecked, the incoming one is tested.
        if (existing.isChecked()) {
            checkCollides(existing);
        } else {
            checkCollides(appliedUpdate);
        }

        existing.updateApplyType(appliedUpdate);
    }

    /**
     * checks that the update doesn't collide with checked updates.
     *
     * @param appliedUpdate update to check
     *
     * @throws PssInternalException the update collides with some existing applies.
     */
    private void checkCollides(AppliedUpdate appliedUpdate) throws PssInternalException {
        // Unchecked updates never collide, so adding NOT_APPLIED entries cannot fail here.
        if (!appliedUpdate.isChecked()) {
            return;
        }

        for (Iterator iterator = getUpdates(true, false).iterator(); iterator.hasNext();) {
            Update existing = (Update) iterator.next();

            if (existing.isColliding(appliedUpdate.getUpdate())) {
                InfraException e = new InfraException(null, "collision error");
                e.setErrorNumber(ERROR_COLLIDES);
                e.setParameter("update1", existing.getId().toString());
                e.setParameter("update2", appliedUpdate.getUpdate().getId().toString());

                throw e;
            }
        }

    }

    /**
     * checks that the update is allowed to be bundled with checked updates.
     *
     * @param appliedUpdate update to check
     *
     * @throws PssInternalException the update is not allowed to be updated together with some existing updates
     */
    private void checkBundlingAllowed(AppliedUpdate appliedUpdate) throws PssInternalException {
        // Bundling is enforced only for checked updates, and against checked updates only.
        if (!appliedUpdate.isChecked()) {
            return;
        }

        for (Iterator iterator = getUpdates(true, false).iterator(); iterator.hasNext();) {
            Update existing = (Update) iterator.next();

            if (!existing.isBundlingAllowed(appliedUpdate.getUpdate())) {
                InfraException e = new InfraException(null, "bundling error");
                e.setErrorNumber(21348);
                e.setParameter("update1", existing.getId().toString());
                e.setParameter("update2", appliedUpdate.getUpdate().getId().toString());

                throw e;
            }
        }

    }


    /**
     * adds applied updates to our list.
     *
     * @param appliedUpdates list of updates to add
     * @param updateToNewest true to match existing updates by the newest included update instead of by id
     *
     * @throws PssInternalException an internal error occurred
     */
    public void addUpdates(AppliedUpdates appliedUpdates, boolean updateToNewest) throws PssInternalException {
        for (AppliedUpdate appliedUpdate : appliedUpdates) {
            addUpdate(appliedUpdate, updateToNewest);
        }
    }

    /**
     * gets the newest include update (the update from our list which exists also in other set).
     *
     * @param update        other update to check
     * @param getOnlyChecked true to get only checked results
     * @param mandatory true to assert the update exists
     *
     * @return the apply on the list with the same version, NULL if doesnt exist
     * @throws PssInternalException an internal error occurred
     */
    public AppliedUpdate getNewestIncludedUpdate(Update update, boolean getOnlyChecked, boolean mandatory) throws PssInternalException {
        AppliedUpdate result = null;

        // The including update is searched among checked or all entries, and the same flag is used
        // to fetch its entry. Both steps therefore agree on what counts as present.
        UpdatesSet updates = getUpdates(getOnlyChecked, false);
        Update newestIncludedUpdate = updates.getNewestIncludedUpdate(update);

        if (newestIncludedUpdate != null) {
            result = get(newestIncludedUpdate.getId(), getOnlyChecked);
        }

        // With mandatory set, a missing match becomes an InfraException instead of null.
        if (mandatory && result == null) {
            throw new InfraException(null, "unable to locate update " + update + " (checked " + getOnlyChecked + ") in existing updates " + this);
        }

        return result;
    }

    /**
     * lists the updates on this list.
     *
     * @param getOnlyChecked  true to get only checked results
     * @param onlyExplicit    together with getOnlyChecked, true to include only non-hidden updates which were explicitly selected by the user
     *
     * @return a set of the matching updates
     * @throws PssInternalException an internal error occurred
     */
    public UpdatesSet getUpdates(boolean getOnlyChecked, boolean onlyExplicit) throws PssInternalException {
        UpdatesSet updates = new UpdatesSet();

        for (AppliedUpdate appliedUpdate : this) {
            if (!getOnlyChecked) {
                updates.add(appliedUpdate.getUpdate());
                continue;
            }

            if (!appliedUpdate.isChecked()) {
                continue;
            }

            // onlyExplicit takes effect only together with getOnlyChecked. Without it, every entry
            // is returned.
            if (onlyExplicit) {
                if (!appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT)) {
                    continue;
                }

                if (appliedUpdate.getUpdate().getManifest().isHidden()) {
                    continue;
                }
            }

            updates.add(appliedUpdate.getUpdate());
        }

        return updates;
    }

    /**
     * tries to locate an update on our updates list.
     *
     * @param updateId the update id to locate
     * @param getOnlyChecked  true to get only checked results
     *
     * @return the updates, or NULL if not found
     *
     * @throws PssInternalException an internal error occurred
     */
    private AppliedUpdate get(UpdateId updateId, boolean getOnlyChecked) throws PssInternalException {
        // Only the first entry with the id is examined. If it is unchecked and getOnlyChecked is
        // true, the result is null without looking further.
        for (AppliedUpdate update : this) {
            if (update.getUpdate().getId().equals(updateId)) {
                if (getOnlyChecked && !update.isChecked()) {
                    return null;
                }
                else {
                    return update;
                }
            }
        }

        return null;
    }

    /**
     * get ids of all updates on this list
     *
     * @return get a list of the ids of the updates on this list
     */
    public UpdatesIds getUpdatesIds() {
        UpdatesIds ids = new UpdatesIds();
        for (AppliedUpdate appliedUpdate : this) {
            ids.add(appliedUpdate.getUpdate().getId());
        }

        return ids;
    }

    /**
     * calculates a list of all servers, with the updates per each.
     *
     * @return the list of servers with updates
     *
     * @throws PssInternalException an internal error occurred
     */
    public ServersWithUpdates getServers() throws PssInternalException {
        AppliedUpdates checkedUpdates = new AppliedUpdates();

        ServerAndUpdateNodes selectedRoots = new ServerAndUpdateNodes();
        ServerUpdatePairList nonSelectedExplicit = new ServerUpdatePairList();
        ServerUpdatePairList nonSelectedImplicit = new ServerUpdatePairList();

        // Only checked entries contribute roots or unchecked-server pairs. Unchecked entries are
        // left out of the result entirely.
        for (AppliedUpdate appliedUpdate : this) {
            if (!appliedUpdate.isChecked()) {
                continue;
            }

            checkedUpdates.add(appliedUpdate);

            getServersPerUpdate(selectedRoots, nonSelectedExplicit, nonSelectedImplicit, appliedUpdate);

        }

        ServersWithUpdates serversWithUpdates = selectedRoots.resolve(
                checkedUpdates,
                nonSelectedExplicit,
                nonSelectedImplicit);

        // The explicit pairs are applied with true and the implicit pairs with false, mirroring
        // how getServersPerUpdate split them.
        serversWithUpdates.updateNotCheckedServers(nonSelectedExplicit, true);
        serversWithUpdates.updateNotCheckedServers(nonSelectedImplicit, false);

        // The last pass uses checked, explicit, non-hidden updates only.
        serversWithUpdates.updateByExplicitOnlyView(getUpdates(true, true));

        UpdateLogger.fine("getting servers for " + this + ":" +
                "\nresult is " + serversWithUpdates +
                "\nnonSelectedExplicit is " + nonSelectedExplicit +
                "\nnonSelectedImplicit is " + nonSelectedImplicit
        );

        return serversWithUpdates;
    }

    /**
     * adds the servers for a single update.<br>
     * separates checked servers to selectedRoots, uncheckedServers are split to explicit and implicit.<br>
     * implicit servers means the server is required only implicitly.
     *
     * @param selectedRoots         roots of all selected ones.
     * @param nonSelectedExplicit   unselected servers, where update was explicitly selected (or reapply is forced).
     * @param nonSelectedImplicit   unselected servers, where update was not selected, means its implicit prerequisite.
     * @param appliedUpdate         update to fetch servers for
     *
     * @throws PssInternalException an internal error occurred
     */
    private void getServersPerUpdate(ServerAndUpdateNodes selectedRoots, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit, AppliedUpdate appliedUpdate) throws PssInternalException {
        // The setting is read once per update. When it is set, unchecked servers of implicit
        // updates are put in the explicit list as well.
        boolean force = UpdateRegistrySettings.getInstance().getSettingBoolean("reapply-force");

        for (ServerUpdatePair pair : appliedUpdate.getServers()) {
            if (pair.isChecked()) {
                Update updateToApply;
                // An explicit pick applies the selected update itself, while an implicit one
                // applies the update recorded for that server in the pair.
                if (appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT)) {
                    updateToApply = appliedUpdate.getUpdate();
                } else {
                    updateToApply = pair.getUpdate();
                }

                selectedRoots.add(new ServerAndUpdateNode(pair.getServer(), pair.getStatus(),
                        updateToApply, appliedUpdate.getMode(), null, pair.getUpdateTime()));
            } else {
                if (!appliedUpdate.getMode().equals(UpdateCheckedMode.EXPLICIT) && !force) {
                    nonSelectedImplicit.add(pair);
                } else {
                    nonSelectedExplicit.add(pair);
                }
            }
        }
    }

    public String toString() {
        // Entries are printed one per line.
        return "updates:\n" + new EnhancedSet(this).toNiceString("\n");
    }

    /**
     * converts this list to xml.
     *
     * the file follows {@link #AppliedUpdates(Element)}.
     *
     * @param language the language to use while creating the list
     *
     * @return the created xml
     *
     * @throws PssInternalException an internal error occurred
     */
    public Element toXml(UiLanguage language) throws PssInternalException {
        // The default form leaves hidden updates out.
        return toXml("rowset", language, false);
    }

    /**
     * converts this list to xml
     *
     * @param rootName
     *            the name of the root element of the xml.
     * @param language
     *            the language to use while creating the list
     * @param includeHidden
     *            true to include hidden updates, false to not include them
     *
     * @return the created xml
     *
     * @throws PssInternalException
     *             an internal error occurred
     */
    public Element toXml(String rootName, UiLanguage language, boolean includeHidden) throws PssInternalException {
        // A copy is sorted, so this list keeps its own order and AppliedUpdate must be comparable.
        LinkedList<AppliedUpdate> sorted = new LinkedList<AppliedUpdate>();
        sorted.addAll(this);
        Collections.sort(sorted);

        Element root = new Element(rootName);

        for (AppliedUpdate appliedUpdate : sorted) {
            if (!includeHidden && appliedUpdate.getUpdate().getManifest().isHidden()) {
                continue;
            }

            root.addContent(appliedUpdate.toXml(language));
        }

        return root;
    }

    /**
     * adds all known updates, if not already existing; existing ones are refreshed.
     */
    public void addKnownUpdates() throws PssInternalException {
        for (Iterator iterator = KnownUpdates.getInstance().getAll().iterator(); iterator.hasNext();) {
            Update update = (Update) iterator.next();

            AppliedUpdate appliedUpdate = get(update.getId(), false);
            if (appliedUpdate == null) {
                // Updates not yet on the list arrive unchecked, so they take part in no collision
                // or bundling check.
                appliedUpdate = new AppliedUpdate(update, UpdateCheckedMode.NOT_APPLIED);
                add(appliedUpdate);
            } else {
                appliedUpdate.refresh(update);
            }
        }
    }

    /**
     * sets updates to given state.
     *
     * @param mode the state.
     */
    public void setMode(UpdateCheckedMode mode) {
        for (AppliedUpdate appliedUpdate : this) {
            appliedUpdate.setMode(mode);
        }
    }

    /**
     * ensures there are no pre-requisites actions for the update to be carried
     *
     * @throws PssInternalException throws an exception if not all pre-requites actions had been set
     */
    public void ensureNoPreActionItems() throws PssInternalException {
        // Only checked updates are examined. Any pending pre-action item on them fails with
        // ERROR_ACTION_ITEMS.
        if (getUpdates(true, false).getExistingActionItems(true).getSize() == 0) {
            return;
        }

        InfraException e = new InfraException(null, "must perform all related actions");
        e.setErrorNumber(ERROR_ACTION_ITEMS);
        throw e;
    }

    /**
     * prepares updates for restart.
     *
     * @return the amount of time to wait for restart (0 to skip restart)
     */
    public long prepareRestart() throws PssInternalException {
        for (AppliedUpdate appliedUpdate : this) {
            // The first checked restart update that the main database server still needs is
            // chosen, so the result depends on list order.
            if (!appliedUpdate.isChecked() || appliedUpdate.getUpdate().getManifest().isI3fpRestart() == false) {
                continue;
            }

            DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            if (appliedUpdate.getUpdate().isServerRequireInstall(main, true) == false) {
                continue;
            }

            // This sets shared static state on RequestRestartStart as a side effect of preparing
            // the restart.
            RequestRestartStart.m_update = appliedUpdate.getUpdate();

            return appliedUpdate.getUpdate().getManifest().getI3fpRestartTimeout();
        }

        // The return value is 0 when no checked restart update applies to the main database
        // server, which means the restart is skipped.
        return 0;
    }

    /**
     * gets the id of the restart update
     *
     * @return the id, or NULL if no restart
     */
    public UpdateId getRestartId() throws PssInternalException {
        // Unlike prepareRestart, this does not check whether the main database server needs the
        // update. It can therefore return an id while prepareRestart returns 0.
        for (AppliedUpdate appliedUpdate : this) {
            if (!appliedUpdate.isChecked() || appliedUpdate.getUpdate().getManifest().isI3fpRestart() == false) {
                continue;
            }

            return appliedUpdate.getUpdate().getId();
        }

        return null;
    }

    /**
     * gets the CD version included in the checked updates.<br>
     * if multiple, returns the first found.
     *
     * @return the version, or NULL if none
     */
    public String getCdVersion() {
        // Entries are scanned in list order, and checked updates with no CD version are skipped.
        for (AppliedUpdate appliedUpdate : this) {
            if (!appliedUpdate.isChecked()) {
                continue;
            }

            String cdVersion = appliedUpdate.getUpdate().getManifest().getVersions().getCdVersion();
            if (cdVersion == null) {
                continue;
            }

            return cdVersion;
        }

        return null;
    }

    /**
     * deep clones this list, such that all items are cloned as new instances
     *
     * @return the cloned set
     */
    public AppliedUpdates deepClone() {
        // The clone keeps the list order, and changing a cloned entry leaves the entries of this
        // list unchanged.
        AppliedUpdates result = new AppliedUpdates();
        for (AppliedUpdate update : this) {
            result.add(update.deepClone());
        }

        return result;
    }
}
