/*
 * Returns the details of one application environment as XML. The environment and tree root are
 * resolved from the request and wrapped in ApplicationDetails in non-cluster mode, for the
 * logged-in user and the request's language.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplication implements InterfaceRequestXml {

    public static final String REQUEST_CODE = "get-environment";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        // Nothing is streamed; the reply is the XML added to the response in doWork.
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);
        DbEnvironment dbEnvironment = RequestHelper.getEnvironment(request);
        TreeNodeRoot treeNodeRoot = RequestHelper.getTreeNodeRoot(request);
        // The false argument fills the cluster flag position, which is fixed here; the tiers
        // request reads that flag from the request.
        ApplicationDetails details = new ApplicationDetails(dbEnvironment, false, treeNodeRoot, userId, language);
        response.addContent(details.toXml());
    }
}
