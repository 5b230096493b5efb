/*
 * Describes one record header made of table, entity id, timeslice, type and smart-link file name.
 * It is built either by reading five fields from a SeperatedFieldsInputStream or from explicit
 * values. print writes the fields in the same order the stream constructor reads them, each
 * followed by "$LF$\n". Equality and hashing use a key string of table, entity id, timeslice and
 * file name only.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.SeperatedFieldsInputStream;
import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsUnitStream;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class StsEntryProperties  {

	private String m_tableName;	
	private int m_entityId;
	private long m_timeslice;
	private StsEntryPropertiesType m_type;
	private String m_smartLinkFileName;
	
	private String m_key;
	
	public StsEntryProperties(SeperatedFieldsInputStream fields) throws PssInternalException {
		//[0] EntityId
		//[1] TableName
		//[2] Timeslice
		//[3] Type
		//[4] SmartLinkFileName
		
		m_entityId = fields.getNextFieldAsInt(true);
		m_tableName = fields.getNextField(true);
		m_timeslice = fields.getNextFieldAsLong(true);
		// valueOf throws IllegalArgumentException if the field does not name an
		// StsEntryPropertiesType constant.
		m_type = StsEntryPropertiesType.valueOf(fields.getNextField(true));
		m_smartLinkFileName = fields.getNextField(true);
		
		initKey();
	}
	
	public StsEntryProperties(String tableName, int instanceId, long timeslice, StsEntryPropertiesType type, String smartLinkFileName) throws InfraException {
		super();
		m_tableName = tableName;
		m_entityId = instanceId;
		// Rejects values below the bound; a seconds value such as 1000000000 falls far below it
		// and is refused.
		if (timeslice < 946684800000l) throw(new InfraException(null, "timelice "+timeslice+" too old, make sure you are not using seconds instead of milliseconds"));
		m_timeslice = timeslice;
		m_type = type;
		
		// The literal "NULL" replaces a null name, so for this constructor the key and the printed
		// header show "NULL" rather than null.
		if (smartLinkFileName==null) smartLinkFileName = "NULL";
		
		m_smartLinkFileName = smartLinkFileName;

		
		initKey();
	}
	
	private void initKey()
	{
		 // Type is not part of the key, so two entries that differ only in type are equal and hash
		 // alike.
		 m_key = m_tableName + " " + m_entityId + " " + m_timeslice + " " + m_smartLinkFileName;
		
	}

	public void print(StsUnitStream unitStream) {
		String toPrint = 
			m_entityId + "$LF$\n" +
			m_tableName + "$LF$\n" + 
			m_timeslice + "$LF$\n" +
			m_type + "$LF$\n" + 
			m_smartLinkFileName + "$LF$\n";
		unitStream.printHeader(toPrint);
		
	}

	/**
	 * @return the m_tableName
	 */
	public String getTableName() {
		return m_tableName;
	}

	/**
	 * @return the m_entityId
	 */
	public int getEntityId() {
		return m_entityId;
	}


	/**
	 * @return the m_type
	 */
	public StsEntryPropertiesType getType() {
		return m_type;
	}

	/**
	 * @return the m_timeslice
	 */
	public long getTimeslice() {
		return m_timeslice;
	}

	/**
	 * @return the m_smartLinkFileName
	 */
	public String getSmartLinkFileName() {
		return m_smartLinkFileName;
	}
	
	public String toString()
	{
		return m_key;
	}

	public boolean equals(Object other)
	{
		// Compares against the other object's toString, so any object whose string equals this key
		// counts as equal.
		return toString().equals(other.toString());
	}
	
	public int hashCode()
	{
		return toString().hashCode();
	}
}
