/*
 * Reads data-type-definition child elements of an XML root into a map keyed by resource number,
 * recording each type's key, dependencies, save priority and default flag. Bad input does not
 * throw from the attribute checks: it clears m_valid, which callers read through isValid.
 * Dependencies are checked only after every element is loaded, so a type may depend on one defined
 * later. With a null root the map holds one default entry, resource 0 with key "General". Tables
 * and technology names are added to the loaded types afterwards through addTable and
 * addTechnology.
 */
package com.sydalia.shared.ddml.dataTyps;

import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * Holds the data type definitions, keyed by resource
 * It holds all tables that are assigned to specific resource type
 * Data types may depend on other data types, which must be listed
 * in the depends-on attribute
 */
public class DataTypes {
	
	public static final String DATA_TYPES = "data-types-definition";
	public static final String DATA_TYPE = "data-type-definition";	
	public static final String DATA_TYPE_ATTR = "table-data-type";
	public static final String DELIMITER = ";";
	public static final String RESOURCE = "resource";
	public static final String KEY= "key";
	public static final String DEPENDS_ON= "depends-on";
	public static final String SAVE_PRIORITY = "save-priority";
	public static final String DEFAULT_STR = "default";
	public static final int DEFAULT_RESOURCE = 0;
	public static final int DEFAULT_SAVE_PRIORITY = 3;
	public static final int DEFAULT_HIGH_PRIORITY = 5;
	public static final String DEFAULT_KEY = "General";
	
	
	
  /**
   * Filled only while constructing; a later element with the same resource number replaces the
   * earlier entry.
   */
  protected HashMap<Integer,DataType> m_dataTypes;
  /**
   * Resource number of the default type; it stays 0 when several elements are read and none is
   * marked default.
   */
  protected int m_defualtDataType;
	

	
	/**
	 * Starts true and is only ever set to false, so one failed check marks the whole definition
	 * invalid.
	 */
	protected boolean m_valid = true;
	
	protected String m_product = null;
  protected Set<String> m_techArray = null;
	
	

	

  public DataTypes (Element root, String product)
  {
  	m_product = product;
    m_techArray = new HashSet<String>();
  	m_dataTypes = new HashMap<Integer,DataType>();
  	if (root == null)
  	{
  		m_dataTypes.put(new Integer(0),new DataType(0,DEFAULT_KEY,null,DEFAULT_SAVE_PRIORITY,true));
  		m_defualtDataType = 0;
  		
  	}
  	else {
  	  loadData(root);
  	}
  }
  
  protected void loadData (Element root)
  {
    DataType curDataType = null;
    boolean hasDefault=false;	
    // listSize counts every child, including ones with the wrong tag, so the single-element rules
    // below depend on the total child count.
    List<Element> dataTypesList = XmlUtility.getChildren(root);
  	int listSize = dataTypesList.size();
  	Iterator iterator = dataTypesList.iterator();
  	while (iterator.hasNext())
    {
  		Object elm =  iterator.next();
  		if (((Element)elm).getName().equals(DATA_TYPE))
  	 	{
  			// A missing resource gives null, and parseInt then throws NumberFormatException, as it
  			// does for non-numeric text, so this escapes the constructor.
  			int resource = Integer.parseInt(getElmAttributeValue( (Element)elm, RESOURCE,true));
  			if (resource < 1)
  				m_valid = false;
  			String key = getElmAttributeValue( (Element)elm, KEY,false);
        Set <Integer> dependencies = getElmAttributeArrayValue((Element)elm, DEPENDS_ON , false);
        			// A lone definition has nothing else to depend on, so any depends-on makes it
        			// invalid.
        			if ((listSize == 1) &&  (dependencies!=null))
          m_valid = false;
  				String priorityStr  = getElmAttributeValue( (Element)elm,SAVE_PRIORITY,false);
  				int priority;
  				if (priorityStr == null)
  		        priority = DEFAULT_SAVE_PRIORITY;
  				else {
  		  		priority = Integer.parseInt(priorityStr);
  		  		// Allowed priorities are 1 to 5; when absent the priority is 3.
  		  		if ((priority < 1)  || (priority > DEFAULT_HIGH_PRIORITY))
  		  			m_valid = false;
  				}
  				boolean curDefault = getElmAttributeBooleanValue( (Element)elm, DEFAULT_STR ,false);
  				// A second default marks the document invalid, yet the code below still runs, so
  				// the last default seen becomes m_defualtDataType.
  				if ((curDefault) && (hasDefault))
            m_valid = false;
  				// This reduces to curDefault or listSize == 1; a single element becomes the
  				// default even without default="true".
  				if ((curDefault) || ((!curDefault) && (listSize == 1)))  //set the single item as default if no default is defined
  				{
  			    hasDefault = true;
            m_defualtDataType = resource;
            curDefault = true;	

  			  }
          curDataType = new DataType(resource, key, dependencies, priority,curDefault);
          m_dataTypes.put(new Integer(resource),curDataType);
        }
  	 	else
    	  m_valid = false;
  	} //while
  	if (!isDependensListValid())
  	  m_valid = false;
  }
  
