/*
 * Models a role as a name, an optional database id and a resource scope, together with a
 * PermissionsSet, and connects it to the DbRole and DbRolesPermissions persistence classes. A role
 * is built either in memory, with a null id until add() runs, or from a DbRole row, in which case
 * its permissions can be loaded eagerly. Most permission queries and the XML summary are delegated
 * to the PermissionsSet, which is given the role's resource type where scope matters. Mutators
 * such as setName, setResourceType, setPermissions, updatePermissions and delete first pass
 * checkOperationAllowed, which blocks one fixed role name; updatePermissionsForce skips that
 * check. Changes made in memory reach the database only through add, update or delete.
 */
package com.sydalia.shared.util.roles.core.roles;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionResourceContext;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.PermissionsSet;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Each role has a set of permissions. For each permissions, there is a list of
 * resources on which the permission applies.
 */
public class Role
{

    /**
     * Parameter and attribute keys; within this class only ROLE_NAME_PARAMETER and
     * ROLE_SCOPE_PARAMETER are used, as attributes of the summary XML element.
     */
    public static final String ROLE_ID_PARAMETER = "role-id";
    public static final String ROLE_NAME_PARAMETER = "role-name";
    public static final String ROLE_SCOPE_PARAMETER = "role-scope";
    public static final String ROLE_SCOPE_DISPLAY_PARAMETER = "role-scope-display";
    public static final String ROLE_SCOPE_PLURAL_PARAMETER = "role-scope-plural";
    public static final String ROLE_PERMISSIONS_PARAMETER = "permissions";
    public static final String ROLE_RESOURCES_PARAMETER = "resources";
    public static final String ROLE_NODES_PARAMETER = "nodes";
    public static final String ROLE_NODE_NAME_PARAMETER = "node-name";
    public static final String ROLE_NODE_ID_PARAMETER = "node-id";

    private String m_roleName;
    /**
     * Database id of the role; it stays null for roles built with the in-memory constructor until
     * add() assigns it from the loaded or inserted DbRole. equals and hashCode are based on it
     * alone.
     */
    private Integer m_roleId;
    private ResourceType m_roleResourceType;
    private PermissionsSet m_permissionsSet;

    /**
     * Builds an unsaved role, so getKey returns null until add() runs.
     */
    public Role(String roleName, ResourceType roleResourceType, PermissionsSet permissionsSet)
    {
        m_roleId = null;
        m_roleName = roleName;
        m_roleResourceType = roleResourceType;
        m_permissionsSet = permissionsSet;
    }

