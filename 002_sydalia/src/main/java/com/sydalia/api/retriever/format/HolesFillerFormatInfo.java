package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.RetrieverConfig;
import com.sydalia.api.retriever.RetrieverConfigurationsCache;
import com.sydalia.api.retriever.query.InfoObject;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * this class holds the info that is needed by the holes fill formatter.
 * 
 */
public class HolesFillerFormatInfo extends AFormatInfo {
  // indexes in the duplicated field entries
  public static int COLUMN_NAME_INDEX = 0 ;
  /**
   * Index of the fill method within each String[2] entry built by parseFromXml; COLUMN_NAME_INDEX
   * is slot 0 of the same entry.
   */
  public static int COLUMN_FILL_VALUE_INDEX = 1 ;

  private String m_columnName;
  private String m_minValue;
  private String m_maxValue;
  private String m_stepValue;
  private int m_dataType;
  private boolean m_ascOrder = true ;
  private boolean m_isDynamic = false ;
  /**
   * Starts as an empty list, not null, so readers can call size() on it without a null check.
   */
  private ArrayList<Object> m_duplicatedFields = new ArrayList<Object>() ;

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.query.InfoObject#createCopy()
	 */
	public InfoObject createCopy() {
		HolesFillerFormatInfo result = new HolesFillerFormatInfo() ;
		
	  result.m_columnName = m_columnName;
	  result.m_minValue = m_minValue;
	  result.m_maxValue = m_maxValue;
	  result.m_stepValue = m_stepValue;
	  result.m_dataType = m_dataType;
	  result.m_ascOrder = m_ascOrder ;
	  result.m_isDynamic = m_isDynamic;
	  // The new object gets a list built by Utils.createCopyArrayList from this one's entries, not
	  // this list itself.
	  Utils.createCopyArrayList(m_duplicatedFields, result.m_duplicatedFields);

		
		return result;
	}
  /**
   * returns the column name
   * @return columnName
   */
  public String getColumnName() {
    return m_columnName;
  }
  
  /**
   * returns the minumum value for the filling query in the shortcut
   * @return minValue
   */
  public String getMinValue() {
    return m_minValue;
  }

  /**
   * returns the maximum value for the filling query in the shortcut
   * @return maxValue
   */
  public String getMaxValue() {
    return m_maxValue;
  }

  /**
   * returns the difference between the values
   * @return stepValue
   */
  public String getStepValue() {
    return m_stepValue;
  }

  /**
   * return the sort order (asc or desc) 
   * @return ascOrder. true - asc order, false - desc order
   */
  public boolean getAscOrder(){
    return m_ascOrder ;
  }
  
  /**
   * return the data type of the column this formatter is on.
   * @return dataType
   */
  public int getDataType() {
    return m_dataType;
  }
  
  /**
   * return true if the query is defined as dynamic.
   * @return true if dynamic, false if staic.
   */
  public boolean getIsDynamic() {
  	return m_isDynamic ;
  }
  /**
   * returns a list of fields to duplicate if a duplicate row is detected in the runtime.
   * the results are stored as arraylist of string[], every string[0] entry holds the name of the column
   * string[1] entry hold the way to fill the column. e.g. blank or last value, and every next line holds the next column.
   * @return an arraylist of string[] entries.
   */
  public ArrayList<Object> getDuplicatedFields() {
    return m_duplicatedFields ;
  }
  
  /**
   * sets the column name
   * @param columnName -  the name to set
   */
  public void setColumnName(String columnName) {
    m_columnName = columnName;
  }
  
  /**
   * sets the minimum value
   * @param minValue - 
   */
  public void setMinValue(String minValue) {
    m_minValue = minValue;
  }

  /**
   * sets the max value
   * @param maxValue -
   */
  public void setMaxValue(String maxValue) {
    m_maxValue = maxValue;
  }

  /**
   * sets the step value 
   * @param stepValue -
   */
  public void setStepValue(String stepValue) {
    m_stepValue = stepValue;
  }
  
  /**
   * sets the sort order (asc or desc)
   * @param ascOrder - true = asc, false = desc 
   */
  public void setAscOrder(boolean ascOrder) {
    m_ascOrder = ascOrder ;
  }

  /**
   * sets the list of duplicated fields (if any) to the given array list.
   * each entry in the array list is a string array of two entries.
   * the first entry is the name of the column that may get duplicated rows.
   * the second entry is the name of the method to use in order to fill the value.
   * @param duplicatedFields
   */
  public void setDuplicatedFields(ArrayList<Object> duplicatedFields) {
    m_duplicatedFields = duplicatedFields ;
  }

