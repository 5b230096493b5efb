/*
 * encode and decode each start one recursive walk, encodeObject or decodeObject, and any exception
 * inside it is rethrown as an InfraException. The walks agree on the element names held in the
 * constants below: the name tells the kind of node and the class attribute tells which class to
 * rebuild. Each kind that encodeObject writes has one branch in decodeObject that reads it. The
 * convert flag only changes how map values are written.
 */
package com.sydalia.shared.util.sync.serialize;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Writes an object as xml and reads it back, so that sync messages can travel as xml. Values
 * (numbers, strings, dates) are written as text with their class; arrays, collections and maps
 * with their items; a FieldsAccess object with its attributes and fields; any other object with
 * its public fields. Objects are read back through their no argument constructors.
 */
public class ClassFactoryHelper {
	/**
	 * decodeObject picks its branch by these exact names, so a change to any of them must be made
	 * on both the writing and the reading side.
	 */
	private static final String NULL = "null";
	private static final String VALUE = "value";
	private static final String ARRAY = "array";
	private static final String COLLECTION = "collection";
	private static final String MAP = "map";
	private static final String ENTRY = "entry";
	private static final String OBJECT = "object";
	private static final String FIELD = "field";
	private static final String CLASS = "class";
	private static final String NAME = "name";

	/**
	 * @param convert write the values held in maps, such as the fields of a data row, as plain
	 * strings for a receiver that converts them to its own types; dates are then written in their
	 * JDBC escape form. Other values keep their classes.
	 */
	public static Element encode(Object object, boolean convert) throws PssInternalException {
		try {
			return encodeObject(object, convert, false);
		} catch (Exception e) {
			// A null object gets its class written as null in the message.
			throw new InfraException(e, "error encoding " + (object == null ? null : object.getClass().getName()));
		}
	}

	/**
	 * @param convert as given to encode; values come back with the classes they were written
	 * with, so reading does not depend on it
	 */
	public static Object decode(Element element, boolean convert) throws PssInternalException {
		try {
			return decodeObject(element);
		} catch (Exception e) {
			// The message names the top element, not the nested one that failed; the cause holds
			// the detail.
			throw new InfraException(e, "error decoding " + element.getName() + " " + element.getAttributeValue(CLASS));
		}
	}

