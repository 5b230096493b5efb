package com.sydalia.infra.cluster.requests.instances;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.instances.Databases;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;

import org.jdom.Element;

public class RequestGetDatabases extends GuiApi {

    public static final String REQUEST_TYPE = "get-databases";

    public void performRequest(Element requestElement, Element responseElement) throws Throwable {
        RequestHelper.verifyPermissions(requestElement);
        // The helper supplies the proxy whose databases are listed.
        RequestHelper helper = new RequestHelper(requestElement);
        // load an object representation of the databases instances that we want to return
        UiLanguage language = new UiLanguage(requestElement);
        Databases databases = new Databases(helper.getProxy());
        // serialize the databases to the response
        responseElement.addContent(databases.toXml(language));
    }
}
