/*
 * Field getter for lists of plain strings: it returns the element itself and ignores the field
 * name.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.PssInternalException;

public class StringListFieldGetter implements EnhancedListFieldInterface
{

	public String getFieldValue(Object listElement, String fieldName)	throws PssInternalException
	{
		String result = (String)listElement;
		return result;
	}

}
