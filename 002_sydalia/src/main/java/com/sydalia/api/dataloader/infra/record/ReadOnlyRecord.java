package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

/**
 * Represents the read only functionality that a record needs.
 * 
 */
public interface ReadOnlyRecord extends Serializable, Persistentable
{
	/**
	 * Returns true if this record contains a value for the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return true if the field exists, false otherwise.
	 */
	public boolean containsField(String fieldName);

	/**
	 * Returns an iteration of the field names.
	 * 
	 * @return an iteration of the field names.
	 */
	public Enumeration<String> getFieldsName();

	/**
	 * Returns the record type of the record if exists.
	 * 
	 * @return the record type of the record if exists.
	 */
	public String getRecordType();

	/**
	 * Return the field index information for the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the field index information for the field with the given name.
	 */
	public FieldIndex getFieldIndex(String fieldName);

	/**
	 * Return the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the value of the field.
	 */
	public Object getFieldValue(String fieldName);

	/**
	 * Return the String value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the String value of the field.
	 */
	public String getStringValue(String fieldName);

	/**
	 * Return the long value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @return the long value of the field.
	 */
	public long getLongValue(String fieldName);

	/**
	 * Return the double value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the double value of the field.
	 */
	public double getDoubleValue(String fieldName);

	/**
	 * Returns the date value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the date value of the field.
	 */
	public Date getDateValue(String fieldName);

	/**
	 * Returns the date as long
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the date as long
	 */
	public long getDateValueAsLong(String fieldName);

	/**
	 * Returns the object value of the field.
	 * 
	 * @param fieldName
	 *            the field name.
	 *            
	 * @return the object value of the field.
	 */
	public Object getObjectValue(String fieldName);

	/**
	 * Returns the String value of the field given the field index information.
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return Returns the String value of the field given the field index information.
	 */
	public String getStringValue(FieldIndex fieldIndex);

	/**
	 * Returns the long value of the field given the field index information.
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return Returns the long value of the field given the field index information.
	 */
	public long getLongValue(FieldIndex fieldIndex);

	/**
	 * Returns the double value of the field given the field index information.
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return Returns the double value of the field given the field index information.
	 */
	public double getDoubleValue(FieldIndex fieldIndex);

	/**
	 * Returns the date value of the field given the field index informations.
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return Returns the date value of the field given the field index informations.
	 */
	public Date getDateValue(FieldIndex fieldIndex);

	/**
	 * Returns the date as long
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return the date as long
	 */
	public long getDateValueAsLong(FieldIndex fieldIndex);

	/**
	 * Returns the object value of the field given the field index informations.
	 * 
	 * @param fieldIndex
	 *            The field object.
	 *            
	 * @return Returns the object value of the field given the field index informations.
	 */
	public Object getObjectValue(FieldIndex fieldIndex);

	/**
	 * Return a clone of this record
	 * 
	 * @return a clone of this record
	 */
	public Object clone();

	/**
	 * Return a copy of this record
	 * 
	 * @return a copy of this record
	 */
	public Record getRecordCopy();

	/*
	 * @see Persistentable#setPersistent()
	 */
	public void setPersistent(Object catalog);

	/*
	 * @see Persistentable#isPersistent()
	 */
	public boolean isPersistent();

	/**
	 * compare field against field
	 * @param myIndex my field
	 * @param other another record
	 * @param otherIndex the other field
	 */
	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex);
}
