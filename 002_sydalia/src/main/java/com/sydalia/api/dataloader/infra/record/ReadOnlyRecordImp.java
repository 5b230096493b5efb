package com.sydalia.api.dataloader.infra.record;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * The ReadOnlyRecordImp implements ReadOnlyRecord interface and contains another Record, so it does
 * what the underline record does.
 * 
 */
public class ReadOnlyRecordImp implements ReadOnlyRecord
{
    private static final long serialVersionUID = 2934058537149356820L;
	/** the inner record */
	protected ReadOnlyRecord innerRecord;

	/**
	 * Constructor
	 * 
	 * @param aRecord
	 *            The underline record.
	 */
	public ReadOnlyRecordImp(ReadOnlyRecord aRecord)
	{
		innerRecord = aRecord;
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#containsField(java.lang.String)
	 */
	public boolean containsField(String fieldName)
	{
		return innerRecord.containsField(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getFieldsName()
	 */
	public Enumeration<String> getFieldsName()
	{
		return innerRecord.getFieldsName();
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getFieldIndex(java.lang.String)
	 */
	public FieldIndex getFieldIndex(String fieldName)
	{
		return innerRecord.getFieldIndex(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getFieldValue(java.lang.String)
	 */
	public Object getFieldValue(String fieldName)
	{
		return innerRecord.getFieldValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getStringValue(java.lang.String)
	 */
	public String getStringValue(String fieldName)
	{
		return innerRecord.getStringValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getLongValue(java.lang.String)
	 */
	public long getLongValue(String fieldName)
	{
		return innerRecord.getLongValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDoubleValue(java.lang.String)
	 */
	public double getDoubleValue(String fieldName)
	{
		return innerRecord.getDoubleValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getObjectValue(java.lang.String)
	 */
	public Object getObjectValue(String fieldName)
	{
		return innerRecord.getObjectValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDateValue(java.lang.String)
	 */
	public Date getDateValue(String fieldName)
	{
		return innerRecord.getDateValue(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDateValueAsLong(java.lang.String)
	 */
	public long getDateValueAsLong(String fieldName)
	{
		return innerRecord.getDateValueAsLong(fieldName);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getStringValue(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public String getStringValue(FieldIndex fieldIndex)
	{
		return innerRecord.getStringValue(fieldIndex);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getLongValue(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public long getLongValue(FieldIndex fieldIndex)
	{
		return innerRecord.getLongValue(fieldIndex);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDoubleValue(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public double getDoubleValue(FieldIndex fieldIndex)
	{
		return innerRecord.getDoubleValue(fieldIndex);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDateValue(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public Date getDateValue(FieldIndex fieldIndex)
	{
		return innerRecord.getDateValue(fieldIndex);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getDateValueAsLong(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public long getDateValueAsLong(FieldIndex fieldIndex)
	{
		return innerRecord.getDateValueAsLong(fieldIndex);
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getObjectValue(com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public Object getObjectValue(FieldIndex fieldIndex)
	{
		return innerRecord.getObjectValue(fieldIndex);
	}

	/**
	 * This record is not cloned; a caller that wants a copy of the record should use the
	 * getRecordCopy() method
	 *
	 * @return a reference to this
	 */
	public Object clone()
	{
		// Returns the same instance, so callers of clone() share this wrapper and its inner
		// record.
		return this;
	}

	/**
	 * Return a copy of this record
	 * 
	 * @return a copy of this record
	 */
	public Record getRecordCopy()
	{
		// The copy comes from the inner record and is a modifiable Record, not a read-only
		// wrapper.
		return innerRecord.getRecordCopy();
	}

	/**
	 * String representation
	 * 
	 * @return return string representation of the underlining record.
	 */
    public String toString() 
    {
        return innerRecord.toString();
    }


	/*
	 * @see Persistentable#setPersistent()
	 */
	public void setPersistent(Object obj)
	{
		// Copies the catalog of the given record into the inner record; any other kind of object
		// is ignored. For a wrapper, its inner record must be a DefaultRecord or the cast throws
		// ClassCastException.
		if (obj instanceof ReadOnlyRecordImp)
			setCatalog(((DefaultRecord) ((ReadOnlyRecordImp) obj).innerRecord).catalog);
		else if (obj instanceof DefaultRecord)
			setCatalog(((DefaultRecord) obj).catalog);
	}

	/*
	 * @see Persistentable#isPersistent()
	 */
	public boolean isPersistent()
	{
		return innerRecord.isPersistent();
	}
	
	/**
	 * helper method
	 * @param catalog
	 */
	protected void setCatalog(Catalog catalog)
	{
		// Inner records that are not DefaultRecord keep their catalog unchanged.
		if (innerRecord instanceof DefaultRecord)
			((DefaultRecord) innerRecord).catalog = catalog;
	}

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#compareFieldTo(com.sydalia.api.dataloader.infra.record.FieldIndex, com.sydalia.api.dataloader.infra.record.ReadOnlyRecord, com.sydalia.api.dataloader.infra.record.FieldIndex)
	 */
	public int compareFieldTo(FieldIndex myIndex, ReadOnlyRecord other, FieldIndex otherIndex)
	{
		return innerRecord.compareFieldTo(myIndex, other, otherIndex);
	}
	/*
	 *  custom serialization
	 */
	private void writeObject( ObjectOutputStream out ) throws IOException {
	    // Written unshared so the inner record is not written as a back-reference to an earlier
	    // occurrence in the same stream.
	    out.writeUnshared(innerRecord);
	}
	
	/*
	 * custom deserialization
	 */
	 private void readObject( ObjectInputStream in )
	     throws IOException, ClassNotFoundException {
		 // Only the inner record is serialized, so this is all the state to restore.
		 innerRecord = (ReadOnlyRecord) in.readObject();
	 }

	/*
	 * @see com.sydalia.api.dataloader.infra.record.ReadOnlyRecord#getRecordType()
	 */
	public String getRecordType()
	{
		return innerRecord.getRecordType();
	}
}
