/*
 * Maps one role read from an attached proxy onto a role of the main. attach builds one key per
 * permission from the main ids that the ProxyDbInformationSave gives for the proxy's permission
 * type and operation, plus the context string. It compares that set with the keys of the main role
 * of the same name. getMainRole then returns the role the proxy role now stands for. The proxy's
 * user roles and users are used only to name the users in the log line.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbRole;
import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.infra.db.DbRolesPermissions;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

/**
 * Joins one role of an attached proxy to the main's roles: a main role of the same name, scope and
 * permissions is reused; otherwise the role is added, under "name - proxy alias" when the main
 * already has another role of that name.
 */
public class AttachRole
{
    private DbRole m_proxyRole;
    private LinkedList<DbRolePermission> m_proxyRolePermissions;
    private LinkedList<DbUserRole> m_proxyUserRoles;
    private Map<Integer, DbUser> m_proxyUsers;
    private DbProxy m_proxy;
    private ProxyDbInformationSave m_save;
    /**
     * Null until attach runs; then it holds either the reused main role or the role attach added.
     */
    private DbRole m_mainRole;

    /**
     * @param proxyUsers the proxy's users by their proxy id
     * @param save the save that already mapped the permission types and operations to the main's
     */
    public AttachRole( DbRole proxyRole, LinkedList<DbRolePermission> rolePermissions, LinkedList<DbUserRole> userRoles,
        Map<Integer, DbUser> proxyUsers, DbProxy proxy, ProxyDbInformationSave save )
    {
        m_proxyRole = proxyRole;
        m_proxyRolePermissions = rolePermissions;
        m_proxyUserRoles = userRoles;
        m_proxyUsers = proxyUsers;
        m_proxy = proxy;
        m_save = save;
    }

    public void attach() throws PssInternalException
    {
        // Keys are compared as sets, so the order and any duplicates of the proxy's permissions
        // don't matter.
        HashSet<String> permissions = new HashSet<String>();
        for (DbRolePermission proxyRolePermission : m_proxyRolePermissions)
        {
            permissions.add( getPermissionKey( getMainType( proxyRolePermission ), getMainOperation( proxyRolePermission ),
                proxyRolePermission.getContextString() ) );
        }

        String name = m_proxyRole.getName();
        DbRole existing = DbRole.loadByName( name, false );
        // Name, scope and permission keys must all match. A proxy role "Ops" with keys {3-1-x}
        // meets a main "Ops" of the same scope and keys {3-1-x}, so nothing is added.
        if (existing != null && existing.getScope().equals( m_proxyRole.getScope() ) && permissions.equals( getPermissionKeys( existing ) ))
        {
            m_mainRole = existing;
            return;
        }
        if (existing != null)
        {
            // A main role of that name with another scope or other permissions makes "Ops" from
            // proxy alias "p1" become "Ops - p1".
            name = new StringBuffer().append( name ).append( " - " ).append( m_proxy.getAlias() ).toString();
        }

        m_mainRole = new DbRole( name, m_proxyRole.getScope() );
        m_mainRole.add();
        for (DbRolePermission proxyRolePermission : m_proxyRolePermissions)
        {
            // Each permission is copied with the main's type and operation, resolved through the
            // save, and with the proxy's context string unchanged.
            new DbRolePermission( m_mainRole, getMainType( proxyRolePermission ), getMainOperation( proxyRolePermission ),
                proxyRolePermission.getContextString(), true ).add();
        }
        // name is the final name here, so the log shows whether the alias was appended; reusing an
        // existing role logs nothing.
        MainLogger.getLogger().fine( "role " + m_proxyRole.getName() + " attached as " + name + " for users " + getUserNames() );
    }

    /**
     * @return the main role that the proxy role stands under now
     */
    public DbRole getMainRole()
    {
        return m_mainRole;
    }

    private DbPermissionType getMainType( DbRolePermission proxyRolePermission ) throws PssInternalException
    {
        // The save translates the proxy's type id to the main's id, and the main's type is then
        // loaded by that id.
        return DbPermissionType.loadById( m_save.getMainId( proxyRolePermission.getPermissionType() ).intValue(), true );
    }

    private DbPermissionOperation getMainOperation( DbRolePermission proxyRolePermission ) throws PssInternalException
    {
        return DbPermissionOperation.loadById( m_save.getMainId( proxyRolePermission.getPermissionOperation() ).intValue(), true );
    }

    private static HashSet<String> getPermissionKeys( DbRole mainRole ) throws PssInternalException
    {
        HashSet<String> keys = new HashSet<String>();
        // An existing main role's stored type and operation already carry main ids, so its keys
        // compare directly with the translated proxy keys.
        for (DbRolePermission rolePermission : DbRolesPermissions.loadByRoleId( Integer.valueOf( mainRole.getId() ) ))
        {
            keys.add( getPermissionKey( rolePermission.getPermissionType(), rolePermission.getPermissionOperation(),
                rolePermission.getContextString() ) );
        }
        return keys;
    }

    private static String getPermissionKey( DbPermissionType type, DbPermissionOperation operation, String context )
    {
        // Type id 3, operation id 1 and context "x" give "3-1-x"; a null context gives "3-1-null".
        return type.getId() + "-" + operation.getId() + "-" + context;
    }

    private LinkedList<String> getUserNames() throws PssInternalException
    {
        LinkedList<String> names = new LinkedList<String>();
        for (DbUserRole proxyUserRole : m_proxyUserRoles)
        {
            // Users are looked up by their proxy id; a user role whose user is not in the map is
            // left out of the names.
            DbUser proxyUser = m_proxyUsers.get( proxyUserRole.getUser().getId() );
            if (proxyUser != null)
            {
                names.add( proxyUser.getName() );
            }
        }
        return names;
    }
}
