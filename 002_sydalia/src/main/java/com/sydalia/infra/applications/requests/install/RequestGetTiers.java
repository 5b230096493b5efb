/*
 * Answers the get-tiers request with an apptiers element that lists the id and name of the tiers
 * an instance or cluster could be moved to. The current tier comes from the request through
 * RequestHelper. The instance comes from getInstance, which RequestMoveInstance also uses to
 * resolve a single instance. Nothing is streamed back; all output goes into the response element.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Lists the other tiers of the app tier's environment that the instance (or cluster) can be moved
 * to: those of its technology.
 */
public class RequestGetTiers implements InterfaceRequestXml {

    /**
     * The request code under which this handler is invoked.
     */
    public static final String REQUEST_CODE = "get-tiers";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // The tier the entity is on now; its environment bounds the candidates.
        DbAppTier current = RequestHelper.getApptier(request);
        DbInstance dbInstance = getInstance(request);
        Element apptiers = new Element("apptiers");
        for (DbAppTier dbAppTier : current.getEnvironment().getTiersSortedByOrder()) {
            // Skips the current tier and any tier of another technology. For example, with tiers A
            // (current) and B sharing the instance's technology and a tier C on a different one,
            // only B is listed.
            if (dbAppTier.getId() == current.getId() || !dbAppTier.getTechnologyCode().equals(dbInstance.getTechnologyCode())) {
                continue;
            }
            Element apptier = new Element("apptier");
            apptier.addContent(new Element(RequestHelper.APPTIER_ID).setText(Integer.toString(dbAppTier.getId())));
            apptier.addContent(new Element(RequestHelper.APPTIER_NAME).setText(dbAppTier.getName()));
            apptiers.addContent(apptier);
        }
        response.addContent(apptiers);
    }

    /**
     * The instance that entity-id names; for a cluster (is-cluster), its first instance.
     */
    public static DbInstance getInstance(Element request) throws PssInternalException {
        // entity-id is mandatory and parsed as an int; it names a cluster or an instance depending
        // on is-cluster.
        int entityId = XmlUtility.getChildTextMandatoryAsInt(request, RequestHelper.ENTITY_ID);
        if (RequestHelper.isCluster(request)) {
            // The cluster's first instance stands in for its technology when the candidate tiers
            // are compared.
            return DbCluster.loadById(entityId, true).getInstances(true).getFirst();
        }
        return DbInstance.loadById(entityId, true);
    }
}
