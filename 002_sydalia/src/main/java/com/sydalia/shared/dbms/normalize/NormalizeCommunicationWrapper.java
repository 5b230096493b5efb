/*
 * Asks the server for normalization ids of a batch of strings for one table, and returns them as a
 * map from string to id. getIds builds a requests document holding one request of type
 * pw-add-normalizations-values, with a tables/table/string-value body from buildRequestElement. It
 * sends the document through ClientRequestor. analyzeResponse then checks the error code under
 * rowsets and copies the rows of the first rowset into the result map.
 */
package com.sydalia.shared.dbms.normalize;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class NormalizeCommunicationWrapper {	
	 public HashMap <String, Long>  getIds(String [] stringValues, String tableName) throws PssInternalException
	 {
	 	HashMap <String, Long>  result = new HashMap<String, Long>();
	 	// Null or empty input returns the empty map without contacting the server.
	 	if (stringValues != null && stringValues.length > 0)
	 	{
	 		//Build request document
			Document requestsDoc = new Document();
			Element requestsEl = new Element( "requests" );
			requestsDoc.addContent( requestsEl );
			
			Element requestElement = new Element( "request" );
			requestElement.setAttribute( "type" , "pw-add-normalizations-values" );
			requestsEl.addContent( requestElement );
			//build request element
			requestElement.addContent(buildRequestElement(stringValues, tableName));
			//send request
			ClientRequestor clientRequestor = new ClientRequestor(
					"pw-add-normalizations-values" , "/product_n_code/PW/FP" );
			ClientData clientData = ( new ClientData( requestsDoc ));

			clientData = clientRequestor.sendAndReceive( clientData );
			Document response = clientData.getReturnedXml();
			// Only the first response child is read, and analyzeResponse fills result in place.
			analyzeResponse(response.getRootElement().getChild("response"), result);
			// An empty map after a request means no rows came back, for example when the server's
			// table loop failed before any row was written, and this is turned into an exception.
			if (result.isEmpty()) {
				throw new InfraException(null, "Unable to get normalization Ids for table: " + tableName);
			}
	 	}
		return result;	
	 }

	private void analyzeResponse(Element response, HashMap  <String, Long> result) throws PssInternalException
	{
		Element rowsetsElement = response.getChild(CommunicationAddNormalizationsValues.ROWSETS_TAG);
		Element rowsetElement = rowsetsElement.getChild(CommunicationAddNormalizationsValues.ROWSET_TAG);
		Element errorElement = rowsetsElement.getChild(CommunicationAddNormalizationsValues.ERROR_TAG);
		// The code checked is the one directly under rowsets, which the handler writes last for
		// the whole request; the per-rowset error element is not read here.
		int errorCode = Integer.parseInt(errorElement.getChild(CommunicationAddNormalizationsValues.CODE_TAG).getText());
		if ( errorCode != 0)
		{
			String description = errorElement.getChild(CommunicationAddNormalizationsValues.DESCRIPTION_TAG).getText();
			throw new InfraException(errorCode, description);
		}
		// Rows are read from the first rowset only, matching the single table element that
		// buildRequestElement sends.
		List <Element>  rowList = XmlUtility.getChildren ( rowsetElement , CommunicationAddNormalizationsValues.ROW_TAG );
		
		Iterator <Element>  iter = rowList.iterator();
		while (iter.hasNext()) {
			Element rowElement = iter.next();
			// Duplicate input strings collapse to one key, and the id text is parsed as a long, so
			// a non-numeric value throws NumberFormatException.
			result.put(rowElement.getChildText(CommunicationAddNormalizationsValues.STRING_VALUE_TAG), 
				new Long (rowElement.getChildText(CommunicationAddNormalizationsValues.ID_TAG)));
		}
	}
	
	
	
	private Element buildRequestElement (String [] stringValues, String tableName) {
		Element tablesElement = new Element( CommunicationAddNormalizationsValues.TABLES_TAG );
		Element tableElement = new Element( CommunicationAddNormalizationsValues.TABLE_TAG );
		tablesElement.addContent( tableElement );
		tableElement.setAttribute( CommunicationAddNormalizationsValues.TABLE_NAME_ATTRIBUTE, tableName);
		
		// Adds the values in input order as one string-value child each, under the single table
		// element named by tableName.
		for (int i=0; i<stringValues.length; i++) 
		{
			Element valueElement = new Element(CommunicationAddNormalizationsValues.STRING_VALUE_TAG);
			valueElement.setText(stringValues[i]);
			tableElement.addContent(valueElement);
		}
		return tablesElement;
	}
	
	
}
