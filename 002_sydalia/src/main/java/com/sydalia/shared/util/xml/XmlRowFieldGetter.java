package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

import org.jdom.Element;

/**
 * used to get values of field elements in <rowset>. 
 */
public class XmlRowFieldGetter implements EnhancedListFieldInterface 
{
	//=========================================================================
	// PUBLIC
	//=========================================================================
	
	/**
	 * gets the value of field fieldName from the Element object passed in
	 * listElement parameter, or null if there is no such child.
	 * @throws ClassCastException if the object passed is NOT an Element.
	 */
	public String getFieldValue(Object listElement, String fieldName)
	{
		// Returns null when the row has no such child.
		Element row = (Element)listElement;
			
		String result = row.getChildText(fieldName);
	
		return result;		
	}
}
