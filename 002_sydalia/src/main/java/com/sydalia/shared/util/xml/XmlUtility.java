package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowsetRemovePerfix;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

/**
 * The purpose of this class is to encapsulate the XML package
 *
 */
public class XmlUtility
{
	public static final int TO_STRING  = 0;
	public static final int TO_CONTROL = 1;
	public static final String SEPARATOR = "\\";
	/**
	 * Each row holds a control sequence and its plain text, in that order. The row order matters
	 * to replaceControlWithString because "&amp;" has to be handled first. The "&apos;" row maps
	 * to a backtick.
	 */
	private static final String[][] values = {  
	// Control    String		
		{"&amp;" ,   "&"  },
		{"&gt;"  ,   ">"  },
		{"&lt;"  ,   "<"  },
		{"&apos;",   "`"  },
		{"&quot;",   "\""  }    
	};
	
	private LinkedList<String> m_numericFields = null;
	
	public void setNumericFields(LinkedList<String> fields){
		m_numericFields = fields;
	}
	
	/**
	 * This method gets the contents of the rowset. The rowset can be a rowset or a data element containing rows
	 * Then starting from the request it will filter, sort and take the correct page from the data.
	 * The result will be added to the rowsetObject , so the rowset will contain the filtered, sorted paged data.
	 * @param entireRowsetObject - this is the entire rowset, what we received from the query
	 * @param request - this is the request containing the sorting and paging information
	 * @param addRowsetInfo - should the rowset-info element be added to the rowset
	 * @throws PssInternalException
	 */

	public void handleSortAndFilter(Element entireRowsetObject,
			Element request,
			boolean addRowsetInfo) 
	throws PssInternalException {
		
		// Stale rowset-info is removed before the rows are detached, so the loop below sees only
		// rows and the old info is never filtered or returned.
		entireRowsetObject.removeChildren("rowset-info");
		
		LinkedList<Element> rowsetList = new LinkedList<Element>();
		
		// Each row is detached from the element while it is collected. JDOM lets an Element have
		// only one parent, so it could not be re-added below without this.
		Iterator<?> it = entireRowsetObject.getChildren().iterator();
		
		while (it.hasNext()) {
			Element row = (Element)it.next();
			it.remove();
			rowsetList.add(row);
		}
		
		EnhancedList<Element> rowset = new EnhancedList<Element>(rowsetList, new XmlRowFieldGetter());
		
		rowset.setNumericFields(m_numericFields);
		
		// The flags passed are the filter, sort and paging flags. It is expected to narrow and
		// reorder rowsetList in place, because that list is what gets re-attached next.
		Element rowsetInfo = rowset.handleFilterSortAndPaging(request, true, true, true);
		
		// Only the rows left in rowsetList go back under the element. The info element is added
		// after them, so it is always the last child.
		entireRowsetObject.addContent(rowsetList);
		if (addRowsetInfo)
			entireRowsetObject.addContent(rowsetInfo);
	}

	/**
	 * Returns the list of elements contained in <code>list</code>
	 * 
	 * The list passed to this method must really be a list of Elements.
	 * 
	 * @param list a <code>List<Element><code>
	 * @return The list of Elements contained in <code>list</code>
	 */
	public static List<Element> getList ( List<?> list )
	{
		return (List<Element>)list;
	}

	/**
	 * Returns the list of attributes contained in <code>list</code>
	 * 
	 * The list passed to this method must really be a list of Attribute.
	 * To be used as a cast in unsafe conditions
	 * 
	 * @param list a <code>List<Attribute><code>
	 * @return The list of Attributes contained in <code>list</code>
	 */
	public static List<Attribute> getAttributeList ( List<?> list )
	{
		return (List<Attribute>)list;
	}

	/**
	 * Returns the list of attributes of <code>element</code>
	 * 
	 * It is merely equivalent to element.getAttributes().
	 * But avoid the annoying warning message caused by the lack of 
	 * generics in the JDOM library.
	 * 
	 * @param element an <code>Element<code>
	 * @return The list of Attributes of Element <code>element</code>
	 */
	public static List<Attribute> getAttributeList ( Element element )
	{
		return (List<Attribute>) element.getAttributes();
	}
	
