package com.sydalia.shared.util.roles.requestors;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.requests.users.RequestCheckUserPermission;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.cache.PermissionsCacheManager;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourceTechnology;

import org.jdom.Element;

/**
 * Checks user permissions, either locally in the main jvm or by sending a roles request.
 * whenever checking if a request is allowed,
 * the <code>checkPermission</code> method of this class is to be called, using the correct parameters.
 */
public class PermissionCheckRequest extends RolesRequestor {

    /**
     * Error number the roles service reports for an application-level denial; the cache stores a
     * false result only for this code before rethrowing.
     */
    public static final int PERMISSION_DENIED_ERROR_CODE = 17859;

    /**
     * check the permissions of a user through the infrastructure permission Check module
     *
     * @param userId              the user id
     * @param resourceTech        the resource technology name
     * @param permissionTypeName  the operation type name
     * @param permissionOperation the permission operation name
     * @param mandatory           a flag indicator whether to check mandatory permissions or not
     * @param complete            a flag indicator of whether the search should be on local file
     *                            system only or to complete the search on other existing repositoreis
     * @param proxyId             the number of proxy (in case of proxy dependent access)
     * @return a flag indicator of whether or not the user has the requested permission or not
     * @throws PssInternalException
     */
    public boolean checkPermissionOnTechnologySpecificProxy(
            int userId,
            ResourceTechnology resourceTech,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete,
            int proxyId
    ) throws PssInternalException {
        // Technology checks always use the resource type "TECHNOLOGY" with the technology key as
        // the name, and never force the main jvm.
        return checkPermission(userId, "TECHNOLOGY",
                resourceTech.getKeyValue(), permissionTypeName, permissionOperation,
                mandatory, complete, Integer.valueOf(proxyId), false);
    }


    /**
     * check the permissions of a user through the infrastructure permission Check module
     *
     * @param userId              the user id
     * @param resourceType        the resource type name
     * @param resourceName        the resource name
     * @param permissionTypeName  the operation type name
     * @param permissionOperation the permission operation name
     * @param mandatory           a flag indicator whether to check mandatory permissions or not
     * @param complete            a flag indicator of whether the search should be on local file
     *                            system only or to complete the search on other existing repositoreis
     * @return a flag indicator of whether or not the user has the requested permission or not
     * @throws PssInternalException
     */
    public boolean checkPermission(
            int userId,
            String resourceType,
            String resourceName,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete
    ) throws PssInternalException {

        // Defaults to no forced routing to the main jvm and no proxy.
        return checkPermission(
                userId,
                resourceType,
                resourceName,
                permissionTypeName,
                permissionOperation,
                mandatory,
                complete,
                false);
    }


    /**
     * check the permissions of a user through the infrastructure permission Check module
     *
     * @param userId              the user id
     * @param resourceType        the resource type name
     * @param resourceName        the resource name
     * @param permissionTypeName  the operation type name
     * @param permissionOperation the permission operation name
     * @param mandatory           a flag indicator whether to check mandatory permissions or not
     * @param complete            a flag indicator of whether the search should be on local file
     *                            system only or to complete the search on other existing repositoreis
     * @param alwaysSendToMain    always send the permission request to the main jvm
     * @return a flag indicator of whether or not the user has the requested permission or not
     * @throws PssInternalException
     */
    public boolean checkPermission(
            int userId,
            String resourceType,
            String resourceName,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete,
            boolean alwaysSendToMain
    ) throws PssInternalException {
        // A null proxy id leaves out the proxy-id element from the request.
        return checkPermission(
                userId,
                resourceType,
                resourceName,
                permissionTypeName,
                permissionOperation,
                mandatory,
                complete,
                null,
                alwaysSendToMain);
    }


