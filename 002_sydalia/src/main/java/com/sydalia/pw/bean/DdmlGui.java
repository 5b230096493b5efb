package com.sydalia.pw.bean;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.LoadClassesGenerator;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Form bean that validates DDML text and, when a DBMS is chosen, turns it into DDL or Java source.
 * Results land in messages.
 */
public class DdmlGui 
{	
	protected boolean isPartitioned=true;
	protected String action="INSTALL";
	protected String xmlText;
	protected String filename = null;
	public static final String ACTION_DROP = "DROP";
	public static final String ACTION_CREATE = "CREATE";
	public static final String DBMS_NONE = "NONE";
	public static final String DBMS_VERSION_LATEST = "Latest";

	/**
	 * Rows line up with GUI_DBMSES by index, and DBMSES names only the first four.
	 */
	public static final String[][] VERSIONS = {{"9.0", "10.0"}, {"9.2", "10.1", "10.2", "11.0"}, {"8.0", "9.0", "9.5"}, {DBMS_VERSION_LATEST}, {DBMS_VERSION_LATEST}};
	public static final String[] DBMSES = {"mssql", "oracle", "udb", "asa"};
	public static final String[] GUI_DBMSES = {"MS SQL Server", "Oracle", "IBM UDB", "Sybase anywhere", "PostgreSQL"};
	/**
	 * ACTIONS and GUI_ACTIONS are parallel by index, and setSubmit compares action against the
	 * ACTIONS entries.
	 */
	public static final String[] ACTIONS = {"INSTALL", "UNINSTALL", "JAVA"};
	public static final String[] GUI_ACTIONS = {"Create (Install)", "Drop (Uninstall)", "Generate Java Source File"};

	protected String messages = null;
	protected boolean inScript = true;
	protected String dbms = null;
	protected String version = null;
	protected String delimiter = "\n";
	protected String indentation = "\t";
	
  protected static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
  protected SAXBuilder builder = null;
  
  /**
   * Set false by setVersion on a bad version string, then read once by setSubmit, which resets it
   * to true.
   */
  protected boolean isValid;
	
	// Constructor:
	public DdmlGui() {isValid = true;}

  /**
   * iSubmit is never read; calling this setter runs the selected action. Output from table checks,
   * generators and stack traces goes into one buffer, which is copied into messages.
   */
  public void setSubmit(String iSubmit) 
  {
  	if ( ! isValid )
  	{
  		isValid = true;
  		return;
  	}
  	
  	// Collect resulted messages:
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	PrintStream ps = new PrintStream(baos);
  	
  	// Parse the xml text into DOM object:
  	builder = new SAXBuilder(DEFAULT_SAX_DRIVER_CLASS);
  	// Do not resolve external entities from the submitted text:
  	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
  	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  	Document doc = null;
  	try
  	{
  		doc = builder.build(new StringReader(getXmlText()));
  	}
  	catch (Exception e) 
  	{
  		// The stack trace goes to the buffer, but only the exception message reaches messages.
  		e.printStackTrace(ps);
  		setMessages("DDML is not a valid XML. Received the following JDOMException message:\n" + e.getMessage());
  		return;
  	}

  	// Create the object representing all of the tables:
  	Tables tables = new Tables(doc, ps, dbms, version);
		try
		{
	  	// Verify that the DDML is valid:
	  	if(tables.isValid())
	  	{
	  		if(dbms != null) // If dbms was not selected, then the user just wants to verify the DDML and not generate DDL.
	  		{
	    		String ddmlRes = "";
	    		if(action.equals(ACTIONS[0]))
	    		{
	    			ddmlRes = tables.getDBMSSpecificDDL(dbms, version, isPartitioned, delimiter, indentation, inScript, null);
	    		}
	    		else if(action.equals(ACTIONS[1])) ddmlRes = tables.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, null);
	    		else if(action.equals(ACTIONS[2])) ddmlRes = LoadClassesGenerator.generate(dbms, tables);
	    		else ps.println("Internal error: Encountered invalid action: \"" + action + "\".");
	    		
	    		// Java output is printed as is. Only DDL goes through the &quot; replacement and
	    		// Pres substitution.
	    		if(!action.equals(ACTIONS[2]))
	    		{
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
	    		else
	    		{
	    			if(!ddmlRes.equals("")) ps.println(ddmlRes);
	    			setMessages("-- Resulted Java classes are:\n" + baos.toString());
	    		}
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
	 * Always empty, so that submit is a readable bean property.
	 */
	public String getSubmit() {return "";}

    /**
     * set the XmlText.
     * @param iXmlText the desired xml text.
     */
  public void setXmlText(String iXmlText) 
  {
  	xmlText = iXmlText;
  	
  	int ampIndex = 0;
  	while ((ampIndex = xmlText.indexOf( '&', ampIndex) ) >= 0)
  	{
  		xmlText = xmlText.substring(0, ampIndex) + "&amp;" + xmlText.substring(ampIndex + 1);
  		// Skips the '&' just inserted. Without this step the loop would find it again and never
  		// end.
  		ampIndex++;
  	}
  }
    /**
     * Return the XmlText.
     */
  public String getXmlText() {return xmlText;}

    /**
     * set the DBMS
     */
  public void setDbms(String iDbms) {if(iDbms.equals(DBMS_NONE)) dbms = null; else dbms = iDbms;}
    /**
     * Return the DBMS
     */
  public String getDbms() {return dbms;}
  
    /**
     * set the ACTION (INSTALL, UNINSTALL or JAVA)
     */
  public void setAction(String iAction) {action = iAction;}
  
    /**
     * Return the ACTION (INSTALL, UNINSTALL or JAVA)
     */
  public String getAction() {return action;}

    /**
     * set whether the tables are partitioned
     */
  public void setIsPartitioned(boolean isPart) {isPartitioned = isPart;}
    /**
     * Return whether the tables are partitioned
     */
  public boolean getIsPartitioned() {return isPartitioned;}

    /**
     * set the version
     */
  public void setVersion(String iVersion)
  {
  	// "Latest" in any letter case stores null, meaning no specific version.
  	if(iVersion.equalsIgnoreCase(DBMS_VERSION_LATEST)) version = null;
  	else
  	{
  		try
  		{
  			new MultiLevelVersion(iVersion);
  		}
  		catch(InvalidVersionException e)
  		{
  			// The bad string is still stored as the version below. Only isValid stops the next
  			// submit.
  			setMessages("Invalid version format. Should be nn.nn.nn... or the string \"" + DBMS_VERSION_LATEST + "\".");
  			isValid = false;
  		}
  		version = iVersion;
  	}
  }
    /**
     * Return the version
     */
  public String getVersion() {return version;}

    /**
     * Return the versions per-DBMS. (DBMSes are sorted as in DBMSES.
     */
  public String[] getVersions(int i) {return VERSIONS[i];}

    /**
     * set the messages
     */
  public void setMessages(String iMessages) {messages = iMessages;}
   /**
    * Return the messages
    */
  public String getMessages() {return messages;}

  /**
   * set the filename
   */
	public void setFilename(String iFilename) {filename = iFilename;}
  /**
   * Return the filename
   */
	public String getFilename() {return filename;}
}
