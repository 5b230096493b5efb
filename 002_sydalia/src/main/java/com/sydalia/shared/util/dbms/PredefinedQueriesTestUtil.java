/*
 * Runs the predefined queries found in XML query files against a database so that failing ones can
 * be found, and writes the failures for each input file into an output directory. main parses the
 * arguments and calls testFiles or handleFile. handleFile walks each database-type element and its
 * predefined-query children into handleQuery, which fills placeholders and passes each statement
 * to runQuery. Failures go through addToPrintString into printString and printErrorElement, which
 * printStringToFile writes out. The output names and both collectors are instance state shared by
 * these calls, so one file's output must be written before handleFile starts the next file.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.TokFileList;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class reads queries from predefined query file and runs them in an effort
 * to discover errors.
 */
public class PredefinedQueriesTestUtil
{
    /**
     * Directory searched for query files; main also prefixes it to the name given with -F.
     */
    private final static String prePath           = "./products/dbms/files/predefined_queries/";
    /**
     * Relative output directory, created by main when it is not already a directory.
     */
    private final static String outputDir         = "queries-test";
    
    
    /**
     * Passed to TokFileList together with ".xml" to choose which files testFiles visits; empty
     * unless -S is given.
     */
    private String              m_starter         = "";
    /**
     * When non-null, only root children with this element name are tested; when null, every child
     * is tested.
     */
    private String              m_dbname          = null;
    /**
     * Output names for the file being processed, set by handleFile and read by printStringToFile.
     */
    private String              sqlFileName       = "";
    private String              errorFileName     = "";
    /**
     * SQL text of the current file's failed queries; their error elements collect under
     * printErrorElement, which is created on the first failure.
     */
    private String              printString       = "";
    private Element             printErrorElement = null;
    
    public PredefinedQueriesTestUtil( String starter, String dbname)
    {
        m_starter = starter;
        m_dbname = dbname;
    }
    
    public static void main( String[] args )
    {
        String starter = "";
        String dbname = null;
        String fileName = null;
        // The first argument may be -S, -D or -F, but the second may only be -S or -D, so -F must
        // come first: "-Fabc.xml -Dhsql" tests only the hsql queries in abc.xml.
        if ((args != null) && (args.length > 0))
        {
            if (args[0].startsWith("-S"))
                starter=args[0].substring(2);
            else if (args[0].startsWith("-D"))
                dbname=args[0].substring(2);
            else if (args[0].startsWith("-F"))
                fileName=args[0].substring(2);
            else
                System.out.println("Error: Argument " + args[0] + " is not valid.");
            if (args.length > 1)
            {
                if (args[1].startsWith("-S"))
                    starter=args[1].substring(2);
                else if (args[1].startsWith("-D"))
                    dbname=args[1].substring(2);
                else
                    System.out.println("Error: Argument " + args[1] + " is not valid.");            
            }
        }
            
        PredefinedQueriesTestUtil util = new PredefinedQueriesTestUtil(starter, dbname);
        File dir = new File(outputDir);
        if (!dir.isDirectory())
        {
           dir.mkdir();
        }
        
        // Without -F every listed file is tested; with -F one file is tested and its output is
        // written only if something was collected.
        if (fileName == null)
            util.testFiles();
        else
        {
            File file = new File(prePath + fileName);
            util.handleFile(file);
            if (util.printString != "") 
            {           
                util.printStringToFile();
            }  
        }
    }
    
    /**
     * This method runs through the predefined queries directory trying the queries
     * against their respective files, if they are sql statements.
     */
    private void testFiles()
    {
    	TokFileList fileList = new TokFileList(prePath, m_starter, ".xml");
        
        File[] files = fileList.fileList();
        for (int i = 0; i < files.length; i++)
        {
            // Output is written before handleFile replaces the output names, so each failure lands
            // in the files of the query file it came from; the collectors are then reset.
            if (printString != "") 
            {           
                printStringToFile();
                printString  = "";
                printErrorElement = null;
            }
            handleFile(files[i]);
        }
        // The last file's failures are never followed by another loop pass, so they are written
        // here.
        if (printString != "") 
        {           
            printStringToFile();
        }        
    }
    
