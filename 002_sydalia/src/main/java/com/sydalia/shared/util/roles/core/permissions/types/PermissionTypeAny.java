/*
 * Wildcard type "*" that equals every PermissionType, with a constant hash code to match that
 * equality.
 */
package com.sydalia.shared.util.roles.core.permissions.types;

public class PermissionTypeAny extends PermissionType
{
	protected PermissionTypeAny()
	{
		super("*", "");
	}
	
	@Override
	public boolean equals(Object object)
	{	
		return object instanceof PermissionType;
	}
	
	@Override
	public int hashCode()
	{
		return 1; //all identical
	}
}
