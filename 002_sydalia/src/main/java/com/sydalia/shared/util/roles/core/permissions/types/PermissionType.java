/*
 * Models one permission type, built from a value or an XML element, carrying no data beyond the
 * base component. loadToDb looks the type up by value in the database, inserts a row when none
 * exists, and returns the row id as a string. getDbPermissionType calls syncToDb before loading
 * the row by m_dbId.
 */
package com.sydalia.shared.util.roles.core.permissions.types;

import com.sydalia.infra.db.DbPermissionType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.PermissionAbstractComponent;

import org.jdom.Element;

public class PermissionType extends PermissionAbstractComponent
{
/*	type				comment					content				values
 *	types				xml file name			permission types	element name attribute values
 *	string				string id				description
 */
	
	public PermissionType(String name, String permissionTypeUiResourceIdSuffix)
	{
		super(name, permissionTypeUiResourceIdSuffix);
	}

	public PermissionType(String name)
	{
		super(name);
	}
	
	public PermissionType(Element definition, String source)
	{
		super(definition, source);
	}

	@Override
	protected String getUiResourcesPrefix()
	{
		return "PERMISSION_TYPE_";
	}
	
	/**
	 * Left empty because a permission type has no extra sets to merge.
	 */
	@Override
	protected void copyAdditionalData(PermissionAbstractComponent other) throws PssInternalException
	{
	}
	
	@Override
	protected String loadToDb() throws PssInternalException
	{
		DbPermissionType dbPermissionType = DbPermissionType.loadByName(m_value, false);
		if(dbPermissionType == null)
		{
			dbPermissionType = new DbPermissionType(m_value);
			dbPermissionType.add();
		}
		
		return Integer.toString(dbPermissionType.getId());
	}
	
	public DbPermissionType getDbPermissionType() throws PssInternalException
	{
		syncToDb();
		return DbPermissionType.loadById(m_dbId, true);
	}
}