	/**
	 * getting a request with the filter parameters and a rowset 
	 * the methods runs over all rows in the rowset and create
	 * a set of the values
	 */
	public Element getFilter(Element entireRowsetObject, Element request)
	throws PssInternalException
	{
		// The rows are detached and are not re-attached, so entireRowsetObject is left with no
		// element children when this returns.
		LinkedList<Element> rowsetList = new LinkedList<Element>();
				
		Iterator<?> it = entireRowsetObject.getChildren().iterator();
		
		while (it.hasNext()) {
			Element row = (Element)it.next();
			it.remove();
			rowsetList.add(row);
		}
		
		DynamicBufferOutputStream dynamicBufferOutputStream = new DynamicBufferOutputStream();
	   String fieldName = XmlUtility.getChildTextMandatory(request, "column-name");
	   UiLanguage uiLanguage = new UiLanguage(request);
	   
	 
	   EnhancedList<Element> rowset = new EnhancedList<Element>(rowsetList, new XmlRowFieldGetter());
	   
	   rowset.setNumericFields(m_numericFields);
	   
	   // The value list for fieldName is written as XML into the buffer and then parsed back into
	   // a new root element. That root is returned; the rowset passed in is not.
	   rowset.printList(dynamicBufferOutputStream, fieldName, uiLanguage, true);
	   
	   XmlBuilder root = new XmlBuilder(dynamicBufferOutputStream.getResultInputStream());
	   
	   return root.getRoot();
	}
	
 /**
  * an internal method used to replace the special characters
  * this method is used by xmlEncoder and xmlDecoder
  * @param String in
  * @param int way
  * @return String 
  */
  public static String replaceControlWithString(String in, int way)
  {
    String result     = in; 
	int counter       = 0;
	int index         = -1;
	String comp       = null;
	String charValue  = null;
	String newText    = null;
	int charLength    = 0;
	int from          = 0;
	int source        = -1;
	int target        = -1;
	// A 'way' of 0 (TO_STRING) maps control sequences to characters. Any other value, TO_CONTROL
	// included, maps characters to control sequences.
	if(0 == way)
	{
	 source = 0;
	 target = 1;	
	}else
	{
	  source = 1;
	  target = 0;
	}
	// Each table entry is replaced repeatedly until no occurrence remains past 'from', then the
	// next entry starts again from index 0. Entry order decides the result: "&amp;" runs first, so
	// decoding "&amp;lt;" gives "&lt;" and then "<". Encoding turns "&" into "&amp;" first, so the
	// "&" added by later entries is never re-encoded.
	while( counter < 5)
	{	  
	  comp     = values[counter][source];
	  index    = -1;
	  index    = result.indexOf(comp,from); 
	  if( -1 < index )
	  {
		charValue  = values[counter][target];
		charLength = comp.length();
		newText    = new StringBuffer().append(result.substring(0,index)).append(charValue).append(result.substring(index+charLength)).toString();
		// Scanning resumes after the inserted text, using the length of the inserted text as the
		// offset. Encoding "a&b" gives "a&amp;b" with from = 1 + 5 = 6, so the next search starts
		// after "amp;" and does not match the "&" just written.
		from       = index + charValue.length();
		result     = newText; 
	  } else
	  {
		counter++;
		from = 0;  
	  }	
	}
    return result;
  } 
  
 /** 
  * the purpose of this method is to convert a string that holds special characters to another
  * string that is accepted by the xml principles. the characters: '<','&','>','`','"'
  * @param String in
  * @return String
  */
  public static String xmlEncoder(String in)
  {
    return replaceControlWithString(in,XmlUtility.TO_CONTROL);	
  }
  
 /**
  * this methos converts the "xml compatible"  string to regular string
  * @param String in
  * @return String
  */
  public static String xmlDecoder(String in)
  {
    return replaceControlWithString(in,XmlUtility.TO_STRING);	
  }
	
	
	/**
	 * This method returns all the children of a JDOM element according to the path
	 * in <code>xmlPath</code>. It always returns a list of Children.
	 * 
	 * <code>xmlPath</code> address the nodes by element names separated by the separator.
	 * If one of the elements on the path is missing, throws an exception
	 * 
	 * @param mainElement - the root node for the search
	 * @param xmlPath - the path composed of the elements names that needs to be traversed to reach the parent element of the children. 
	 * The names are separated by the SEPARATOR ('\')
	 * @return - a list of all the children in the path
	 * @throws PssInternalException - if one of the elements in the path is missing
	 */
	public static List<?> getDescendants(Element mainElement, String xmlPath) throws PssInternalException
	{
		return getDescendants(mainElement,xmlPath,null); 
	}

