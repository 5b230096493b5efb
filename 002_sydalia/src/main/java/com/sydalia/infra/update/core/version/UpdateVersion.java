/*
 * Parses version text of the form a.b.c into one number, a*10000+b*100+c, and every comparison,
 * equality check and hash uses that number. The given text is kept for display and XML. Text with
 * fewer than three dot-separated parts throws, and parts after the third are dropped. increment
 * and decrease step the number and rebuild the text from it.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/** version of update */
public class UpdateVersion implements Cloneable
{
  private static final String ELEMENT_VERSION = "version";
  private String m_version;
  private int m_versionInternal;

  /** constructor from its textual description - 1.2.3 */
  public UpdateVersion(String displayedVersion) throws PssInternalException
  {
    m_version = displayedVersion;

    String versionLeftover = m_version;
    String versionPart1 = getUntilDot(versionLeftover);
    // The +1 skips the dot; "1.2" throws in the next getUntilDot because "2" has no dot.
    versionLeftover = versionLeftover.substring(versionPart1.length() + 1);
    String versionPart2 = getUntilDot(versionLeftover);
    versionLeftover = versionLeftover.substring(versionPart2.length() + 1);
    if (versionLeftover.contains("."))
    {
      // revision - truncate
      versionLeftover = getUntilDot(versionLeftover);
    }
    String versionPart3 = versionLeftover;

    // Each part must be non-empty digits, so "1..3" or "1.a.3" throws.
    validateVersionPart(versionPart1);
    validateVersionPart(versionPart2);
    validateVersionPart(versionPart3);

    // Example "2.5.13" gives 20000+500+13 = 20513.
    m_versionInternal = Integer.parseInt(versionPart1) * 10000 + Integer.parseInt(versionPart2) * 100 + Integer.parseInt(versionPart3);
  }

  private void validateVersionPart(String data) throws PssInternalException
  {
    if (data.length() > 0)
    {
      EnhancedString text = new EnhancedString(data);
      if (text.isDigits())
      {
        return;
      }
    }
    throw new InfraException(null, "invalid version specified " + m_version);
  }

  /** retrieve until the first dot */
  private String getUntilDot(String data) throws PssInternalException
  {
    int dotPosition = data.indexOf(".");
    if (dotPosition == -1)
    {
      throw new InfraException(null, "invalid version specified " + m_version);
    }
    return data.substring(0, dotPosition);
  }

  public String toString()
  {
    return m_version;
  }

  public Element toXml()
  {
    Element retVal = new Element(ELEMENT_VERSION);
    retVal.setText(m_version);
    return retVal;
  }

  /** is it higher than the other ?*/
  public boolean isHigherThan(UpdateVersion other)
  {
    return m_versionInternal > other.m_versionInternal;
  }

  /** is it higher than the other or equal ?*/
  public boolean isHigherOrEqualThan(UpdateVersion other)
  {
    return m_versionInternal>=other.m_versionInternal;
  }

  /** is it lower than the other ?*/
  public boolean isLowerThan(UpdateVersion other)
  {
    return m_versionInternal < other.m_versionInternal;
  }

  /** is it lower than other or equal ?*/
  public boolean isLowerOrEqualThan(UpdateVersion other)
  {
    return m_versionInternal<=other.m_versionInternal;
  }


  public int hashCode()
  {
    return m_versionInternal;
  }

  public boolean equals(Object object)
  {
    return equals((UpdateVersion) object);
  }

  /** three first parts are same ? */
  public boolean equals(UpdateVersion other)
  {
    return m_versionInternal==other.m_versionInternal;
  }

  /** increment the version */
  public void increment()
  {
    // Example "1.2.99" is 10299; adding one gives 10300, which is rebuilt as "1.3.0".
    m_versionInternal++;
    recalculateByInternal();
  }

  /** decrease the version */
  public void decrease()
  {
    m_versionInternal--;
    recalculateByInternal();
  }

  /** recalculate the displayed version from the internal number */
  private void recalculateByInternal()
  {
    // Example 10300: part1 = 1, part2 = 103-100 = 3, part3 = 10300-300-10000 = 0.
    int part1=m_versionInternal/10000;
    int part2=(m_versionInternal/100)-part1*100;
    int part3=m_versionInternal-(part2*100)-(part1*10000);
    m_version=part1+"."+part2+"."+part3;
  }

  /**
   * Negative, zero or positive as this version is below, equal to or above the other.
   */
  public int compareTo(UpdateVersion other)
  {
    return m_versionInternal - other.m_versionInternal;
  }

  /**deep clone**/
  public UpdateVersion deepClone() throws PssInternalException
  {
    try
    {
      // Object.clone copies both fields; increment on the copy reassigns its m_version and leaves
      // the original unchanged.
      return (UpdateVersion)clone();
    }
    catch(Exception e)
    {
      throw new InfraException(e,"clone error");
    }
  }

}
