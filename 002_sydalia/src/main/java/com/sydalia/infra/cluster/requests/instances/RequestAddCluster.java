/*
 * Creates a new cluster from a GUI request: after the permission check, the cluster name and the
 * list of instance ids are read from the request and handed together to ClusterManager.add.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class RequestAddCluster extends GuiApi {

    public static final String REQUEST_TYPE = "add-cluster";

    public void performRequest(Element requestElement, Element responseElement) throws Throwable {
        // Permissions are checked before any parameter is read from the request.
        RequestHelper.verifyPermissions(requestElement);
        // get params from the request
        String name = XmlUtility.getChildTextMandatory(requestElement, "cluster-name");
        LinkedList<Integer> ids = RequestHelper.getInstances(requestElement);
        // add the cluster
        ClusterManager.add(name, ids);
    }
}
