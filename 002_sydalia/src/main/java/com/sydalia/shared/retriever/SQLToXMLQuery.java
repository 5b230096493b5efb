/*
 * Turns an XML SQL-REQUEST element into a SELECT statement whose literal values are sent as bind
 * parameters. The constructor runs prepareSQLText, which reads the meta-data, select, source,
 * where, groupby, having and orderby children in that fixed order and appends the clause each
 * helper builds. The predicate helpers put a ? marker in place of each literal and record the
 * value in bindVarsList with a 1-based id, so ids follow the left-to-right order of the markers.
 * After setQueryText, each recorded value is bound as VARCHAR to the statement. All helpers share
 * the xmlText field as their scratch buffer.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** 
 * This Class extends the BaseSqlQuery class and is used to handle
 * the <code>SQLRequest</code> message.
 * 
 *
 */
public class SQLToXMLQuery extends BaseSqlQuery {
	
	/**
	 * Holds the SQL being built, but every helper also resets it and returns it; the "+=" in
	 * prepareSQLText keeps the earlier prefix because Java saves the left operand before it calls
	 * the helper on the right.
	 */
	private String xmlText;
	// the values of the request, bound to the markers (?) of the SQL in their order
	private List<Element> bindVarsList = new ArrayList<Element>();
    protected static Logger log = RetrieverLogger.getLogger();
    /**
     * Create a SQLToXMLQuery object for the message <code>sqlRequest</code>.
     *   
     * @param queryElement
     * @param queryConnection
     * @param connectionPoolName
     * @param os
     * @param types
     * @param poolType
     * @param poolVersion
     * 
     */
    public SQLToXMLQuery(Element queryElement,Connection queryConnection,String connectionPoolName,OutputStream os,String types, String poolType, String poolVersion)
        throws RetrieverException {
    	
    	// Any failure below is not thrown to the caller; it becomes an error reply with code 8200
    	// and the reply is marked as sent, so logProperties runs only when the SQL was prepared.
    	super(queryElement,queryConnection,connectionPoolName,os,types,poolType, poolVersion);
    	
    	try {
    		prepareSQLText();
    		logProperties(Level.FINE,false);
		} catch (RetrieverException re) {
			 XMLCreateErrorMessage(8200,re.toString(),re);
			 setWasReplySent(true);
		}catch (RuntimeException rte) {
			// Unchecked failures, such as a ClassCastException when the statement is not a
			// PreparedStatement, are wrapped so they get the same error reply.
			RetrieverException re = new RetrieverException(log.getMSGTranslation("2050105",null,null),rte);
			XMLCreateErrorMessage(8200,re.toString(),re);
			setWasReplySent(true);
		}
    	
    }	
	