	/**
	 * This method returns the children with the specified lastElementName of a JDOM element according to the path
	 * in <code>xmlPath</code>. It always returns a list of Children.
	 * 
	 * <code>xmlPath</code> address the nodes by element names separated by the separator.
	 * 
	 * If one of the elements on the path is missing, throws an exception
	 * 
	 * @param mainElement - the root node for the search
	 * @param xmlPath - the path composed of the elements names that needs to be traversed to reach the parent element of the children. 
	 * The names are separated by the SEPARATOR ('\')
	 * @param lastElementName - the name of the children to return; if null, all the children are returned
	 * @return - a list of all the children in the path
	 * @throws PssInternalException - if one of the elements in the path is missing
	 */
	public static List<?> getDescendants(Element mainElement, String xmlPath, String lastElementName) throws PssInternalException
	{
		return getDescendants(mainElement,xmlPath,lastElementName,true);
	}

	/**
	 * This method returns all the children of a JDOM element according to the path
	 * in <code>xmlPath</code>. It always returns a list of Children.
	 * If one of the elements on the path is missing, throws an exception
	 * <code>xmlPath</code> address the nodes by element names separated by the separator
	 * 
	 * @param mainElement - the root node for the search
	 * @param xmlPath - the path composed of the elements names that needs to be traversed to reach the parent element of the children. 
	 * The names are separated by the SEPARATOR ('\')
	 * @param lastElementName - the name of the children to return; if null, all the children are returned
	 * @param exception - indicate whether this method should throw an exception in case of errors
	 * @return - a list of all the children in the path, or if an error occurred and exception==false, an empty list
	 * @throws PssInternalException
	 */
	public static List<?> getDescendants(Element mainElement, String xmlPath, String lastElementName, boolean exception) throws PssInternalException
	{
		// Empty path segments are skipped. "a\\b", "\\a\\b" and "a\\\\b" all walk a then b. An
		// empty path returns the children of mainElement.
		StringTokenizer tokens = new StringTokenizer(xmlPath,SEPARATOR);
		Element currentChild = mainElement;
		String currentToken = null;

		// The loop also stops early when a segment is missing, so currentToken names the first
		// segment that failed.
		while( tokens.hasMoreTokens() && currentChild!=null) 
		{
			currentToken = tokens.nextToken();
			currentChild = currentChild.getChild(currentToken);
		}
		

		// currentToken is the first segment that was not found. The empty list comes from a new
		// parentless element, so it is not tied to mainElement.
		if( currentChild == null )
		{
			if (exception)
				throw new InfraException(null,"element " + currentToken + " not found in path " + xmlPath);
			else
				return new Element("a").getChildren();
		}

		if(lastElementName!=null)
			return currentChild.getChildren(lastElementName);

		return currentChild.getChildren();
	}


	/**
	 * This method filter from a list of XML nodes, only the ones that have a sub-element (in path <code>subElementPath</code>)
	 * with a certain text (<code>textValue</code>).
	 * The filter condition is case sensitive.
	 * 
	 * <code>subElementPath</code> addsess the nodes by element names separated by the separator.
	 * If the path does not exist in any of the elements in the list and the list is not empty, an exception will be thrown
	 * 
	 *  @param list - the list of nodes to be filtered
	 *  @param subElementPath - the path from each node in the list to the sub-element to be used for the filtering
	 *  @param textValue - all the nodes that have a sub-element (as specified in <code>path</code>) that have
	 *  the value <code>textValue</code> will pass the filter, and be included in the returned list
	 *  @return - a list of the filtered nodes
	 * @throws PssInternalException - if the path does not exist in any of the elements in the list
	 */
	public static List<?>  filterListBySubElementText(List<?> list, String subElementPath, String textValue) throws PssInternalException
	{
		return filterListBySubElementText(list, subElementPath, textValue, true, false);
	}

	/**
	 * This method filter from a list of XML nodes, only the ones that have a sub-element (in path <code>subElementPath</code>)
	 * with a certain text (<code>textValue</code>).
	 * The filter condition is case UNsensitive.
	 * 
	 * <code>subElementPath</code> addsess the nodes by element names separated by the separator.
	 * If the path does not exist in any of the elements in the list and the list is not empty, an exception will be thrown
	 * 
	 *  @param list - the list of nodes to be filtered
	 *  @param subElementPath - the path from each node in the list to the sub-element to be used for the filtering
	 *  @param textValue - all the nodes that have a sub-element (as specified in <code>path</code>) that have
	 *  the value <code>textValue</code> will pass the filter, and be included in the returned list
	 *  @return - a list of the filtered nodes
	 * @throws PssInternalException - if the path does not exist in any of the elements in the list
	 */
	public static List<?>  filterListBySubElementTextIgnoreCase(List<?> list, String subElementPath, String textValue) throws PssInternalException
	{
		return filterListBySubElementText(list, subElementPath, textValue, true, true);
	}

