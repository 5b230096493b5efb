/*
 * Starts a detach from the installer GUI for the proxy named by alias, on behalf of the user in
 * login-user-id; both fields are mandatory. The ActionItems returned by Detach.invoke are saved to
 * the session and added to the response, and only then is progress marked complete.
 */
package com.sydalia.infra.main.requests.installer;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.infra.setup.core.EntryActionItems;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestDetach extends GuiApiProgress {
    
    public static final String REQUEST_TYPE = "detach";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        int loginUserId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        String alias = XmlUtility.getChildTextMandatory(request, "alias");
        ActionItems actionItems = new Detach(alias, this, false, loginUserId).invoke();
        actionItems.saveToSession(this);
        EntryActionItems.addActionItemsForGuiInResponse(actionItems, response);
        GuiApiProgress.updateProgressCompleted(this);
    }

}