    /**
     * check permissions of a user
     */
    private boolean checkPermission(
            int userId,
            String resourceType,
            String resourceName,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete,
            Integer proxyId,
            boolean alwaysSendToMain
    ) throws PssInternalException {

        // Inside the main jvm the check is run directly, with no request, no request-source
        // element and no cache update.
        if (MainThread.isMainJvm()) {
            return RequestCheckUserPermission.runLocally(userId, resourceType, resourceName,
                    permissionTypeName, permissionOperation, mandatory, complete, proxyId);
        }
        Element data = getRequestData(userId, resourceType, resourceName,
                permissionTypeName, permissionOperation, mandatory, complete, proxyId);
        // Marks which product asked; "unknown" is sent when no product is registered so the
        // element is never empty.
        String requester = PreciseServer.getAnyRegisteredProduct();
        if (requester == null) {
            requester = "unknown";
        }
        data.addContent(new Element("request-source").setText(requester));
        try {
            String sendToAlias = null;
            // Outside the main thread the request goes to the product-neutral alias built from the
            // infrastructure product code and the FOCAL installation code, e.g.
            // "/product_n_code/<product>/<installation>"; from the main thread, or when forced, it
            // goes to "/main".
            if ((!alwaysSendToMain) && (!MainThread.isMainThread())) {
                sendToAlias = new StringBuffer().
                        append("/product_n_code/").
                        append(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).
                        append("/").
                        append(InstallationCode.FOCAL.getCode()).
                        toString();
            } else {
                sendToAlias = "/main";
            }

            Element response = sendRolesRequest("check-user-permission", data, sendToAlias);
            boolean hasPermission = Boolean.parseBoolean(response.getChildText("has-permission"));
            // Monitor/view results are returned without being cached, so every such check asks the
            // roles service again.
            if (permissionTypeName.equals(PermissionTypes.MONITOR.getValue()) &&
                    permissionOperation.equals(PermissionOperations.VIEW.getValue())) {
                return hasPermission;
            }
            PermissionsCacheManager.saveResult(userId, resourceType, resourceName, permissionTypeName,
                    permissionOperation, mandatory, complete, hasPermission, proxyId);
            return hasPermission;

        } catch (PssInternalException e) {
            // first: if the exception is the APPLICATION of permission denied (and not
            // general infrastructure), we will save the permission denied in cache and
            // re-throw the exception...
            int errorNumber = e.getErrorNumber();
            // A denial is cached as false and still thrown, so callers see the denial while later
            // failures can fall back to it.
            if (errorNumber == PERMISSION_DENIED_ERROR_CODE) {
                // save permission denied in cache !!!
                PermissionsCacheManager.saveResult(userId, resourceType, resourceName,
                        permissionTypeName, permissionOperation, mandatory, complete, false,
                        proxyId);
                // Rethrown after caching; the generic fallback below must not swallow a denial.
                throw e;
            }

            // in other cases, we get the latest cached result
            return PermissionsCacheManager.getResult(userId, resourceType, resourceName,
                    permissionTypeName, permissionOperation, mandatory, complete, e, proxyId);
        }
    }

    /**
     * get the data of roles request object, to be used as part of the request
     *
     * @param userId              the users id
     * @param resourceType        the resources type
     * @param resourceName        the resource name
     * @param permissionTypeName  the operation type name
     * @param permissionOperation the operations name
     * @param mandatory           a flag indicator whether to check for mandatory permissions or not
     * @param complete            a flag indicator of whether the search should be on local file system only
     * @param proxyId             the number of proxy (in case of proxy dependent access)
     * @return the data to be added to the request that sent to the roles module
     */
    public static Element getRequestData(
            int userId,
            String resourceType,
            String resourceName,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete,
            Integer proxyId
    ) {

        // The numeric id is sent as its decimal text in the user-id element.
        return getRequestData(
                Integer.toString(userId),
                resourceType,
                resourceName,
                permissionTypeName,
                permissionOperation,
                mandatory,
                complete,
                proxyId);
    }

    /**
     * get the data of roles request object, to be used as part of the request
     *
     * @param perm                the user id, or the encrypted user
     * @param resourceType        the resources type
     * @param resourceName        the resource name
     * @param permissionTypeName  the operation type name
     * @param permissionOperation the operations name
     * @param mandatory           a flag indicator whether to check for mandatory permissions or not
     * @param complete            a flag indicator of whether the search should be on local file system only
     * @param proxyId             the number of proxy (in case of proxy dependent access)
     * @return the data to be added to the request that sent to the roles module
     */
    public static Element getRequestData(
            String perm,
            String resourceType,
            String resourceName,
            String permissionTypeName,
            String permissionOperation,
            boolean mandatory,
            boolean complete,
            Integer proxyId
    ) {

        // Element names here form the request format read by the check-user-permission handler;
        // renaming any of them changes that format.
        Element data = new Element(RolesRequestor.REQUEST_DATA);
        data.addContent(new Element("user-id").setText(perm));
        data.addContent(new Element("resource-type").setText(resourceType));
        data.addContent(new Element("resource-id").setText(resourceName));
        data.addContent(new Element("permission-type").setText(permissionTypeName));
        data.addContent(new Element("permission-operation").setText(permissionOperation));
        data.addContent(new Element("mandatory").setText(Boolean.toString(mandatory)));
        data.addContent(new Element("complete").setText(Boolean.toString(complete)));
        // proxy-id is optional; it is written only when a proxy id is given.
        if (proxyId != null) {
            data.addContent(new Element("proxy-id").setText(proxyId.toString()));
        }
        return data;
    }

}
