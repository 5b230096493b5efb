/*
 * Maps 27 request-name strings to the request classes that serve them, by overriding the Handler
 * hook fillRequestsTable and calling addRequestType once per name. Each class is resolved lazily
 * and kept in a static field of its own, so every RolesHandler instance shares one set of cached
 * classes. The first fill resolves and stores each class, and later fills, in this or another
 * instance, reuse the stored ones. The constructor adds nothing to Handler's setup.
 */
package com.sydalia.infra.roles;

import com.sydalia.infra.roles.requests.general.RequestClearCache;
import com.sydalia.infra.roles.requests.general.RequestComponentPermission;
import com.sydalia.infra.roles.requests.general.RequestExternalLogin;
import com.sydalia.infra.roles.requests.general.RequestLocalLogin;
import com.sydalia.infra.roles.requests.roles.RequestAddNewRole;
import com.sydalia.infra.roles.requests.roles.RequestDeleteRole;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleHasAllProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRolePermissions;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleResources;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleSelectedProxies;
import com.sydalia.infra.roles.requests.roles.RequestGetRoleSelectedResources;
import com.sydalia.infra.roles.requests.roles.RequestGetRoles;
import com.sydalia.infra.roles.requests.roles.RequestGetScopes;
import com.sydalia.infra.roles.requests.roles.RequestPermittedOnAllResources;
import com.sydalia.infra.roles.requests.roles.RequestRoleResourcesFilterColumn;
import com.sydalia.infra.roles.requests.roles.RequestUpdateRole;
import com.sydalia.infra.roles.requests.users.RequestAddNewUser;
import com.sydalia.infra.roles.requests.users.RequestCanEditUser;
import com.sydalia.infra.roles.requests.users.RequestChangePassword;
import com.sydalia.infra.roles.requests.users.RequestCheckUserPermission;
import com.sydalia.infra.roles.requests.users.RequestDeleteUser;
import com.sydalia.infra.roles.requests.users.RequestGetNonUserRoles;
import com.sydalia.infra.roles.requests.users.RequestGetUserRoles;
import com.sydalia.infra.roles.requests.users.RequestGetUsers;
import com.sydalia.infra.roles.requests.users.RequestIsI3Manager;
import com.sydalia.infra.roles.requests.users.RequestSetUserDetails;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * The class is responsible for adding All requests for the requests map of the RolesHandler:
 * 1- "get-user-roles" ==> RequestGetUserRoles.
 * 2- "get-non-user-roles" ==> RequestGetNonUserRoles.
 * 3- "add-new-user" ==> RequestAddNewUser.
 * 4- "can-edit-user" ==>RequestCanEditUser.
 * 5- "get-users" ==>RequestGetUsers.
 * 6- "get-scopes" ==>RequestGetScopes.
 * 7- "get-roles" ==> RequestGetRoles.
 * 8- "get-role-resources" ==> RequestGetRoleResources.
 * 9- "get-role-selected-resources" ==> RequestGetRoleSelectedResources.
 * 10- "get-role-permissions" ==> RequestGetRolePermissions.
 * 11- "get-role-proxies" ==> RequestGetRoleProxies.
 * 12- "get-role-selected-proxies" ==> RequestGetRoleSelectedProxies.
 * 13- "get-role-proxies-all-selected" ==> RequestGetRoleHasAllProxies.
 * 14- "set-user-details" ==> RequestSetUserDetails.
 * 15- "external-login" ==> RequestExternalLogin.
 * 16- "component-permission" ==> RequestComponentPermission.
 * 17- "user-change-password" ==> RequestChangePassword.
 * 18- "set-role-details" ==> RequestUpdateRole.
 * 19- "check-user-permission" ==> RequestCheckUserPermission.
 * 20- "permitted-on-all-resources" ==> RequestPermittedOnAllResources.
 * 21- "role-resource-filter-list" ==> RequestRoleResourcesFilterColumn.
 * 22-  "local-login" ==>RequestLocalLogin.
 * 23- "add-new-role" => RequestAddNewRole.
 * 24- "delete-role" => RequestDeleteRole.
 * 25- "delete-user" ==> RequestDeleteUser.
 * 26-  "is-i3-manager" ==>RequestIsI3Manager.
 * 27-  "clear-cache" ==>RequestClearCache
 *
 */
