/*
 * Builds, once per JVM, a static table that maps each other-protocol-type code to its implementing
 * class, then serves instances from it by name or as a full list. The first constructor call fills
 * the shared table with the plain other type and the Citrix type. Later constructors find it
 * non-null and reuse it, so getByName and getAllTypes only work after at least one constructor has
 * run.
 */
package com.sydalia.insight.setup.components.types.protocoltype;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

import java.util.LinkedList;

/**
 * factory for other protocol type classes
 */
public class FactoryOtherProtocolType
{
	private static ClassesTable<OtherProtocolType> m_protocolTypes = null;
	private static Class otherProtocolTypeOtherClass;
	private static Class otherProtocolTypeCitrixClass;
	
	public FactoryOtherProtocolType()
	{
		if(m_protocolTypes == null)
		{
			ClassesTable<OtherProtocolType> protocolTypes = new ClassesTable<OtherProtocolType>();
			// Taking the component type of a zero-length array yields
			// OtherProtocolTypeOther.class; a class already cached in the static field is reused
			// instead.
			Class otherClass = (otherProtocolTypeOtherClass != null)?otherProtocolTypeOtherClass:new OtherProtocolTypeOther[0].getClass().getComponentType();

			otherProtocolTypeOtherClass = otherClass;
			
			protocolTypes.addClassHandler(new OtherProtocolTypeOther().getCode(), otherClass);
			Class citrixClass = (otherProtocolTypeCitrixClass != null)?otherProtocolTypeCitrixClass:new OtherProtocolTypeCitrix[0].getClass().getComponentType();
			otherProtocolTypeCitrixClass = citrixClass;
			protocolTypes.addClassHandler(new OtherProtocolTypeCitrix().getCode(), citrixClass);
			
			m_protocolTypes = protocolTypes;
		}
	}
	
	public OtherProtocolType getByName(String name) throws PssInternalException
	{
		try
		{
			return m_protocolTypes.getClassInstance(name, true);
		}
		catch (InfraException ex)
		{
			throw new InfraException(ex, "failed creating other protocol type ");
		}
	}
	
	public LinkedList<OtherProtocolType> getAllTypes() throws PssInternalException
	{
		LinkedList<OtherProtocolType> types = new LinkedList<OtherProtocolType>();
		
		for (OtherProtocolType protocolType : m_protocolTypes.getAllHandlers())
		{
			types.add(protocolType);
		}
		
		return types;
	}

}
