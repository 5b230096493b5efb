/*
 * Base for update drivers that build an UpdateManager from command-line arguments.
 * addValidArguments registers the update-selection options and getManager reads them. getManager
 * creates a manual-mode manager for the current user and sets the requested update ids as its
 * applied updates. Subclasses call getManager inside doWorkOnMainJvm and may override it to do
 * more with the manager.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.update.core.I3UpdateMode;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

public abstract class DriverUpdateGetManagerForUpdates extends DriverRunThroughMainLocally
{

    /**
     * Returns false, so the generic permission check is skipped; subclasses such as
     * DriverUpdateGetServers and DriverUpdateInstall call Update.verifyPermissions themselves.
     */
    protected boolean isPermissionsCheckRequired() throws PssInternalException
    {
        return false;
    }
    
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("updates-ids");
        getArguments().addValidArgument("auto-add-prerequisites");
        getArguments().addValidArgument("auto-replace-with-cumulative");
        getArguments().addValidArgument("skip-cumulative-check");
        getArguments().addValidArgument("output-file");
    }

    protected UpdateManager getManager() throws PssInternalException
    {
        boolean autoAddPrerequisites = getArguments().getArgumentAsBooleanWithDefault("auto-add-prerequisites", false);
        boolean autoReplaceWithCumulative = getArguments().getArgumentAsBooleanWithDefault("auto-replace-with-cumulative", false);
        boolean skipCumulativeCheck = getArguments().getArgumentAsBooleanWithDefault("skip-cumulative-check", false);
        
        // The ids are upper-cased before UpdatesIds parses them, so "abc" and "ABC" yield the same
        // parsed value.
        String ids = EnhancedString.upper(getArguments().getArgument("updates-ids", true));
        UpdatesIds updatesIds = new UpdatesIds(ids);
        
        UpdateManager manager = new UpdateManager(getUserId(), I3UpdateMode.MANUAL,UiLanguage.DEFAULT);
        // The three flags are each false unless given on the command line.
        manager.setAppliedUpdates(null, updatesIds, autoAddPrerequisites, autoReplaceWithCumulative, skipCumulativeCheck);
        
        return manager;
    }
}
