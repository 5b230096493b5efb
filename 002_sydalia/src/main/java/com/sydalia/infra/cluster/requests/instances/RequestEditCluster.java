/*
 * Replaces a cluster's instances: after the permission check, the instance ids and the cluster id
 * are read from the request, and a ClusterManager built for that id is updated with those ids.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestEditCluster extends GuiApi {

    public static final String REQUEST_TYPE = "edit-cluster";

    public void performRequest(Element requestElement, Element responseElement) throws Throwable {
        RequestHelper.verifyPermissions(requestElement);
        // get params from the request
        LinkedList<Integer> ids = RequestHelper.getInstances(requestElement);
        String id = XmlUtility.getChildTextMandatory(requestElement, "cluster-id");
        // update cluster
        ClusterManager manager = new ClusterManager(Integer.parseInt(id));
        // A non-numeric cluster-id makes Integer.parseInt throw before update runs.
        manager.update(ids);
    }
}
