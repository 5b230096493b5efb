package com.sydalia.shared.util.sync.serialize;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Vector;

/**
 * This class implements a simple version of FieldsAccess.
 * It uses reflections to get and set the fields in the actual class, without special properties.
 * Derived classes may override the virtual Vectors fields and attributes and put fixed lists
 * of names in them.
 * This class can be used as a model for similar classes.
 */
public class SimpleFieldsAccess implements FieldsAccess {

	protected transient Vector<String> fields = null;
	protected transient Vector<?> attributes = null;

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#getFieldNameList()
	 */
	public Collection<?> getFieldNameList() {
		// Built once from the public fields, inherited ones included, and then cached; a subclass
		// may preset fields to fix the list.
		if (fields == null) {
			Field[] myFields = this.getClass().getFields();
			fields = new Vector<String>(myFields.length);
			for (int idx = 0; idx < myFields.length; idx++) {
				fields.add(myFields[idx].getName());
			}
		}

		return fields;
	}

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#getFieldValue(java.lang.String)
	 */
	public Object getFieldValue(String fieldName) {
		Object retVal;
		Class<?> clazz;
		Field f;
		// Any failure, such as an unknown or non-public field, yields null, which cannot be told
		// apart from a null value.
		try {
			clazz = this.getClass();
			f = clazz.getField(fieldName);
			retVal = f.get(this);
		} catch (Exception e) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#setFieldValue(java.lang.String, java.lang.Object)
	 */
	public void setFieldValue(String fieldName, Object val) {
		Class<?> clazz;
		Field f;
		// All failures are silently ignored, leaving the field unchanged.
		try {
			clazz = this.getClass();
			f = clazz.getField(fieldName);
			// String values are parsed by the field's declared type name through ClassUtils; other
			// values are assigned as they are.
			if (val instanceof String) {
				setValue(f, (String) val);
			} else {
				setValue(f, val);
			}
		} catch (Exception e) { // NOSONAR ignore
		}
	}

	private final void setValue(Field f, String strVal) throws ClassNotFoundException, IllegalAccessException {
		f.set(this, ClassUtils.parsePrimitiveValue(f.getType().getName(), strVal));
	}

	private final void setValue(Field f, Object val) throws IllegalAccessException {
		f.set(this, val);
	}

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#getAttributeNameList()
	 */
	public Collection<?> getAttributeNameList() {
			// Null unless a subclass fills attributes.
			return attributes;
	}

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#getAttributeValue(java.lang.String)
	 */
	public Object getAttributeValue(String fieldName) {
		// Attributes are not supported here: reads return null and writes do nothing.
		return null;
	}

	/**
	 * @see com.sydalia.shared.util.sync.serialize.FieldsAccess#setAttributeValue(java.lang.String, java.lang.String)
	 */
	public void setAttributeValue(String fieldName, String val) {
	}

}
