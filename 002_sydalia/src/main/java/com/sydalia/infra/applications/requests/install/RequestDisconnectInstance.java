/*
 * Detaches one instance or one cluster from an application tier after the user confirms. The
 * request gives the entity id, the tier id and an is-cluster flag. confirmOk loads the entity's
 * description in the request's language and shows an OK/CANCEL question. Only on OK is an
 * EntityInstanceTier for the instance and tier removed and the tier's proxy synced; cancelling
 * returns before anything changes.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestDisconnectInstance extends GuiApi {

    public static final String REQUEST_CODE = "disconnect-instance";

    @Override
    public void performRequest(Element request, Element response) throws Throwable {
        // entity-id is an instance id or a cluster id depending on is-cluster, and confirmOk loads
        // it as one or the other.
        int instanceId = XmlUtility.getChildTextAsInteger(request, "entity-id");
        int appTierId = XmlUtility.getChildTextAsInteger(request, "apptier-id");
        boolean isCluster = XmlUtility.getChildTextMandatoryAsBoolean(request, "is-cluster");
        DbAppTier dbAppTier = DbAppTier.loadById(appTierId, true);

        // The instance that is actually removed comes from RequestGetTiers.getInstance, separately
        // from the id used for the confirmation text.
        DbInstance dbInstance = RequestGetTiers.getInstance(request);

        // confirm 
        if (!confirmOk(instanceId, isCluster, request)) {
            return;
        }

        // remove
        EntityInstanceTier entityInstanceTier = new EntityInstanceTier(dbInstance, dbAppTier);
        // Reached only after confirmation; the proxy sync that follows pushes the tier's new
        // state.
        entityInstanceTier.remove(false, true);

        // sync
        SyncProxy.syncToProxyStandard(dbAppTier.getProxy().getId());
    }

    /**
     * Returns true only when the user presses OK; CANCEL or any other button yields false.
     */
    private boolean confirmOk(int instanceId, boolean isCluster, Element request) throws PssInternalException {
        UiLanguage language = new UiLanguage(request);
        String entity;
        if (isCluster) {
            DbCluster cluster = DbCluster.loadById(instanceId, true);
            entity = cluster.getDescription().getText(language, false);
        } else {
            DbInstance instance = DbInstance.loadById(instanceId, true);
            entity = instance.getDescription().getText(language, true);
        }

        UiMessage message = new UiMessage(11301, "are you sure");
        message.setParameter("entity", entity);

        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);

        NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, message, NotifyRequestIcon.QUESTION);
        ButtonType response = this.signalUserAction(userRequest, null).getButton();
        if (!response.equals(ButtonType.OK)) {
            return false;
        }
        return true;
    }
}