	/**
	 * When conditionType is true, the method keeps elements whose text matches. When false, it
	 * keeps the ones that do not match. Elements without the sub-element are dropped in both
	 * cases.
	 */
	private static List<Serializable>  filterListBySubElementText(List<?> list, String subElementPath, String textValue, boolean conditionType, boolean ignoreCase) throws PssInternalException
	{
		boolean wasPathFound = false;

		LinkedList<Serializable> filteredList = new LinkedList<Serializable>();

		for(Iterator<?> iterator = list.iterator(); iterator.hasNext();)
		{
			Element listElement = (Element)iterator.next();
			Element subElement = XmlUtility.getDescendant(listElement, subElementPath);

			if(subElement != null) 
			{
				wasPathFound = true;
				// subElementPath was found in listElement 
				boolean identicalValues;
				if(ignoreCase)
					identicalValues = subElement.getText().equalsIgnoreCase(textValue);
				else 
					identicalValues = subElement.getText().equals(textValue);
					
				if((conditionType && identicalValues) || (!conditionType && !identicalValues))
				{
					filteredList.add(listElement);				
				}
			}
		}
		// An empty list never throws. A non-empty list throws only when no element had the path at
		// all.
		if (!list.isEmpty() && !wasPathFound) {
			throw new InfraException(null,"path " + subElementPath + " wasn't found under any of the elements in the list");
		}

		return filteredList;
	}

	/**
	 * Each field that has both name and value narrows the list further, so the conditions combine
	 * with AND. The presence of a "not" child, whatever its text, inverts the condition. Fields
	 * missing name or value are ignored.
	 */
	public static void filterListByFieldsValues(Element listElement, List<?> filterFieldsList) throws PssInternalException
	{
		List<?> dataList = new LinkedList<Element>(getChildren(listElement));

		for(Iterator<?> filterFieldsIterator = filterFieldsList.iterator(); filterFieldsIterator.hasNext();)
		{
			Element field = (Element)filterFieldsIterator.next();
			String fieldName = field.getChildText("name");
			String not = field.getChildText("not");
			String fieldValue = field.getChildText("value");

			if(fieldValue != null && fieldName != null)
			{
				boolean conditionType = true;
				
				if(not!= null) conditionType = false;
				
					// The leading separator is dropped by the tokenizer, so this looks up a direct
					// child named fieldName.
					dataList = XmlUtility.filterListBySubElementText(dataList,"\\" + fieldName ,fieldValue,conditionType,false);
				
			}
		}

		// Only the filtered elements are put back as content. Text, comments and the rows that
		// were filtered out are removed.
		listElement.removeContent();
		listElement.setContent(dataList);
	}


	/**
	 * Returns a string containing all the Strings representing the 
	 * sub-elements pointed by <code>descendantPath</code>, 
	 * of the list of nodes <code>list</code>,
	 * seperated by the text <code>separator</code>
	 * 
	 *  @param list - the list of nodes used to generate the resulting string
	 *  @param separator - String used to seperate between the entries of the resulting string
	 *  @param descendantPath - the path of the sub-elements that its text will be mapped in the resulting string
	 *  @return - a string containing all the Strings representing the 
	 * sub-elements pointed by <code>descendantPath</code>, 
	 * of the list of nodes <code>list</code>
	 */
	public static String getListAsString(List<?> list, String separator, String descendantPath) {

		Iterator<?> iterator = list.iterator();

		boolean isFirstElement = true;

		// Text is joined with repeated string concatenation, which costs quadratic time for long
		// lists. An empty list gives "".
		String stringOfElements = "";

		while (iterator.hasNext()) {
			if (!isFirstElement) {
				stringOfElements += separator;
			} else {
				isFirstElement = false;
			}
			stringOfElements += getNextValueInList(iterator, descendantPath);
		}
		return stringOfElements;
	}


