package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * implements an access to DBMS that enables running of predefined requests
 */
public class I3DbQuery {

public static final String SERVICE_QUERY = "pw-data-retrieve";  
private Element m_result;
private Element m_currentRow; 
private Iterator<?> m_rowsIterator = null; // list of rows

/**
 * Static and volatile, so setting it makes every query in every thread be sent remotely instead of
 * run locally, including queries where QueryThreadData asks for a local run.
 */
public static volatile boolean m_alwaysSend = false;

//------------------------------  
public I3DbQuery(String queryName, String fileName, Parameters xmlParametes) throws PssInternalException {
  // The query runs and is checked in the constructor, so a failed query never yields an instance.
  m_result = runAndCheck(queryName, fileName, xmlParametes);   
  }

//------------------------------  
public I3DbQuery(String queryName, String fileName, Parameters xmlParametes, String backupFile) throws PssInternalException {
    Hashtable<String,String> freeTextParms = null;
    if (xmlParametes != null) {
      freeTextParms = xmlParametes.getJre14Parameters();
      }
    // With a backup file the answer is saved after each successful run, and it is read back when a
    // remote run fails with a connect error.
    m_result = I3DbQuery.runAndCheck(queryName, fileName, freeTextParms, null, backupFile);   
    }

//------------------------------    
public I3DbQuery(String queryName, String fileName, Hashtable<String,String> freeTextParms) throws PssInternalException {
   m_result = runAndCheck(queryName, fileName, freeTextParms);   
   }

//------------------------------    
public I3DbQuery(String queryName, String fileName, List<BindVariable> bindVariables) throws PssInternalException {
   m_result = runAndCheck(queryName, fileName, bindVariables);
   }

  
//------------------------------  
public I3DbQuery(String queryName, String fileName) throws PssInternalException {
  m_result = runAndCheck(queryName, fileName, (Parameters)null);   
  }

//------------------------------  
public I3DbQuery(String queryName, String fileName, String backupFile) throws PssInternalException {
    m_result = I3DbQuery.runAndCheck(queryName, fileName, null, null, backupFile);   
    }


//------------------------------  
/** 
 * get the number of affected rows in the query
 */
public int getAffectedRows() throws RetrieverException {
    return I3DbQuery.countAffectedRows(m_result);   
    }

//------------------------------  
/**
 * Call this in order to start going over the rows of this query
 */
private void initIterator() throws RetrieverException {
    // if already initialized, no effect
    if(m_rowsIterator != null) {
      return;
    }

    // Only the first rowset is iterated; later rowsets in the answer are ignored.
    Element rowSet = m_result.getChild("rowset");
    checkNotNull(rowSet, "cannot find element rowset in query result");
  
    // start going over the rows
    m_rowsIterator = rowSet.getChildren("row").iterator();
    }
  
//------------------------------  
/**
* Skip to the next row
 * @return true is moved to next row, false if no more
 */
public boolean skipToNextRow() throws RetrieverException {
  initIterator();
    
  // Once the rows are used up, current row becomes null and the getters below throw until there is
  // no more iteration; the iterator is never reset.
  if (m_rowsIterator.hasNext()) {
    m_currentRow = (Element) m_rowsIterator.next();
    }
  else {     
    m_currentRow = null;
    }
  // check
  if (m_currentRow == null) {          
    return false;
    }
  else {
    return true;
    }
  } 
  
//------------------------------  
/**
 * return a HashMap of values for the current row.
 */
@SuppressWarnings("unchecked")
public HashMap<String, String> getCurrentRowValues() throws RetrieverException {
    if (m_currentRow == null) {
      throw new RetrieverException("cannot get value - already at end of rowset");
    }
   
    HashMap<String, String> hash = new HashMap<String, String>();
    Element currentColumn;
    String columnName, columnValue;  
    for (Iterator<Element> colIter = m_currentRow.getChildren().iterator(); colIter.hasNext(); ) {     
        currentColumn = colIter.next();
        columnName = currentColumn.getName();  
        columnValue = currentColumn.getText();
        // Empty columns map to "", so a missing value and an empty value look the same to the
        // caller.
        if (columnValue == null) {
            columnValue = "";                
        }  
        hash.put(columnName, columnValue);
    }  
    return hash;
  }  
  
//------------------------------  
/**
 * return a LinkedList of Parameters for the current row.
 */
@SuppressWarnings("unchecked")
public LinkedList<Parameter> getCurrentRowParameters() throws PssInternalException {
    if (m_currentRow == null) {
      throw new RetrieverException("cannot get value - already at end of rowset");
    }
   
    LinkedList<Parameter> list = new LinkedList<Parameter>();
    Element currentColumn;
    String columnName, columnValue;  
    for (Iterator<Element> colIter = m_currentRow.getChildren().iterator(); colIter.hasNext(); ) {     
        currentColumn = colIter.next();
        columnName = currentColumn.getName();  
        columnValue = currentColumn.getText();
        // Unlike getCurrentRowValues, the value is passed on as it is read, with no change to "".
        list.add(new Parameter(columnName, columnValue));
    }  
    return list;
  }  

//------------------------------  
/** 
 * return the String value of a column in the current row. 
 */
public String getCurrentRowColumnValue(String column) throws RetrieverException {
    if (m_currentRow == null) {
      throw new RetrieverException("cannot get value - already at end of rowset");
    }   
    Element currentColumn = m_currentRow.getChild(column);
    checkNotNull(currentColumn, new StringBuffer().append("cannot find column (").append(column).append(") in query result").toString());      
    
    return currentColumn.getText();
  }  
  
//------------------------------  
/**
* return an int value of a column in the current row.
 * <br>NOTE: throws an exception if the value cannot be parsed as an int. 
 * @param column the column to get the value of
*/
public int getCurrentRowColumnValueAsInteger(String column) throws RetrieverException {
    String value = getCurrentRowColumnValue(column);
    // Throws NumberFormatException on empty or non-numeric text, and this is not wrapped in a
    // RetrieverException.
    return Integer.parseInt(value);    
    }

//------------------------------  
/**
* return an boolean value of a column in the current row.
 * <br>NOTE: throws an exception if there isn't a column with the given name. 
 * @param column the column to get the value of
*/
public boolean getCurrentRowColumnValueAsBoolean(String column) throws RetrieverException { 
    String value = getCurrentRowColumnValue(column);
    // Only the exact text "T" is true; an empty column reads as false.
    return new DbField(value).getIndication();
    }

//------------------------------  
/** 
 * runs a query - checks its errors. note that if the query failes, this throws an exception.
 * @return the xml result of the query
 */
public static Element runAndCheck (String queryName, String fileName) throws PssInternalException {
	return runAndCheck(queryName, fileName, (Parameters) null, null);
    }  

//------------------------------  
/** @see #runAndCheck (String, String, Parameters,List) */
public static Element runAndCheck (String queryName, String fileName, Parameters xmlParametes) throws PssInternalException {
	return runAndCheck (queryName, fileName, xmlParametes, null);
    }
 
//------------------------------  
/** @see #runAndCheck (String, String, Parameters, List) */
public static Element runAndCheck (String queryName, String fileName, Hashtable<String,String> freeTextParms) throws PssInternalException {
	return runAndCheck (queryName, fileName, freeTextParms, null);
    }
 

//------------------------------  
/** @see #runAndCheck (String, String, Parameters, List) */
public static Element runAndCheck (String queryName, String fileName, List<BindVariable> bindVariables) throws PssInternalException {
	return runAndCheck (queryName, fileName, (Parameters) null, bindVariables);
    }      
   
//------------------------------    
private static Element runAndCheck (String queryName, String fileName, Parameters xmlParametes, List<BindVariable> bindVariables) throws PssInternalException {
	  Hashtable<String,String> freeTextParms = null;
    if (xmlParametes != null) {
    	// The Parameters object is flattened to a hashtable of free text parameters before the
    	// query is built.
    	freeTextParms = xmlParametes.getJre14Parameters();
    }
	return runAndCheck(queryName, fileName, freeTextParms, bindVariables);
}

//------------------------------    
public static String getPoolName() {
   // Main thread uses the "main" pool; every other thread uses "hsql". This choice also decides
   // local or remote running below.
   if (MainThread.isMainThread()) {
      return "main";
      }
   else {
      return "hsql";
      }
   }
//------------------------------    
private static Element runAndCheck (String queryName, String fileName, Hashtable<String,String> freeTextParms, List<BindVariable> bindVariables) throws PssInternalException {
 return runAndCheck (queryName, fileName, freeTextParms, bindVariables, null);
 }



//------------------------------    
/**
 * runs a query and checks its errors. if a backup path is given, the answer is saved there,
 * and read from there when the query fails on a connect error.
 */
@SuppressWarnings("static-access")
private static Element runAndCheck (String queryName, String fileName, Hashtable<String,String> freeTextParms, List<BindVariable> bindVariables, String backupFile) throws PssInternalException {
String poolName = getPoolName();  
InfraQueriesBuilder query = new InfraQueriesBuilder(poolName, true);
   
// set the name of the query to be used
   query.addPredefinedInfra(
           queryName,
           queryName,
           null,
           null,
           fileName,
           null,
           freeTextParms,
           bindVariables);
   
   // The backup is written only after runQuery returns, so an answer read from the backup is
   // written back to the same file. An answer that holds errors is still saved, because
   // checkAnswer runs afterwards.
   Document xmlDoc = runQuery(query, poolName, backupFile);
   saveBackup(xmlDoc, backupFile);
   
   // get the result   
   Element answer = xmlDoc.getRootElement(); // check if there are errors
   I3DbQuery.checkAnswer(answer, queryName, fileName);
   return answer;
   }

@SuppressWarnings("static-access")
private static Document runQuery(QueriesBuilder query, String poolName, String backup) throws PssInternalException {
   // Local mode is chosen from the current thread's pool, not from the poolName argument; both
   // come from getPoolName.
   if (I3DbQuery.isRunLocal(getPoolName())) {
      // run in focal
      return query.runRequestInFocal();
      } 
   else {
      // connect to focal and get answer
      try {
         if (poolName.equals("main")) {
            // The "main" pool goes through a ClientRequestor to the pw-data-retrieve service on
            // "/main"; other pools go to the focal.
            ClientRequestor cmr = new ClientRequestor(com.sydalia.shared.util.dbms.I3DbQuery.SERVICE_QUERY, "/main");
            return query.sendRequest(cmr).getXml();            
            }
         else {
            return query.sendRequestToFocal();
            }
         }
      catch (Exception e) {
         // tries to read last backup
         Document out = readFromBackup(e, backup);
         if (out != null) {
            return out;
            }
         else {
            //rethrowing the exception with more information
            throw new InfraException(e, "run query failed");
            }
         }
      }
   }


//------------------------------    
public static boolean isRunLocal(String poolName) throws PssInternalException {
	if (m_alwaysSend) {
		return false;
	}
	
	// A per-thread request for local running overrides the pool check, but not m_alwaysSend.
	if (QueryThreadData.isRunLocal()) {
      return true;   
      }
   if (poolName.equals("main")) {
      return CommunicationForI3FP.inMain; //main may be run local only in main
      }
   else {
       // On an i3fp machine every query that is not on the main pool runs locally.
       return (CommunicationForI3FP.inI3FP || (new SiteConfigParms()).isI3fpMachine()); 
   //if on i3fp server, all queries must be runned local.
      }
   }   

//-----------------------
private static void saveBackup(Document xml, String backupRelativePath) throws PssInternalException {
if (backupRelativePath == null) {
  return;
  }
// The relative path is resolved under the communication root folder, the same way as
// readFromBackup does it, so both use one file.
String fullname = CommunicationRootFolder.getFullPath(backupRelativePath);
// write answer to file
XmlPrinter printer = new XmlPrinter(xml);
printer.print(fullname);
}

//-----------------------
/**
 * returns the answer to the question, read from last backup if possible. returns null for any of the following:
 * <br>backup was not required
 * <br> the connect error was not an expected connect error
 * <br> there is no backup file
 * <br> there was an error reading the backup file
 */
private static Document readFromBackup(Exception e, String backupRelativePath) throws PssInternalException {
if (backupRelativePath == null) {
  return null;
  }
// checks if this is a connect error
if (!CommunicationConnectException.isConnectError(e)) {
  return null;
  }
// checks if file exists
String fullname = CommunicationRootFolder.getFullPath(backupRelativePath);
File f = new File (fullname);
if (!f.exists()) {
  return null;
  }

// read the backup document
try {
  XmlBuilder out = new XmlBuilder(fullname);
  return out.getDocument();
  }
catch (Exception e2) {
  return null;
  }
}


//------------------------------    
/**
 * Checks for errors in xml answer that came from the db.
 * @param answer the flow of data to be checked
 * @param query the query that was run
 * @param file the query file
 */
public static void checkAnswer (Element answer, String query, String file) throws RetrieverException {
  try {
    // The root element is checked for an error first, and then each rowset; the first error found
    // is rethrown with the query name and file name added.
    XmlAnswer.checkNoError(answer);
    List<?> rowSets = answer.getChildren("rowset");
    if (rowSets == null) {
       return; //no rowsets to check
       }
    for (Iterator<?> iter = rowSets.iterator(); iter.hasNext();) {
       Element rowSet = (Element) iter.next();
       XmlAnswer.checkNoError(rowSet);     
       }
    }
  catch (PssInternalException e) {
    // reconstruct to messge to get more information
    String errMessage = new StringBuffer().append("Error in Xml answer to db query (")
                              .append(query).append(") file(")
                              .append(file).append("): ")
                              .append(e.getDebugMessage()).toString();
    throw new RetrieverException(errMessage, e);                          
    }
  }  

//------------------------------  
/**
 * return the number of affected rows
 */
public int countAffectedRows() throws RetrieverException {
    return countAffectedRows(m_result);
  }

//------------------------------  
/**
 * return the number of affected rows
 * <br>NOTE: throws an exception if there is no number there.
 */
public static int countAffectedRows(Element rsQuery) throws RetrieverException {
  checkNotNull(rsQuery, "result query is null");
  
  Element rowSet = rsQuery.getChild("rowset");
  checkNotNull(rowSet, "cannot find element rowset in query result");
  
  rowSet = rowSet.getChild("rowset-info");
  checkNotNull(rowSet, "cannot find element rowset-info in query result");
  
  rowSet = rowSet.getChild("affected-rows");
  checkNotNull(rowSet, "cannot find element affected-rows in query result");
  
  String text = rowSet.getText();
  // The text is trimmed before parsing, so whitespace around the count is allowed. Text that is
  // not a number throws NumberFormatException, not RetrieverException.
  Integer intValue  = new Integer(text.trim());
  
  return intValue.intValue();
  }

//------------------------------  
private static void checkNotNull(Element rowSet, String msg) throws RetrieverException {
    if (rowSet == null) {
      throw new RetrieverException(msg);
    }
  }

//------------------------------  
private static void checkNotNull(List<?> rowSet, String msg) throws RetrieverException {
  if (rowSet == null) {
    throw new RetrieverException(msg);
  }
}

//------------------------------  
/** return the value of a column, in the first row of an answer */ 
public static String getRowColumn(Element rsQuery, String column) throws RetrieverException {
  checkNotNull(rsQuery, "result query is null");
  
  Element rowSet = rsQuery.getChild("rowset");
  checkNotNull(rowSet, "cannot find element rowset in query result");
  
  // Only the first row is read; if the rowset has no rows this throws.
  rowSet = rowSet.getChild("row");
  checkNotNull(rowSet, "cannot find element row in query result");
  
  rowSet = rowSet.getChild(column);
  checkNotNull(rowSet, "cannot find element " + column + " in query result");
  
  return rowSet.getText();
  }

//------------------------------  
/** return the first row of an answer */ 
public static Element getRow(Element rsQuery) throws RetrieverException {
  checkNotNull(rsQuery, "result query is null");
  
  Element rowSet = rsQuery.getChild("rowset");
  checkNotNull(rowSet, "cannot find element rowset in query result");
  
  rowSet = rowSet.getChild("row");
  checkNotNull(rowSet, "cannot find element row in query result");
  
  return rowSet;
  }

//------------------------------  
/** return the list of <row> from the <rowset> tag, excluding the <rowset-info> tag */ 
public static List<?> getListOfRows(Element rsQuery) throws RetrieverException {
  checkNotNull(rsQuery, "result query is null");
  
  Element rowSet = rsQuery.getChild("rowset");
  checkNotNull(rowSet, "cannot find element rowset in query result");
  // Detaching from a clone leaves m_result and the caller's element untouched, so the rows can
  // still be iterated later.
  rowSet = (Element) rowSet.clone(); // avoid destroying the original
  
  Element rowSetInfo = rowSet.getChild("rowset-info");
  checkNotNull(rowSetInfo, "cannot find element rowset-info in query result");
  rowSetInfo.detach();
 
  Element error = rowSet.getChild("error");
  // An error element is required; if the answer has none, this throws even when the rows are
  // present.
  checkNotNull(error, "cannot find element error in query result");
  error.detach();
 
  // After the info and error elements are removed, every child that is left is taken as a row. The
  // list is live on the clone.
  List<?> listOfRows = rowSet.getChildren();
  checkNotNull(listOfRows, "cannot find list of rows in query result");
   
  return listOfRows;
  }

//------------------------------  
public Element getResult() {
  return m_result;
  }
  
}
