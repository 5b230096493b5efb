/*
 * Streams the instances for one database straight to the output stream instead of building a
 * response element. writeStreamingResult checks permissions and fetches the ClusterManager kept in
 * the session, the kind RequestLoadCluster stores there. It then passes that manager, the proxy,
 * and the requested id and name to Instances, which prints the result.
 */
package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.ClusterManager;
import com.sydalia.infra.cluster.core.instances.Instances;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestGetInstancesPerDatabase implements InterfaceRequestStreaming {

    public static final String REQUEST_TYPE = "get-instances-per-database";

    public void writeStreamingResult(Element requestElement, PrintStream out) throws Throwable {
        RequestHelper.verifyPermissions(requestElement);
        Session session = GuiApi.getSession(requestElement);
        // The manager is fetched from the session by its class and passed on to Instances
        // unchanged.
        ClusterManager manager = (ClusterManager) session.getSessionObject(ClusterManager.class, false);
        RequestHelper helper = new RequestHelper(requestElement);
        // get the parameters from the request
        String id = XmlUtility.getChildTextMandatory(requestElement, "id");
        String name = XmlUtility.getChildTextMandatory(requestElement, "name");
        // load an object representation of the instances that we want to return
        Instances instances = new Instances(helper.getProxy(), id, name, manager);
        // serialize the instances to the response
        instances.print(requestElement, out);
    }

    /**
     * Returns null because the whole result is written to the PrintStream in writeStreamingResult.
     */
    public InputStream getReturnedStream() throws Throwable {
        // this is a streaming page
        return null;
    }

}
