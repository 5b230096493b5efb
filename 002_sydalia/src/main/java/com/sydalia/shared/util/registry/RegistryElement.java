package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Element whose tag names may contain characters that are not valid in XML.
 * This element wraps name based calls with added logic: 
 * 1. Converts invalid XML characters to a valid XML name. 
 * 2. Remembers original string (use getName to get)
 * 
 */
public class RegistryElement extends
		Element
{
	/** Member remembers once original string */
	private String m_realName = null;

	/**
	 * Invariant: the stored JDOM name is always the encoded form; m_realName holds the converted
	 * real form of the last name set.
	 */
	public RegistryElement()
	{
		super();
	}

	public RegistryElement(int i)
	{
		this(Integer.toString(i));
	}

	public RegistryElement(String elemStr)
	{
		// JDOM needs a valid name during construction, so a placeholder is set first and then
		// replaced through the encoding setName.
		super("temporary");
		this.setName(elemStr);
	}
	
	// deep copy, child elements are copied as RegistryElement
	public RegistryElement(Element element)
	{
		this(element.getName());
		XmlUtility.copyAttributes(element, this);
		
		Iterator it = element.getContent().iterator();
		while(it.hasNext())
		{
			Object obj = it.next();
			if(obj instanceof Element)
			{
				Element elem = (Element)obj;				
				addContent(new RegistryElement(elem));
			}
			else if (obj instanceof Content)
			{
				Content cont = (Content)obj;
				Content eCont = (Content)cont.clone();
				addContent(eCont);				
			}
		}		
	}

	/**
	 * Decides by scanning the current call stack for XMLOutputter, which costs a stack capture on
	 * each getName call.
	 */
	private boolean isUsedByXmlOutputter(Element thisElement)
	{
		try
		{
			PssInternalException excep = new PssInternalException("");
			return excep.stackContainsClass("org.jdom.output.XMLOutputter");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * To be used only if you are familiar with internal Jdom (and XML) behaviour, it brings the XML valid name of the tag (doesn't replace encoded ones)
	 * 
	 * @return name of XML tag, as encoded to a valid XML name
	 */
	public String getNameValidForXml()
	{
		return super.getName();
	}

	private void updateRealName(String name)
	{
		m_realName = RegistryUtils.convertToRealXMLElementName(name);
	}

	/** Return real name (not the encoded XML name), unless called by the XML outputter */
	public String getName()
	{
		final String myName = super.getName();
		if (m_realName != null && m_realName.equals(myName))
		{
			return myName;
		}

		if (isUsedByXmlOutputter(this))
		{
			return myName;
		}

		return RegistryUtils.convertToRealXMLElementName(myName);
	}

	/**
	 * 
	 * @param name maybe with real characters, will be encoded to a valid XML name if needed
	 * @return this element
	 */
	public Element setName(String name)
	{
		updateRealName(name);
		final String encodedName = RegistryUtils.convertToValidXMLElementName(name);
		return super.setName(encodedName);
	}

	/**
	 * Lookups by child name normalise it through the encoded form, so callers pass real names and
	 * match the real names that children report through getName.
	 */
	public boolean removeChild(String childname)
	{
		final String encodedName = RegistryUtils.convertToValidXMLElementName(childname);
		return super.removeChild(RegistryUtils.convertToRealXMLElementName(encodedName));
	}

	public List getChildren(java.lang.String name)
	{
		final String encodedName = RegistryUtils.convertToValidXMLElementName(name);
		return super.getChildren(RegistryUtils.convertToRealXMLElementName(encodedName));
	}

	public boolean removeChildren(java.lang.String name)
	{
		final String encodedName = RegistryUtils.convertToValidXMLElementName(name);
		return super.removeChildren(RegistryUtils.convertToRealXMLElementName(encodedName));
	}
}
