/*
 * Static helpers shared by the downtime classes. They read required child text from JDOM elements
 * and convert it to ints, booleans, DTTime, DTHour and DTWeekDay values. They also run named
 * queries from in_downtime.xml and map names between dashed lowercase XML and underscore database
 * forms. Each getSubElement helper goes through getSubElementString, so a missing child always
 * fails the same way, with an InfraException naming that child.
 */
package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

public class DTUtils
{

  public static String getSubElementString(Element el, String name) throws PssInternalException
  {
    String ret = el.getChildText(name);

    if (ret == null)
    {
      throw new InfraException(null, name + " element missing");
    }

    return ret;
  }

  public static int getSubElementInteger(Element parent, String name) throws PssInternalException
  {
    String intStr = getSubElementString(parent, name);

    // Bad digits throw an unchecked NumberFormatException that is not wrapped.
    return new Integer(intStr).intValue();
  }

  public static boolean getSubElementBoolean(Element parent, String name) throws PssInternalException
  {
    String boolStr = getSubElementString(parent, name);

    // Only "true", in any letter case, gives true; any other text gives false without an error.
    return new Boolean(boolStr).booleanValue();
  }

  public static DTTime getSubElementDTTime(Element parent, String name) throws PssInternalException
  {
    String timeStr = getSubElementString(parent, name);

    DTTime time = new DTTime(timeStr);

    return time;
  }

  public static DTHour getSubElementDTHour(Element parent, String name) throws PssInternalException
  {
    String hourStr = getSubElementString(parent, name);

    DTHour hour = new DTHour(hourStr);

    return hour;
  }

  public static DTWeekDay getSubElementDTWeekDay(Element parent, String name) throws PssInternalException
  {
    String dayStr = getSubElementString(parent, name);

    DTWeekDay day = new DTWeekDay(dayStr);

    return day;
  }

  public static Element runQuery(String queryName, Parameters parms) throws PssInternalException
  {
    return I3DbQuery.runAndCheck(queryName, "in_downtime.xml", parms);
  }

  /**
   * null, an empty string and the literal "null" in any case all count as a database null.
   */
  public static boolean isDBNull(String value)
  {
    if (value == null)
      return true;

    if (value.length() == 0)
      return true;

    if (value.equalsIgnoreCase("null"))
      return true;

    return false;
  }

  public static String toDBName(String name)
  {
    // Only dashes change here, and letter case is kept.
    String ret = name.replace('-', '_');

    return ret;
  }

  public static String toDBColumn(String name)
  {
    String ret = name.replace('-', '_');

    // For example, "start-time" becomes "START_TIME".
    return EnhancedString.upper(ret);
  }

  /**
   * Reverses toDBColumn; for example, "START_TIME" becomes "start-time".
   */
  private static String convertElementName(String name)
  {
    String ret = EnhancedString.lower(name);

    ret = ret.replace('_', '-');

    return ret;
  }

  /**
   * Copies one level only: each direct child becomes a renamed element holding that child's text.
   */
  public static Element convertDBData(Element dbRow)
  {
    Element data = new Element(convertElementName(dbRow.getName()));

    for (Iterator dbElement = dbRow.getChildren().iterator(); dbElement.hasNext();)
    {
      Element el = (Element)dbElement.next();

      String elName = convertElementName(el.getName());

      data.addContent(new Element(elName).setText(el.getText()));
    }

    return data;
  }

  public static String getRowColumn(Element without, String name) throws PssInternalException
  {
    try
    {
      String ret = I3DbQuery.getRowColumn(without, name);

      return ret;
    }
    catch (RetrieverException ex)
    {
      // A RetrieverException is rewrapped so callers see only PssInternalException.
      throw new InfraException(ex, "cannot get row column");
    }
  }
}
