/*
 * In-memory map of roles keyed by each role's getKey(). Roles can be added one at a time, built up
 * from role-permission rows, or merged in or removed as a whole other RolesList. Lookups are by
 * key, and getList hands out a copy of the values.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.db.DbRolePermission;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.util.HashMap;
import java.util.LinkedList;

public class RolesList
{
	protected HashMap<Integer, Role> m_rolesList;

	// ****************************************************************
	// *** Constructor ***
	// ****************************************************************

	public RolesList() throws PssInternalException
	{ 
		m_rolesList = new HashMap<Integer, Role>();
	}

	protected void init() throws PssInternalException
	{
		m_rolesList = new HashMap<Integer, Role>();
		load();
	}
	
	// ****************************************************************
	// *** load data ***
	// ****************************************************************

	protected void load() throws PssInternalException { }

	/**
	 * Rows of the same role are folded into one Role: the first row for a role creates it, and
	 * each row then adds its permission to that role's set.
	 */
	protected void addToList(DbRolePermission dbRolePermission) throws PssInternalException
	{
		int key = dbRolePermission.getRole().getId();
		Role role = m_rolesList.get(key);
		if ( role == null )
		{
			role = new Role(dbRolePermission.getRole(), false);
			// stored under the role's own key rather than the db role id
			m_rolesList.put(role.getKey(), role); 
		}
		role.addToPermissionsSet(dbRolePermission);
	}
	
	public void addToList(Role role)
	{
		m_rolesList.put(role.getKey(), role); 
	}

	public void deleteFromList(RolesList rolesToDelete)
	{
		updateList(rolesToDelete, false);
	}

	public void addToList(RolesList rolesToAdd)
	{
		updateList(rolesToAdd, true);
	}
	
	/**
	 * Adds or removes every role of the other list by key; adding replaces any role already held
	 * under the same key.
	 */
	private void updateList(RolesList RolesList, boolean addToRoles)
	{
		for ( Role updatedRole : RolesList.m_rolesList.values() )
		{
			if ( addToRoles )
				this.addToList(updatedRole);
			else
				this.removeFromList(updatedRole);
		}
	}

	public void removeFromList(Role Role)
	{
		m_rolesList.remove(Role.getKey());
	}

	public boolean exists(Role dbroles)
	{
		return existsById(dbroles.getKey());
	}
	
	/**
	 * True only when this list holds exactly one role and that role has the given role's key.
	 */
	public boolean lastRole(Role dbroles)
	{
		if (m_rolesList.size() != 1)
			return false;
			
		return existsById(dbroles.getKey());
	}

	public boolean existsById(int key)
	{
		return m_rolesList.containsKey(key);
	}
	
	/**
	 * Builds a fresh LinkedList on each call, in HashMap order, so callers can change this list
	 * while looping over the result.
	 */
	public LinkedList<Role> getList()
	{
		return new LinkedList<Role>(m_rolesList.values());
	}

	public boolean isEmpty()
	{
		return m_rolesList.isEmpty();
	}
	
	public Role getById(int id)
	{
		return m_rolesList.get(id);
	}
}
