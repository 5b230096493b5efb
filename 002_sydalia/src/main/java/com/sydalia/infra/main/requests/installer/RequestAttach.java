/*
 * Starts an attach from the installer GUI. It reads the target host, port, initial user and
 * encrypted password, all mandatory, then runs Attach and reports the resulting action items. The
 * items are saved to the session and written into the response before progress is marked complete.
 */
package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestAttach extends GuiApiProgress {

    public static final String REQUEST_TYPE = "attach";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        String host = XmlUtility.getChildTextMandatory(request, "host");
        int port = XmlUtility.getChildTextMandatoryAsInt(request, "port");
        String initialLogin = XmlUtility.getChildTextMandatory(request, "i3-user");
        String initialEncryptedPassword = XmlUtility.getChildTextMandatory(request, "i3-encrypted-password");

        // The constructor gets the fixed string crypt together with null, true and false
        // arguments, and invoke(false) returns the ActionItems that the next two steps store and
        // report.
        ActionItems actionItems = new Attach(this, host, port, null, "crypt",
                initialLogin,
                initialEncryptedPassword, true, //NOSONAR
                false, null).invoke(false);
        actionItems.saveToSession(this);
        EntryActionItems.addActionItemsForGuiInResponse(actionItems, response);
        // Progress is marked complete only after the items are stored and added to the response;
        // an exception before this point skips it.
        GuiApiProgress.updateProgressCompleted(this);
    }
}
