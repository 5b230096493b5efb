package com.sydalia.shared.util.sync.serialize;

import java.util.Collection;

/**
 * An object that tells ClassFactoryHelper its fields and attributes by name, so that it can be
 * written as xml and read back.
 */
public interface FieldsAccess {

	/**
	 * The names must be Strings, and this list must not be null. ClassFactoryHelper casts and
	 * iterates it directly.
	 */
	public Collection<?> getFieldNameList();

	public Object getFieldValue(String fieldName);

	public void setFieldValue(String fieldName, Object val);

	/**
	 * @return the names of the attributes, or null when there are none
	 */
	public Collection<?> getAttributeNameList();

	public Object getAttributeValue(String fieldName);

	/**
	 * Attributes travel as text, so this always gets the toString form of the value that was
	 * written.
	 */
	public void setAttributeValue(String fieldName, String val);
}
