/*
 * Turns two DDML XML texts, an old and a new version, into upgrade DDL, reusing the DBMS, version,
 * action and message state kept by DdmlGui. Each text setter escapes every '&' as "&amp;".
 * setSubmit parses both texts, checks both as Tables, and, when a DBMS is set, asks the new Tables
 * for upgrade DDL against the old ones and runs Pres substitution on it. The result is stored
 * through setMessages, so setDbms, setAction and setVersion must be called before setSubmit.
 */
package com.sydalia.pw.bean;

import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class Ddml4UpgradeGui extends DdmlGui
{
	/**
	 * setSubmit compares the action only with the first entry, and UPGRADE_GUI_ACTIONS holds the
	 * label at the same index.
	 */
	public static final String UPGRADE_ACTIONS[] =
	{
			"UPGRADE"
	};
	public static final String UPGRADE_GUI_ACTIONS[] =
	{
			"Upgrade"
	};
	
	protected String xmlTextOfOldVersion;
	protected String xmlTextOfNewVersion;

	public void setXmlTextOfOldVersion(String iXmlText ) 
  {
  	xmlTextOfOldVersion = iXmlText;
  	
  	int ampIndex = 0;
  	// Searching resumes one past the '&' just written, which skips it, so "a&b" becomes "a&amp;b"
  	// and the search from index 2 finds nothing; an existing "&amp;" becomes "&amp;amp;". A null
  	// argument throws at indexOf.
  	while ( ( ampIndex = xmlTextOfOldVersion.indexOf( '&', ampIndex ) ) >= 0 )
  	{
  		xmlTextOfOldVersion = xmlTextOfOldVersion.substring( 0, ampIndex ) + "&amp;" + xmlTextOfOldVersion.substring( ampIndex + 1 );
  		ampIndex++;
  	}
  }
  
  public String getXmlTextOfOldVersion() 
  {
    return xmlTextOfOldVersion;
  }

	public void setXmlTextOfNewVersion(String iXmlText ) 
  {
  	xmlTextOfNewVersion = iXmlText;
  	
  	int ampIndex = 0;
  	// Same escaping as for the old version.
  	while ( ( ampIndex = xmlTextOfNewVersion.indexOf( '&', ampIndex ) ) >= 0 )
  	{
  		xmlTextOfNewVersion = xmlTextOfNewVersion.substring( 0, ampIndex ) + "&amp;" + xmlTextOfNewVersion.substring( ampIndex + 1 );
  		ampIndex++;
  	}
  }
  
  public String getXmlTextOfNewVersion() 
  {
    return xmlTextOfNewVersion;
  }

  public void setSubmit(String iSubmit) 
  {
  	// A false flag comes from setVersion rejecting the version format; the call only resets the
  	// flag, so that error message is the one left in messages.
  	if ( ! isValid )
  	{
  		isValid = true;
  		return;
  	}
  	
  	// Collect resulted messages:
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	// Validation errors, the generated DDL and stack traces are all written to this buffer, and
  	// its text becomes the final message.
  	PrintStream ps = new PrintStream(baos);
  	
  	// Parse the xml text into DOM object:
  	builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
  	// Do not resolve external entities from the submitted text:
  	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
  	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  	Document oldDoc = null;
  	Document newDoc = null;
  	try
  	{
  		// If the old text fails, the new one is never parsed.
  		oldDoc = builder.build(new StringReader(getXmlTextOfOldVersion()));
   		newDoc = builder.build(new StringReader(getXmlTextOfNewVersion()));
  	}
  	catch (Exception e) 
  	{
  		e.printStackTrace(ps);
  		setMessages("DDML is not a valid XML. Received the following JDOMException message:\n" + e.getMessage());
  		return;
  	}

  	// Create the object representing all of the tables:
  	Tables oldTables = new Tables(oldDoc, ps, dbms, version);
  	// Both Tables write to the same stream, so one error report can hold problems from both
  	// versions.
  	Tables newTables = new Tables(newDoc, ps, dbms, version);
		try
		{
	  	// Verify that the DDML is valid:
	  	if(oldTables.isValid() && newTables.isValid())
	  	{
	  		if(dbms != null) // If dbms was not selected, then the user just wants to verify the DDML and not generate DDL.
	  		{
	    		String ddmlRes = "";
	    		// The action inherited from DdmlGui defaults to "INSTALL", so without
	    		// setAction("UPGRADE") the result stays empty and only the internal error line
	    		// reaches the message.
	    		if(action.equals(UPGRADE_ACTIONS[0])) ddmlRes = newTables.getUpgradeDDL(dbms, version, isPartitioned, delimiter, indentation, inScript, null, oldTables);
	    		else ps.println("Internal error: Encountered invalid action: \"" + action + "\".");
	    		
	    		// Replace &quot;s back to "s before parsing.
	    		if(!ddmlRes.equals(""))
	    		{
	    			ddmlRes = StringUtil.findAndReplace(ddmlRes, "&quot;", "\"");
	    			
		        // Check for and substitute Pres commands:
		    		SyntaxParser sp = new SyntaxParser();
					  ps.println(sp.substitutePresCommands(ddmlRes, dbms, version));
	    		}
	    		setMessages("-- Resulted DDL is:\n" + baos.toString());
	  		}
	  		else setMessages("DDML is valid.");
	  	}
	  	else setMessages("Validity check resulted with the following errors:\n" + baos.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace(ps);
 			setMessages("Error in parsing DDML result in PRES, Exception message:\n" + e.getMessage());
		}
  }
  
  
   /**
    * For testing purposes.
    */
   public static void main(String[] args) 
   {
   	Ddml4UpgradeGui ddmlUp = new Ddml4UpgradeGui();
   	ddmlUp.setDbms("mssql");
   	ddmlUp.setAction("UPGRADE");
   	ddmlUp.setVersion("9");
   	EnhancedFile oldFile = new EnhancedFile("ps_isww_db_entities1.xml");
   	EnhancedFile newFile = new EnhancedFile("ps_isww_db_entities2.xml");
   	try
  	{
	  	ddmlUp.setXmlTextOfOldVersion(oldFile.getAllData());
	  	ddmlUp.setXmlTextOfNewVersion(newFile.getAllData());
  	}
  	catch(PssInternalException e) {e.printStackTrace();}
   	// The order matters: the DBMS, action, version and both texts must be set before this call. A
   	// failed file read leaves that text null, and the later parse then fails.
   	ddmlUp.setSubmit("true");
   }
}
