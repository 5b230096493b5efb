/*
 * Deletes a cluster chosen by its id after checking the request's permissions; nothing is written
 * to the response element.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteCluster implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "delete-cluster";

    public void doWork(Element requestElement, Element responseElement) throws Throwable {
        RequestHelper.verifyPermissions(requestElement);
        // get params from request
        String id = XmlUtility.getChildTextMandatory(requestElement, "cluster-id");
        // delete the cluster
        ClusterManager manager = new ClusterManager(Integer.parseInt(id));
        // The id text goes through Integer.parseInt, so a non-numeric cluster-id fails with
        // NumberFormatException before delete runs.
        manager.delete();
    }

    /**
     * Returns null because this request produces no stream.
     */
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
