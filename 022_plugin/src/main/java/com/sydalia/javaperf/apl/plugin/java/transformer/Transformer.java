/*
 * Base for deferred edits to a Java launch: subclasses hold a specification, bind copies it
 * against a RuleContext, and transform applies it. The only shared state is the XMLPath recording
 * where the specification was read, which the copy constructors carry over and toString prints.
 * Transformers are also ranked by specificity: compareBySpecificity finds a same-class overload by
 * reflection, and COMPARE_BY_SPECIFICITY_DESCENDING sorts with it. Static helpers compare strings
 * and patterns and clamp long differences into an int.
 */
package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.lib.util.AbstractComparator;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * A <code>Transformer</code> is a "specification"
 * that when "applied" will modify a "target" in some way.
 * <p/>
 * It's important to remember that <code>Transformer</code>
 * "delay" performing the transformations.  Only when the
 * "transform" method is invoked does the actual transformation get applied.
 * This allows the <code>Transformer</code> object itself to be serialized
 * and reused to apply the same transformation later or multiple times.
 *
 */
public abstract class Transformer
      implements XMLGenerator {

   /* --------------------------------------------------------------
    * Constructors
    * -------------------------------------------------------------- */

   protected Transformer() {
   }

   protected Transformer(Transformer that) {
      xmlPath = that.xmlPath;
   }

   /**
    * The XMLPath is carried over unchanged whether or not a rule context is given; a null source
    * leaves it null.
    */
   protected Transformer(Transformer that, RuleContext ruleContext) {
      super();

      final XMLPath xmlPath;
      if (that == null) {
         xmlPath = null;
      }
      else if (ruleContext == null) {
         xmlPath = that.xmlPath;
      }
      else {
         xmlPath = that.xmlPath;
      }
      this.xmlPath = xmlPath;
   }

   protected Transformer(XMLPath xmlPath) {
      this.xmlPath = xmlPath;
   }


   /* --------------------------------------------------------------
    * Attributes
    * -------------------------------------------------------------- */

   private XMLPath xmlPath = null;

   public XMLPath getXMLPath() {
      return xmlPath;
   }

   public void setXMLPath(XMLPath xmlPath) {
      this.xmlPath = xmlPath;
   }


   /* --------------------------------------------------------------
    * Specificity Methods
    * -------------------------------------------------------------- */

   /**
    * Compares by specificity by looking up, via reflection, a
    * <code>compareBySpecificity</code> overload declared by the concrete
    * class whose single parameter type is exactly the class of
    * <code>that</code>. Returns 0 when no such overload exists or it fails.
    */
   public int compareBySpecificity(Object that) {
      if (that == null) {
         return -1;
      }
      final Class thatType = that.getClass();
      if (thatType == null) {
         return 1;
      }

      Method compareMethod = null;
      // getDeclaredMethods sees only methods declared on the concrete class itself, so an overload
      // inherited from an intermediate class is not found. The parameter type must also equal the
      // argument's runtime class exactly, not a supertype.
      final Method[] methods = getClass().getDeclaredMethods();
      final int methodCount = (methods != null ? methods.length : 0);
      for (int methodIndex = 0;
           compareMethod == null && methodIndex < methodCount;
           methodIndex++) {
         final Method method = methods[methodIndex];
         if (method != null &&
             "compareBySpecificity".equals(method.getName())) {
            final Class[] types = method.getParameterTypes();
            if (types != null && types.length == 1 && thatType.equals(types[0])) {
               compareMethod = method;
            }
         }
      }

      int difference = 0;
      if (compareMethod != null) {
         try {
            // Any failure of the invoked overload, including a result that is not a Number, is
            // logged at debug level and leaves the result at 0.
            difference = ((Number) compareMethod.invoke(this, new Object[]{that})).intValue();
         } catch (Throwable ignored) {
            Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", ignored);
         }
      }

      return difference;
   }


   /**
    * Sorts most specific first: compare negates lhs.compareBySpecificity(rhs), so when lhs ranks
    * higher the result is negative. When only rhs is a Transformer, rhs.compareBySpecificity(lhs)
    * already has the reversed sign. Two non-transformers compare equal.
    */
   public static final Comparator COMPARE_BY_SPECIFICITY_DESCENDING = new AbstractComparator("COMPARE_BY_SPECIFICITY_DESCENDING") {
      public int compare(Object lhs, Object rhs) {
         if (lhs instanceof Transformer) {
            return -((Transformer) lhs).compareBySpecificity(rhs);
         }
         if (rhs instanceof Transformer) {
            return ((Transformer) rhs).compareBySpecificity(lhs);
         }
         return 0;
      }
   };

   protected static final int comparePatternsBySpecificity(String lhs,
                                                           String rhs) {
      if (lhs == rhs) {
         return 0;
      }
      if (lhs == null) {
         return -1;
      }
      if (rhs == null) {
         return 1;
      }

      int difference = 0;

      // The ordering comes entirely from Pattern.compareTo, while a null pattern ranks below any
      // non-null one.
      if (0 != (difference = new Pattern(lhs).compareTo(new Pattern(rhs)))) {
         return difference;
      }

      return difference;
   }

   protected static final int compareStringsBySpecificity(String lhs,
                                                          String rhs) {
      if (lhs == rhs) {
         return 0;
      }
      if (lhs == null) {
         return -1;
      }
      if (rhs == null) {
         return 1;
      }

      int difference = 0;

      // A longer string counts as more specific, and equal lengths fall back to lexical order. For
      // example, "abc" against "ab" gives 1, and "ab" against "ac" gives -1. A null string ranks
      // below any non-null one.
      if (0 != (difference = lhs.length() - rhs.length())) {
         return difference;
      }

      if (0 != (difference = lhs.compareTo(rhs))) {
         return difference;
      }

      return difference;
   }

   protected static final int toIntDifference(long difference) {
      // Clamps to the int range instead of truncating, so 5000000000L gives Integer.MAX_VALUE and
      // the cast never flips the sign.
      return (int) Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, difference));
   }


   /* --------------------------------------------------------------
    * Other Methods
    * -------------------------------------------------------------- */

   public String toString() {
      // Prints "null" when no XMLPath was recorded.
      return String.valueOf(xmlPath);
   }

}
