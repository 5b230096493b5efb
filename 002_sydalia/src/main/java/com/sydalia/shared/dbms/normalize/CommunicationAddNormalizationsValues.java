/*
 * Answers an add-normalization-values request by turning each string under request/tables/table
 * into a numeric id from that table's NormalizedCache. The ids come back as rowsets/rowset/row
 * elements that pair each string-value with its id. Each rowset ends with an error element: code
 * 0, or code 1 with the exception message. The rowsets element then gets a closing code 0 error
 * element. All output goes into the response element, and getReturnedStream returns null.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class CommunicationAddNormalizationsValues implements
		InterfaceRequestXml
{

	//   Element names
	public final static String DESCRIPTION_TAG = "description";
	public final static String CODE_TAG = "code";
	public final static String ERROR_TAG = "error";
	public final static String ROW_TAG = "row";
	public final static String STRING_VALUE_TAG = "string-value";
	public final static String ID_ATTRIBUTE = "id";
	public final static String ID_TAG = "id";
	public final static String ROWSET_TAG = "rowset";
	public final static String TABLE_NAME_ATTRIBUTE = "table-name";
	public final static String TABLE_TAG = "table";
	public final static String TABLES_TAG = "tables";
	public final static String ROWSETS_TAG = "rowsets";

	public void doWork ( Element request , Element response )
			throws java.lang.Exception
	{
		// The rowsets element is attached before the tables check, so a request without tables
		// still leaves an empty rowsets element in the response when the exception propagates.
		Element rowsets = new Element( "rowsets" );
		response.addContent( rowsets );
		//   get the 'tables' root element
		Element tablesElement = request.getChild( TABLES_TAG );
		if ( tablesElement == null )
		{
			throw new Exception( "missing '" + TABLES_TAG + "' element" );
		}
		//   get the table list
		List <Element> tablesElementList 
		= XmlUtility.getChildren( tablesElement , TABLE_TAG );
		Iterator <Element> tablesIter = tablesElementList.iterator();
		while ( tablesIter.hasNext() )
		{
			Element tableElement = tablesIter.next();
			String tableName = tableElement
					.getAttributeValue( TABLE_NAME_ATTRIBUTE );
			Element rowset = new Element( ROWSET_TAG );
			rowset.setAttribute( ID_ATTRIBUTE , tableName );
			rowsets.addContent( rowset );
			// The try wraps one table, so a failure marks only that table's rowset with code 1 and
			// the loop continues with the next table.
			try{
				NormalizedCache nc = NormalizedCache.getCache( tableName );
				List <Element> valuesElementList = XmlUtility.getChildren ( tableElement , STRING_VALUE_TAG );
				Iterator <Element> valuesIter = valuesElementList.iterator();
				while ( valuesIter.hasNext() )
				{
					Element valueElement = valuesIter.next();
					String stringValue = valueElement.getText();
					// Checks the cache by hash, then the database, and inserts a new row when
					// neither has the value, so the result is never null here and a repeated
					// string gets the same id.
					Long sequenceVal = nc.getSequance( stringValue );
					Element row = new Element( ROW_TAG );
					rowset.addContent( row );
					Element stringElement = new Element( STRING_VALUE_TAG );
					Element normalizedElement = new Element( ID_TAG );
					stringElement.setText( stringValue );
					normalizedElement.setText( sequenceVal.toString() );
					row.addContent( stringElement );
					row.addContent( normalizedElement );
				}
				//   add the success error element
				addError( rowset , null , 0 );
			}catch ( Exception e )
			{
				// Rows written before the failure stay in the rowset, followed by this code 1
				// error carrying the exception message.
				addError( rowset , e.getMessage() , 1 );
			}
		}
		//   add the global success error element
		addError( rowsets , null , 0 );

	}

	/**
	 * create added "error" element.
	 * add it to the given parent
	 * @param parent
	 * @param errorMessage
	 * @param code
	 */
	private void addError ( Element parent , String errorMessage , int code )
	{
		Element errorElement = new Element( ERROR_TAG );
		parent.addContent( errorElement );
		Element codeElement = new Element( CODE_TAG );
		codeElement.setText( Integer.toString( code ) );
		errorElement.addContent( codeElement );

		if ( errorMessage != null )
		{
			Element descriptionElement = new Element( DESCRIPTION_TAG );
			descriptionElement.setText( errorMessage );
			errorElement.addContent( descriptionElement );
		}
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return null;
	}
}