    /**
     * This method gets a queries file to try.  Sets the names of the two files to
     * be written to.  Gets the queries databases in the file and calls a method to
     * handle each one of the queries in the database.
     * @param file the file to run queries against
     */
    private void handleFile(File file)
    {
        String fi = file.getName();
        // Output names come from the name up to its first dot: "abc.xml" gives "abc.sql" and
        // "abc_error.xml".
        String subName = fi.substring(0, fi.indexOf("."));
        
        sqlFileName = subName + ".sql";
        errorFileName = subName + "_error" + ".xml";
        
        File f = new File(outputDir + "/" + sqlFileName);
        // Old outputs are deleted first, so a file with no failures leaves nothing behind from an
        // earlier run.
        if (f.exists())
           f.delete();
        
        f = null;
        f = new File(outputDir + "/" + errorFileName);
        if (f.exists())
           f.delete();
        
        f = null;
        
        try
        {
            XmlBuilder builder = new XmlBuilder(file);
            Document doc = builder.getDocument();
            Element root = doc.getRootElement();
             
            List dbTypes = null;
            // Each child of the root is a database type, and its element name is later passed on
            // as dbType.
            if (m_dbname == null) 
                dbTypes = root.getChildren();
            else
                dbTypes = root.getChildren(m_dbname);
            Iterator itor = dbTypes.iterator();
            while(itor.hasNext())
            {
               Element db = (Element)itor.next();
               String dbType = db.getName();
               List predefinedQueries = db.getChildren("predefined-query");
               Iterator itor2 = predefinedQueries.iterator();
               while(itor2.hasNext())
               {
                  Element query = (Element)itor2.next();
                  handleQuery(query, dbType);
               }
            }
            
        }
        catch(PssInternalException xmlExp)
        {
            // A file that fails to load is reported and skipped; testFiles goes on with the
            // remaining files.
            xmlExp.printMessageStackTrace();
        }
    }
    
    /**
     * This method send a query to be tried and run.
     * @param query the query element to be tried
     * @param dbType the dbtype of the element
     */
    public void handleQuery(Element query, String dbType)
    {
       String queryName = query.getAttributeValue("name");
       String queryText = query.getChild("query-text").getAttributeValue("value");
       queryText = queryText.trim();
       
       // Only statements starting with one of these lowercase keywords are run; the check is
       // case-sensitive, so "SELECT ..." is skipped.
       if (!queryText.startsWith("select") && !queryText.startsWith("update") && 
           !queryText.startsWith("insert") && !queryText.startsWith("delete") &&
           !queryText.startsWith("truncate") && !queryText.startsWith("create"))
       {
          return;
       }
       else
       {
          // Each pass handles the first ~name~ placeholder; every branch either replaces that
          // token's text or returns, so the loop ends.
          while(queryText.indexOf("~") != -1)
          {
              int index = queryText.indexOf("~");
              String subText = queryText.substring(index+1);
              int nextIndex = subText.indexOf("~");
              // A placeholder followed directly by '-' or '_' after its closing tilde makes the
              // whole query be skipped.
              if ((subText.length() > nextIndex+1) && 
                   (subText.charAt(nextIndex+1) == '-' || subText.charAt(nextIndex+1) == '_'))
              {
                 return;
              }
              else
              {
                  // For "id = ~id~", index is the first tilde, subText is "id~" and nextIndex is
                  // 2, so toSwitch is "~id~".
                  String toSwitch = queryText.substring(index, index + nextIndex + 2);
                  // A placeholder preceded by '!' is widened by one character on each side, such
                  // as "!~x~ ", and the startsWith("!") branch below then deletes it.
                  if (queryText.charAt(index-1) == '!')
                  {
                      toSwitch = queryText.substring(index - 1, Math.min(queryText.length(), index + nextIndex + 3));
                  }
                  if (toSwitch.equals("~MULTIPLE_INCLUDE_LIST~") || 
                      toSwitch.equals("~MULTIPLE_EXCLUDE_LIST~") ||
                      toSwitch.equals("~ADD-CONDITION~") ||
                      toSwitch.equals("~condition~"))
                  {
                      // Condition placeholders become " 1 = 1 " so the surrounding where clause
                      // stays valid; the token is replaced as literal text.
                      queryText = queryText.replace(toSwitch, " 1 = 1 ");
                  }
                  else if (toSwitch.equalsIgnoreCase("~TABLE-NAME~") ||
                              toSwitch.equalsIgnoreCase("~VALUE-CLAUSE~") || 
                              toSwitch.equalsIgnoreCase("~table~"))
                  {
                     // Placeholders that would need a table name or a value clause cannot be
                     // filled, so the query is not run.
                     return;
                  }
                  else if (toSwitch.equalsIgnoreCase("~where~") ||
                           toSwitch.equalsIgnoreCase("~order_by~") ||
                           toSwitch.startsWith("!"))
                  {
                        queryText = queryText.replace(toSwitch, "");
                  }
                  else if (toSwitch.equals("~return_name~"))
                  {
                     queryText = queryText.replace(toSwitch, "new");
                  }
                  else
                  {
                        // Any other placeholder becomes a literal 1: "id = ~id~" becomes "id = 1".
                        queryText = queryText.replace(toSwitch, "1");
                  }
              }  
           }
           
           // Queries under the "hsql" element run on the "hsql" pool; every other database type
           // uses "pw".
           String connPool = "hsql";
           if (!dbType.equals("hsql"))
           {
               connPool = "pw";
           }
           
           // One builder serves all statements split from this query.
           InfraQueriesBuilder queryBuilder = new InfraQueriesBuilder(connPool,true);
           // Only the first semicolon is checked; unless it follows a quote, the text is split and
           // each part is named with a 1-based suffix, so "q" with "a;b" runs "q1" and "q2".
           if (queryText.indexOf(";") != -1 && queryText.charAt(queryText.indexOf(";")-1) != '\'')
           {
               StringTokenizer tokens = new StringTokenizer(queryText, ";");
               int i = 0;
               while(tokens.hasMoreTokens())
               {
                   i++;
                   String token = tokens.nextToken();
                   runQuery(queryName + String.valueOf(i), token, queryBuilder);
               }
           }
           else
           {
              runQuery(queryName, queryText, queryBuilder); 
           }
       }
    }
    