  /**
   * sets the data type field, a time data type is static, any other is dynamic
   * @param datatype -
   */  
  public void setDataType(int datatype) {
    m_dataType = datatype;
    // Data type 1 is the time type and is static, while every other type is dynamic. This keeps
    // m_isDynamic tied to the last data type set.
    if(m_dataType == 1) {
    	m_isDynamic = false ;
    } else {
    	m_isDynamic = true ;
    }
  }


  /**
   * gets the relevant summary level from the shortcut step value, in the case of dynamic config, set the summary level to the product defined one.
   * @param productID - the id of the current product.
   * @return the relevant summary level, in case of dynamic query, the summary level for the product defined configuration is given. 
   */
  public String getDateSummaryLevel(String productID) {
  	String summaryLevel = null ;
  	// if we have the dynamic query shortcut, return the product defined summary level, otherwise, return the summary level defined in the query  
		if(m_stepValue.equalsIgnoreCase("T")) {
  		// The level then comes from the product's retriever configuration instead of from the
  		// query.
  		RetrieverConfig retConfig = RetrieverConfigurationsCache.getRetrieverConfig(productID);
  		summaryLevel = retConfig.getTimeSliceType();
  	} else {
  		summaryLevel = m_stepValue ;
  	}
		
		return summaryLevel ;
  }
  
  /* (non-Javadoc)
	 * @see com.sydalia.api.retriever.FocalPoint.Dumpable#dump(int)
	 */
	public String dump(int Indent) {
	  
		return "";
	}

	@Override
	public boolean parseFromXml(Element queryFormatterElement) {
    boolean isValid_fill = true ;
	   String sTempData = null ;
    // get the data type of the unit to work on
	   String unitType = queryFormatterElement.getAttributeValue("unit-datatype") ;
	   // Only "T", in any case, picks the time type. A missing attribute or any other value picks
	   // type 3 with a step of "1".
	   if (unitType != null && unitType.equalsIgnoreCase("T"))
	   	setDataType(1) ;
	   else {
	   	setDataType(3) ;
	    // This overrides any step set earlier, so a number column always gets step "1" after
	    // parsing.
	    setStepValue("1") ;		// a number sequence is filled with a step of 1 in the dynamic case.
	   }
	   // get the name of the column to work on
	   if ((sTempData = queryFormatterElement.getAttributeValue("column")) != null)
	   {
	     String holesColumnName = queryFormatterElement.getAttributeValue("column");
			 setColumnName(holesColumnName) ;
	   }
	   else
	     isValid_fill = Boolean.valueOf(false).booleanValue() ;
	  
	  // get the duplicate list of query fields, if any were defined
	  Element duplicates = queryFormatterElement.getChild("duplicates") ;
	  if (duplicates != null) {
	    List<?> listofEntries = duplicates.getChildren("column") ;
	    if (listofEntries != null) {
	      ArrayList<Object> listOfFields = new ArrayList<Object>(listofEntries.size()) ;
	      for (int i=0;i<listofEntries.size();i++){
	        String []duplicateColumn = new String[2] ;
	        // Each "column" child becomes a String[2]: "key" at COLUMN_NAME_INDEX and "fill-value"
	        // at COLUMN_FILL_VALUE_INDEX. Either one may be null.
	        duplicateColumn[COLUMN_NAME_INDEX] = ((Element)listofEntries.get(i)).getAttributeValue("key") ;
	        duplicateColumn[COLUMN_FILL_VALUE_INDEX]  = ((Element)listofEntries.get(i)).getAttributeValue("fill-value") ;
					Logger.finest("Hole filling duplicate method: " + duplicateColumn[COLUMN_FILL_VALUE_INDEX] + " for " + duplicateColumn[COLUMN_NAME_INDEX], null) ;
	        // Entries with no key, or an empty key, are dropped. A missing fill-value is kept as
	        // null.
	        if (duplicateColumn[COLUMN_NAME_INDEX] != null && duplicateColumn[COLUMN_NAME_INDEX].length() > 0)
	          listOfFields.add(duplicateColumn) ;
	      }
	      
	      // If no usable entries are found, the existing list stays as it was instead of being
	      // replaced by an empty one.
	      if (listOfFields.size() > 0)
	        setDuplicatedFields(listOfFields) ;
	    }
	  }
	  return isValid_fill ;
	}

}
