package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.List;

import org.jdom.Element;

/**
 * this keeps only the first n rows of the query results
 * 
 */
public class TopNFormatter extends AFormatter {

	/**
	 * default constructor, creates a new formatter with pre defined type "topN".
	 */
	public TopNFormatter() {
		super();
		// set the formatter type
		setFormatterType("topN");
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.format.AFormatter#execute(com.sydalia.api.retriever.query.QueryInfo, org.jdom.Element)
	 */
	public void execute(QueryInfo query, Element rowsetElement) throws FocalPointException {
		QueryFormattersInfo formatters = query.getQueryFormatters() ;
		TopNFormatInfo  formatInfo = (TopNFormatInfo) (formatters.getFormatInfo("topN")) ;
		if(formatInfo != null) {
			int topCount = formatInfo.getTopN() ;

			try {
		  	Logger.finest("The rowset before performing the top N", new Object[] {rowsetElement}) ;
		  	// get all the rows from the query and throw the last rows (keep the top rows only)
				List<?> rows = rowsetElement.getChildren("row") ;
				// The live JDOM child list is changed directly, so removing items here removes
				// rows from the rowset. A negative count, such as the default of -1, keeps
				// all rows.
				if (topCount >= 0 && rows.size() > topCount) {
					// these are the bottom rows that are not required for the result
					for (int i=rows.size()-1; i>=topCount; i--) {
						rows.remove(i) ;
					}
				}
		  	Logger.finest("The rowset after performing the top N", new Object[] {rowsetElement}) ;
  		} catch (Exception err) {
				throw FocalPointException.createException("9020151") ;
  		}
		}
	}


}
