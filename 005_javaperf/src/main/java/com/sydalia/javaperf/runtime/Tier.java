package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A class that represents a tier of code within a program.
 */
public final class Tier
    implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * {@link com.sydalia.javaperf.runtime.Tier} instance that represents the
   * part of the J2EE container that is part of the <i>transaction
   * context</i>.
   */
  public static final Tier CONTAINER_TIER = new Tier("CONTAINER_TIER");

  /**
   * {@link com.sydalia.javaperf.runtime.Tier} instance that represents
   * application component code that is part of the <i>transaction context</i>.
   */
  public static final Tier APPLICATION_TIER = new Tier("APPLICATION_TIER");

  /**
   * {@link com.sydalia.javaperf.runtime.Tier} instance that represents other 
   * code that is part of the <i>transaction context</i>.
   */
  public static final Tier OTHER_TIER = new Tier("OTHER_TIER");
  
  /**
   * {@link com.sydalia.javaperf.runtime.Tier} instance that represents other 
   * code that is not part of the <i>transaction context</i>.
   */
  public static final Tier IGNORED_TIER = new Tier("IGNORED_TIER");

  /**
   * The name of this tier, as in "CONTAINER_TIER", "APPLICATION_TIER",
   * "OTHER_TIER" or "IGNORED_TIER".
   */
  public final String name;

  /**
   * Gets a list of all of the possible values of this class.
   * @return A list of all of the possible values of this class.
   */
  public static List getValues()
  {
    // The list is unmodifiable, so callers cannot add or remove tiers.
    return values;
  }

  private Tier(String name)
  {
    this.name = name;
  }

  /**
   * Provides support for normalizing tier deserialization.
   */
  private Object readResolve()
      throws ObjectStreamException
  {
    // Equality is by name, so a deserialized copy is swapped for the matching shared constant and
    // identity comparison still works.
    int index = values.indexOf(this);

    if (index >= 0)
      return values.get(index);

    return this;
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public boolean equals(Object that)
  {
    if (that instanceof Tier)
      return equals((Tier)that);

    // For a non-Tier argument this falls back to Object equality, which is false for any
    // non-identical object.
    return super.equals(that);
  }

  public boolean equals(Tier that)
  {
    if (that == this)
      return true;

    if (that == null)
      return false;

    return Utilities.equals(name, that.name);
  }

  /**
   * Provides a string containing a human-readable representation of the
   * contents of this tier.
   * @return A string containing a human-readable representation of the
   * contents of this Tier.
   */
  public String toString()
  {
    StringBufferWriter out = new StringBufferWriter();
    // The indent is ignored by dumpOn, so the output is always just the name.
    dumpOn(out, "");
    return out.toString();
  }

  /**
   * Provides a string containing a human-readable representation of the
   * contents of this tier, using the given buffer and indent
   * as a writer.
   * @param stringBuffer StringBuffer to use for output.
   * @param indent Indent to use for the dump.
   * @return The contents of the writer as a string.
   */
  public String toString(StringBuffer stringBuffer, String indent)
  {
    StringBufferWriter out = new StringBufferWriter(stringBuffer);
    dumpOn(out, indent);
    return out.toString();
  }

  /**
   * Dumps the contents of this tier to the given writer.
   * @param out Writer to write the contents of this tier to.
   */
  public void dumpOn(PrintWriter out)
  {
    dumpOn(out, "");
  }

  /**
   * Dumps the contents of this tier to the given writer.
   * @param out Writer to write the contents of this tier to.
   * @param indent String to prepend as a prefix on lines.
   */
  public void dumpOn(PrintWriter out, String indent)
  {
    out.print(name);
  }

  /**
   * This field is initialized after the four constants, so they are already non-null when it is
   * built; it must stay below them.
   */
  private static final List values = Collections.unmodifiableList(Arrays
      .asList(new Object[] {CONTAINER_TIER, APPLICATION_TIER, OTHER_TIER, IGNORED_TIER }));
}
