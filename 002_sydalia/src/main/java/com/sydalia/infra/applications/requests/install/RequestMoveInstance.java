/*
 * Handles move-instance. It links each affected instance to the new tier, unlinks it from the old
 * one, syncs the new tier's proxy and then informs the thin listeners. Both tiers are given by id.
 * A cluster contributes all its instances; otherwise the single instance comes from
 * RequestGetTiers.getInstance. The response stays empty.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.core.ApplicationsInformer;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Moves an instance, or every instance of a cluster, from one tier to another of its technology.
 */
public class RequestMoveInstance implements InterfaceRequestXml {

    public static final String REQUEST_CODE = "move-instance";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // Both tiers are loaded by mandatory ids before any link changes, so a bad id fails before
        // anything is moved.
        DbAppTier oldAppTier = DbAppTier.loadById(XmlUtility.getChildTextMandatoryAsInt(request, RequestHelper.OLD_APPTIER_ID), true);
        DbAppTier newAppTier = DbAppTier.loadById(XmlUtility.getChildTextMandatoryAsInt(request, RequestHelper.NEW_APPTIER_ID), true);
        DbInstances dbInstances = new DbInstances();
        // In cluster mode, entity-id is the cluster id and every instance of the cluster is moved.
        if (RequestHelper.isCluster(request)) {
            int clusterId = XmlUtility.getChildTextMandatoryAsInt(request, RequestHelper.ENTITY_ID);
            dbInstances.addAll(DbCluster.loadById(clusterId, true).getInstances(true));
        } else {
            dbInstances.add(RequestGetTiers.getInstance(request));
        }
        // The new link is added before the old one goes, so the instance is never left without a tier.
        for (DbInstance dbInstance : dbInstances) {
            new EntityInstanceTier(dbInstance, newAppTier).add(true);
            new EntityInstanceTier(dbInstance, oldAppTier).remove(false, false);
        }
        // The sync targets the proxy of the new tier only.
        SyncProxy.syncToProxyStandard(newAppTier.getProxy().getId());
        // The informer groups the moved instances by proxy and tells each proxy's listeners, so
        // their collectors pick up the new tier settings.
        new ApplicationsInformer().informInstanceApptierUpdate(dbInstances);
    }
}