    /**
     * This method runs a query against the helios database.  If the query 
     * fails, it calls the addToPrintString method to add the query to be 
     * printed.
     * @param queryName the query name
     * @param query the querytext to be tried
     * @param queryBuilder the querybuilder to be used
     */
    private void runQuery(String queryName, String query, QueriesBuilder queryBuilder)
    {
        queryBuilder.addFreeQuery(queryName,query,null);
        
        try
        {
            // The error element is read from inside the rowset when the response has one,
            // otherwise directly under the root.
            Element result = queryBuilder.sendRequestToFocal().getRootElement();
            Element rowset = result.getChild("rowset");
            Element error = null;
            String code = null;
            if (rowset != null)
                error = rowset.getChild("error");
            else
                error = result.getChild("error");
            code = error.getChildText("code");
            // Code "0" means success and nothing is recorded.
            if (code.equals("0"))
            {
                
            }
            else
            {
                // Failures whose external description starts with one of these texts are
                // constraint, duplicate or conversion errors and are left out of the output.
                String externalDescription = error.getChildText("external-description");
                // known constraint and conversion errors are expected and not reported
                if (externalDescription != null && 
                   (externalDescription.startsWith("Integrity constraint violation") ||
                   externalDescription.startsWith("Violation of") ||
                   externalDescription.startsWith("Attempt to insert null") ||
                   externalDescription.startsWith("There is already an object") ||
                   externalDescription.startsWith("Syntax error converting datetime from character string")))
                {
                    
                }
                else
                {
                   addToPrintString(queryName, query, error);
                }
            }
        }
        catch(RetrieverException rExp)
        {
            // Request failures are only printed; they are not added to the output files.
            rExp.printMessageStackTrace();
        }
    }
    
    
    /**
     * This method adds a failed query and responding error to be written to file.
     * @param queryName the name of failed query
     * @param queryText the text of failed query
     * @param error the error element of the helios response
     */
    private void addToPrintString(String queryName, String queryText, Element error)
    {
       // Each failure is added as a blank line, a "--name" SQL comment and the statement ending in
       // ";", so the .sql file lists the failed statements in order.
       printString = printString + "\n";
       printString = printString + "--" + queryName + "\n\n"; 
       printString = printString + queryText + ";" + "\n";
       
       Element query = new Element("query").setAttribute("name", queryName);
       // A JDOM element can have only one parent, so the error must be detached from the response
       // before it is added under the query element.
       error.detach();
       query.addContent(error);
       
       // The root element is created on the first failure and set back to null by testFiles for
       // each new file.
       if (printErrorElement == null)
       {
          printErrorElement = new Element("root");
       }
       printErrorElement.addContent(query);
    }
    
    /**
     * This method writes data collected to files
     */
    private void printStringToFile()
    {   
        try 
        {
            // The SQL text is written first; if that file cannot be opened, the method returns and
            // the error XML is not written.
            PrintWriter out = new PrintWriter(new FileOutputStream(outputDir + "/" + sqlFileName));
            out.print(printString);
            out.close();
        } 
        catch (FileNotFoundException e) 
        {
           System.out.println("Error: can't write license file (" + sqlFileName + ") to output file.");
           return;
        }
        
        try
        {
            XmlPrinter printer = new XmlPrinter(printErrorElement);
            printer.print(outputDir + "/" + errorFileName);
        }
        catch(PssInternalException xExp)
        {
           xExp.printMessageStackTrace();
        }
        
    }
}
