/*
 * A fixed set of eight trace levels whose severity runs from 0 for FATAL to 7 for DIAGNOSTIC in
 * declaration order. findByName scans them with a case-sensitive match. Equality and hash code
 * depend only on the name, and readResolve maps deserialized copies back to the shared constants
 * so that == comparisons keep working.
 */
package com.sydalia.javaperf.trace;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class TraceLevel implements Serializable {
   /**
    * A name that matches no level, including null, makes this return null.
    */
   public static TraceLevel findByName(String name) {
      for (Iterator itr = values.iterator(); itr.hasNext();) {
         TraceLevel level = (TraceLevel) itr.next();
         if (level.name.equals(name)) {
            return level;
         }
      }
      return null;
   }

   /**
    * The returned list cannot be modified and keeps severity order.
    */
   public static List getValues() {
      return values;
   }

   private TraceLevel(String name, int severity) {
      this.name = name;
      this.severity = severity;
   }

   private Object readResolve() throws ObjectStreamException {
      // indexOf uses equals, which compares names, so a deserialized "ERROR" resolves to the ERROR
      // constant. An unknown name keeps the new object.
      int index = values.indexOf(this);
      return index >= 0 ? values.get(index) : this;
   }

   public int hashCode() {
      return name.hashCode();
   }

   public boolean equals(Object that) {
      // For an object that is not a TraceLevel this falls back to identity, which is false because
      // that object cannot be this one.
      if (that instanceof TraceLevel) {
         return equals((TraceLevel) that);
      } else {
         return super.equals(that);
      }
   }

   public boolean equals(TraceLevel that) {
      if (that == this) {
         return true;
      } else if (that == null) {
         return false;
      } else {
         // The == test covers two null names; otherwise the names are compared with equals.
         return name == that.name || ((name != null) && name.equals(that.name));
      }
   }

   public String toString() {
      return name;
   }

   private static final long serialVersionUID = 1L;

   public static final TraceLevel FATAL = new TraceLevel("FATAL", 0);

   public static final TraceLevel ERROR = new TraceLevel("ERROR", 1);

   public static final TraceLevel WARNING = new TraceLevel("WARNING", 2);

   public static final TraceLevel SYSTEM = new TraceLevel("SYSTEM", 3);

   public static final TraceLevel INFO = new TraceLevel("INFO", 4);

   public static final TraceLevel DEBUG = new TraceLevel("DEBUG", 5);

   public static final TraceLevel VERBOSE = new TraceLevel("VERBOSE", 6);

   public static final TraceLevel DIAGNOSTIC = new TraceLevel("DIAGNOSTIC", 7);

   public final String name;

   public final int severity;

   // must follow the level constants so that they are initialized first
   private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[] {
      TraceLevel.FATAL,
      TraceLevel.ERROR,
      TraceLevel.WARNING,
      TraceLevel.SYSTEM,
      TraceLevel.INFO,
      TraceLevel.DEBUG,
      TraceLevel.VERBOSE,
      TraceLevel.DIAGNOSTIC
   }));
}
