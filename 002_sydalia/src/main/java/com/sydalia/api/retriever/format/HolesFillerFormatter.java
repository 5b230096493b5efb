package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;

/**
 * this class is responsible for filling in the blanks of the rowset (holes)
 * 
 */
public class HolesFillerFormatter extends AFormatter { 

  /**
   * creates a new HolesFillerFormatter with the type
   */
  public HolesFillerFormatter() {
    super();
    // set the formatter type
    setFormatterType("holes");
  }

  /* (non-Javadoc)
   * @see com.sydalia.api.retriever.format.AFormatter#execute(com.sydalia.api.retriever.query.QueryInfo, org.jdom.Element)
   */
  public void execute(QueryInfo query, Element rowSet) throws FocalPointException {
    QueryFormattersInfo formatters = query.getQueryFormatters() ;
    
    // Cast to the holes info type. This throws NullPointerException on the next use if the query
    // has no "holes" formatter registered.
    HolesFillerFormatInfo  holesFillInfo = (HolesFillerFormatInfo) (formatters.getFormatInfo("holes")) ;
    long min=0, max=0 ;
    int step=0 ;
    int rowNumCount=0 ;
    long currValue = 0 ;
    boolean ascOrder ;
    boolean endOfList = false ;
    ArrayList<?> listOfDuplicatedFields = null ;
    ArrayList<String> valuesOfDuplicatedFields = null ;

    // if this is a time unit (static, not dynamic), return and do not perform fill holes
    if (holesFillInfo.getDataType() == 1)
    	return ;

    
    try {
      // execute the formatter
      @SuppressWarnings("unchecked")
			List<Element> rows = new ArrayList<Element>(rowSet.getChildren("row")) ;
      
      if (rows.size() > 0) {
				Logger.finest("The rowset before performing the hole filling", new Object[] {rowSet}) ;

        String holesColumnName = holesFillInfo.getColumnName() ;
        ascOrder = holesFillInfo.getAscOrder() ;
        
        // get the relevant values for number fields
        switch (holesFillInfo.getDataType()) {
	        // Only type 3 sets min, max and step. Any other type leaves them at 0 and step at 0.
	        case 3 :
	        	// if the user did not specify a step value, set it to 1
	        	if (holesFillInfo.getStepValue() == null) step = 1 ;
	        	else
	        		step = Integer.valueOf(holesFillInfo.getStepValue()).intValue();
	          // if there is no given min and max, take it from the rowset
	          if (holesFillInfo.getIsDynamic() == true) {
	            // For the dynamic case the range comes from the first and last rows, so the rowset
	            // must already be ordered by this column. For example, rows 2,3,6 give min 2 and
	            // max 6.
	            int first = Integer.valueOf((rows.get(0).getChild(holesColumnName).getText())).intValue() ;
	            int last = Integer.valueOf((rows.get(rows.size()-1).getChild(holesColumnName).getText())).intValue()  ;
	            min = Math.min(first, last) ;
	            max = Math.max(first, last) ;
	          } else {
	            min = Integer.valueOf(holesFillInfo.getMinValue()).intValue() ;
	            max = Integer.valueOf(holesFillInfo.getMaxValue()).intValue()  ; 
	          }
	          break ;
        }
        // set the start value to the minimum or maximum depending on the order we are filling
        if (ascOrder == true)
        	currValue = min ;
        else
        	currValue = max ;
        // check if there is a list of fields that might be duplicated
        listOfDuplicatedFields = holesFillInfo.getDuplicatedFields() ;
        if (listOfDuplicatedFields != null && listOfDuplicatedFields.size() > 0) {
          // initialize the array with the needed size
          valuesOfDuplicatedFields = new ArrayList<String>(listOfDuplicatedFields.size()) ;
          
          // get the values of these fields from the first row in the rowset.
          Element fieldRow = rows.get(0) ;
          for (int i=0;i<listOfDuplicatedFields.size();i++) {
            String val = null ;
            // The list returned by getDuplicatedFields holds String[2] entries (see
            // HolesFillerFormatInfo); the column name is the first of each.
            Element valField = fieldRow.getChild(((String[])listOfDuplicatedFields.get(i))[HolesFillerFormatInfo.COLUMN_NAME_INDEX]) ;
            // create an entry in the array, also if we do not have a value. 
            if (valField != null)
              val = valField.getText() ;
            valuesOfDuplicatedFields.add(val) ;
          }
        }
        
        // clean all the row children so it will not have rows with data
        rowSet.removeChildren("row") ;

        // now scan all the elements and check for missing parts
        int counter = 0 ;
        // Walks every expected value from min to max, or from max down to min, one step at a time.
        // For example, min 2, max 6, step 2 checks the values 2, 4 and 6.
        while ((currValue <= max && ascOrder == true)  // go up to the max value
        			|| (currValue >= min  && ascOrder == false)) { // or down to the min value 
           // counter stays on the last row once the list ends, so this index never goes out of
           // range.
           Element row = rows .get(counter);
        	String tVal = row.getChild(holesColumnName).getText() ;
        	long val = 0 ;
          
        	switch (holesFillInfo.getDataType()) {
        	case 3 :
        		val = Integer.valueOf(tVal).intValue() ;
        		break ;
        	}
          
          // while the values of the elements equal to the expected value, keep working on them
          while (endOfList == false && val == currValue) {
            // add the jdom item to the new tree 
            rowNumCount++ ;
            // Row numbers are reassigned in order, 1-based, across both real rows and inserted
            // filler rows.
            row.setAttribute("rownum", String.valueOf(rowNumCount))  ;
            rowSet.addContent(row.detach()) ;
            // if we are at the end of the list, end the loop.
            if (counter < rows.size()-1) {
              counter++ ;
            } else
              endOfList = true ;
            
            if (endOfList == false) {
              row = rows.get(counter);
              tVal = row.getChild(holesColumnName).getText() ;
              val = 0 ;
              
              	switch (holesFillInfo.getDataType()) {
	          	case 3 :
	          		val = Integer.valueOf(tVal).intValue() ;
	          		break ;
	          	}
              
              if (val != currValue) {
                // get the next valid value
                currValue = incrementValue(holesFillInfo.getDataType(), currValue, ascOrder, step) ;
              }
            }
          }
          
          // if the current value is larger than our expected value or it is the end of the list, then clone the previous element and adjust it
          if (endOfList == false && ((val > currValue && ascOrder == true)
        		  || (val < currValue && ascOrder == false)
          		  || counter == rows.size()-1))
          {
            // insert a blank element. every line that does not have a value will be cloned and set the value
            Element blankRow = (Element)row.clone() ;
            // This empties every column before the duplicated fields are restored, so a filler row
            // carries no data apart from those fields and the fill column.
            setBlankedElement(blankRow, listOfDuplicatedFields, valuesOfDuplicatedFields) ;
            String newVal = null ;
            switch (holesFillInfo.getDataType()) {
          	case 3 :
          		newVal = String.valueOf(currValue) ;
          		break ;
          	}
            if (newVal != null)
              blankRow.getChild(holesColumnName).setText(newVal) ;
            rowNumCount++ ;
            blankRow.setAttribute("rownum", String.valueOf(rowNumCount))  ;
            rowSet.addContent(blankRow.detach()) ;

          }
          
          // increment the expected value according to the ascending or descending direction
          currValue = incrementValue(holesFillInfo.getDataType(), currValue, ascOrder, step) ;
        }
				Logger.finest("The rowset after performing the hole filling", new Object[] {rowSet}) ;
      }  
    } catch (Exception ex) {
      // Any failure here, such as a non-numeric value or a missing column, is reported as this one
      // error code. The original cause is discarded.
      throw FocalPointException.createException("9020154") ;
    }
  }