	/**
	 * This takes exactly one item from the iterator. A path that is missing on any item gives a
	 * null subElement and fails here.
	 */
	private static String getNextValueInList(Iterator<?> listIterator, String subElementPath) {
		if (subElementPath == null) {
			return ((Element)listIterator.next()).getText();
		}
		Element mainElement = (Element)listIterator.next();

		Element subElement = XmlUtility.getDescendant(mainElement, subElementPath);

		return subElement.getText();
	}


	/**
	 * return the descendant (or null if no such exist) 
	 * that is found by the path from the relative parent
	 * 
	 * @param relativeRootElement - the root node for the search
	 * @param xmlPath - the path composed of the elements names to be traversed from the relative parent to reach the desired descendant
	 * The names are separated by the SEPARATOR ('\')
	 * @return - the element that is found by the path from the root. null if no such element exist
	 */
	public static Element getDescendant(Element relativeRootElement, String xmlPath) {
		StringTokenizer tokens = new StringTokenizer(xmlPath,SEPARATOR);
		Element currentChild = relativeRootElement;

		// Unlike getDescendants, this returns null at the first missing segment and never throws.
		while( tokens.hasMoreTokens()) 
		{
			String token = tokens.nextToken();
			currentChild = currentChild.getChild(token);
			if (currentChild == null)
				return null;
		}

		return currentChild;
	}


	/** 
	 * Sorts a list of xml elements according to the columns provided.
	 * For details on how to define the list of columns see {@link XmlComparator}
	 * 
	 * @param listToSort  a <code>List</code></Element> of unsorted items.
	 * @param fieldsToSortBy - SortByField items
	 */
	private static void sort(List<Element> listToSort, List<Element> fieldsToSortBy) {
		XmlComparator xmlComparator = new XmlComparator(fieldsToSortBy);
		Collections.sort(listToSort,xmlComparator);
	}
	/**
	 * This methods sorts the children of <code>listElementToSort</code> in place. 
	 * @param listElementToSort - The list element which its children should be sorted
	 * @param fieldsToSortBy - XML representation of the columns/order to sort by.
	 */
	public static void  sort(Element listElementToSort, List<Element> fieldsToSortBy){
		// A copy of the child list is sorted and then set back as the content. Any non-element content,
		// such as text, is lost.
		List<Element> list = new LinkedList<Element>(getChildren(listElementToSort));
		sort(list, fieldsToSortBy);

		listElementToSort.removeContent();
		listElementToSort.setContent(list);
	}

	/**
	 * Values are unique and in natural String order. Rows that lack the field are skipped. The
	 * returned elements are new and have no parent.
	 */
	public static List<?> createFieldListFromRowset(Element rowset, String fieldName ) {
		Iterator<?> rows = rowset.getChildren().iterator();
		TreeSet<Serializable> sortedSet = new TreeSet<Serializable>();

		while (rows.hasNext()) {
			Element row = (Element)rows.next();
			String field = row.getChildText(fieldName);
			if (field != null)
				sortedSet.add(field);
		}

		LinkedList<Element> fieldList = new LinkedList<Element>();
		rows = sortedSet.iterator();
		while (rows.hasNext()) {
			String field = (String)rows.next();
			Element fieldElement = new Element(fieldName).setText(field);
			fieldList.add(fieldElement);
		}

		return fieldList;
	}

	public static void deleteAndAddContent( Element from, Element to )
	{
		// The iterator removes each node before it is added to 'to', which keeps it parent-free.
		// Content moves in its original order.
		Iterator<?> froms = from.getContent().iterator(); 

		while(froms.hasNext() )
		{
			Object object = froms.next();
			if(object instanceof Content)
			{
				Content e = (Content)object;
				froms.remove();
				to.addContent(e);
			}
		}
	}

	public static void copyAttributes(Element from, Element to) {
		Iterator<?> attributes = from.getAttributes().iterator();
		
		while (attributes.hasNext()) {
			Attribute attribute = (Attribute)attributes.next();
			// Each attribute is cloned because an attribute may belong to only one element.
			Attribute attribute2 = (Attribute) attribute.clone();
			to.setAttribute(attribute2);
		}
	}

