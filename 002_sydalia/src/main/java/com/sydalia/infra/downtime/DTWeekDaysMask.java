/*
 * Holds a seven-flag week-day mask indexed like DTProperties.DAY_NAME. It is built from a database
 * string of 'X' marks or from an XML element with one boolean child per day name. Both
 * constructors reject a mask with no day set. The mask converts back to XML, or to a string of 'X'
 * and '0'.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTWeekDaysMask
{
  private boolean[] days = new boolean[7];

  // format - one character per week day, 'X' marks a day that is set
  public DTWeekDaysMask(String dbString) throws PssInternalException
  {
    for (int i = 0; i < days.length; i++)
    {
      // The string needs at least seven characters, and charAt throws on a shorter one; any
      // character other than 'X' leaves the day unset, and characters after the seventh are
      // ignored.
      char curr = dbString.charAt(i);

      if (curr == 'X')
        days[i] = true;
      else
        days[i] = false;
    }

    verifyMask();
  }

  public DTWeekDaysMask(Element el) throws PssInternalException
  {
    for (int i = 0; i < days.length; i++)
    {
      Element curr = el.getChild(DTProperties.DAY_NAME[i]);

      // A missing day element counts as unset.
      if (curr == null)
      {
        days[i] = false;
      }
      else
      {
        days[i] = new Boolean(curr.getText()).booleanValue();
      }
    }

    verifyMask();
  }

  private void verifyMask() throws PssInternalException
  {
    // Returns at the first set day; otherwise the all-false mask is rejected.
    for (boolean day : days)
    {
      if (day)
        return;
    }

    throw new InfraException(null, "invalid week mask " + toString());
  }
  
  public Element toXML()
  {
    Element main = new Element("week-days");

    for (int i = 0; i < days.length; i++)
    {
      Element curr = new Element(DTProperties.DAY_NAME[i]);

      curr.setText(new Boolean(days[i]).toString());

      main.addContent(curr);
    }

    return main;
  }

  public String toString()
  {
    String tmp = "";

    for (int i = 0; i < days.length; i++)
    {
      if (days[i])
        tmp += 'X';
      else
        tmp += '0';
    }

    return tmp;
  }

  /**
   * day must be 0 to 6, matching the array indexes.
   */
  public boolean dayIsSet(int day)
  {
    return days[day];
  }
}
