/*
 * Helpers for requests that set free-text and criticality columns on instances and environments.
 * setFreeText reads one field from the request XML and skips it when its change attribute is
 * "false". Otherwise it validates the text, stores it as a query parameter (an int for the
 * criticality field), runs the named query from in_free_text_columns.xml and appends the result to
 * the response. getIds and getConcatenatedValues turn an XML list of id elements into integers or
 * a comma-joined string. verifyPermission checks the login user against each resource id, and
 * addDoNotChangeParam puts the localized do-not-change text into the parameters.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class FreeTextColumns 
{
	
	// xml tags used in post
	  public static final String COLUMN_NAME="column_name";
	  /**
	   * Attribute on each field element; the value "false" leaves the column unchanged, matching
	   * the "false" code that Criticality.printFilter offers.
	   */
	  public static final String CHANGE_ATTRIBUTE="change";

	  
	  /**
	   * Request field name for criticality; setFreeText passes its value as an integer parameter
	   * rather than a string.
	   */
	  public static final String CRITICALITY_GUI="CODE";
	  public static final String CRITICALITY="CRITICALITY";
	  //---------------------------------------------------------

	  public static final String INSTANCE_FREE_TEXT1="INSTANCE_FREE_TEXT1";
	  public static final String INSTANCE_FREE_TEXT2="INSTANCE_FREE_TEXT2";
	  public static final String INSTANCE_FREE_TEXT3="INSTANCE_FREE_TEXT3";
	  public static final String INSTANCE_FREE_TEXT4="INSTANCE_FREE_TEXT4";
	  public static final String ENVIRONMENT_FREE_TEXT1="ENVIRONMENT_FREE_TEXT1";
	  public static final String ENVIRONMENT_FREE_TEXT2="ENVIRONMENT_FREE_TEXT2";
	  public static final String ENVIRONMENT_FREE_TEXT3="ENVIRONMENT_FREE_TEXT3";
	  public static final String ENVIRONMENT_FREE_TEXT4="ENVIRONMENT_FREE_TEXT4";
	  public static final String ENVIRONMENT_FREE_TEXT5="ENVIRONMENT_FREE_TEXT5";
	  
	  public static Element runAndCheck(String queryName, Parameters queryParameters) throws Throwable
	  {
	    Element response=I3DbQuery.runAndCheck(queryName, "in_free_text_columns.xml", queryParameters);
	    // Detached so that setFreeText can add it under the response with addContent, since JDOM
	    // refuses to add an element that still has a parent.
	    response.detach();
	    return response;
	  }
	  
	  public static LinkedList<Integer> getIds(Element values)
	  {
	    LinkedList<Integer> ids=new LinkedList<Integer>();

	    for (Object child : values.getChildren())
	    {
	      Element childXml=(Element)child;
	      // Each child's text must be a whole integer; parseInt throws NumberFormatException
	      // otherwise, also on empty text.
	      int value=Integer.parseInt(childXml.getText());
	      ids.add(Integer.valueOf(value));
	    }
	   
	    return ids;
	  }

	  public static String getConcatenatedValues(Element values)
	  {
	    EnhancedSet<Integer> ids=new EnhancedSet<Integer>(getIds(values));
	    return ids.toNiceString(",");

	  }

	  public static void verifyPermission(Element request,ResourceType resourceType,Element resourcesId) throws Throwable
	  {
	    // The login-user-id child is mandatory. Ids are checked in child order with the
	    // ADMINISTRATE_EXECUTE permission, one verifyPermission call per id.
	    int userId=XmlUtility.getChildTextMandatoryAsInt(request,"login-user-id");
	    UserPermissionsManager user=new UserPermissionsManager(userId);
	    List<?> ids = resourcesId.getChildren();
	    for (int iVal=0;iVal<ids.size();iVal++) {
	      String id = ((Element)ids.get(iVal)).getText();
	      user.verifyPermission(resourceType,id,new Permission[]{UserPermissionsManager.ADMINISTRATE_EXECUTE});
	    }
	  }
	   
	  public static void setFreeText(Element request,Element response,Parameters queryParameters,String fieldName,String requestName) throws Throwable
	  {

	    // The field element is mandatory and must carry a change attribute; any value other than
	    // "false" applies the update.
	    String change=XmlUtility.getChildMandatory(request,fieldName).getAttributeValue(CHANGE_ATTRIBUTE);
	     
	    if( ! change.equals("false"))
	    {
	      String value = XmlUtility.getChildTextMandatory(request,fieldName);
	      
	      validate( value );
	      
	      // Criticality is sent as an int, e.g. "20" becomes 20; a non-numeric value throws
	      // NumberFormatException even after validate passed.
	      if (fieldName.equals(FreeTextColumns.CRITICALITY_GUI))
	    	  queryParameters.setParameter(fieldName,Integer.parseInt(value));
	      else
	    	  queryParameters.setParameter(fieldName,value);
	      
	      // Each applied field runs its own query and adds its own partial result, so calling
	      // setFreeText for several fields with one response collects several children.
	      Element partialResponse=FreeTextColumns.runAndCheck(requestName,queryParameters);
	      response.addContent(partialResponse);
	    }

	  }
	  
	  private static void validate( String value ) throws PssInternalException
	  {
		//validate the length of the string, length is up to 1024 characters
		  String name = "free text";
		  Parameters parameters = new Parameters();
		  parameters.setParameter( name , value );
		  // Rejects text longer than 1024 characters before the character check on the next step.
		  parameters.validateLength(name,true,1024);
		  
		  //validate chars
		  DbField.isValidDbTextField( value , true );
	  }
	  
	  public static void addDoNotChangeParam(UiLanguage language, Parameters queryParameters) throws Throwable {
		  
		UiMessageConstants constants = new UiMessageConstants(language);
	    String message = constants.getConstant("DO_NOT_CHANGE");
	    // The localized text is stored under the same DO_NOT_CHANGE key it was looked up by.
	    queryParameters.setParameter("DO_NOT_CHANGE",message);
	    
	   }
	  

}
