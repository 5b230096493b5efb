/*
 * Generates per-database SQL install scripts from DDML XML table definitions, or hands off to
 * LoadClassesGenerator when the first argument is CREATE_JAVA_CLASSES. main walks the DBS table,
 * skips product and database pairs that do not apply, builds an output folder and a name from
 * calculateFileName, and calls convert for each remaining entry. convert parses each input into
 * Tables, generates DDL, passes it through SyntaxParser, and writes or appends it to one output
 * file; addSqlScripts copies extra script files after it. Static state is shared across calls:
 * DdmlFileReader.partitionEnabled, the BaselineTable index-name map and the DdmlFilesReader file
 * group names.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.BaselineTable;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pres.Configuration;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

public class ConvertDDML {
	/**
	 * When false, every exit point of main returns instead of calling System.exit, so main can run
	 * inside a longer-lived process; otherwise exit code 2 means failure and 0 means success.
	 */
	public static boolean m_exit = true;
	    
	// An Array of {dbms, version, partitionindicator}
  private static final Object[] DBS = 
  {
   	new String[] {"oracle", "8", "1"},
   	new String[] {"oracle", "8", "0"},
  	new String[] {"oracle", "9", "1"},
   	new String[] {"oracle", "9", "0"},
  	new String[] {"oracle", "10", "1"},
  	new String[] {"oracle", "10", "0"},
  	new String[] {"oracle", "11", "1"},
  	new String[] {"oracle", "11", "0"},
  	new String[] {"oracle", "12", "1"},
  	new String[] {"oracle", "12", "0"},

    new String[] {"mssql", "9", "1"},
    new String[] {"mssql", "9", "0"},
    new String[] {"mssql", "10", "0"},
    new String[] {"mssql", "10", "1"},
    new String[] {"mssql", "11", "1"},
    new String[] {"mssql", "12", "1"},

   	new String[] {"udb", "8.1", "0"},
   	new String[] {"udb", "9.1", "0"},
   	new String[] {"udb", "9.5", "0"},
   	new String[] {"udb", "10.1", "0"},
   	new String[] {"udb", "10.5", "0"}
  };
    
    /**
     * Appended to args[3] to locate the properties file handed to Configuration.
     */
    private static final String PRES_FILE_LOCATION =
        "/files/pres.properties";

    
/**
 * args[0] is a product code or CREATE_JAVA_CLASSES, args[1] is an "@"-separated list of input
 * files, args[2] is the output root, and args[3], if present, is the base folder for the pres
 * properties.
 */
