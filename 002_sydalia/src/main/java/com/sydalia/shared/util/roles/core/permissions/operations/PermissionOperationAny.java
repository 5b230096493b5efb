/*
 * Wildcard operation "*" that equals every PermissionOperation and any string; its constant
 * hashCode keeps hash collections consistent with that equality.
 */
package com.sydalia.shared.util.roles.core.permissions.operations;

public class PermissionOperationAny extends PermissionOperation
{
	protected PermissionOperationAny()
	{
		super("*", "");
	}
	
	public boolean equals(Object object)
	{	
		return object instanceof PermissionOperation;
	}
	
	public boolean equals(String value)
	{
		return true;
	}

    @Override
    public int hashCode()
    {
        return 1; //all identical
    }
}
