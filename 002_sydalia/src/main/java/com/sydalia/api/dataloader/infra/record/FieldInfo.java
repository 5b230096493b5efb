package com.sydalia.api.dataloader.infra.record;

/**
 * The Field info implements Field index and just adds the type of the field to the Field index
 * structure.
 * 
 */
public class FieldInfo implements FieldIndex
{
	/** the field index */
	protected int index;

	/** the field type */
	protected int type;

	/**
	 * Constructor
	 * 
	 * @param theType
	 *            the field's type
	 * @param theIndex
	 *            the field's index in its array
	 */
	public FieldInfo(int theType, int theIndex)
	{
		index = theIndex;
		type = theType;
	}

	/**
	 * Returns the field index in the array
	 * 
	 * @return Returns the field index in the array
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Returns the field type
	 * 
	 * @return Returns the field type
	 */
	public int getType()
	{
		return type;
	}

	/*
	 * @see  java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof FieldInfo)
		{
			FieldInfo fi = (FieldInfo) obj;
			// Two FieldInfo objects are equal when both index and type match, so the same index
			// under different types stays distinct.
			return this == fi || index == fi.index && type == fi.type;
		}
		
		return false;
	}

	/*
	 * @see  java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// Hashes the text "index type", e.g. index 3, type 2 hashes "3 2", so equal objects always
		// get equal hash codes.
		return new StringBuffer().append(index).append(" ").append(type).toString().hashCode();
	}
}