    /**
     * The scope string from the row is turned into a ResourceType by ResourcesFactory. When
     * loadAllPermissions is false the role gets an empty PermissionsSet. Any failure, from the
     * factory or from permission loading, is wrapped in an InfraException that names the role.
     */
    public Role(DbRole dbRole, boolean loadAllPermissions) throws PssInternalException
    {
        try
        {
            m_roleId = Integer.valueOf(dbRole.getId());
            m_roleName = dbRole.getName();
            m_roleResourceType = ResourcesFactory.produce(dbRole.getScope());

            loadRolePermissions(loadAllPermissions);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "error loading role " + dbRole.getName());
        }
    }

    public boolean equals(Object other)
    {
        // instanceof is false for null, so equals(null) returns false without reading any key.
        return other instanceof Role && equals((Role) other);
    }

    /**
     * Two roles are equal when their database ids are equal, whatever their names, scopes or
     * permissions.
     */
    public boolean equals(Role role)
    {
        return getKey().equals(role.getKey());
    }

    public int hashCode()
    {
        return getKey().hashCode();
    }

    private void loadRolePermissions(boolean loadAllPermissions) throws PssInternalException
    {
        // The set is always replaced first, so a role loaded without permissions still has a
        // non-null, empty set that later calls can delegate to.
        m_permissionsSet = new PermissionsSet();

        if (!loadAllPermissions) return;

        // Rows are fetched by the id the constructor assigned just before this call; each row
        // becomes one permission-and-context entry through addToPermissionsSet(DbRolePermission).
        for (DbRolePermission dbRolePermission : DbRolesPermissions.loadByRoleId(m_roleId))
        {
            addToPermissionsSet(dbRolePermission);
        }

    }

    public void addToPermissionsSet(HashMap<String, String> userRolePermission) throws PssInternalException
    {
        m_permissionsSet.add(userRolePermission);
    }

    public boolean containsPermission(Permission permission) throws PssInternalException
    {
        return m_permissionsSet.contains(permission);
    }

    public boolean isName(String roleName)
    {
        return m_roleName.equals(roleName);
    }

    public Integer getKey()
    {
        return m_roleId;
    }

    public String getName()
    {
        return m_roleName;
    }

    /**
     * add a new role with the current properties
     *
     */
    public void add() throws PssInternalException
    {
        // either load or add
        DbRole dbRole = DbRole.loadByName(m_roleName, false);

        // When a row with this name already exists it is reused rather than inserted again, so
        // add() on an existing name only links the current permissions to that row.
        if (dbRole == null)
        {
            // add the new dbrole
            dbRole = new DbRole(m_roleName, m_roleResourceType.getName());
            dbRole.add();
        }

        // add connection to all the dbpermissions
        m_roleId = Integer.valueOf(dbRole.getId());
        // The id is read after the possible insert, so the permission links are created against
        // the persisted row.
        m_permissionsSet.addRoleConnection(dbRole);
    }

    /**
     * delete the role: first verify that this can be performed
     */
    public void delete() throws PssInternalException
    {
        // The check runs before any database access, so the protected role is never loaded or
        // touched here.
        verifyOparationAllowed();

        // just return if there is nothing to delete
        DbRole dbRole = DbRole.loadById(m_roleId, false);
        // An id with no matching row counts as already deleted, and the method returns without an
        // exception.
        if (dbRole == null) return;

        // delete all connections to permissions
        m_permissionsSet.deleteRoleConnection(dbRole);

        // The role row is removed only after its permission links.
        dbRole.delete();
    }

    private void deleteRelatedPermission(int instanceId) throws PssInternalException
    {
        // delete the role permissions related to the instance
        m_permissionsSet.deleteRelatedRolePermission(instanceId);
    }

    /**
     * Variant that does not throw: it returns false for the protected role and true for any other
     * role.
     */
    public boolean canBeDeleted() throws PssInternalException
    {
        return checkOperationAllowed(false);
    }

    public void verifyOparationAllowed() throws PssInternalException
    {
        checkOperationAllowed(true);
    }

    /**
     * the Precise Manager role cannot be changed; throws if mandatory,
     * otherwise returns false for it
     */
    private boolean checkOperationAllowed(boolean mandatory) throws PssInternalException
    {
        // Only a role whose name equals this literal exactly, by case-sensitive String.equals, is
        // protected. For example, a role named "Auditors" returns true at once, whatever the value
        // of mandatory.
        if (!isName("Precise Manager")) return true;
        if (mandatory)
        {
            InfraException e = new InfraException(17825, "cannot perform the operation on this role, permission denied");
            e.setParameter("i3-manager", "Precise Manager");
            throw e;
        }
        return false;
    }

    /**
     * returns true if the role includes the permission for this resource.
     */
    public boolean checkPermission(Permission permission, Resource<?> resource, boolean checkPartial)
            throws PssInternalException
    {
        // checkPartial is passed through unchanged; its meaning is decided by PermissionsSet.
        return m_permissionsSet.checkPermission(permission, resource, checkPartial);
    }

    public boolean checkPermissionOnAllResources(Permission permission, ResourceType resourceType) throws PssInternalException
    {
        return m_permissionsSet.checkPermissionOnAllResources(permission, resourceType);
    }

    public boolean allDescendantsPermitted(Permission permission, Resource<?> resource) throws PssInternalException
    {
        return m_permissionsSet.allDescendantsPermitted(permission, resource);
    }

    /**
     * change the name of the role. Only possible if the role is not the
     * Precise Manager role
     */
    public void setName(String roleNewName) throws PssInternalException
    {
        verifyOparationAllowed();

        m_roleName = roleNewName;
    }

    /**
     * change the resource type of the role. Only possible if the role is not
     * the Precise Manager role
     */
    public void setResourceType(ResourceType roleResourceType) throws PssInternalException
    {
        verifyOparationAllowed();

        m_roleResourceType = roleResourceType;
    }

    /**
     * update of the permissions of the role. Only possible if the role is not
     * the Precise Manager role.
     */
    public void updatePermissions(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, boolean associate) throws PssInternalException
    {
        // The public overload always applies the protected-role check; the force path is reachable
        // only through updatePermissionsForce.
        updatePermissions(permissions, resources, proxies, associate, false);
    }

    private void updatePermissions(List<Permission> permissions, List<Resource<?>> resources, List<DbProxy> proxies, boolean associate, boolean force) throws PssInternalException
    {
        if (!force)
            verifyOparationAllowed();

        m_permissionsSet.update(permissions, resources, proxies, associate);
    }

    public void setPermissions(PermissionsSet permissionsSet) throws PssInternalException
    {
        verifyOparationAllowed();

        m_permissionsSet = permissionsSet;
    }

    public void update() throws PssInternalException
    {
        // Loads the row with the flag set to true, copies the current name and scope onto it and
        // writes it back. The same row is then passed to the set so that the permission links are
        // synced against it. The role needs an id, meaning it was loaded from the database or
        // add() has run.
        DbRole dbRole = DbRole.loadById(m_roleId, true);

        dbRole.setName(m_roleName);
        dbRole.setScope(m_roleResourceType.getName());

        dbRole.update();

        m_permissionsSet.update(dbRole);
    }

    public void addToPermissionsSet(DbRolePermission dbRolePermission) throws PssInternalException
    {
        // create the permission
        String permissionType = dbRolePermission.getPermissionType().getName();
        // The Permission is rebuilt from the stored type and operation names, and its context from
        // the stored context string. It is then added through the variant that, as its name says,
        // skips dependencies, dependants and mandatory permissions.
        String permissionOperation = dbRolePermission.getPermissionOperation().getName();
        Permission permission = PermissionsFactory.produce(permissionType, permissionOperation);

        // set the resource of the permission
        PermissionResourceContext context = new PermissionResourceContext(dbRolePermission.getContextString());

        m_permissionsSet.addNoDependenciesNoDependantsNotMandatory(permission, context);
    }

    public void verifyDelegation(User user) throws PssInternalException
    {
        m_permissionsSet.verifyDelegation(user);
    }

    public boolean checkDelegation(Permission permission, PermissionResourceContext context) throws PssInternalException
    {
        return m_permissionsSet.checkDelegation(permission, context);
    }

    public Element getPermissionsSummaryXml() throws PssInternalException
    {
        // Builds a role element carrying the name and scope attributes; the permissions set adds
        // the children for this scope and returns the element.
        Element role = new Element("role").setAttribute(ROLE_NAME_PARAMETER, m_roleName);
        role.setAttribute(ROLE_SCOPE_PARAMETER, m_roleResourceType.getName());

        return m_permissionsSet.getPermissionsSummaryXml(role, m_roleResourceType);
    }

    public String toString()
    {
        // For a saved role this gives, for example, "(12,Auditors,<scope name>)"; an unsaved role
        // prints "null" as its id.
        return "(" + m_roleId + "," + m_roleName + "," + m_roleResourceType.getName() + ")";
    }

    public ResourceType getResourceType() throws PssInternalException
    {
        return m_roleResourceType;
    }

    public LinkedList<Resource<?>> getResources() throws PssInternalException
    {
        return m_permissionsSet.getResources(m_roleResourceType);
    }

    public HashSet<DbProxy> getProxies() throws PssInternalException
    {
        return m_permissionsSet.getProxies(m_roleResourceType);
    }

    public List<DbProxy> getProxiesFullList() throws PssInternalException
    {
        return m_permissionsSet.getProxiesFullList(m_roleResourceType);
    }

    public LinkedList<Permission> getPermissions() throws PssInternalException
    {
        return m_permissionsSet.getPermissions();
    }

    public boolean hasAnyPermissionOnAllResources() throws PssInternalException
    {
        return m_permissionsSet.containsAnyPermissionOnAllResources(m_roleResourceType);
    }

    public boolean checkPermission(Permission permission, PermissionResourceContext context) throws PssInternalException
    {
        return m_permissionsSet.checkPermission(permission, context);
    }

    public void updatePermissionsForce(LinkedList<Permission> permissions, LinkedList<Resource<?>> resources, LinkedList<DbProxy> proxies, boolean associate) throws PssInternalException
    {
        updatePermissions(permissions, resources, proxies, associate, true);
    }

    public boolean isScopeEquals(String roleScope) throws PssInternalException
    {
        // The string is first turned into a ResourceType by the factory, and the two types are
        // then compared with equals rather than as raw strings.
        return getResourceType().equals(ResourcesFactory.produce(roleScope));
    }

    public boolean isEmptyPermissions() throws PssInternalException
    {
        // Returns true when the role has no permissions, or when every permission reports isEmpty.
        for (Permission permission : m_permissionsSet.getPermissions())
        {
            if (!permission.isEmpty())
                return false;
        }
        return true;
    }

    public void deletePermissionsByInstanceId(int instanceId) throws PssInternalException
    {
        // Contexts match when their instance-id part equals the decimal text of instanceId. For
        // example, instanceId 7 matches contexts whose getInstanceIdContext() returns "7".
        String instanceIdString = String.valueOf(instanceId);
        boolean removeRelatedPermissions = false;
        LinkedList<PermissionResourceContext> premissionsContextToRemove = new LinkedList<PermissionResourceContext>();

        for (Permission permission : getPermissions())
        {
            // Matches are collected first and removed in the following loop, so a context list is
            // not modified while it is being iterated.
            for (PermissionResourceContext context : permission.getContexts())
            {
                if (context.getInstanceIdContext().equals(instanceIdString))
                {
                    premissionsContextToRemove.add(context);
                }
            }

            for (PermissionResourceContext context : premissionsContextToRemove)
            {
                permission.removeContext(context);
                removeRelatedPermissions = true;
            }
        }

        // deleteRelatedPermission runs at most once, and only if the removal loop processed at
        // least one context.
        if (removeRelatedPermissions)
        {
            deleteRelatedPermission(instanceId);
        }
    }

}
