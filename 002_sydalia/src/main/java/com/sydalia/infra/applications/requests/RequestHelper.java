/*
 * Static helpers that read common children of the request XML and turn them into loaded objects or
 * checks: environment, app tier, cluster flag, tree root, SLA type, UI language and a technology
 * permission. Several build on each other. getApptier and getSlaType load the environment through
 * getEnvironment first. getTreeNodeRoot either builds a new root and registers it in the GUI
 * session, or loads one, depending on the refresh flag.
 */
package com.sydalia.infra.applications.requests;

import com.sydalia.infra.applications.core.sla.SlaType;
import com.sydalia.infra.applications.core.sla.SlaTypes;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestHelper {
    /**
     * Each key names a child element of the request XML that the helpers here or their callers
     * read.
     */
    public static final String TECHNOLOGY_CODE = "technology-code";
    public static final String APPTIER_NAME = "apptier-name";
    public static final String ENVIRONMENT_NAME = "environment-name";
    public static final String REFRESH = "refresh"; //Boolean
    public static final String IS_CLUSTER = "is-cluster";
    public static final String IS_EDIT = "is-edit";
    public static final String APPTIER_ID = "apptier-id";
    public static final String INSTANCE_ID = "instance-id";
    public static final String ENTITY_ID = "entity-id";
    public static final String OLD_APPTIER_ID = "old-apptier-id";
    public static final String NEW_APPTIER_ID = "new-apptier-id";
    public static final String APPLICATION_ID = "application-id";

    /**
     * Treats the app tier lookup as mandatory.
     */
    public static DbAppTier getApptier(Element request) throws PssInternalException {
        return getApptier(request, true);
    }

    /**
     * mandatory affects only the app tier lookup; the environment is always loaded with true, and
     * apptier-name must always be present.
     */
    public static DbAppTier getApptier(Element request, boolean mandatory) throws PssInternalException {
        DbEnvironment dbEnvironment = getEnvironment(request);
        String apptierName = XmlUtility.getChildTextMandatory(request, APPTIER_NAME);
        DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment, apptierName, mandatory);
        return dbAppTier;
    }

    /**
     * is-cluster must be present and hold boolean text.
     */
    public static boolean isCluster(Element request) throws PssInternalException {
        boolean isCluster = XmlUtility.getChildTextMandatoryAsBoolean(request, IS_CLUSTER);
        return isCluster;
    }

    public static DbEnvironment getEnvironment(Element request) throws PssInternalException {
        String environmentName = XmlUtility.getChildTextMandatory(request, ENVIRONMENT_NAME);
        DbEnvironment dbEnvironment = DbEnvironment.loadByName(environmentName, true);
        return dbEnvironment;
    }

    public static TreeNodeRoot getTreeNodeRoot(Element request) throws PssInternalException {
        // A missing refresh child counts as false, so the root is loaded rather than rebuilt.
        boolean isRefresh = XmlUtility.getChildTextAsBooleanWithDefault(request, RequestHelper.REFRESH, false);
        return getTreeNodeRoot(request, isRefresh);
    }

    public static TreeNodeRoot getTreeNodeRoot(Element request, boolean isRefresh) throws PssInternalException {
        TreeNodeRoot root;
        if (isRefresh) {
            // Refresh builds a new root for the logged-in user with ADMINISTRATE_VIEW and stores
            // it in the GUI session by class.
            int userId = TreeNodeRoot.getLoginUserIdFromRequest(request);
            root = new TreeNodeRoot(userId, getLanguage(request), UserPermissionsManager.ADMINISTRATE_VIEW);
            GuiApi.getSession(request).setSessionObjectByClass(root);
        } else {
            root = TreeNodeRoot.load(request);
        }
        return root;
    }

    public static SlaType getSlaType(Element request) throws PssInternalException {
        // Needs both login-user-id and SLA_NAME; the SLA types are loaded for that user, language
        // and environment before the name is looked up.
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = getLanguage(request);
        DbEnvironment dbEnvironment = RequestHelper.getEnvironment(request);
        SlaTypes slaTypes = SlaTypes.load(language, dbEnvironment, userId);
        String type = XmlUtility.getChildTextMandatory(request, "SLA_NAME");
        SlaType slaType = slaTypes.get(type);
        return slaType;
    }

    /**
     * Each call builds a new UiLanguage from the request.
     */
    public static UiLanguage getLanguage(Element request) throws PssInternalException {
        return new UiLanguage(request);
    }

    public static void verifyPermissionI3Technology(Element request, Permission permission) throws PssInternalException {
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UserPermissionsManager user = new UserPermissionsManager(userId);
        // Checks the single permission given against the technology resource type with the key
        // "IN".
        user.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, "IN", new Permission[]{permission});
    }
}
