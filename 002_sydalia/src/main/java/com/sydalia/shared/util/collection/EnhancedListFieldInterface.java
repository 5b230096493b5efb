package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gives the text of a named field of a list element, so that lists can be sorted and filtered by
 * field.
 */
public interface EnhancedListFieldInterface
{
	/**
	 * The text of the named field of the element, which sorting and filtering compare.
	 */
	public String getFieldValue(Object listElement, String fieldName) throws PssInternalException;
}
