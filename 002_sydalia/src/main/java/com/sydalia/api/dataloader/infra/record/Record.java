package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Semaphore;

import java.util.Collection;
import java.util.Date;

/**
 * Represents the concept of a record that is being processed by the engine.
 * 
 */
public interface Record extends Configurable, ReadOnlyRecord, Semaphore
{
	/*
	 * @see Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf);

	/**
	 * Creates a new Record of the implementing type.
	 * !!!THIS FUNCTION MUST BE DEFINED!!!
	 *
	 * @return a new record
	 */
	public Record createNew();

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setFieldValue(String fieldName, Object value);

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setStringValue(String fieldName, String value);

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setLongValue(String fieldName, long value);

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setDoubleValue(String fieldName, double value);

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setDateValue(String fieldName, Date value);

	/**
	 * Set the value of the field with the given name.
	 * 
	 * @param fieldName
	 *            the field name.
	 * @param value
	 *            the filed value.
	 */
	public void setObjectValue(String fieldName, Object value);

	/**
	 * Set the value of the field that is represent by the given FieldIndex
	 * 
	 * @param fieldIndex
	 *            the field's index .
	 * @param value
	 *            the field's value.
	 */
	public void setStringValue(FieldIndex fieldIndex, String value);

	/**
	 * Set the value of the field that is represent by the given FieldIndex
	 * 
	 * @param fieldIndex
	 *            the field's index .
	 * @param value
	 *            the field's value.
	 */
	public void setLongValue(FieldIndex fieldIndex, long value);

	/**
	 * Set the value of the field that is represent by the given FieldIndex
	 * 
	 * @param fieldIndex
	 *            the field's index .
	 * @param value
	 *            the field's value.
	 */
	public void setDoubleValue(FieldIndex fieldIndex, double value);

	/**
	 * Set the value of the field that is represent by the given FieldIndex
	 * 
	 * @param fieldIndex
	 *            the field's index .
	 * @param value
	 *            the field's value.
	 */
	public void setDateValue(FieldIndex fieldIndex, Date value);

	/**
	 * Set the value of the field that is represent by the given FieldIndex
	 * 
	 * @param fieldIndex
	 *            the field's index .
	 * @param value
	 *            the field's value.
	 */
	public void setObjectValue(FieldIndex fieldIndex, Object value);

	/**
	 * Merges the current record to the target dataRecord , using only the fields contained in the given Collection
	 * 
	 * @param fieldList
	 *            - contains the list of the field that will be merge
	 * @param dataRecord
	 *            the target record to merge the current record to.
	 */
	public void mergeTo(Collection<String> fieldList, Record dataRecord);

	/**
	 * Merges the current record to the target dataRecord , using only the fields contained in the given Collection
	 * and only the fields that has it's default values
	 * 
	 * @param fieldList
	 *            - contains the list of the field that will be merge
	 * @param dataRecord
	 *            the target record to merge the current record to.
	 * @param mergeEmptyFields
	 *            whether empty String values are merged as well
	 */
	public void mergeToDiffRecordWhenDefaultValue(Collection<String> fieldList, DefaultRecord dataRecord, boolean mergeEmptyFields);
}
