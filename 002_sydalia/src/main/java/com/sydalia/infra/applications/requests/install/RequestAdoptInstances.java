/*
 * Attaches the instances listed in a request to an existing application tier, then pushes the
 * change to the tier's proxy and announces it. Each instance-id child is parsed, loaded and passed
 * to Applications.updateInstanceTier with the tier's environment name and tier name. The loaded
 * instances are collected so the informer can report them after the proxy sync.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.core.ApplicationsInformer;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestAdoptInstances extends GuiApi {

    public static final String REQUEST_CODE = "adopt-instances";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        DbAppTier dbAppTier = RequestHelper.getApptier(request);
        boolean work = false;
        int userId = RequestsCommonData.getUserLoggedIn(request).getKey();
        Applications applications = Applications.getStandard(userId, UiLanguage.DEFAULT, UserPermissionsManager.ADMINISTRATE_VIEW);

        List<DbInstance> dbInstances = new LinkedList<>();
        for (Element instance : XmlUtility.getChildren(request, "instance-id")) {

            // Integer.parseInt throws NumberFormatException on non-numeric text, and instances
            // handled before that point have already been passed to updateInstanceTier.
            int instanceId = Integer.parseInt(instance.getText());
            DbInstance dbInstance = DbInstance.loadById(instanceId, true);
            applications.updateInstanceTier(dbInstance, true, dbAppTier.getEnvironment().getName(), dbAppTier.getName(),
                    Boolean.FALSE, null, true, this, false);
            work = true;
            dbInstances.add(dbInstance);
        }
        // The check comes after the loop, so a request with no instance-id children reaches it
        // without any update having been made.
        if (!work) {
            throw new InfraException(null, "no instance was selected");
        }

        // The sync runs before both informer calls, which report the instances first and then the
        // tier.
        SyncProxy.syncToProxyStandard(dbAppTier.getProxy().getId());

        new ApplicationsInformer().informInstanceApptierUpdate(dbInstances);
        new ApplicationsInformer().informApptierUpdate(dbAppTier);
    }
}