	public void prepareSQLText()throws RetrieverException {
		
		Element queryElement = getQueryRootElement(); ;
		if (queryElement == null)
				throw new RetrieverXMLException(log.getMSGTranslation("2050106",
											null,new Object[]{"SQL-REQUEST"}));
		 
		 Element e;
		 
		 if ((e = queryElement.getChild("meta-data"))!= null)
			 handleMetaData(e);
		 // With no select element every column is returned.
		 if ((e = queryElement.getChild("select"))!= null)
			 xmlText = handleColumnElements(queryElement.getChild("select"),"SELECT");
		 else
		     xmlText = "SELECT * ";
		 // The source element is required; without it no SQL is set and message 2050107 is thrown.
		 if ((e = queryElement.getChild("source"))!= null){
			 
			 xmlText += handleObjectElements(queryElement.getChild("source"),"FROM");
			 
			 if ((e = queryElement.getChild("where"))!= null){
				 xmlText += handlePredicateElements(e,"WHERE");
			 }
			 if ((e = queryElement.getChild("groupby"))!= null){
				 xmlText += handleColumnElements(e,"GROUP BY");
			 }
			 if ((e = queryElement.getChild("having"))!= null){
				 xmlText += handlePredicateElements(e,"HAVING");
			 }
			 if ((e = queryElement.getChild("orderby"))!= null){
				 xmlText += handleColumnElements(e,"ORDER BY");
			 }
			 
			 // The bind list is complete at this point, since every predicate has already been
			 // turned into text.
			 setQueryText(xmlText,bindVarsList);
			 for (Element bindVar : bindVarsList){
				 try {
					 // The id attribute is the 1-based marker position that bindValue assigned,
					 // and every value is bound with the VARCHAR type.
					 DBUtilities.addVarToStatement(getPoolType(), (PreparedStatement) getStatement(),
							 Integer.parseInt(bindVar.getAttributeValue("id")), bindVar.getAttributeValue("value"), "VARCHAR");
				 } catch (SQLException sqlE) {
					 throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050112",
							 null, null), bindVar), sqlE);
				 }
			 }
			 
		 }else{
			 throw new RetrieverXMLException(log.getMSGTranslation("2050107",null,new Object[]{"source"}));
		 }
		    
	}
	
	private String handleColumnElements(Element parent,String initial)throws RetrieverException {
		
		List<Element> list = null;
		// ORDER BY reads column-order children, and every other clause reads column children; an
		// empty list throws 2050134.
		if (initial.equals("ORDER BY")){
			list = XmlUtility.getChildren(parent,"column-order");
		}else{
		    list = XmlUtility.getChildren(parent,"column");
		}
		
		if (list.size() == 0)
			throw new RetrieverXMLException(log.getMSGTranslation("2050134",null,new Object[]{initial,"column",queryId}));
		
		xmlText = initial + " ";
	
 		String value = null;
		for (int itemCounter = 0; itemCounter < list.size() ; itemCounter++){
			
			Element listElement = list.get(itemCounter);
			
			// The function wraps the name, and the second check closes the parenthesis; for
			// example, function="MAX" name="a" alias="m" followed by name="b" gives "SELECT MAX
			// (a) as m,b ".
			if ((value = listElement.getAttributeValue("function"))!= null){
				xmlText += value + " (";
			}		
			if ( (value = listElement.getAttributeValue("name")) != null ){
			    xmlText += value;
			}else
			    throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
			    										 null,new Object[]{initial,"name",queryId}),listElement));
			if ((value = listElement.getAttributeValue("function"))!= null){
				xmlText += ")";
			}	
			if ((value = listElement.getAttributeValue("alias"))!= null){
				xmlText += " as " + value;
			}
			
			// order-type is copied as given, such as ASC or DESC, with a space on each side.
			if ((value = listElement.getAttributeValue("order-type"))!= null){
				xmlText += " " + value + " ";
			}
			
			if (itemCounter < (list.size()-1))
				xmlText += ",";
			
		}
		
		xmlText += " ";
			
	return xmlText;
	}
	
	private String handlePredicateElements(Element parent,String initial)throws RetrieverException {
									
		
		List<Element> list = XmlUtility.getChildren(parent,"predicate");
		
		// A where or having element with no predicate children adds only a space, so no keyword is
		// written.
		xmlText = "";
		if (list.size() > 0){
			xmlText = initial + " ";
			
			String value = null;
			for (int itemCounter = 0; itemCounter < list.size() ; itemCounter ++){
				Element predicate = list.get(itemCounter);
				
				Element element;
				if (null != (element = predicate.getChild("first-arg"))){
					xmlText += handleArgument(element) + " ";
				}else{
					throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
							null,new Object[]{initial,"first-arg",queryId}),predicate));
				}
				if (null != (element = predicate.getChild("operator"))){
					if ((value = element.getText())!= null){
						// The operator text must map through transformOperator; an unknown
						// operator throws 2050134 for this predicate.
						if (null != DBUtilities.transformOperator(value))
							xmlText += DBUtilities.transformOperator(value) + " ";
						else
							throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
									null,new Object[]{initial,"operator",queryId}),predicate));
					}
				}else{
					throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
							null,new Object[]{initial,"operator",queryId}),predicate));
				}
				if (null != (element = predicate.getChild("second-arg"))){
					xmlText += handleArgument(element) + " ";
				}else{
					throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
							null,new Object[]{initial,"second-arg",queryId}),predicate));
				}
					
				// next-condition, such as AND, is required on every predicate except the last,
				// whose next-condition is ignored; for example, x = 5 AND y = 6 becomes "WHERE x =
				// ? AND y = ?" with ids 1 and 2.
				if (itemCounter < (list.size()-1)){
					if ((element = predicate.getChild("next-condition")) != null){
						xmlText += element.getText() + " ";
					}else{
						throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050134",
								null,new Object[]{initial,"next-condition",queryId}),predicate));
					}
				}
			}
		}
		xmlText += " ";
		return xmlText;					
	}


	private String handleArgument(Element arg) throws RetrieverXMLException {
		String value;
		Element e;
		// arg-type is matched without regard to case against VALUE, COLUMN, LIST and BETWEEN; a
		// missing or other type throws.
		if (null == (value = arg.getAttributeValue("arg-type")))
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050135",null,new Object[]{queryId}),arg));
		if (value.equalsIgnoreCase("VALUE")){
			if (null == ( e = arg.getChild("data")))
				throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050136",null,new Object[]{ "data","value",queryId}),arg));
			return bindValue(e.getText());
		}else if (value.equalsIgnoreCase("COLUMN")){
			if (null == (e = arg.getChild("column")))
				throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050136",null,new Object[]{ "column","column",queryId}),arg));
			// A column argument is written as its name attribute and is not bound.
			return e.getAttributeValue("name");	
		}else if (value.equalsIgnoreCase("LIST")){
			// Each data child becomes a marker, so values 1 and 2 give "( ?,?)" and no data
			// children give "( )".
			List<Element> elements = XmlUtility.getChildren(arg,"data");
			String list = "( ";
			for (int counter = 0; counter < elements.size(); counter++){
				list += bindValue(elements.get(counter).getText());
				if (counter < (elements.size()-1))
					list += ",";
			}
			list += ")";
			return list;
		}else if (value.equalsIgnoreCase("BETWEEN")){
			Element hiVal = arg.getChild("high-val");
			Element lowVal = arg.getChild("low-val");
			if (null != hiVal && null != lowVal){
				// high-val is bound before low-val so that the ids match the order of the two
				// markers in the text.
				String between = bindValue(hiVal.getText());
				between += " AND ";
				between += bindValue(lowVal.getText());
				return between;
			}else{
				throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050137",
							null,new Object[]{queryId}),arg));
			}
		}else{
			throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050138",
							null,new Object[]{queryId}),arg));
		}
	}
	
	/**
	 * Returns the bind variable marker (?) for a value of the request and adds the
	 * value to the query's bind variables, so that it is not pasted into the SQL;
	 * NULL (as after IS) stays the SQL keyword.
	 */
	private String bindValue(String value) {
		// NULL is compared after trimming, but the untrimmed text is returned.
		if (value.trim().equalsIgnoreCase("NULL"))
			return value;
		Element bindVar = new Element("bind-variable");
		// The size before adding, plus one, gives the next 1-based parameter index.
		bindVar.setAttribute("id", Integer.toString(bindVarsList.size() + 1));
		bindVar.setAttribute("value", value);
		bindVarsList.add(bindVar);
		return "?";
	}

	private String handleObjectElements(Element parent,String initial)throws RetrieverException {
		
		List<Element> list = XmlUtility.getChildren(parent,"object");
		if (list.size() == 0)
			throw new RetrieverXMLException(log.getMSGTranslation("2050139",null,new Object[]{initial,"object",queryId}));

		// Names are joined with a space and a comma, so objects t1 and t2 give "FROM t1 ,t2  ".
		xmlText = initial + " ";
					
		String value = null;
		for (int itemCounter = 0; itemCounter < list.size() ; itemCounter++){
			
			Element listElement = list.get(itemCounter);
			
			// A missing name attribute throws 2050139.
			if ( (value = listElement.getAttributeValue("name")) != null ){
				xmlText += value + " ";
			}else{
			    throw new RetrieverXMLException(RetrieverXMLException.toMessage(log.getMSGTranslation("2050139",
			    										 	null,new Object[]{initial,"name",queryId}),listElement));
			}
			
			if (itemCounter < (list.size()-1))
				xmlText += ",";
				
		}
		
		xmlText += " ";
				
		return xmlText;
	}
}