public class RolesHandler extends Handler {

    /**
     * Fixed service identifier "in-roles", public and static so it can be read without an
     * instance.
     */
    public static final String SERVICE_ID = "in-roles";

    /**
     * Cache of the resolved request classes, one field per request name. All 27 start null, are
     * filled the first time fillRequestsTable reaches their block, and, being static, stay set for
     * every later handler instance.
     */
    private static Class requestCheckUserPermissionClass;
    private static Class requestDeleteRoleClass;
    private static Class requestComponentPermissionClass;
    private static Class requestCanEditUserClass;
    private static Class requestUpdateRoleClass;
    private static Class requestAddNewUserClass;
    private static Class requestGetRoleResourcesClass;
    private static Class requestPermittedOnAllResourcesClass;
    private static Class requestLocalLoginClass;
    private static Class requestIsI3ManagerClass;
    private static Class requestGetRoleSelectedProxiesClass;
    private static Class requestGetRolePermissionsClass;
    private static Class requestGetUserRolesClass;
    private static Class requestSetUserDetailsClass;
    private static Class requestChangePasswordClass;
    private static Class requestClearCacheClass;
    private static Class requestGetRoleSelectedResourcesClass;
    private static Class requestGetRoleHasAllProxiesClass;
    private static Class requestRoleResourcesFilterColumnClass;
    private static Class requestAddNewRoleClass;
    private static Class requestGetNonUserRolesClass;
    private static Class requestExternalLoginClass;
    private static Class requestGetUsersClass;
    private static Class requestGetScopesClass;
    private static Class requestDeleteUserClass;
    private static Class requestGetRolesClass;
    private static Class requestGetRoleProxiesClass;


    /**
     * Adds no setup of its own beyond Handler's constructor, so the declared PssInternalException
     * can only come from there.
     */
    public RolesHandler() throws PssInternalException {
        super();
    }

