/*
 * Holds a set of update ids built from an EnhancedSet list string, from an XML element or from ids
 * passed directly. It writes them back out as that list string, as a quoted SQL IN list or as XML.
 */
package com.sydalia.infra.update.core;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

import org.jdom.Element;

public class UpdatesIds extends HashSet<UpdateId> {
	
	private static final String UPDATES = "updates";
	private static final String UPDATE = "update";

	public UpdatesIds(UpdateId... updateIds) {
		for (UpdateId updateId : updateIds) {
			add(updateId);
		}
	}

	public UpdatesIds(String list) throws PssInternalException {
		for (String niceString : EnhancedSet.fromNiceString(list)) {
			add(new UpdateId(niceString));
		}
	}
	
	public UpdatesIds(Element xml) throws PssInternalException {
		this(xml, UPDATES);
	}
	
	/**
	 * When the named child is missing, the set stays empty; otherwise the text of each child
	 * element, whatever its tag, becomes one id.
	 */
	public UpdatesIds(Element xml, String name) throws PssInternalException {
		Element updatesIdsXml = xml.getChild(name);
		if (updatesIdsXml == null)
			return;
		for (Object objectXml : updatesIdsXml.getChildren()) {
			Element updateIdXml = (Element)objectXml;
			add(new UpdateId(updateIdXml.getText()));
		}
	}
	
	public boolean contains(Update update) {
		return contains(update.getId());
	}
	
	public String toString() {
		EnhancedSet<UpdateId> strings = new EnhancedSet<UpdateId>(this);
		return strings.toNiceString();
	}
	
	/**
	 * Wraps the joined ids in single quotes with "', '" between them, so ids A and B come out as
	 * 'A', 'B', in the set's iteration order.
	 */
	public String getListForInSql() {
		EnhancedSet strings = new EnhancedSet(this);
		return new StringBuffer()
				.append("'").append(strings.toNiceString("', '")).append("'")
				.toString();
	}

	public Element toXml() throws PssInternalException {
		return toXml(UPDATES, UPDATE);
	}
	
	public Element toXml(String xmlParentName, String xmlName) throws PssInternalException {
		Element xml = new Element(xmlParentName);
		for (UpdateId updateId : this) {
			xml.addContent(updateId.toXml(xmlName));
		}
		return xml;
	}
	
	/**
	 * Does nothing when the old id is absent; if the new id is already present, the set simply
	 * shrinks by one.
	 */
	public void renameAll(UpdateId oldUpdateId, UpdateId newUpdateId) throws PssInternalException {
		if (!contains(oldUpdateId))
			return;
		remove(oldUpdateId);
		add(newUpdateId);
	}
	
	
}