	//Looks for all <fromTagName> element in <current> element tree, and replaces them with <toTagName>
	public static void replaceTagNameInElement(Element current, String fromTagName, String toTagName) {
		String currentName = current.getName();
		if (currentName != null) {
			// The replacement runs on the whole name through EnhancedString.replaceAll, so partial
			// matches are renamed too. With from "row" and to "item", "rowset" becomes "itemset".
			String toTagNameReplaced = (new EnhancedString(currentName)).replaceAll(fromTagName, toTagName);
			current.setName(toTagNameReplaced);
		}
		
		Iterator<?> children = current.getChildren().iterator();
		while (children.hasNext()) {
			Element child = (Element)children.next();
			replaceTagNameInElement(child, fromTagName, toTagName);
		}
	}

	//Looks for all <fromTagText> elements in <current> element tree, and replaces them with <toTagText> 
	public static void replaceTagTextInElement(Element current, String fromTagText, String toTagText) {
		List<?> currentChildren = current.getChildren();
		
		// Only leaf elements have their text changed. The text that sits between child elements is
		// never touched. Whitespace-only text is also skipped.
		if (currentChildren.isEmpty()) { //there are no children - replace in the element's own text 
			String currentText = current.getText();
			if ((currentText != null) && (!currentText.trim().equals(""))) {
				String toTagTextReplaced = (new EnhancedString(currentText)).replaceAll(fromTagText, toTagText);
				current.setText(toTagTextReplaced);
			}
		} else { //<current> element may have children that needs to be processed
			Iterator<?> children = currentChildren.iterator();
			while (children.hasNext()) { //try replacing texts in all child elements
				Element child = (Element)children.next();
				replaceTagTextInElement(child, fromTagText, toTagText);
			}
		}
	}

	//looks for all attributes named with <fromAttributeName> in <current> element tree, and replaces them with <toAttributeName>
	public static void replaceAttributeNameInElement(Element current, String fromAttributeName, String toAttributeName) {
		Iterator<?> attributes = current.getAttributes().iterator();
		//Loop on all attributes
		while (attributes.hasNext()) {
			Attribute attribute = (Attribute)attributes.next();
			String attributeName = attribute.getName();
			if (attributeName != null) {
				String toAttributeNameReplaced = (new EnhancedString(attributeName)).replaceAll(fromAttributeName, toAttributeName);
				attribute.setName(toAttributeNameReplaced);
			}
		}
		
		Iterator<?> children = current.getChildren().iterator();
		while (children.hasNext()) {
			Element child = (Element)children.next();
			replaceAttributeNameInElement(child, fromAttributeName, toAttributeName);
		}
	}