public static void main (String [] args) throws Exception
{
	if (args[0].equals("CREATE_JAVA_CLASSES"))
	{
		
		// The generator needs args[1] through args[4].
		if (args.length <5)
		{
			System.out.println("FAIL to convert file.");	
			if (m_exit == false)
			{
				return;
			}
			else
			{
		      System.exit(2);	
			}
		}
		// Only a result of -1 counts as failure; every branch here leaves main, so the generator
		// path never reaches the DDML loop below.
		int result = LoadClassesGenerator.generate(args[1], args[2], args[3], args[4]);
		if ( result == -1)
		{
			if (m_exit == false)
			{
				return;
			}
			else
			{
		      System.exit(2);	
			}
		}
		else
		{
			if (m_exit == false)
			{
				return;
			}
			else
			{		
	      System.exit(0);
			}
		}		
	}	
	
    if (args.length > 3) {
        String presFileLocation = args[3] + PRES_FILE_LOCATION;
        Configuration.setPresProperties(presFileLocation);
    }
    String product = args[0];
    // event is fixed to INSTALL, so main only produces install DDL; the UNINSTALL and UPGRADE
    // branches of convert run only when convert is called directly.
    String event = "INSTALL";
    boolean failures = false;
    for (int i=0; i< DBS.length; i++)
    {
    	String dbms = ((String[])DBS[i])[0];
    	String version = ((String[])DBS[i])[1];
    	String partition = ((String[])DBS[i])[2];
    	
    	String partitionFolder = partition.equals("1") ? "partitioned" : "nopartition";
    	// For example, product "PW" with oracle version 10 gives "PW_" + lowered event +
    	// "_oracle_10g.sql".
    	String outputFileName = calculateFileName(product, dbms, version, event);
    	String outputLocation = null;
		if ( dbms.equals("oracle"))
		{
			// These product codes produce no Oracle scripts.
			if ( product.equalsIgnoreCase("SQ") ||
					 product.equalsIgnoreCase("ISSQ")||
					 product.equalsIgnoreCase("SY") ||
					 product.equalsIgnoreCase("ISSY") ||
					 product.equalsIgnoreCase("UD") || 
					 product.equalsIgnoreCase("ST") )
			continue;
        
			// No separator goes between "oracle" and the version suffix: args[2]="out", version 10
			// and partition 1 give "out/oracle10g/partitioned".
			outputLocation =  args[2] + "/" + "oracle";  // for Oracle	
			if ( version.equals("8"))
				outputLocation = outputLocation + "8i/";
			else if (version.equals("9"))
				outputLocation = outputLocation + "9i/";
			else if (version.equals("10"))
				outputLocation = outputLocation + "10g/";
			else if (version.equals("11"))
				outputLocation = outputLocation + "11g/";
			else if (version.equals("12"))
				outputLocation = outputLocation + "12c/";
			outputLocation = outputLocation  + partitionFolder;
		}
		else if (dbms.equals("mssql"))
		{
			if ( product.equalsIgnoreCase("OR") || 
			     product.equalsIgnoreCase("ISOR") ||
			     product.equalsIgnoreCase("UD") 
			)
			continue;

			// For example, version 9 without partitioning gives "out/MSSQL2005/nopartition".
			outputLocation = args[2] + "/" + "MSSQL";  // for MSSQL
			if (version.equals("9"))
				outputLocation = outputLocation + "2005/";
			else if (version.equals("10"))
				outputLocation = outputLocation + "2008/";
			else if (version.equals("11"))
				outputLocation = outputLocation + "2012/";
			else if (version.equals("12"))
				outputLocation = outputLocation + "2014/";
			outputLocation = outputLocation  + partitionFolder;
		}
		else if (dbms.equals("postgres"))
		{
			if ( product.equalsIgnoreCase("OR") || 
				     product.equalsIgnoreCase("ISOR") ||
				     product.equalsIgnoreCase("UD") 
				)
				continue;

			outputLocation = args[2] + "/" + "POSTGRES";  // for POSTGRES
			if (version.equals("9.1"))
				outputLocation = outputLocation + "9.1/";
			outputLocation = outputLocation  + partitionFolder;
		}
		else
		{
			// Any dbms not matched above is treated as UDB, which is the only remaining name in
			// DBS.
			if (  product.equalsIgnoreCase("OR") ||
					  product.equalsIgnoreCase("ISOR") ||
					  product.equalsIgnoreCase("SQ") ||
					 	product.equalsIgnoreCase("ISSQ") ||
					 	product.equalsIgnoreCase("SY") ||
					 	product.equalsIgnoreCase("ISSY")  || 
					 	product.equalsIgnoreCase("ST") 
					) 
				continue;

			// For example, version 9.5 gives "out/UDB9.5/nopartition".
			outputLocation = args[2] + "/" + "UDB";  // for UDB
			if ( version.equals("8.1"))
				outputLocation = outputLocation  + "8.1/";
			else if (version.equals("9.1"))
				outputLocation = outputLocation   + "9.1/";
			else if (version.equals("9.5"))
				outputLocation = outputLocation + "9.5/";
			else if (version.equals("10.1"))
				outputLocation = outputLocation + "10.1/";
			else if (version.equals("10.5"))
				outputLocation = outputLocation + "10.5/";
			outputLocation = outputLocation  + partitionFolder;
		}


		if (outputLocation != null)
		{
			File outputLocationFile = new File(outputLocation);
			// Creates the whole folder chain so that convert can open the output file inside it.
			outputLocationFile.mkdirs();
			ArrayList<String> failedFiles = null;
	  	try 
	  	{
	  		// The partition flag is true only for the indicator "1".
	  		failedFiles = convert(args[1], "@", event,
	                                               outputLocation+"/"+outputFileName,
	                                               dbms, version, (partition.equals("1") ? true : false));
		} 
	  	catch (Exception e) 
	  	{
	  		System.out.println("FAIL to convert file: " + outputLocation+"/"+outputFileName +  ".");
	  		System.out.println("dbms: "+ dbms);
	  		System.out.println("version: " + version);
	  		e.printStackTrace();
		}
	  	
	  	// convert records per-file errors in the list it returns, and a non-null list marks the
	  	// whole run as failed.
	  	if (failedFiles != null)
	  	{
	  		failures = true;
	  	}
		}
  }
  	    
  if (failures)
  {
  	if (m_exit == false)
		{
  	  return;
		}
  	else
  	{
		  System.exit(2);
  	}
  }
  else
  {
  	if (m_exit == false)
		{
  		return;
		}
  	else
  	{
  	
		  System.exit(0);
  	}
  }

 }

