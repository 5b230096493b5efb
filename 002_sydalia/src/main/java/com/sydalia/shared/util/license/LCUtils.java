/*
 * Static helpers for license XML handling: fetching required child elements, running named
 * queries, reading the affected-row count from a query result, checking error blocks, converting
 * GMT dates and testing strings for content. Problems are reported as InfraException rather than
 * returned as null.
 */
package com.sydalia.shared.util.license;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.jdom.Element;

public class LCUtils {

  /**
   * getChild returns the first matching direct child; a missing child throws instead of yielding
   * null.
   */
  public static Element getSubElement(Element e, String name)
      throws PssInternalException {
    Element node = e.getChild(name);
    if (node == null) {
      throw new InfraException(null, "element (" + name + ") not found in xml");
    }
    return node;
  }

  public static String getSubElementText(Element e, String name)
      throws PssInternalException {
    Element node = e.getChild(name);
    if (node == null) {
      throw new InfraException(null, "element (" + name + ") not found in xml");
    }
    return node.getText();
  }

  public static void checkNull(Object o, String s) throws PssInternalException {
    if (o == null) {
      throw new InfraException(null, s);
    }
  }

  /**
   * A query failure is rewrapped with the query name so the log shows which query broke.
   */
  public static Element performQuery(Parameters parms, String file, String query)
      throws PssInternalException {
    try {
      return I3DbQuery.runAndCheck(query, file, parms);
    } catch (PssInternalException e) {
      throw new InfraException(e, "error in query " + query);
    }
  }

  /**
   * No error child means success, and so does a code of "0". Any other code throws with the
   * element name, the code and the description.
   */
  static void checkElementError(Element e) throws PssInternalException {
    Element error = e.getChild("error");
    if (error == null) {
      return;
    }

    if (!error.getChildText("code").equals("0")) {
      throw new InfraException(null, "Error in element ("+e.getName()+")"
          +error.getChildText("code")
          + " " + error.getChildText("description"));
    }
  }

  /*
   * @param result : result recevied from runQuery command
   *  
   * @return the amount of affected rows.
   * 
   * @throws <code>PssInternalException<\code> when result structure is not as exptected
   *  
   */
  public static int affectedRows(Element result) throws PssInternalException {
    // Walks result, rowset, rowset-info and affected-rows, failing with a specific message at the
    // first missing level.
    checkNull(result, "cannot find result in query.");
    Element elTmp;
    String affectedText;
    int affectedRows;

    elTmp = result.getChild("rowset");
    checkNull(elTmp, "cannot find column rowset in query result");

    elTmp = elTmp.getChild("rowset-info");
    checkNull(elTmp, "cannot find column rowset-info in query result");

    elTmp = elTmp.getChild("affected-rows");
    checkNull(elTmp, "cannot find column affected-rows in query result");

    affectedText = elTmp.getText();

    // The text is trimmed before parsing, so " 3 " gives 3. Non-numeric text throws an unchecked
    // NumberFormatException.
    affectedRows = new Integer(affectedText.trim()).intValue();

    return affectedRows;
  }

  static String dateToString(Date date) {
    String result = PsDateFormat.formatGMT(date);
    return result;
  }

  /**
   * A ParseException is wrapped in an InfraException, and the parsed time is copied into a new
   * Date.
   */
  static Date stringToDate(String str) throws PssInternalException {
    long time;
    try {
      time = PsDateFormat.parseGMT(str).getTime();
    } catch (ParseException e) {
      throw new InfraException(e, "cannot format date ("+str+")");
    }
    Date result = new Date(time);
    return result;
  }
  
  /**
   * True for any non-null, non-empty string; whitespace alone counts as filled.
   */
  static boolean isFilled( String str)
  {
      if( str == null ) return false;
      if( str.length() == 0 ) return false;
      
      return true;
  }
}
