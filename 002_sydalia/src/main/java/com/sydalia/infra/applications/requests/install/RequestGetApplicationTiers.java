/*
 * Returns the same ApplicationDetails XML as the environment request, but reached through an
 * application tier. The tier's environment is described, and the cluster flag comes from the
 * request instead of being fixed to false.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplicationTiers implements InterfaceRequestXml {

    public static final String REQUEST_CODE = "get-environment-apptiers";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // No stream is returned; the reply is carried by the response element.
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);
        boolean isCluster = RequestHelper.isCluster(request);
        DbAppTier dbAppTier = RequestHelper.getApptier(request);
        TreeNodeRoot treeNodeRoot = RequestHelper.getTreeNodeRoot(request);
        // Only the tier's environment is passed on; the tier itself serves just to find it.
        ApplicationDetails details = new ApplicationDetails(dbAppTier.getEnvironment(), isCluster, treeNodeRoot, userId, language);
        response.addContent(details.toXml());
    }
}
