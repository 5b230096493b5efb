/*
 * Turns a ddl-definition XML element into a SQL statement tied to an install event, checking it as
 * it is built. Errors are logged through DdmlLogger and clear the inherited valid flag instead of
 * throwing, so every bad attribute in one element is reported. getDBMSSpecificDDL then emits the
 * statement only for the matching event, DBMS tag and installation type.
 */
package com.sydalia.shared.ddml.ddls;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.List;

import org.jdom.Element;

/**
 * The Ddl class holds a DDL statement definition
 */
public class Ddl extends DatabaseEntity
{
  protected String statement;
	protected String event;
	
	/**
	 * When true, the statement is also emitted for UPGRADE even when its own event is different.
	 */
	protected boolean isNewDDl=false; 
	
	protected static final String statementS= "statement";
	protected static final String eventS= "event";
	protected static final String newDDlS = "new-ddl";
	
	public static final String ddlS = "ddl-definition";
	
	public static final String EVENT_INSTALL = "INSTALL";
	public static final String EVENT_UNINSTALL = "UNINSTALL";
	public static final String EVENT_PREINSTALL = "PREINSTALL";
  public static final String EVENT_PREUNINSTALL = "PREUNINSTALL";
  public static final String EVENT_UPGRADE = "UPGRADE";
  public static final String EVENT_GENERATE_JAVA = "JAVA";
	
	
  /**
	 * Constructs a Ddl from an XML Element
	 * @param inputDdl
	 */
	public
	Ddl (Element inputDdl)
	{
    statement = null;
    	// Same default that setEvent applies when the event attribute is absent.
    	event = EVENT_INSTALL;
    	validate(inputDdl);
	}
	
  protected void validate(Element ddl)
	{
		// A wrong tag is logged, but reading continues so that the attribute errors are reported
		// too.
		if(!ddl.getName().equalsIgnoreCase(ddlS))
			{
				DdmlLogger.println("Error: Encountered invalid tag: <" + ddl.getName() +">. Expected: <" + ddlS + "> tag.");
				valid = false;
			}	
		super.validateEntity(ddl);
		setStatement(ddl.getAttributeValue(statementS));
		setVersion(ddl.getAttributeValue("version"), ddl.getAttributeValue("version-greater"), ddl.getAttributeValue("version-less"), ddl.getAttributeValue("version-greater-equal"));
		setEvent(ddl.getAttributeValue(eventS));
		setNewDDl(ddl.getAttributeValue(newDDlS));
	}

	 private void setNewDDl(String attributeValue) {
  	// An absent attribute leaves isNewDDl false.
  	if (attributeValue != null)
  		isNewDDl = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
		
	}

	/**
	 * Extends the parent's list of accepted names with this tag and its attributes.
	 */
	@Override
     protected List<String> getValidAttributesNames(){
     List<String> addValidAttribute = super.getValidAttributesNames();
     addValidAttribute.add (ddlS);
     addValidAttribute.add (statementS);
     addValidAttribute.add("version");
     addValidAttribute.add("version-greater");
     addValidAttribute.add("version-less");
     addValidAttribute.add("version-greater-equal");
     addValidAttribute.add(eventS);
     addValidAttribute.add(newDDlS);
     
     return addValidAttribute;
     
   }


	
	protected void setStatement(String inputStatement)
	{
		// A missing statement leaves the field null and marks the Ddl invalid.
		if(inputStatement == null)
		{
			DdmlLogger.println("Error: Missing statement attribute in <ddl-definition> tag.");
			valid = false;
			return;
		}
		
		statement = inputStatement;
	}

	
	/**
	 * Accepts INSTALL, PREINSTALL, UNINSTALL, PREUNINSTALL and UPGRADE in any case; JAVA is not
	 * accepted here, and an unsupported value keeps the INSTALL default.
	 */
	private void setEvent(String inputEvent)
	{
		if(inputEvent == null)
		{
			event = EVENT_INSTALL;
			return;
		}
		else if(!inputEvent.equalsIgnoreCase(EVENT_INSTALL) && !inputEvent.equalsIgnoreCase(EVENT_PREINSTALL) && !inputEvent.equalsIgnoreCase(EVENT_UNINSTALL) && !inputEvent.equalsIgnoreCase(EVENT_PREUNINSTALL) && !inputEvent.equalsIgnoreCase(EVENT_UPGRADE))
		{
			DdmlLogger.println("Error: unsupported event attribute: " + "\"" + inputEvent + "\"."); 
			valid = false;
			return;
		}
		
		// Passed through EnhancedString.upper because getDBMSSpecificDDL compares events with
		// case-sensitive equals.
		event = EnhancedString.upper(inputEvent);
	}

	public String getStatement()
	{
		return statement;
	}
	
	public String getEvent()
	{
		return event;
	}
	
	/**
	 * Filters in order: upgrade requirement, event, DBMS tag, then installation type; any failed
	 * filter gives an empty string. For example, an INSTALL Ddl with new-ddl true is emitted for
	 * UPGRADE or INSTALL, but gives "" for UNINSTALL.
	 */
	public String getDBMSSpecificDDL(String inputEvent, String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
	{

		// Uses isUpgradeRequired with the DBMS, installation type and version; when it returns
		// false nothing is emitted.
		if (!isUpgradeRequired(dbms, installationType, version)) return "";
		if(!inputEvent.equals(event) && !(inputEvent.equals(EVENT_UPGRADE) && isNewDDl)) 
			return ""; //Unless it's an UPGRADE event for a new DDL, the input event must match the event

		StringBuffer sqlText = new StringBuffer();
		
		//Here we do not mix DBMS specific things.  If DBMS is different just skipping does the job nicely.
		if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbms) || 
				m_installationType != null && !m_installationType.equalsIgnoreCase(installationType)) 
			return "";
		
    		sqlText.append(statement);
			// The ending added here is chosen by addStatementEnd from the DBMS, the inScript flag
			// and the delimiter.
			addStatementEnd(sqlText, dbms, inScript, delimiter);
		
		return sqlText.toString();
	}

}
