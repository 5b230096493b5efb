/*
 * Models one permission operation, built from a bare value or from an XML definition whose
 * optional "dependencies" and "association" children fill two name sets. The association set
 * drives isAssociatedWith and the type filter in PermissionOperations. The dependency set drives
 * getDependencies, hasDependencies and isDependant. FULL_CONTROL is treated as depending on, and
 * containing, every operation.
 */
package com.sydalia.shared.util.roles.core.permissions.operations;

import com.sydalia.infra.db.DbPermissionOperation;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class PermissionOperation extends PermissionAbstractComponent
{
/*	type				comment					content						values
 *	operations			xml file name			operations list				elements:
 *																				  name
 *																				  dependencies/association - optional elements.
 *																														   Each one of them contains children with a name attribute.
 *	string				string id				description
 */
	protected HashSet<String> m_associatedPermissionTypes;
	/**
	 * Holds the names of operations this one depends on, stored after EnhancedString.upper; being
	 * a HashSet, duplicates collapse and iteration order is not the XML order.
	 */
	protected HashSet<String> m_operationDependencies;

	public PermissionOperation(String value)
	{
		super(value);
		init();
	}
	
	public PermissionOperation(String value, String permissionOperationUiResourceIdSuffix)
	{
		super(value, permissionOperationUiResourceIdSuffix);
		init();
	}
	
	public PermissionOperation(Element definition, String source)
	{
		super(definition, source);
		init(definition);
	}
	
	/**
	 * The value-only constructors come here, leaving both sets empty, so such an operation is
	 * associated with every type and lists no dependencies.
	 */
	private void init()
	{
		init(null);
	}
	
	private void init(Element definition)
	{
		m_associatedPermissionTypes = new HashSet<String>();
		m_operationDependencies = new HashSet<String>();
		
		if(definition == null)
		{
			return;
		}
		
		init(definition, "dependencies", m_operationDependencies);
		init(definition, "association", m_associatedPermissionTypes);
	}
	
	private void init(Element operationDefinitionsElement, String definitionType, HashSet<String> operationDefinitions)
	{
		Element operationDefinition = operationDefinitionsElement.getChild(definitionType);
		if(operationDefinition == null)
		{
			return;
		}
		
		for(Object obj : operationDefinition.getChildren())
		{
			String name = ((Element) obj).getAttributeValue("name");
			// Children without a name attribute are skipped rather than stored as null.
			if(name != null)
			{
				operationDefinitions.add(EnhancedString.upper(name));
			}
		}
	}
	
	public boolean isAssociatedWith(PermissionType permissionType)
	{
		// An empty association set means no restriction, so the operation matches every permission
		// type.
		if(m_associatedPermissionTypes.isEmpty())
		{
			return true;
		}
		
		return m_associatedPermissionTypes.contains(permissionType.getValue());
	}
	
	/**
	 * Each stored name is resolved through the mandatory lookup, so a single unknown dependency
	 * name makes the whole call throw an InfraException.
	 */
	public LinkedList<PermissionOperation> getDependencies() throws PssInternalException
	{
		LinkedList<PermissionOperation> dependencies = new LinkedList<PermissionOperation>();
		for(String operationName : m_operationDependencies)
		{
			PermissionOperation operation = PermissionOperations.getOperationByValue(operationName);
			dependencies.add(operation);
		}
		
		return dependencies;
	}
	
	public boolean hasDependencies()
	{
		// FULL_CONTROL counts as having dependencies even with an empty set, in line with
		// isDependant.
		return !m_operationDependencies.isEmpty() || PermissionOperations.FULL_CONTROL.equals(this);
	}

	@Override
	protected String getUiResourcesPrefix()
	{
		return "PERMISSION_OPERATION_";
	}
	
	@Override
	protected String loadToDb() throws PssInternalException
	{
		// The false flag lets loadByName return null, which is handled by inserting a new row.
		DbPermissionOperation dbPermissionOperation = DbPermissionOperation.loadByName(m_value, false);
		if(dbPermissionOperation == null)
		{
			dbPermissionOperation = new DbPermissionOperation(m_value);
			dbPermissionOperation.add();
		}
		
		return Integer.toString(dbPermissionOperation.getId());
	}
	
	public DbPermissionOperation getDbPermissionOperation() throws PssInternalException
	{
		syncToDb();
		return DbPermissionOperation.loadById(m_dbId, true);
	}

	public boolean isDependant(PermissionOperation operation)
	{
		if(PermissionOperations.FULL_CONTROL.equals(this))
		{
			return true;
		}
		
		for(String operationName : m_operationDependencies)
		{
			if(operation.getValue().equals(EnhancedString.upper(operationName)))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void copyAdditionalData(PermissionAbstractComponent other) throws PssInternalException
	{
		// Other component kinds are ignored; this operation's sets only grow, as a union with the
		// other's.
		if(other instanceof PermissionOperation)
		{
			m_associatedPermissionTypes.addAll(((PermissionOperation)other).m_associatedPermissionTypes);
			m_operationDependencies.addAll(((PermissionOperation)other).m_operationDependencies);
		}
	}

	public boolean contains(PermissionOperation other)
	{
		if(PermissionOperations.FULL_CONTROL.equals(this))
		{
			return true;
		}
		
		// When other is PermissionOperations.ANY, its equals answers true for any operation, so
		// contains(ANY) is true for every operation.
		if(other.equals(this))
		{
			return true;
		}
		
		return false;
	}
}