  protected String getElmAttributeValue (Element elm, String attrName, boolean required)
  { 
  	String attValue = elm.getAttributeValue(attrName);
  	if ((attValue == null) && (required) )
  		m_valid = false;
  	return attValue;
  }
  
  /**
   * Absent gives false; only "true" or "false", ignoring case, are accepted, and any other text
   * marks invalid and gives false.
   */
  protected boolean getElmAttributeBooleanValue (Element elm, String attrName, boolean required)
  {
  	String attValue = elm.getAttributeValue(attrName);
  	if (attValue ==  null)
  		return false;
  	if (attValue.equalsIgnoreCase("true"))
  		return true;
  	else if (attValue.equalsIgnoreCase("false"))
  		return false;
  	else {
  		m_valid = false;
  		return false;
  	}
  }
  
  
  /**
   * Splits on ";", so "2;3" gives {2, 3}; a non-numeric part throws NumberFormatException, and an
   * absent attribute returns null rather than an empty set.
   */
  protected Set<Integer> getElmAttributeArrayValue (Element elm, String attrName, boolean required)
  { 
  	Set<Integer> depList = new HashSet<Integer>();
  	String attValue = getElmAttributeValue(elm,attrName,required);
  	if (attValue == null)
  		return null;
  	String [] result = attValue.split(DELIMITER);
  	for (int i=0;i < result.length;i++)
  	{
  		Integer dep = new Integer(result[i]);
  		depList.add(dep);
  	}
  	return depList;
  	
  }
      
  public int getDefualtDataType()
  {
  	return m_defualtDataType;
  }
  
  public boolean isValidDataType (int resource)
  {
  	return m_dataTypes.containsKey(new Integer(resource));
  }
  
  /**
   * True only if every dependency of every type is itself a key in the map.
   */
  public boolean isDependensListValid()
  {
    
  	for (Map.Entry<Integer,DataType> curDataType:  m_dataTypes.entrySet())
  	{
  		Set<Integer> curDep = curDataType.getValue().getDependencies();
  		if (curDep != null){
        for (Integer dep: curDep)
        {
    	    if (!isValidDataType(dep))
    	      return false;
        }
      }
  	}
  	return true;
  	
  }


  public boolean isValid()
  {
  	return m_valid;
  }

	public HashMap<Integer, DataType> getDataTypes() {
		return m_dataTypes;
	}


  /**
   * A resource not in the map is ignored without any error.
   */
  public void addTable(Table table,int resource)
  {
    if (m_dataTypes.containsKey(new Integer(resource)))
    {
   		m_dataTypes.get(new Integer(resource)).addTable(table);
   	}
  }
  
  /**
   * The resource must be a key in the map; otherwise the lookup yields null and getTables is
   * called on null, throwing NullPointerException.
   */
  public Set<Table>getTables (int resource)
  {
	  if (!m_dataTypes.containsKey(new Integer(resource)))
	  {
	  }
   	return m_dataTypes.get(new Integer(resource)).getTables();   	
  }

  public void addTechnology(String tech)
  {
  	m_techArray.add(tech);
  }
  
}