	/**
	 * asString is true only for a map value when convert is set, and only value classes use it.
	 * For example, an Integer 5 is then written with class java.lang.String and text 5.
	 */
	private static Element encodeObject(Object object, boolean convert, boolean asString) throws Exception {
		if (object == null) {
			return new Element(NULL);
		}
		Class<?> clazz = object.getClass();
		String className = ClassUtils.getClassName(clazz);
		if (ClassUtils.isPrimitiveClass(className)) {
			if (asString) {
				return new Element(VALUE).setAttribute(CLASS, String.class.getName()).setText(object.toString());
			}
			// A Date or a subclass of it is written as its millisecond count, so one second past
			// the epoch becomes the text 1000. Other values use toString.
			String text = object instanceof Date ? Long.toString(((Date) object).getTime()) : object.toString();
			return new Element(VALUE).setAttribute(CLASS, className).setText(text);
		}
		if (clazz.isArray()) {
			// A null item becomes a null element, so positions hold. decodeObject takes the item
			// class and the number of dimensions from the class name, and the length from the
			// child count.
			Element result = new Element(ARRAY).setAttribute(CLASS, className);
			for (int i = 0; i < Array.getLength(object); i++) {
				result.addContent(encodeObject(Array.get(object, i), convert, false));
			}
			return result;
		}
		if (object instanceof Collection) {
			Element result = new Element(COLLECTION).setAttribute(CLASS, className);
			for (Object item : (Collection<?>) object) {
				result.addContent(encodeObject(item, convert, false));
			}
			return result;
		}
		if (object instanceof Map) {
			Element result = new Element(MAP).setAttribute(CLASS, className);
			// Each entry element has exactly two children, the key and then the value.
			// decodeObject reads them at positions 0 and 1, so these two calls must stay in this
			// order.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				Element entryXml = new Element(ENTRY);
				entryXml.addContent(encodeObject(entry.getKey(), convert, false));
				entryXml.addContent(encodeObject(entry.getValue(), convert, convert));
				result.addContent(entryXml);
			}
			return result;
		}
		Element result = new Element(OBJECT).setAttribute(CLASS, className);
		if (object instanceof FieldsAccess) {
			FieldsAccess fieldsAccess = (FieldsAccess) object;
			if (fieldsAccess.getAttributeNameList() != null) {
				for (Object name : fieldsAccess.getAttributeNameList()) {
					Object value = fieldsAccess.getAttributeValue((String) name);
					if (value != null) {
						// An attribute must not be named class, because that name holds the
						// object's class.
						result.setAttribute((String) name, value.toString());
					}
				}
			}
			// This list is iterated without a null check, unlike the attribute list.
			for (Object name : fieldsAccess.getFieldNameList()) {
				result.addContent(encodeField((String) name, fieldsAccess.getFieldValue((String) name), convert));
			}
			return result;
		}
		// getFields returns public fields, including inherited ones. isDataField then drops the
		// static, transient and final ones, so only the remaining fields are written.
		for (Field field : clazz.getFields()) {
			if (isDataField(field)) {
				result.addContent(encodeField(field.getName(), field.get(object), convert));
			}
		}
		return result;
	}

	/**
	 * Final fields are left out because decodeObject writes each field back with Field.set, which
	 * cannot set a final field without extra access.
	 */
	private static boolean isDataField(Field field) {
		int modifiers = field.getModifiers();
		return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers);
	}

	private static Element encodeField(String name, Object value, boolean convert) throws Exception {
		return new Element(FIELD).setAttribute(NAME, name).addContent(encodeObject(value, convert, false));
	}

	/**
	 * A field element holds exactly one child, as encodeField writes it.
	 */
	private static Element getOnlyChild(Element element) {
		return (Element) element.getChildren().get(0);
	}

	private static Object decodeObject(Element element) throws Exception {
		String kind = element.getName();
		if (kind.equals(NULL)) {
			return null;
		}
		String className = element.getAttributeValue(CLASS);
		if (kind.equals(VALUE)) {
			return ClassUtils.parsePrimitiveValue(ClassUtils.getParserClassName(className), element.getText());
		}
		if (kind.equals(ARRAY)) {
			int dimensions = ClassUtils.getArrayDimensions(className);
			String itemClassName = ClassUtils.getArrayItemClassName(className, dimensions);
			Object array = ClassUtils.createArray(itemClassName, dimensions, element.getChildren().size());
			int i = 0;
			for (Object child : element.getChildren()) {
				Array.set(array, i++, decodeObject((Element) child));
			}
			return array;
		}
		// Collections, maps and plain objects are all created here before their branch runs, so
		// each recorded class needs a public no-argument constructor.
		Object object = ClassUtils.getClass(className).newInstance();
		if (kind.equals(COLLECTION)) {
			@SuppressWarnings("unchecked")
			Collection<Object> collection = (Collection<Object>) object;
			for (Object child : element.getChildren()) {
				collection.add(decodeObject((Element) child));
			}
			return collection;
		}
		if (kind.equals(MAP)) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) object;
			for (Object entry : element.getChildren(ENTRY)) {
				Element key = (Element) ((Element) entry).getChildren().get(0);
				Element value = (Element) ((Element) entry).getChildren().get(1);
				map.put(decodeObject(key), decodeObject(value));
			}
			return map;
		}
		if (object instanceof FieldsAccess) {
			FieldsAccess fieldsAccess = (FieldsAccess) object;
			// Every attribute except class is handed back as a string, whatever class the value
			// had when it was written.
			for (Object attribute : element.getAttributes()) {
				Attribute xmlAttribute = (Attribute) attribute;
				if (!xmlAttribute.getName().equals(CLASS)) {
					fieldsAccess.setAttributeValue(xmlAttribute.getName(), xmlAttribute.getValue());
				}
			}
			for (Object field : element.getChildren(FIELD)) {
				Element fieldXml = (Element) field;
				fieldsAccess.setFieldValue(fieldXml.getAttributeValue(NAME), decodeObject(getOnlyChild(fieldXml)));
			}
			return object;
		}
		for (Iterator<?> fields = element.getChildren(FIELD).iterator(); fields.hasNext();) {
			Element fieldXml = (Element) fields.next();
			// Only a public field is found here. A field name with no such field throws, and
			// decode wraps that exception.
			Field field = object.getClass().getField(fieldXml.getAttributeValue(NAME));
			field.set(object, decodeObject(getOnlyChild(fieldXml)));
		}
		return object;
	}
}
