/*
 * Identifies a dictionary record by table name and logical name. equals, compareTo and hashCode
 * all use both fields, with the table name first.
 */
package com.sydalia.api.retriever.translation.dictionary.pw;

import com.sydalia.api.retriever.translation.dictionary.ADbDictionaryKey;

public class PWDictionaryKey extends ADbDictionaryKey {

	private String m_logicalName = null;
	private String m_tableName = null;

	public PWDictionaryKey ()
	{}
	
	public PWDictionaryKey (String logicalName, String tableName) {
		m_logicalName = logicalName;
		m_tableName = tableName;
	}
	
	public void setLogicalName(String logicalName) {
		this.m_logicalName = logicalName;
	}

	public void setTableName(String tableName) {
		this.m_tableName = tableName;
	}
	
	public String getLogicalName() {
		return m_logicalName;
	}

	public String getTableName() {
		return m_tableName;
	}
	
	public boolean equals(Object comparisonObject) {
		
		if (!(comparisonObject instanceof PWDictionaryKey)) {
			return false;
		}
		PWDictionaryKey comparisonIdentifierKey = (PWDictionaryKey) comparisonObject;
		// Both fields must be set; a key made with the no-arg constructor and never filled throws
		// NullPointerException here.
		boolean rc = this.m_tableName.equals(comparisonIdentifierKey.m_tableName) &&
		             this.m_logicalName.equals(comparisonIdentifierKey.m_logicalName);
		return rc;
	}
	
	// comparisonObject must be a PWDictionaryKey; otherwise a ClassCastException is thrown.
	public int compareTo (Object comparisonObject) {
		PWDictionaryKey comparisonIdentifierKey = (PWDictionaryKey) comparisonObject;
		// Keys are ordered by table name, then by logical name; for example (A, z) comes before
		// (B, a).
		int rc = this.m_tableName.compareTo(comparisonIdentifierKey.m_tableName);
		if (rc == 0) {
			rc = m_logicalName.compareTo(comparisonIdentifierKey.m_logicalName);
		}
		return rc;
	}
	
	public int hashCode() {
		// Joining the two fields with a space gives equal keys equal hashes.
		return (m_tableName + " " + m_logicalName).hashCode();
	}
	
}
