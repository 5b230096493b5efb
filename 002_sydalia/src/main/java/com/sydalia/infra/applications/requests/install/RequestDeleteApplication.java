/*
 * Deletes an application environment together with its dependent entities and, when its custom
 * application type is left unused, offers to delete that type too. The environment id is read from
 * the application-id element, and the deletion is refused with error 11219 when
 * containsInstanceExclusively reports true. Otherwise an audit entry is written before
 * removeCascade runs. deleteApplicationType asks the user through signalUserAction, and the proxy
 * sync at the end runs whatever the answer.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestDeleteApplication extends GuiApi {

    public static final String REQUEST_CODE = "delete-application";
    public static final String APPLICATION_ID = "application-id";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        // The environment id comes from the child named by APPLICATION_ID, so callers send the
        // environment's id under application-id.
        int environmentId = XmlUtility.getChildTextMandatoryAsInt(request, APPLICATION_ID);
        DbEnvironment dbEnvironment = DbEnvironment.loadById(environmentId, true);
        // Read before removeCascade, because the final sync uses it after the environment is gone.
        int proxyId = dbEnvironment.getProxy().getId();
        EntityApplication entityEnvironment = new EntityApplication(dbEnvironment);
        if (entityEnvironment.containsInstanceExclusively()) {
            InfraException exception = new InfraException(11219, "Can not delete environment. The Enviroment has dependencies entities.");
            throw exception;
        }
        // log
        Auditing.log(userId, "deleting application " + dbEnvironment.getName());
        //delete
        DbApplicationType applicationType = dbEnvironment.getApplicationType();
        // The application type was captured just above so it can still be checked and deleted
        // after the environment is cascaded away.
        entityEnvironment.removeCascade();
        // Built-in application types are never deleted.
        if (applicationType.getCustom()) {
            // delete application type if no longer used
            DbEnvironments dbEnvironments = DbEnvironments.loadByType(applicationType);
            // Any environment still using the type keeps it.
            if (dbEnvironments.size() == 0) {
                deleteApplicationType(applicationType);
            }
        }
        // sync, whether or not the type was deleted
        SyncProxy.syncToProxyStandard(proxyId);
    }

    /**
     * Asks the user whether the now-unused type should go as well, with the type name carried in
     * the message's application-type parameter. Any button other than YES, including NO, returns
     * without deleting.
     */
    private void deleteApplicationType(DbApplicationType applicationType) throws PssInternalException {
        // get user answer
        UiMessage message = new UiMessage(11670,
                "Do you wish to delete the application type as well?");
        message.setParameter("application-type", applicationType.getName());

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.YES);
        buttons.add(ButtonType.NO);

        // request notification
        NotifyRequestMessageNotification notifyRequest = new NotifyRequestMessageNotification(buttons, message);
        ButtonType answer = this.signalUserAction(notifyRequest, null).getButton();
        if (!answer.equals(ButtonType.YES)) {
            return;
        }

        // delete application type
        applicationType.delete();
    }

}