	//looks for all attributes in <current> element tree with values equal to <fromAttributeValue>, and replaces them with <toAttributeValue>
	public static void replaceAttributeValueInElement(Element current, String fromAttributeValue, String toAttributeValue) {
		Iterator<?> attributes = current.getAttributes().iterator();
		//Loop on all attributes
		while (attributes.hasNext()) {
			Attribute attribute = (Attribute)attributes.next();
			String attributeValue = attribute.getValue();
			if (attributeValue != null) {
				// The same substring rule applies here: every occurrence inside each value is
				// replaced, not only the values that equal fromAttributeValue.
				String toAttributeValueReplaced = (new EnhancedString(attributeValue)).replaceAll(fromAttributeValue, toAttributeValue);
				attribute.setValue(toAttributeValueReplaced);
			}
		}
		
		Iterator<?> children = current.getChildren().iterator();
		while (children.hasNext()) {
			Element child = (Element)children.next();
			replaceAttributeValueInElement(child, fromAttributeValue, toAttributeValue);
		}
	}
	
	
	public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> collection)
	throws PssInternalException
	{
		return getRowsetResponse(collection, new XmlSyntaxRowset());
	}
	
	/**
	 * this method gets a collection of ObjectToXml objects and builds an Element
	 * using the <rowset> as the rake and <row> as the branch.
	 * the difference between this method and the base method is that in this 
	 * method the removePrefixName clarifies the prefix to be removed from root of every one 
	 * of the ObjectToXml objects 
	 * @throws PssInternalException
	 */
	
	public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> collection, String removePrefixName)
	throws PssInternalException
	{
		return getRowsetResponse(collection, new XmlSyntaxRowsetRemovePerfix(removePrefixName));
	}
	
	public static <MyType extends ObjectToXml> Element getRowsetResponse(List<MyType> collection, XmlSyntax syntax)
	throws PssInternalException
	{
		Element rowset = new Element("rowset");
		// Rows keep the list order, one row per object. The syntax decides how each object is
		// rendered.
		for (ObjectToXml object : collection)
		{
			Element row = object.toXml(syntax);
			rowset.addContent(row);
		}
		return rowset;
	}
	
	public static void addFlatContent(Element main, String path, String value, boolean useRegistryElement)
	{
		// Both "/" and the backslash are accepted as separators. Segments that already exist are
		// reused, so calling twice with the same path overwrites the text instead of adding
		// duplicates.
		path = new EnhancedString(path).replaceAll("/", SEPARATOR);
		StringTokenizer tokenizer = new StringTokenizer(path, SEPARATOR);
		Element father = main;
		while (tokenizer.hasMoreTokens())
		{
			String name = tokenizer.nextToken();
			Element child = father.getChild(name);
			if (child == null)
			{
				if (useRegistryElement)
					child = new RegistryElement(name);
				else
					child = new Element(name);
				father.addContent(child);
			}
			father = child;
		}
		father.setText(value);
	}

	public static void deleteFromRowset(Element rowset, Element rowToDelete)
	{
		Iterator<?> rows = rowset.getChildren().iterator();
		while (rows.hasNext())
		{
			Element row = (Element)rows.next();
			// A row is removed when every child element of it is also found, by name, in
			// rowToDelete with equal content. Extra children in rowToDelete are ignored, so the
			// match is one-sided.
			if (compareContent(row, rowToDelete))
				rows.remove();
		}
	}
	
	private static boolean compareContent(Element row, Element otherRow)
	{
		Iterator<?> children = row.getChildren().iterator();
		while (children.hasNext())
		{
			Element child = (Element)children.next();
			// Only the first child with this name is compared. Duplicate names in the other row
			// are not examined.
			Element otherChild = otherRow.getChild(child.getName());
			if (otherChild == null)
				return false;
			// A child element with children and a child that is a leaf never match. Text is still
			// compared after the nested content matches.
			if (hasChildren(child) && hasChildren(otherChild))
			{
				if (!compareContent(child, otherChild))
					return false;
			}
			else if (hasChildren(child) || hasChildren(otherChild))
				return false;
			String childText = child.getText();
			String otherChildText = otherChild.getText();
			if ((childText == null && otherChildText != null) || (childText != null && otherChildText == null))
				return false;
			else if (childText != null && otherChildText != null && !childText.equals(otherChildText))
				return false;
		}
		return true;
	}
	
	private static boolean hasChildren(Element element)
	{
		List<?> children = element.getChildren();
		if (children != null && children.size() > 0)
			return true;
		else
			return false;
	}

	public static Element getChildMandatory(Element element, String childName)
	throws PssInternalException
	{
		Element child = element.getChild(childName);
		if (child == null) {
			throw new InfraException(null, childName + " element is missing");
		} else
			return child;
	}
	
	/**
	 * The value is returned trimmed, so whitespace-only text becomes "". It counts as present and
	 * does not throw.
	 */
	public static String getChildTextMandatory(Element element, String childName)
	throws PssInternalException
	{
		String value = element.getChildText(childName);
		if (value == null) {
			throw new InfraException(null, childName + " element is missing");
		} else
			return value.trim();
	}

	public static String getChildTextNotEmptyMandatory(Element element, String childName)
	throws PssInternalException
	{
		// This rejects text that is empty after trimming. It relies on
		// EnhancedString.isEmptyOrNull.
		String value = getChildTextMandatory(element, childName);
		if (new EnhancedString(value).isEmptyOrNull()) {
			throw new InfraException(null, childName + " element text is empty");
		} else
			return value;
	}
	
	public static String getChildTextWithDefault(Element element, String childName, String defaultValue)
	throws PssInternalException
	{
		String value = element.getChildText(childName);
		if (value == null) {
			return defaultValue;
		} else
			return value.trim();
	}
	
	public static String getAttributeMandatory(Element element, String attributeName)
	throws PssInternalException
	{
		String value = element.getAttributeValue(attributeName);
		if (value == null) {
			throw new InfraException(null, attributeName + " attribute is missing");
		} else
			return value;
	}
	
	public static String getAttributeWithDefault(Element element, String attributeName, String defaultValue)
	throws PssInternalException
	{
		String value = element.getAttributeValue(attributeName);
		if (value == null) {
			return defaultValue;
		} else
			return value;
	}
	
	public static long getAttributeMandatoryAsLong(Element element, String attributeName)
	throws PssInternalException
	{
		String result = getAttributeMandatory(element, attributeName);
		// The attribute is not trimmed, so surrounding spaces cause NumberFormatException.
		// Child-text variants trim before parsing.
		return Long.parseLong(result);
	}
	
	public static int getAttributeMandatoryAsInt(Element element, String attributeName)
	throws PssInternalException
	{
		String result = getAttributeMandatory(element, attributeName);
		return Integer.parseInt(result);
	}
	
	public static boolean getAttributeMandatoryAsBoolean(Element element, String attributeName)
	throws PssInternalException
	{
		String result = getAttributeMandatory(element, attributeName);
		// Any value other than "true", ignoring case, gives false. It never throws a parse error.
		return Boolean.parseBoolean(result);
	}
	
	public static boolean getAttributeAsBooleanWithDefault(Element element, String attributeName, boolean defaultValue)
	throws PssInternalException
	{
		String result = element.getAttributeValue(attributeName);
		if (result == null)
			return defaultValue;
		return Boolean.parseBoolean(result);
	}
	
	public static boolean getChildTextMandatoryAsBoolean(Element element, String childName)
	throws PssInternalException
	{
		String data = getChildTextMandatory(element, childName);
		return Boolean.parseBoolean(data);
	}
	
	public static boolean getChildTextAsBooleanWithDefault(Element element, String childName, boolean defaultValue)
	throws PssInternalException
	{
		String data = element.getChildText(childName);
		if (data == null)
			return defaultValue;
		return Boolean.parseBoolean(data.trim());
	}
	
	public static long getChildTextAsLongWithDefault(Element element, String childName, long defaultValue)
	{
		String data = element.getChildText(childName);
		if (data == null)
			return defaultValue;
		// Text that is present but empty or not numeric throws NumberFormatException. The default
		// is used only when the child is missing.
		return Long.parseLong(data.trim());
	}
	
	public static int getChildTextAsIntWithDefault(Element element, String childName, int defaultValue)
	{
		String data = element.getChildText(childName);
		if (data == null)
			return defaultValue;
		return Integer.parseInt(data.trim());
	}
	
	public static long getChildTextMandatoryAsLong(Element element, String childName)
	throws PssInternalException
	{
		String data = getChildTextMandatory(element, childName);
		return Long.parseLong(data);
	}
	
	public static int getChildTextMandatoryAsInt(Element element, String childName)
	throws PssInternalException
	{
		String data = getChildTextMandatory(element, childName);
		return Integer.parseInt(data);
	}
	
	public static double getChildTextMandatoryAsDouble(Element element, String childName)
	throws PssInternalException
	{
		String data = getChildTextMandatory(element, childName);
		return Double.parseDouble(data);
	}
	
	public static float getChildTextMandatoryAsFloat(Element element, String childName)
	throws PssInternalException
	{
		String data = getChildTextMandatory(element, childName);
		return Float.parseFloat(data);
	}
	
	public static Integer getChildTextAsInteger(Element element, String childName)
	throws PssInternalException
	{
		String data = element.getChildText(childName);
		// A missing or empty child returns null instead of throwing.
		if (new EnhancedString(data).isEmptyOrNull())
			return null;
		return new Integer(data.trim());
	}
	
	public static Float getChildTextAsFloat(Element element, String childName)
	throws PssInternalException
	{
		String data = element.getChildText(childName);
		if (new EnhancedString(data).isEmptyOrNull())
			return null;
		return new Float(data.trim());
	}
	
	public static List<Element> getChildren(Element root) {
		return (List<Element>) root.getChildren();
	}
	
	public static Iterator<Element> getChildrenIterator(Element root) {
		return  root.getChildren().iterator();
	}
	
	public static List<Element> getChildren (Element root, String name) {
		return (List<Element>) root.getChildren (name) ;  
	}
	
	public static List<Element> getChildren(Element root, String name, Namespace ns) {
		return  (List<Element>)root.getChildren(name,ns);
	}
	
	public static Iterator<Element> getChildrenAllLevels(Element root,String name) {
		ElementFilter elementFilter = new ElementFilter(name);
		Iterator<Element> children =root.getDescendants(elementFilter);
		return children;
	}
	
	public static List<Element> getRowsFromResponses (Element root)throws PssInternalException {
		// A missing response or rowset child causes a NullPointerException here. No InfraException
		// is thrown.
		Element rowset = root.getChild("response").getChild("rowset");
		return XmlUtility.getChildren(rowset,"row");
	}
	
}
