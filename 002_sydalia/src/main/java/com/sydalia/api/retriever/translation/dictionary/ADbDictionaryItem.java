/*
 * Base for dictionary items that stores the physical name; subclasses add their own attributes.
 */
package com.sydalia.api.retriever.translation.dictionary;

public abstract class ADbDictionaryItem implements IDbDictionaryItem {
	private String m_physicalName;

	public String getPhysicalName() {
		return m_physicalName;
	}

	public void setPhysicalName(String physicalName) {
		this.m_physicalName = physicalName;
	}

}
