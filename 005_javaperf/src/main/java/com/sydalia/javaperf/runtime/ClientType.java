/*
 * Defines a fixed set of client type constants, each a name plus a tag that equals its position in
 * the values list, so findByTag can index straight into that list. Equality and hashing use only
 * the name, and readResolve uses that equality to swap a deserialized copy for the matching
 * constant. findByName falls back to CONFIGURATION and findByTag to UNKNOWN when the input matches
 * nothing.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ClientType implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final ClientType CONFIGURATION = new ClientType("CONFIGURATION", 0);
  public static final ClientType UNKNOWN = new ClientType("UNKNOWN", 1);
  public static final ClientType ICU = new ClientType("ICU", 2);
  public static final ClientType ADAPTIVE = new ClientType("ADAPTIVE", 3);
  public static final ClientType OIP = new ClientType("OIP", 4);
  public static final ClientType TEST = new ClientType("TEST", 5);
  public static final ClientType IXP = new ClientType("IXP", 6);

  /**
   * Returns the shared unmodifiable list, in tag order.
   */
  public static List getValues()
  {
    return values;
  }

  public final String name;
  public final int tag;

  private ClientType(String name, int tag)
  {
    this.name = name;
    this.tag = tag;
  }

  /**
   * indexOf matches by name, so a deserialized copy named "ICU" is replaced by the ICU constant; a
   * name not in the list keeps the copy.
   */
  private Object readResolve() throws ObjectStreamException
  {
    int index = values.indexOf(this);
    if (index >= 0)
      return values.get(index);
    return this;
  }

  /**
   * Hashes the name only, which keeps it consistent with equals.
   */
  public int hashCode()
  {
    return name.hashCode();
  }

  public boolean equals(Object that)
  {
    if (that instanceof ClientType)
      return equals((ClientType)that);
    // For any non-ClientType argument this is identity, so the result is false.
    return super.equals(that);
  }

  public boolean equals(ClientType that)
  {
    if (that == this)
      return true;
    if (that == null)
      return false;
    return Utilities.equals(name, that.name);
  }

  public String toString()
  {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(out, "");
    return out.toString();
  }

  /**
   * dumpOn prints only the name, so the indent has no effect.
   */
  public String toString(StringBuffer buffer, String indent)
  {
    StringBufferWriter out = new StringBufferWriter(buffer);
    dumpOn(out, indent);
    return out.toString();
  }

  public void dumpOn(PrintWriter out)
  {
    dumpOn(out, "");
  }

  public void dumpOn(PrintWriter out, String indent)
  {
    out.print(name);
  }

  /**
   * Tags 0 to 6 index the list directly; for example tag 2 gives ICU, while -1 or 7 give UNKNOWN.
   */
  public static ClientType findByTag(int tag)
  {
    if (tag < 0 || tag >= values.size())
      return UNKNOWN;
    return (ClientType)values.get(tag);
  }

  /**
   * Null, or a name with no exact match after trimming, gives CONFIGURATION; " ICU " gives ICU,
   * but "icu" gives CONFIGURATION because the match is case-sensitive.
   */
  public static ClientType findByName(String name)
  {
    if (name == null)
      return CONFIGURATION;
    name = name.trim();
    ClientType value = null;
    for (Iterator i = values.iterator(); value == null && i.hasNext();)
    {
      ClientType candidate = (ClientType)i.next();
      if (candidate == null)
        continue;
      if (name == candidate.name || name != null && name.equals(candidate.name))
        value = candidate;
    }
    if (value == null)
      return CONFIGURATION;
    return value;
  }

  /**
   * Declared after the constants, so they are built first; the order here must match their tags
   * because findByTag indexes by position.
   */
  private static final List values = Collections.unmodifiableList
  (
    Arrays.asList
    (
      new Object [] { CONFIGURATION, UNKNOWN, ICU, ADAPTIVE, OIP, TEST, IXP }
    )
  );
}
