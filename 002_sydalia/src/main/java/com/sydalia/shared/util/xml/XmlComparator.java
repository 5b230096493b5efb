package com.sydalia.shared.util.xml;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Compares two xml elements. 
 * fieldsToCompareBy are elements of the form:
 * <field sort-order="ascending or descending">
 *     <name>name of child field to compare by</name>
 * </field>
 * 
 * "sort-order" is an optional attribute, fields without it are skipped
 * 
 * the comparisons are done in the order found.
 * if two fields have the same value, the comparison is 
 * continued with the next field
 * 
 * Comparisons that are not made (no more fields to check) 
 * return 0.
 * 
 * Elements that doesn't have any child element with the fields name
 * are considered to have an empty value.
 */
public class XmlComparator implements Comparator<Element>
{
	//=========================================================================
	// MEMBERS
	//=========================================================================

	private List<Element> m_fieldsToCompareBy;
	
	//=========================================================================
	// PUBLIC
	//=========================================================================

	public XmlComparator(List<Element> fieldsToCompareBy)
	{		
		m_fieldsToCompareBy = fieldsToCompareBy;
	}
	
	/**
	 * Values are compared as strings, so "10" sorts before "9".
	 */
	public int compare(Element element1, Element element2)
	{
		Iterator fieldsIterator = m_fieldsToCompareBy.iterator();
		while (fieldsIterator.hasNext())
		{
			Element field = (Element)fieldsIterator.next();
			String fieldName = field.getChildText("name");
			
			String fieldValue1 = element1.getChildText(fieldName);
			String fieldValue2 = element2.getChildText(fieldName);
			
			if (fieldValue1 == null) {fieldValue1 = "";}
			if (fieldValue2 == null) {fieldValue2 = "";}
			
			// Fields without sort-order are skipped; any value other than "ascending" sorts
			// descending.
			Attribute sortOrderAttribute = field.getAttribute("sort-order");
			if (sortOrderAttribute == null)
			{
				continue;
			}
					
			int result;
			if (sortOrderAttribute.getValue().equals("ascending"))			
			{
				result = fieldValue1.compareTo(fieldValue2);
			}
			else 
			{
				result = fieldValue2.compareTo(fieldValue1);
			}
			
			if (result != 0)
			{
				return result;
			}
				
		}
		
		// Also returned when the field list is empty, so every pair then compares as equal.
		return 0;		
	}
	
}
