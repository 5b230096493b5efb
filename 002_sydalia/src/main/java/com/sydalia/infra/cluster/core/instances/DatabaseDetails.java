/*
 * Holds one database's id and name for cluster listings. It renders them as a localized
 * "name(ID:id)" text and as an XML row. Equality, hashing and ordering all use both fields, so the
 * three stay consistent.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

public class DatabaseDetails implements Comparable {
	private String m_id;
	private String m_name;
	
	public DatabaseDetails(String id, String name) {
		m_id = id;
		m_name = name;
	}

	public String getText(UiLanguage language) throws PssInternalException {
		UiMessage uiMessage = new UiMessage(17912, "name(ID:id)");
		uiMessage.setParameter("id", m_id);
		uiMessage.setParameter("name", m_name);
		return uiMessage.getText(language, false);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Casts without checking, so a non-DatabaseDetails argument throws ClassCastException, and
		// null fails inside the typed equals.
		return equals((DatabaseDetails) obj);
	}
	
	public boolean equals(DatabaseDetails dbDetails) {
		if (m_id.equals(dbDetails.m_id) && m_name.equals(dbDetails.m_name)) {
			return true;
		}

		return false;
	}
	
	/**
	 * The key is the name, a space, then the id; for example, name "orcl" and id "7" give "orcl
	 * 7". Sorting therefore orders by name before id.
	 */
	private String getKey() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_name);
		sb.append(" ");
		sb.append(m_id);
		return sb.toString();
		
	}
	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
	public int compareTo(DatabaseDetails otherDb) {
		return getKey().compareTo(otherDb.getKey());
	}

	public Element toXml(UiLanguage language) throws PssInternalException {
		Element databaseElement = new Element("row");
		
		Element idElement = new Element("id");
		idElement.setText(m_id);
		
		Element nameElement = new Element("name");
		nameElement.setText(m_name);
		
		Element descriptionElement = new Element("description");
		descriptionElement.setText(getText(language));
		
		databaseElement.addContent(idElement);
		databaseElement.addContent(nameElement);
		databaseElement.addContent(descriptionElement);
		
		return databaseElement;
	}
	
	/**
	 * The raw Comparable entry point, which casts and delegates to the typed compareTo.
	 */
	public int compareTo(Object other) {
		return compareTo((DatabaseDetails) other);
	}
	
}
