/*
 * Loads and caches permission operations, keeping one registry for the main thread and a separate
 * one for all other threads, chosen by MainThread.isMainThread. Static lookups by value or
 * database id go through getInstance, so the first lookup on each side creates that side's
 * registry. clearCache drops only the calling side's registry, and the next call rebuilds it. A
 * few well-known operations exist as constants built from their values alone.
 */
package com.sydalia.shared.util.roles.core.permissions.operations;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponentsLoader;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;

import java.util.LinkedList;

public class PermissionOperations extends PermissionAbstractComponentsLoader
{
	/**
	 * This is the shared wildcard, but getAny hands out a fresh PermissionOperationAny instead of
	 * this instance.
	 */
	public static final PermissionOperation ANY = new PermissionOperationAny();
	public static final PermissionOperation FULL_CONTROL = new PermissionOperation("FULL_CONTROL");
	public static final PermissionOperation INSTALL = new PermissionOperation("INSTALL");
	public static final PermissionOperation EXECUTE = new PermissionOperation("EXECUTE");
	public static final PermissionOperation VIEW = new PermissionOperation("VIEW");
	
	private static volatile PermissionOperations m_instanceMain = null;
	private static volatile PermissionOperations m_instanceProxy = null;
	  
	protected PermissionOperations() throws PssInternalException
	{
	}
	 
	 /**
	  * Synchronized on the class, so two threads on the same side cannot create two registries at
	  * once.
	  */
	 public static synchronized PermissionOperations getInstance() throws PssInternalException
	 {
		 if(MainThread.isMainThread())
		 {
			 if(m_instanceMain == null)
			 {
				 m_instanceMain = new PermissionOperations();
			 }
			 return m_instanceMain;
		 }
		 
		 if(m_instanceProxy == null)
		 {
			 m_instanceProxy = new PermissionOperations();
		 }
		 return m_instanceProxy;
	 }
	 
	 public static PermissionOperation getOperationByValue(String value) throws PssInternalException
	 {
		 return getOperationByValue(value, true);
	 }
	 
	 public static PermissionOperation getOperationByValue(String value, boolean mandatory) throws PssInternalException
	 {
		 PermissionOperations permissionOperations = getInstance();
		 PermissionOperation permissionOperation = (PermissionOperation)permissionOperations.get(value);
		 // With mandatory false, an unknown value yields null instead of the InfraException that
		 // carries the value as a parameter.
		 if(permissionOperation == null && mandatory)
		 {
			 InfraException e = new InfraException(17855, "invalid permission operation '" + value + "'");
			 e.setParameter("permission-operation", value);
			 throw e;
		 }

		 return permissionOperation;
	 }
	 
	 public static PermissionOperation getOperationByDbId(int id, boolean mandatory) throws PssInternalException
	 {
		 // Linear scan over all components, parsing each stored database id as an int to compare
		 // with the requested one.
		 for(PermissionAbstractComponent component : getInstance().getComponents())
		 {
			 PermissionOperation permissionOperation = (PermissionOperation) component;
			 if(Integer.parseInt(permissionOperation.getDbId()) == id)
			 {
				 return permissionOperation;
			 }
		 }
		 
		 if(mandatory)
		{
			InfraException e = new InfraException(17883, "permission operation doesn't exist");
			e.setParameter("permission-operation-id", id);
			throw e;
		}
		
		return null;
	 }

	@Override
	protected Class<?> getAbstractComponentClass()
	{
		return PermissionOperation.class;
	}

	@Override
	protected String getComponentsLoadPathSuffix()
	{
		return "operations";
	}

	@Override
	protected PermissionAbstractComponent getAny()
	{
		return new PermissionOperationAny();
	}

	@Override
	protected String getComponentName()
	{
		return "operation";
	}
	
	public LinkedList<PermissionOperation> getList()
	{
		return getListForPermissionType(null);
	}
	
	public LinkedList<PermissionOperation> getListForPermissionType(PermissionType permissionType)
	{
		LinkedList<PermissionOperation> permissionOperations = new LinkedList<PermissionOperation>();
		for(PermissionAbstractComponent component : this.getComponents())
		{
			PermissionOperation permissionOperation = (PermissionOperation)component;
			// A null type keeps everything; otherwise operations with no association list are kept
			// for every type.
			if(permissionType == null || permissionOperation.isAssociatedWith(permissionType))
			{
				permissionOperations.add((PermissionOperation)component);
			}
		}
		return permissionOperations;
	}
	
	/**
	 * Only the registry matching the calling thread's side is cleared; the other side keeps its
	 * cached components.
	 */
	public static void clearCache()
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
	 * Loading just forces getInstance, so it affects only the calling thread's side.
	 */
	public static void load() throws PssInternalException
	{
		getInstance();
	}
}