  /**
   * a private method that increments an element value according to the holes field given data type.
   * @param columnDataType is the data type of the field we want to increment.
   * @param currValue - the current value. this will be incremented and returned.
   * @param ascOrder - iterate up or down. true for asc
   * @param step - for holes that are not time. delta between every two valid entries.
   * @return the incremented value, 0 for data types that are not numbers
   */
  private static long incrementValue(int columnDataType, long currValue, boolean ascOrder, int step)
  {
  	long newvalue = 0 ;
  	
  	int direction = 1 ;
		if (ascOrder == false)
			direction = -1 ;
  	
  	switch (columnDataType) {
		case 3 :
			// Moves by step in the chosen direction. For example, currValue 10, step 2, descending
			// gives 8.
			newvalue = currValue + (step * direction) ;
			break ;
		}
  	return newvalue ;
  }
  
  /**
   * a helper method that blanks all the element children and sets the duplicated field values.
   * @param newElement- the element to work on
   * @param listOfDuplicatedFields - a list of duplicated field names, might be null (for no duplicates)
   * @param valuesOfDuplicatedFields - a list of duplicated field values, used for the duplicated fields. ignored when the listOfDuplicatedFields is null.
   */
  private static void setBlankedElement(Element newElement, ArrayList<?> listOfDuplicatedFields, ArrayList<String> valuesOfDuplicatedFields)
  {
    // reset all the column values to be empty
    ListIterator<?> iter = newElement.getChildren().listIterator() ;
    while(iter.hasNext())
    	((Element)iter.next()).setText("") ;
    
    // fill the columns that need to have saved value and not blank
    if (listOfDuplicatedFields != null) {
      for(int i=0;i<listOfDuplicatedFields.size();i++) {
        Element field = newElement.getChild(((String[])listOfDuplicatedFields.get(i))[HolesFillerFormatInfo.COLUMN_NAME_INDEX]) ;
        // Fields that the row does not contain are skipped. Values are taken from the first row of
        // the original rowset, by matching index.
        if (field != null)
          field.setText(valuesOfDuplicatedFields.get(i)) ;
      }
    }
  }


}