/**
 * Builds product_event_dbms_version plus ".sql"; only Oracle versions get a letter suffix, so udb
 * 9.5 ends in "_udb_9.5.sql".
 */
private static String calculateFileName(String productCode, String dbms, String version, String event) 
{
    String outputFile = productCode+"_"+EnhancedString.lower(event)+"_"+dbms+"_"+version;
    if (dbms.equals("oracle")) 
    {
    	// Versions 8 and 9 take "i", 12 takes "c", and any other Oracle version takes "g".
    	if (version.equals("9") || version.equals("8")  )
    		outputFile = outputFile+"i";
    	else if  (version.equals("12"  ))
    		outputFile = outputFile+"c";
    	else
    		outputFile = outputFile+"g";
    }
    outputFile = outputFile+".sql";
    return outputFile;
}

/**
 * Tokens ending in "ddmls.xml" are control files listing several DDML files; any other token is
 * read as one DDML file. All output of one call goes into a single file that is truncated on the
 * first write and appended to afterwards. The return value is null when no file failed, otherwise
 * the names of the failed files.
 */
public static ArrayList<String> convert(String inputFileNames, String delimiter, String event, String outputFileName, String dbType, String dbVersion, boolean partitioned) throws Exception 
{
	ArrayList<String> failedFilesList = null;
	StringTokenizer st = new StringTokenizer(inputFileNames, delimiter);
	boolean isFirst = true;
	// Static flag set before any Tables object is built from this call's files.
	DdmlFileReader.partitionEnabled = partitioned;
	List<Element> sqlScriptsElements = null;
	String containingFolder = null;
	// Clears the shared index-name map so this conversion starts with no names left over from an
	// earlier call.
	BaselineTable.resetDupIndexNamesMap();
	
	// load filegroup for SQLServer
	if ( dbType.equals(DBTypes.MSSQLSERVER.toString())) 
	{
		// For SQL Server, all of these file group settings are set to PRIMARY before any DDML is
		// parsed.
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/stats-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/normalized-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/sts-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/availability-fg-name", "PRIMARY");

		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/baseline-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/environment-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/events-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/internal-fg-name", "PRIMARY");
		DdmlFilesReader.setFileGroupName("registry/products/pw/ddml/filegroups/index-fg-name", "PRIMARY");
	}
			
	while (st.hasMoreTokens()) 
	{
		String fileName = null;
		// sql scripts belong to the current control file only
		sqlScriptsElements = null;
		
		try 
		{
			fileName = st.nextToken();
			Tables tabs = null;
			Tables oldDDMLTab = null;
			String fn = EnhancedString.lower(fileName);
			if (fn.endsWith("ddmls.xml"))
			{
				// A control file is used only if its lowercased name contains dbType +
				// "_ddmls.xml", such as "mssql_ddmls.xml"; other control files are skipped without
				// being written or counted as failed.
				if (fn.indexOf(dbType+"_ddmls.xml") == -1)
					continue;
				File controlFile = new File(fileName);
				// Child DDML files and sql-script files are resolved against this folder.
				containingFolder = controlFile.getParent() + "/";
				Element root = (new XmlBuilder(controlFile)).getRoot(); 
				
				// pw-ddml-file entries are read first and ps-ddml-file entries second, all merged
				// into one Tables object through append.
				List<Element> pwFiles = XmlUtility.getChildren(root, "pw-ddml-file");
				List<Element> psFiles = XmlUtility.getChildren(root, "ps-ddml-file");

				Iterator<Element> i = null;
				
				if (pwFiles != null && pwFiles.size() > 0)
				{
					i = pwFiles.iterator();
					while (i.hasNext())
					{
						Element e = i.next();
						String pwFileName = containingFolder + e.getAttributeValue("name");

            Document doc = (new XmlBuilder(pwFileName)).getDocument();
           	Tables t = new Tables(doc, System.out, dbType, dbVersion);
           	if (tabs == null)
           		tabs = t;
           	else
           	  tabs.append(t);
					}
				}
				
				if (psFiles != null && psFiles.size() > 0)
				{
					i = psFiles.iterator();
					while (i.hasNext())
					{
						Element e = i.next();
						String psFileName = containingFolder + e.getAttributeValue("name");
						Document doc = (new XmlBuilder(psFileName)).getDocument();
						
						Tables t = new Tables(doc, System.out, dbType, dbVersion);
           	
           	if (tabs == null)
           		tabs = t;
           	else
           	  tabs.append(t);
					}
				}
				if (tabs != null)
				{
					// sql-script entries are collected only for valid merged tables during
					// INSTALL.
					if (tabs.isValid() && event.equals("INSTALL"))
		        	sqlScriptsElements = XmlUtility.getChildren(root, "sql-script");
				}
				

				
			}
			else
			{
	        	Document doc = (new XmlBuilder(fileName)).getDocument();
	        	
    	        tabs = new Tables(doc, System.out, dbType, dbVersion);
    	        
    	        if (event.equals("UPGRADE"))
    	        {
        	        // UPGRADE compares against old definitions read from this fixed relative path.
        	        Document oldDoc = (new XmlBuilder("products\\dbms\\files\\old-version-table-definition\\k.xml")).getDocument();
        	        oldDDMLTab = new Tables(oldDoc, System.out, dbType, dbVersion);
    	        }
			}
    		
    		String outString = null;
    		boolean isWrite = false;
    		if (tabs != null)
    		{
				// The exception is caught below, so an invalid DDML is listed as failed and later
				// files still run.
				if (!tabs.isValid())
				{
					throw new Exception ("The DDML " + fileName + " is not valid");
				}
		    	if (event.equals("INSTALL"))
		    		outString = tabs.getDBMSSpecificDDL(dbType, dbVersion, partitioned, "\n", "\t", true, null);
		    	if (event.equals("UNINSTALL"))
		    		outString = tabs.getDBMSSpecificDropDDL(dbType, dbVersion, "\n", "\t", true, null);
		    	if (event.equals("UPGRADE"))
		    		outString = tabs.getUpgradeDDL(dbType, dbVersion, partitioned, "\n", "\t", true, null, oldDDMLTab);
		    	
		        SyntaxParser parser = new SyntaxParser();
			    // Pres commands are substituted only after the DBMS-specific DDL has been
			    // generated.
			    outString = parser.substitutePresCommands(outString, dbType, dbVersion);
			    
	    		if (outputFileName != null)
	    		{
		    		FileOutputStream fos = null;
		            	// The first written input truncates the output file and later inputs
		            	// append to it; each block starts with a blank-line separator.
		            	if (isFirst)
		            	{
		    	    		fos = new FileOutputStream(new File(outputFileName));
		    	    		isFirst = false;
		            	}
		            	else
		            		fos= new FileOutputStream(new File(outputFileName), true);
			    		
		        		fos.write("\n\n".getBytes());
		        		fos.write(outString.getBytes());
		        		fos.close();
		        		isWrite = true;
	    		}
    		}

    		
    		if (sqlScriptsElements != null && sqlScriptsElements.size() > 0 && outputFileName != null)
    		{
	    		// isWrite is already true when this input's DDL was written, so the scripts append
	    		// after it.
	    		FileOutputStream fos = new FileOutputStream(new File(outputFileName), isWrite);
	    		addSqlScripts(sqlScriptsElements, fos, containingFolder);
	    		fos.close();
	    		isWrite = true;
    		}

    		
    		// For Oracle, a commit and a "/" terminator follow each written input.
    		if ( isWrite && dbType.equals(DBTypes.ORACLE.toString()) && outputFileName != null)
    		{
	    		FileOutputStream fos = new FileOutputStream(new File(outputFileName), true);
	        		fos.write("\ncommit \n /".getBytes());
	        		fos.close();
    		}
		} 
		
		catch (Exception exp) 
		{
			exp.printStackTrace();
			System.out.println("File " + fileName + " is failed to be converted with error: " + exp.getMessage());
			if (failedFilesList == null)
				failedFilesList = new ArrayList<String> ();
			failedFilesList.add(fileName);
		}
	
	}
	return failedFilesList; 
}

/**
 * Keeps only the part of each name attribute after the last '/', or else after the last '\\', and
 * reads that file from folder; for example "scripts/a.sql" becomes folder + "a.sql". Bytes are
 * copied in 1024-byte chunks.
 */
private static void addSqlScripts(List<Element> sqlScriptsElements, FileOutputStream fos, String folder) throws IOException
{
	Iterator<Element> iter = sqlScriptsElements.iterator();
	while (iter.hasNext())
	{
		Element e = iter.next();
		String fileName = e.getAttributeValue("name");
		int index = fileName.lastIndexOf((int) '/');
		if (index == -1)
			index = fileName.lastIndexOf((int) '\\');
		if (index != -1)
			fileName = fileName.substring(index+1);
		fileName = folder + fileName;
		File f = new File(fileName);
		FileInputStream fis = new FileInputStream(f);
		byte[] b = new byte[1024];
		int i = fis.read(b);
		// read returns -1 at end of file, which ends the copy.
		while ( i > 0)
		{
			fos.write(b, 0,i);
			i = fis.read(b);
		}
		fis.close();
	}
}

}
