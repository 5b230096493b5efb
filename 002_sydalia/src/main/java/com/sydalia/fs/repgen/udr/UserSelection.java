/*
 * Base for a query selection built from an XML element: the constructor resolves the selected
 * object ids to DataObjects, reads the summary level and connection pool, and parses filter
 * conditions whose objects join the selection. Subclasses produce the SQL in generateQuery and
 * store it in generatedQueryStr. executeQuery substitutes String parameters as bind values, opens
 * a pooled connection and leaves the result set open. executeQueryCleanup must follow to close it
 * and return the connection.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public abstract class UserSelection {

  /**
   * Static fields are shared by all selections and created by the first constructor call; a failed
   * SyntaxParser creation is ignored, leaves parser null, and is retried by the next constructor.
   */
  protected static Table		              envTable	= null;

  protected static SyntaxParser	          parser	  = null;

  private String envFilter;

  private Element                         selectionElement = null;

  protected HashMap<Integer, DataObject>   selectedObjects   = new HashMap<Integer, DataObject>();
  /**
   * Maps an object id to its index in selectedObjectList, for objects from the selection element
   * only.
   */
  protected HashMap<Integer, Integer>       selectedObjectPositions   = new HashMap<Integer, Integer>();
  protected ArrayList<DataObject>           selectedObjectList        = new ArrayList<DataObject>();

  /**
   * Changed to the first character of the sum_level attribute when present, so "DETAIL" would give
   * 'D'.
   */
  protected char                                         summaryLevel       = 'D';
  protected int                                       numberOfSelectedObjects = 0;

  protected HashSet<FilterCondition>                     queryFilter = null;

  protected ArrayList<String>	orderedObjects	= null;

  protected String connPool = "pw";
  protected Query generatedQuery     = null;
  protected String  generatedQueryStr = null;

  protected ConnectionManager cm           = null;
  protected Connection                connection       = null;
  protected Statement       statement = null;
  private ResultSet         results = null;

  /**
   * An id that is not a number throws NumberFormatException and an unknown id throws
   * IllegalArgumentException, so an invalid selection cannot be constructed.
   */
  public UserSelection(Element element, String envId) {
    if (envTable == null) {
      envTable = Table.getTable("PS_INEN_ENVIRONMENT");
    }
    envFilter = "INEN_ID = " + envId;


    String sumLvlsStr = element.getAttributeValue("sum_level");
    if (sumLvlsStr != null)
      summaryLevel = sumLvlsStr.charAt(0);

    String poolStr = element.getAttributeValue("pool");
    if (poolStr != null)
      connPool = poolStr;

    if (parser == null) {
      try {
        parser = new SyntaxParser();
      }
      catch (Exception e) {
      }
    }

    Element selection = element.getChild("selection");
    if (selection != null) {

      selectionElement = (Element) selection.clone();
      List<Element> objectList = XmlUtility.getChildren(selection);
      Iterator<Element> it = objectList.iterator();

      while (it.hasNext()) {
        Element objEl = it.next();
        Integer id = new Integer(Integer.parseInt(objEl.getAttributeValue(
            "id")));
        DataObject obj = DataObject.getDataObject(id);
        if (obj == null)
          throw new
              IllegalArgumentException("Object with id " + id +
                                       " not found");
        selectedObjects.put(id, obj);
        selectedObjectList.add(obj);
        // Position is the list index just filled, so ids 7 then 3 get positions 0 and 1.
        selectedObjectPositions.put(id, new Integer(selectedObjectList.size() - 1));
      }
    }


    // Counted before filters are parsed, so objects added only by filters are excluded from this
    // number.
    numberOfSelectedObjects = selectedObjects.size();

    // FILTERS
   Element filterEl = element.getChild("filter");
   if (filterEl != null && filterEl.getChildren().size() > 0) {
     queryFilter =  parseFilter(XmlUtility.getChildren(filterEl));
   }
 }

 public boolean containsObject(Integer id) {
   return selectedObjects.containsKey(id);
 }

 public abstract String generateQuery() throws UDRException;

 public char getSummaryLevel() {
   return summaryLevel;
 }

 public int getNumberOfSelectedObjects() {
   return numberOfSelectedObjects;
 }

 public String getEnvFilter() {
   return envFilter;
 }

 public Element getSelectionElem() {
   return selectionElement;
 }


  /**
   * Each leading AND condition becomes its own FilterCondition and is removed; at the first
   * condition without AND, a lone remaining one stands alone and otherwise all remaining are
   * grouped. For example [AND a, OR b, c] gives {a} and {b, c}.
   */
  private HashSet<FilterCondition> parseFilter(List<Element> conditions) {
    HashSet<FilterCondition> unbreakableConditions = new HashSet<FilterCondition>();
    Iterator<Element> i = conditions.iterator();
    while (i.hasNext()) {
      Element condition = i.next();
      String operator = condition.getAttributeValue("operator");
      if (operator != null && operator.equals("AND")) {
        unbreakableConditions.add(new FilterCondition(condition));
        i.remove();
        continue;
      }
      else {
        if (conditions.size() == 1)
          unbreakableConditions.add(new FilterCondition(condition));
        else
          unbreakableConditions.add(new FilterCondition(conditions));
        break;
      }
    } // end while

    // add any filtered objects to the list of selected objects
    Iterator<FilterCondition> it = unbreakableConditions.iterator();
    while (it.hasNext()) {
      FilterCondition c = it.next();
      ArrayList<DataObject> cObjs = c.getFilteredObjects();
      Iterator<DataObject> oit = cObjs.iterator();
      while (oit.hasNext()) {
        DataObject o = oit.next();
        // Objects from filters are added to the map and list but get no position entry.
        if (!selectedObjects.containsKey(o.getId())) {
          selectedObjects.put(o.getId(), o);
          selectedObjectList.add(o);
        }
      }
    }
    return unbreakableConditions;
  }


  public ResultSet executeQuery(Map<String, Object> parameters) throws SQLException {

    try {
     cm = ConnectionManager.getInstance();
      connection = cm.getConnection(connPool, true);

      // The isolation level depends on the type of the pool named pw, whichever pool the
      // connection came from.
      String type = cm.getPoolType("pw");
      if ( type!=null && type.equalsIgnoreCase("mssql")){
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      }

      StringBuffer q = new StringBuffer(generatedQueryStr);
      List<String> values = new ArrayList<String>();

        // replace $P{name} placeholders with bind markers for string parameter values
        int s = q.indexOf("$P{");
        int e = q.indexOf("}", s);

        while (s != -1 && e != -1) {
          String pName = q.substring(s + 3 , e );
          String value = getParameterValue(parameters, pName);
          if (value != null) {
            int start = s;
            int end = e + 1;
            // Surrounding quotes are removed with the placeholder, so WHERE A = '$P{x}' with x =
            // "abc" becomes WHERE A = ? bound to "abc".
            if (start > 0 && end < q.length() && q.charAt(start - 1) == '\'' && q.charAt(end) == '\'') {
              start--;
              end++;
            }
            q.replace(start, end, "?");
            values.add(value);
            // Searching resumes after the inserted marker, so text from a substituted value is
            // never rescanned.
            s = start;
          }
          s = q.indexOf("$P{", s + 1);
          e = q.indexOf("}", s);
        }

      PreparedStatement ps = connection.prepareStatement(q.toString());
      statement = ps;
      for (int i = 0; i < values.size(); i++) {
        ps.setString(i + 1, values.get(i));
      }

      results = ps.executeQuery();

    }
    catch (ConnectionPoolException ce) {
      executeQueryCleanup();
      throw new SQLException(ce.getMessage());
    }
    catch(SQLException e){
    	executeQueryCleanup();
    	throw e;
    }

    return results;
  }


  /**
   * Every step tolerates a missing resource, and the finally block clears all fields, so repeated
   * calls after one query are harmless.
   */
  public void executeQueryCleanup()
  {
    try {
      try
      {
        if (results != null)
        {
          results.close();
        }
      }
      catch (SQLException e)
      {
        // ignore
      }
      
      try
      {
        if (statement != null)
        {
          statement.close();
        }
      }
      catch (SQLException e)
      {
        // ignore
      }

      if (connection != null) {
        cm.freeConnection(connPool, connection);
        cm.release();
      }
    }
    finally {
      results = null;
      statement = null;
      connection = null;
      cm = null;
    }
  }

  /**
   * Only String values are used; other types count as missing. The parameter map must be non-null.
   */
  protected  String getParameterValue(Map<String, Object> parameters, String parameterName){
    if (!parameters.containsKey(parameterName))
      return null;

    Object param = parameters.get(parameterName);
    if (param instanceof String)
       return (String) param;

    return null;
  }

}