    /**
     * Every block below follows one shape: read the class from its static field, resolve and store
     * it if the field is still null, then register it under its name. Adding a request therefore
     * means adding one field and one block of the same shape.
     */
    protected void fillRequestsTable() throws PssInternalException {
        // Reused by every block to hold the class that is about to be registered.
        Class clazz;

        clazz = requestIsI3ManagerClass;
        if (clazz == null) {
            // A zero-length array of the request type yields its class object: the array's runtime
            // class is RequestIsI3Manager[], whose component type is RequestIsI3Manager, the same
            // object the class literal gives. On the first fill the field is null, so this runs
            // and stores the result in both the field and clazz. On later fills the field is
            // already set and this step is skipped.
            RequestIsI3Manager[] arr = new RequestIsI3Manager[0];
            clazz = requestIsI3ManagerClass = arr.getClass().getComponentType();
        }
        // Binds the name "is-i3-manager" to RequestIsI3Manager in the table kept by Handler.
        addRequestType("is-i3-manager", clazz);

        // Same cache-or-resolve step for RequestComponentPermission, which is then registered as
        // "component-permission".
        clazz = requestComponentPermissionClass;
        if (clazz == null) {
            RequestComponentPermission[] arr = new RequestComponentPermission[0];
            clazz = requestComponentPermissionClass = arr.getClass().getComponentType();
        }
        addRequestType("component-permission", clazz);

        // The external-login request class is resolved and cached the same way, and its key is
        // "external-login".
        clazz = requestExternalLoginClass;
        if (clazz == null) {
            RequestExternalLogin[] arr = new RequestExternalLogin[0];
            clazz = requestExternalLoginClass = arr.getClass().getComponentType();
        }
        addRequestType("external-login", clazz);

        // RequestClearCache goes under "clear-cache". After its first resolution the static field
        // is reused and no new array is built.
        clazz = requestClearCacheClass;
        if (clazz == null) {
            RequestClearCache[] arr = new RequestClearCache[0];
            clazz = requestClearCacheClass = arr.getClass().getComponentType();
        }
        addRequestType("clear-cache", clazz);

        // "get-users" maps to RequestGetUsers, with its own cache field.
        clazz = requestGetUsersClass;
        if (clazz == null) {
            RequestGetUsers[] arr = new RequestGetUsers[0];
            clazz = requestGetUsersClass = arr.getClass().getComponentType();
        }
        addRequestType("get-users", clazz);

        // "get-user-roles" and the next key, "get-non-user-roles", are separate names with
        // separate classes and separate cache fields, so changing one leaves the other untouched.
        clazz = requestGetUserRolesClass;
        if (clazz == null) {
            RequestGetUserRoles[] arr = new RequestGetUserRoles[0];
            clazz = requestGetUserRolesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-user-roles", clazz);

        // Registers RequestGetNonUserRoles under "get-non-user-roles".
        clazz = requestGetNonUserRolesClass;
        if (clazz == null) {
            RequestGetNonUserRoles[] arr = new RequestGetNonUserRoles[0];
            clazz = requestGetNonUserRolesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-non-user-roles", clazz);

        // "add-new-user" selects RequestAddNewUser. If its field were left null and the array step
        // removed, addRequestType would receive null for this name.
        clazz = requestAddNewUserClass;
        if (clazz == null) {
            RequestAddNewUser[] arr = new RequestAddNewUser[0];
            clazz = requestAddNewUserClass = arr.getClass().getComponentType();
        }
        addRequestType("add-new-user", clazz);


        // "can-edit-user" maps to RequestCanEditUser.
        clazz = requestCanEditUserClass;
        if (clazz == null) {
            RequestCanEditUser[] arr = new RequestCanEditUser[0];
            clazz = requestCanEditUserClass = arr.getClass().getComponentType();
        }
        addRequestType("can-edit-user", clazz);

        // "delete-user" maps to RequestDeleteUser, resolved and cached like the others.
        clazz = requestDeleteUserClass;
        if (clazz == null) {
            RequestDeleteUser[] arr = new RequestDeleteUser[0];
            clazz = requestDeleteUserClass = arr.getClass().getComponentType();
        }
        addRequestType("delete-user", clazz);


        // "set-user-details" maps to RequestSetUserDetails.
        clazz = requestSetUserDetailsClass;
        if (clazz == null) {
            RequestSetUserDetails[] arr = new RequestSetUserDetails[0];
            clazz = requestSetUserDetailsClass = arr.getClass().getComponentType();
        }
        addRequestType("set-user-details", clazz);

        // "check-user-permission" maps to RequestCheckUserPermission.
        clazz = requestCheckUserPermissionClass;
        if (clazz == null) {
            RequestCheckUserPermission[] arr = new RequestCheckUserPermission[0];
            clazz = requestCheckUserPermissionClass = arr.getClass().getComponentType();
        }
        addRequestType("check-user-permission", clazz);

        // Here the key and class name differ: "user-change-password" selects
        // RequestChangePassword, so searching for only one of the two strings misses the other.
        clazz = requestChangePasswordClass;
        if (clazz == null) {
            RequestChangePassword[] arr = new RequestChangePassword[0];
            clazz = requestChangePasswordClass = arr.getClass().getComponentType();
        }
        addRequestType("user-change-password", clazz);

        // Role requests start here. "get-roles" maps to RequestGetRoles.
        clazz = requestGetRolesClass;
        if (clazz == null) {
            RequestGetRoles[] arr = new RequestGetRoles[0];
            clazz = requestGetRolesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-roles", clazz);

        // "get-role-resources" maps to RequestGetRoleResources. The next block registers the
        // separate "selected" variant.
        clazz = requestGetRoleResourcesClass;
        if (clazz == null) {
            RequestGetRoleResources[] arr = new RequestGetRoleResources[0];
            clazz = requestGetRoleResourcesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-resources", clazz);

        // "get-role-selected-resources" maps to RequestGetRoleSelectedResources.
        clazz = requestGetRoleSelectedResourcesClass;
        if (clazz == null) {
            RequestGetRoleSelectedResources[] arr = new RequestGetRoleSelectedResources[0];
            clazz = requestGetRoleSelectedResourcesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-selected-resources", clazz);


        // "get-role-permissions" maps to RequestGetRolePermissions.
        clazz = requestGetRolePermissionsClass;
        if (clazz == null) {
            RequestGetRolePermissions[] arr = new RequestGetRolePermissions[0];
            clazz = requestGetRolePermissionsClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-permissions", clazz);

        // "get-role-proxies" maps to RequestGetRoleProxies. The two blocks after it register the
        // selected and all-selected variants.
        clazz = requestGetRoleProxiesClass;
        if (clazz == null) {
            RequestGetRoleProxies[] arr = new RequestGetRoleProxies[0];
            clazz = requestGetRoleProxiesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-proxies", clazz);

        // "get-role-selected-proxies" maps to RequestGetRoleSelectedProxies.
        clazz = requestGetRoleSelectedProxiesClass;
        if (clazz == null) {
            RequestGetRoleSelectedProxies[] arr = new RequestGetRoleSelectedProxies[0];
            clazz = requestGetRoleSelectedProxiesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-selected-proxies", clazz);


        // The key and class name differ: "get-role-proxies-all-selected" selects
        // RequestGetRoleHasAllProxies.
        clazz = requestGetRoleHasAllProxiesClass;
        if (clazz == null) {
            RequestGetRoleHasAllProxies[] arr = new RequestGetRoleHasAllProxies[0];
            clazz = requestGetRoleHasAllProxiesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-role-proxies-all-selected", clazz);

        // "get-scopes" maps to RequestGetScopes.
        clazz = requestGetScopesClass;
        if (clazz == null) {
            RequestGetScopes[] arr = new RequestGetScopes[0];
            clazz = requestGetScopesClass = arr.getClass().getComponentType();
        }
        addRequestType("get-scopes", clazz);

        // "permitted-on-all-resources" maps to RequestPermittedOnAllResources.
        clazz = requestPermittedOnAllResourcesClass;
        if (clazz == null) {
            RequestPermittedOnAllResources[] arr = new RequestPermittedOnAllResources[0];
            clazz = requestPermittedOnAllResourcesClass = arr.getClass().getComponentType();
        }
        addRequestType("permitted-on-all-resources", clazz);

        // The key and class name differ: "role-resource-filter-list" selects
        // RequestRoleResourcesFilterColumn.
        clazz = requestRoleResourcesFilterColumnClass;
        if (clazz == null) {
            RequestRoleResourcesFilterColumn[] arr = new RequestRoleResourcesFilterColumn[0];
            clazz = requestRoleResourcesFilterColumnClass = arr.getClass().getComponentType();
        }
        addRequestType("role-resource-filter-list", clazz);


        // The key and class name differ: "set-role-details" selects RequestUpdateRole.
        clazz = requestUpdateRoleClass;
        if (clazz == null) {
            RequestUpdateRole[] arr = new RequestUpdateRole[0];
            clazz = requestUpdateRoleClass = arr.getClass().getComponentType();
        }
        addRequestType("set-role-details", clazz);

        // "add-new-role" maps to RequestAddNewRole.
        clazz = requestAddNewRoleClass;
        if (clazz == null) {
            RequestAddNewRole[] arr = new RequestAddNewRole[0];
            clazz = requestAddNewRoleClass = arr.getClass().getComponentType();
        }
        addRequestType("add-new-role", clazz);

        // "delete-role" maps to RequestDeleteRole. The blank line inside the if has no effect.
        clazz = requestDeleteRoleClass;
        if (clazz == null) {
            RequestDeleteRole[] arr = new RequestDeleteRole[0];
            clazz = requestDeleteRoleClass = arr.getClass().getComponentType();

        }
        addRequestType("delete-role", clazz);

        // The last registration, "local-login" to RequestLocalLogin, brings the total to 27 names,
        // one per static cache field. The order of registration here does not follow the numbered
        // list in the class comment, and the code makes no use of those numbers.
        clazz = requestLocalLoginClass;
        if (clazz == null) {
            RequestLocalLogin[] arr = new RequestLocalLogin[0];
            clazz = requestLocalLoginClass = arr.getClass().getComponentType();
        }
        addRequestType("local-login", clazz);

    }

}
