/*
 * Runs Pres command substitution over SQL text for a chosen DBMS and version, storing the result
 * or an error text in messages. setSqlText escapes every '&' as "&amp;", and setSubmit undoes that
 * and three other entities before calling SyntaxParser. setDbms maps "NONE" to null and setVersion
 * maps "Latest" to null, so the parser may get null for either.
 */
package com.sydalia.pw.bean;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

public class PresGui 
{
	private String sqlText;
	
	public static final String DBMS_NONE = "NONE";
	public static final String DBMS_VERSION_LATEST = "Latest";

	/**
	 * This table has five rows while DBMSES lists four names; GUI_DBMSES also lists five.
	 */
	public static final String[][] VERSIONS = {{"8.0", "9.0"}, {"8.0", "9.2", "10.1", "10.2", "11.0"}, {"8.0", "9.0"}, {DBMS_VERSION_LATEST}, {DBMS_VERSION_LATEST}};
	public static final String[] DBMSES = {"mssql", "oracle", "udb", "asa"};
	public static final String[] GUI_DBMSES = {"MS SQL Server", "Oracle", "IBM UDB", "Sybase anywhere", "PostgreSQL"};
	
	private String messages = null;
	private String dbms = null;
	private String version = null;

  /**
   * The original text is overwritten in sqlText by its decoded form.
   */
  public void setSubmit(String iSubmit) throws Exception 
  {
  	// Collect resulted messages:
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	// Only stack traces are written here; the stored message holds just the exception text.
  	PrintStream ps = new PrintStream(baos);
  	
  	// Create the parser and substitute the Pres commands.
  	SyntaxParser parser = new SyntaxParser();
		try
		{
			// "&amp;" is decoded first, so "&amp;lt;" becomes "&lt;" and is then turned into "<"
			// on the next line.
			sqlText = StringUtil.findAndReplace( sqlText, "&amp;", "&" );
			sqlText = StringUtil.findAndReplace( sqlText, "&quot;", "\"" );
			sqlText = StringUtil.findAndReplace( sqlText, "&lt;", "<" );
			sqlText = StringUtil.findAndReplace( sqlText, "&gt;", ">" );
			setMessages(parser.substitutePresCommands(sqlText, dbms, version));
		}
		catch (Exception e) 
		{
			e.printStackTrace(ps);
			// For an InvocationTargetException, the message of the wrapped exception is shown
			// instead of the wrapper's.
			if (e instanceof InvocationTargetException) setMessages("Received the following exception message:\n" + ((InvocationTargetException)e).getTargetException().getMessage());
			else setMessages("Received the following exception message:\n" + e.getMessage());
		}
  }
	
	
	public String getSubmit() 
	{
		return "";
	}
	
  /**
   * set the SQL text.
   * @param iSqlText the desired sql text.
   */
  public void setSqlText(String iSqlText) 
  {
  	sqlText = iSqlText;
	
		int ampIndex = 0;
		// The search starts one past each '&' it writes, so "x&y" becomes "x&amp;y" and the loop
		// ends.
		while ( ( ampIndex = sqlText.indexOf( '&', ampIndex ) ) >= 0 )
		{
			sqlText = sqlText.substring( 0, ampIndex ) + "&amp;" + sqlText.substring( ampIndex + 1 );
			ampIndex++;
		}
  }
  /**
   * Return the SQL text.
   */
  public String getSqlText() {return sqlText;}
  
  /**
   * set the DBMS
   */
  public void setDbms(String iDbms) {if(iDbms.equals(DBMS_NONE)) dbms = null;else dbms = iDbms;}
  /**
   * Return the DBMS
   */
  public String getDbms() {return dbms;}
  
  /**
   * set the version
   */
  public void setVersion(String iVersion)
  {
  	if(iVersion.equalsIgnoreCase(DBMS_VERSION_LATEST)) version = null;
  	else
  	{
  		try
  		{
  			new MultiLevelVersion(iVersion);
  		}
  		catch(InvalidVersionException e)
  		{
  			// No flag is set here, so the rejected string is still stored on the next line and
  			// used by setSubmit.
  			setMessages("Invalid version format. Should be nn.nn.nn... or the string \"" + DBMS_VERSION_LATEST + "\".");
  		}
  		version = iVersion;
  	}
  }
  
    /**
     * Return the versions per-DBMS. (DBMSes are sorted as in DBMSES.
     */
  public String[] getVersions(int i) {return VERSIONS[i];}

  /**
   * Return the version
   */
  public String getVersion() {return version;}
  
 /**
  * set the messages
  */
  public void setMessages(String iMessages) {messages = iMessages;}
 /**
  * Return the messages
  */
 public String getMessages() {return messages;}
}
