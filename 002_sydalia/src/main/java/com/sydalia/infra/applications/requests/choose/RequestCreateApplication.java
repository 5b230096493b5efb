/*
 * Creates an application environment or reuses one, renames it to the requested name, syncs its
 * proxy and returns its details. The call runs only after verifyMainServer passes. The order is
 * fixed: create or reuse, then rename, then a standard sync to the environment's proxy, then load
 * the tree root and build the details. With delete-and-create set, an existing environment with no
 * instances is removed with its cascade and created again.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.core.ApplicationCreator;
import com.sydalia.infra.applications.core.ApplicationDetails;
import com.sydalia.infra.applications.requests.RequestHelper;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.security.core.Auditing;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCreateApplication implements InterfaceRequestXml {
    public static final String REQUEST_CODE = "create-environment";
    /**
     * Passed to ApplicationCreator.create when a new environment is built.
     */
    public static final String MUST_BE_EMPTY = "must-be-empty";
    /**
     * When this is false, the environment with the given application-id is loaded and reused as it
     * is.
     */
    public static final String DELETE_AND_CREATE = "delete-and-create";

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable {
        MainInformation.verifyMainServer();
        String applicationName = XmlUtility.getChildTextMandatory(request, "application-name");
        int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
        UiLanguage language = new UiLanguage(request);
        DbEnvironment dbEnvironment = createIfRequired(request, applicationName, userId);
        renameIfRequired(dbEnvironment, applicationName, userId);
        SyncProxy.syncToProxyStandard(dbEnvironment.getProxy().getId());
        TreeNodeRoot nodeRoot = RequestHelper.getTreeNodeRoot(request);
        ApplicationDetails details = new ApplicationDetails(dbEnvironment, true, nodeRoot, userId, language);
        response.addContent(details.toXml());
    }

    private void renameIfRequired(DbEnvironment dbEnvironment, String applicationName, int userId) throws
        PssInternalException {
        // If the name is already the same, nothing happens: no audit entry, no update and no extra
        // sync.
        if (dbEnvironment.getName().equals(applicationName)) {
            return;
        }
        // Another environment that already has the target name stops the rename before anything is
        // changed.
        if (DbEnvironment.loadByName(applicationName, false) != null) {
            throw ApplicationCreator.getAlreadyExistError(applicationName);
        }
        Auditing.log(userId, (new StringBuffer()).append("renaming application ").append(dbEnvironment.getName()).
            append(" to ").append(applicationName).toString());
        dbEnvironment.setName(applicationName);
        dbEnvironment.update();
        // Runs after update so the proxy sync happens after the rename is saved.
        SyncProxy.syncMainToProxyOnMainJvm(dbEnvironment.getProxy().getId(), false, false);
    }

    private DbEnvironment createIfRequired(Element request, String applicationName, int userId) throws
        PssInternalException {
        int applicationId = XmlUtility.getChildTextMandatoryAsInt(request, "application-id");
        String applicationType = XmlUtility.getChildTextMandatory(request, "application-type");
        // db-vendor is optional and is null when the child is absent.
        String applicationDbVendor = request.getChildText("db-vendor");
        String proxyAlias = XmlUtility.getChildTextMandatory(request, "proxy-alias");
        boolean mustBeEmpty = XmlUtility.getChildTextMandatoryAsBoolean(request, MUST_BE_EMPTY);
        boolean deleteAndCreate = XmlUtility.getChildTextMandatoryAsBoolean(request, DELETE_AND_CREATE);
        ApplicationCreator environmentCreator = new ApplicationCreator(applicationName, applicationType,
            applicationDbVendor, proxyAlias);
        // Loaded with false, so this can be null when no environment has the id.
        DbEnvironment dbEnvironment = DbEnvironment.loadById(applicationId, false);
        if (deleteAndCreate) {
            if (dbEnvironment != null) {
                // An environment that still has instances is never deleted; the request fails
                // instead.
                if (dbEnvironment.getInstances(true).size() > 0) {
                    throw new InfraException(null, "environment already has instances");
                }
                new EntityApplication(dbEnvironment).removeCascade();
            }
            Auditing.log(userId, (new StringBuffer()).append("creating application ").append(applicationName).
                toString());
            // Creates the replacement environment.
            dbEnvironment = environmentCreator.create(mustBeEmpty);
            // The returned root is discarded; the call matters because it stores a freshly built
            // root in the GUI session.
            RequestHelper.getTreeNodeRoot(request, true);
        }
        return dbEnvironment;
    }
}
