package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestLoadCluster extends GuiApi {

    public static final String REQUEST_TYPE = "load-cluster";

    public void performRequest(Element requestElement, Element responseElement) throws Throwable {
        RequestHelper.verifyPermissions(requestElement);
        // get params from the request
        String id = XmlUtility.getChildTextMandatory(requestElement, "cluster-id");
        // load the cluster
        ClusterManager cluster = new ClusterManager(Integer.parseInt(id));
        // serialize the cluster to the response
        responseElement.addContent(cluster.toXml(UiLanguage.DEFAULT));
        // we only save the cluster if it was loaded successfully
        getSession().setSessionObjectByClass(cluster);
    }

}
