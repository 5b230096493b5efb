package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.OrderByColumnInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryGroup;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.utils.RowsComparator;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * this perfoms the sort operation after the query was executed
 * 
 */
public class SortFormatter extends AFormatter {
	/**
	 * the sort formatter constructor.
	 * the only thing to do is to set the type of the formatter
	 */
	public SortFormatter() {
		super();
		// set the formatter type
		setFormatterType("sort");
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.format.AFormatter#execute(com.sydalia.api.retriever.query.QueryInfo, org.jdom.Element)
	 */
	public void execute(QueryInfo query, Element rowSet) throws FocalPointException {
		SingleQueryGroup queryGroup = query.getSingleQueryGroup() ;
		SingleQueryInfo queryInfo = query.getTopSingleQuery() ;
		// Without a query group or a top query, the rowset is left in its original order.
		if(queryGroup != null  &&  queryInfo != null ) {
			// get the list of columns for order by. if the list is empty, then we have nothing to do here.
			List<?> orderByItems = queryGroup.getOrderByItemsList() ;
			if(orderByItems.size() > 0) {
				// preapare the needed data types for the sort columns
				HashMap<?, ?> selectedItems = queryInfo.getSelectedItems() ;

				// prepare an array with the data type of every column for the columns scanner
				int[] colsDataTypes = new int[orderByItems.size()] ;
				
				for (int i=0; i < orderByItems.size(); i++) {
					String fieldName = ((OrderByColumnInfo)orderByItems.get(i)).getLogName() ;
	  			// The data types are listed in the same order as orderByItems, which is the order
	  			// RowsComparator receives them in.
	  			colsDataTypes[i] = FormattersManager.getFieldDataType(selectedItems, fieldName) ;
				}
				// do the sorting
				formatByOrderByItems(rowSet, orderByItems, colsDataTypes) ;
			}
		}
	}


	// here we remove all the rows from the query results, sort them and add them again according to the new results rownum
	private void formatByOrderByItems(Element rowSet, List<?> orderByItems, int[] colsDataTypes) throws FocalPointException {
		try {
			Logger.finest("The rowset before performing the sort", new Object[] {rowSet}) ;

			// get all rows as list and then make an array from the list.
			List<?> rowsList = rowSet.getChildren("row") ;
			if(rowsList.size() > 0) {
				// The rows are copied into an array before the children are removed, so the sort
				// still has them after the rowset is emptied.
				Object[] rows = new Object[rowsList.size()] ;
				for (int i=0; i < rowsList.size(); i++) {
					rows[i] = rowsList.get(i) ;
				}
				
				// clean all the row children so it will not have rows with data
				rowSet.removeChildren("row") ;
				
				// do the sorting
				// sort the array by the given column. take the data type according to the query selected datatypes 
				RowsComparator rCompare = null ;
				rCompare = new RowsComparator(orderByItems, colsDataTypes) ;

				// Arrays.sort on objects is stable, so rows that compare equal keep their original
				// relative order.
				Arrays.sort(rows, rCompare) ;

				// add the sorted rows back to the rowset with their new rownum
				for (int i=0; i<rows.length; i++) {
					Element curElem = (Element)rows[i] ;
					// Row numbers are rewritten from 1 to match the sorted order.
					curElem.setAttribute("rownum", String.valueOf(i+1))  ;					
					rowSet.addContent(curElem.detach()) ;
				}
		    
			}
			Logger.finest("The rowset after performing the sort", new Object[] {rowSet}) ;
		} catch(Exception err) {
			// Any failure is mapped to this one error code, and the rowset may be left partly
			// emptied.
			throw FocalPointException.createException("9020153") ;
		}

	}

	
}
