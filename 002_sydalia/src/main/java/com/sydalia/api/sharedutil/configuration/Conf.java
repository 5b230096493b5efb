package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A node of a configuration tree, read from an XML element. A value is looked up first as an
 * attribute of the element and then as the text of a child element of that name. The whole tree
 * shares the signature of its source, from which RefreshableConf reloads it, and a context map in
 * which InstanceFactory keeps the instances global to that tree.
 */
public class Conf {

	protected Element m_elem;
	/** Describes the source of the tree (e.g. the XML file), or null when it can't be reloaded. */
	protected Element confSignature;
	/**
	 * This is the content hash that isChanged compares with. It is 0 for nodes built from another
	 * node.
	 */
	private final int m_oldHash;
	/**
	 * The same map is shared by reference by every node of the tree. It is null until setContext
	 * is called on a tree loaded from a signature.
	 */
	private Map<Object, Configurable> m_context;

	public Conf(Element signature) {
		// With oldHash 0, isChanged is true unless the content itself hashes to 0.
		this(signature, 0);
	}

	/**
	 * Reloads the tree from its signature; isChanged tells whether its content differs from the
	 * one that hashed to oldHash.
	 */
	public Conf(Element signature, int oldHash) {
		confSignature = signature;
		// load throws ConfigurationException on failure, so a constructed Conf always has an
		// element.
		m_elem = load(signature);
		m_oldHash = oldHash;
	}

	/** A copy of other: the same node of the same tree. */
	public Conf(Conf other) {
		// The copy shares the other node's context map rather than copying it.
		this(other.m_elem, other.confSignature, other.m_context);
	}

	protected Conf(Element elem, Element signature, Map<Object, Configurable> context) {
		m_elem = elem;
		confSignature = signature;
		m_context = context;
		m_oldHash = 0;
	}

	private static Element load(Element signature) {
		// The element name alone selects the registry. Any other signature is read as a file.
		if (ConfFactory.I3_REGISTRY_SIGNATURE.equals(signature.getName())) {
			String path = signature.getAttributeValue(ConfFactory.PATH);
			try {
				return QuickRegistry.getTree(path);
			}
			catch (PssInternalException e) {
				throw new ConfigurationException("unable to read registry configuration " + path, e);
			}
		}
		String fileName = signature.getAttributeValue(ConfFactory.FILE);
		try {
			// Parse and I/O failures are both wrapped by the catch below.
			Document document = new SAXBuilder().build(new File(fileName));
			return document.getRootElement();
		}
		catch (Exception e) {
			throw new ConfigurationException("unable to read configuration file " + fileName, e);
		}
	}

	public String getHeader() {
		return m_elem.getName();
	}

	public String getAttributeValue(String name) {
		return m_elem.getAttributeValue(name);
	}

	public String getValue() {
		return m_elem.getTextTrim();
	}

	public String getString(String name) {
		String value = getString(name, null);
		if (value == null)
			throw new ConfigurationException("missing configuration value " + name + " in " + getHeader());
		return value;
	}

	public String getString(String name, String defaultValue) {
		// An attribute wins over a child element of the same name. An empty child gives "", not
		// the default.
		String value = m_elem.getAttributeValue(name);
		if (value == null) {
			Element child = m_elem.getChild(name);
			if (child != null)
				value = child.getTextTrim();
		}
		return value == null ? defaultValue : value;
	}

	public long getLong(String name) {
		return toLong(name, getString(name));
	}

	public long getLong(String name, long defaultValue) {
		String value = getString(name, null);
		return value == null ? defaultValue : toLong(name, value);
	}

	private long toLong(String name, String value) {
		try {
			// Trimmed because attribute values, unlike child text, are not trimmed.
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e) {
			throw new ConfigurationException("configuration value " + name + " is not a number: " + value, e);
		}
	}

	public double getDouble(String name) {
		return toDouble(name, getString(name));
	}

	public double getDouble(String name, double defaultValue) {
		String value = getString(name, null);
		return value == null ? defaultValue : toDouble(name, value);
	}

	private double toDouble(String name, String value) {
		try {
			return Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e) {
			throw new ConfigurationException("configuration value " + name + " is not a number: " + value, e);
		}
	}

	public boolean getBoolean(String name) {
		// Only "true", in any case, gives true. Any other text gives false without an error.
		return Boolean.parseBoolean(getString(name).trim());
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getString(name, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * The texts of the itemName children of the listName child, in their order.
	 */
	public String[] getStringArray(String listName, String itemName) {
		// A missing listName throws. A list with no items gives an empty array.
		List<Conf> items = getConf(listName).getConfsList(itemName);
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = items.get(i).getValue();
		return values;
	}

	public Conf getConf(String name) {
		Element child = m_elem.getChild(name);
		if (child == null)
			throw new ConfigurationException("missing configuration element " + name + " in " + getHeader());
		// Child nodes share the signature and the context of this tree.
		return new Conf(child, confSignature, m_context);
	}

	public List<Conf> getConfsList(String name) {
		List<Conf> confs = new ArrayList<Conf>();
		for (Object child : m_elem.getChildren(name))
			confs.add(new Conf((Element) child, confSignature, m_context));
		return confs;
	}

	/** All the child nodes, in their order. */
	public List<Conf> getConfsList() {
		List<Conf> confs = new ArrayList<Conf>();
		for (Object child : m_elem.getChildren())
			confs.add(new Conf((Element) child, confSignature, m_context));
		return confs;
	}

	/** Maps the name of each child element to its text. */
	public HashMap<String, String> createHashMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Object child : m_elem.getChildren())
			map.put(((Element) child).getName(), ((Element) child).getTextTrim());
		return map;
	}

	public Iterator<Conf> getConfs(String name) {
		return getConfsList(name).iterator();
	}

	/** The names of the child elements, in their order. */
	public List<String> getConfsHeader() {
		List<String> names = new ArrayList<String>();
		for (Object child : m_elem.getChildren())
			names.add(((Element) child).getName());
		return names;
	}

	public Map<Object, Configurable> getContext() {
		return m_context;
	}

	public void setContext(Map<Object, Configurable> context) {
		m_context = context;
	}

	public RefreshableConf getRefreshableConf() {
		return new RefreshableConf(this);
	}

	public boolean isChanged() {
		// Only hashes are compared, so different content with the same hash reads as unchanged.
		return hashCode() != m_oldHash;
	}

	public int hashCode() {
		// Hash and equals both use the structure string, so equal content gives equal hashes.
		return XMLUtil.XMLStructureToString(m_elem).hashCode();
	}

	public boolean equals(Object other) {
		return other instanceof Conf && XMLUtil.XMLStructureToString(m_elem).equals(XMLUtil.XMLStructureToString(((Conf) other).m_elem));
	}
}
