/*
 * Loads and caches permission types with the same split as the operations registry: one instance
 * for the main thread and one for every other thread, picked by MainThread.isMainThread. Lookups
 * by value or database id go through getInstance and throw an InfraException when a mandatory
 * entry is missing. BASIC, MONITOR and ADMINISTRATE are constants built from values alone, and ANY
 * is the wildcard.
 */
package com.sydalia.shared.util.roles.core.permissions.types;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader;

import java.util.LinkedList;

public class PermissionTypes extends PermissionAbstractComponentsLoader
{
	public static final PermissionType ANY = new PermissionTypeAny();
	public static final PermissionType BASIC = new PermissionType("BASIC");
	public static final PermissionType MONITOR = new PermissionType("MONITOR");
	public static final PermissionType ADMINISTRATE = new PermissionType("ADMINISTRATE");
	
	private static volatile PermissionTypes m_instanceMain = null;
	private static volatile PermissionTypes m_instanceProxy = null;
	  
	 /**
	  * Private, so instances come only from getInstance.
	  */
	 private PermissionTypes() throws PssInternalException
	 {
	 }
	 
	 /**
	  * Synchronized on the class, so each side's instance is created once even when threads race
	  * on first use.
	  */
	 public static synchronized PermissionTypes getInstance() throws PssInternalException
	 {
		 if(MainThread.isMainThread())
		 {
			 if(m_instanceMain == null)
			 {
				 m_instanceMain = new PermissionTypes();
			 }
			 return m_instanceMain;
		 }
		 
		 if(m_instanceProxy == null)
		 {
			 m_instanceProxy = new PermissionTypes();
		 }
		 return m_instanceProxy;
	 }
	 
	 public static PermissionType getPermissionByValue(String value) throws PssInternalException
	 {
		 return getPermissionByValue(value, true);
	 }
	 
	 /**
	  * The value is passed unchanged to the registry's get; with mandatory false, an unknown value
	  * returns null.
	  */
	 public static PermissionType getPermissionByValue(String value, boolean mandatory) throws PssInternalException
	 {
		 PermissionTypes permissionTypes = getInstance();
		 PermissionType permissionType = (PermissionType)permissionTypes.get(value);
		 if(permissionType == null && mandatory)
		 {
			 InfraException e = new InfraException(17854, "invalid permission type '" + value + "'");
			 e.setParameter("permission-type", value);
			 throw e;
		 }

		 return permissionType;
	 }
	 
	 public static PermissionType getPermissionByDbId(int id, boolean mandatory) throws PssInternalException
	 {
		 // Scans every component, parsing its stored database id, and returns the first whose id
		 // matches.
		 for(PermissionAbstractComponent component : getInstance().getComponents())
		 {
			 PermissionType permissionType = (PermissionType) component;
			 if(Integer.parseInt(permissionType.getDbId()) == id)
			 {
				 return permissionType;
			 }
		 }
		 
		 if(mandatory)
		 {
			 InfraException e = new InfraException(17893, "permission type doesn't exist");
			 e.setParameter("permission-type-id", id);
			 throw e;
		 }

		 return null;
	 }

	@Override
	protected Class<?> getAbstractComponentClass()
	{
		return PermissionType.class;
	}

	@Override
	protected String getComponentsLoadPathSuffix()
	{
		return "types";
	}

	@Override
	protected PermissionAbstractComponent getAny()
	{
		return new PermissionTypeAny();
	}

	@Override
	protected String getComponentName()
	{
		return "permission-type";
	}
	
	/**
	 * Unlike the operations list there is no filtering: every loaded type is returned in the
	 * registry's iteration order.
	 */
	public LinkedList<PermissionType> getList()
	{
		LinkedList<PermissionType> permissionTypes = new LinkedList<PermissionType>();
		for(PermissionAbstractComponent component : this.getComponents())
		{
			permissionTypes.add((PermissionType)component);
		}
		return permissionTypes;
	}
	
	/**
	 * Synchronized on the class like getInstance; it clears only the calling side's instance, so
	 * the next getInstance rebuilds it.
	 */
	public static synchronized void clearCache()
	{
		if(MainThread.isMainThread())
		{
			if(m_instanceMain != null)
			{
				synchronized (m_instanceMain)
				{
					m_instanceMain = null;
				}
			}
		}
		else
		{
			if(m_instanceProxy != null)
			{
				synchronized (m_instanceProxy)
				{
					m_instanceProxy = null;
				}
			}
		}
	}
	
	/**
	 * Only forces creation of the calling side's registry.
	 */
	public static void load() throws PssInternalException
	{
		getInstance();
	}
}
