/*
 * Handles a dormant-install request redirected to the main server. realDoWork reads the user id,
 * server alias, full name and port, plus an optional CLI version, and builds override and settings
 * objects from the request. The CLI version must equal the main server's version before
 * DormantInstall runs. On a mismatch, checkVersion adds an action item and throws, so no install
 * starts. After the install, the response reports whether any action items were returned.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.dormant.DormantInstall;
import com.sydalia.infra.setup.core.dormant.DormantOverride;
import com.sydalia.infra.setup.core.dormant.DormantSettings;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestDormantInstall extends MainRedirectedRequest {

    /**
     * Element names read from the request, except ITEMS_EXIST, which names the boolean element
     * written to the response.
     */
    public static final String REQUEST_TYPE = "dormant-install";
    public static final String SERVER_ALIAS = "server-alias";
    public static final String SERVER_FULL_NAME = "server-full-name";
    public static final String SERVER_PORT = "server-port";
    public static final String USER_ID = "user-id";
    public static final String VERSION = "version";
    public static final String ITEMS_EXIST = "action-items-exist";

    @Override
    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    @Override
    protected String getServiceId() {
        return "in-setup-simple";
    }

    @Override
    protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, USER_ID);
        String serverAlias = XmlUtility.getChildTextMandatory(request, SERVER_ALIAS);
        String serverFullName = XmlUtility.getChildTextMandatory(request, SERVER_FULL_NAME);
        int serverPort = XmlUtility.getChildTextMandatoryAsInt(request, SERVER_PORT);
        // When the version element is absent, the caller is taken to be a "9.0.1" CLI, so the
        // request passes only if the main server reports that same version.
        String version = XmlUtility.getChildTextWithDefault(request, VERSION, "9.0.1");
        DormantOverride override = new DormantOverride(request);
        DormantSettings settings = new DormantSettings(request);

        // make sure that we're in the same version as the I3
        this.checkVersion(new UpdateVersion(version), serverAlias);

        DormantInstall dormant = new DormantInstall(serverAlias, serverFullName, serverPort, override, settings, sendingProxyId, userId);
        ActionItems items = dormant.install();

        // action items exist ?
        boolean exists = false;
        // Any positive count sets the flag. For example, an install returning 0 items writes
        // "false" into action-items-exist, and one returning 2 writes "true".
        if (items.getSize() > 0) {
            exists = true;
        }
        response.addContent(new Element(ITEMS_EXIST).setText(Boolean.toString(exists)));

    }

    private void checkVersion(UpdateVersion cliVersion, String serverName) throws PssInternalException {

        // Only the main server's version is compared, through UpdateVersion.equals; an equal
        // version returns with no side effects.
        UpdateVersion mainVersion = UpdatesCache.getServersVersions(false).getMainServerVersion();

        if (mainVersion.equals(cliVersion))
            return;

        // version mismatch: add an action item, then fail
        UiMessage message = new UiMessage(17763, "update dormant CLI");
        message.setParameter("server", serverName);
        message.setParameter("cli-version", cliVersion.toString());
        message.setParameter("main-version", mainVersion.toString());

        // item.add() runs before the exception is thrown, so the failing request still registers
        // an item naming the server and both versions.
        ActionItem item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null,
                ActionItemOrigin.INSTALL, null, message, null);
        item.add();

        // The exception carries the same three parameters as the action item's message, so the
        // caller's error also shows both versions.
        InfraException e = new InfraException(17762, "update dormant CLI");
        e.setParameter("server", serverName);
        e.setParameter("cli-version", cliVersion.toString());
        e.setParameter("main-version", mainVersion.toString());
        throw e;

    }

}
