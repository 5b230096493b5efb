/*
 * Describes setting or removing one system property, read from a system-property element with name
 * and action attributes and the value as its text. transform looks up the matching
 * SystemPropertyOptionBuilder on a JavaBuilder and either replaces its value or marks it for
 * removal. bind makes a copy with all three strings expanded by a RuleContext, and generateXML
 * writes the element back.
 */
package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;

public class SystemPropertyOptionTransformer extends Transformer {

   /* --------------------------------------------------------------
    * Constructors
    * -------------------------------------------------------------- */

   public SystemPropertyOptionTransformer(XMLPath xmlPath,
                                          XPath systemPropertyXPath) {
      super(xmlPath);

      // Name and action are trimmed, but the value text is kept exactly, so whitespace around the
      // element content becomes part of the property value.
      name = StringUtilities.trim(systemPropertyXPath.getStringIf("@name"));
      action = StringUtilities.trim(systemPropertyXPath.getStringIf("@action"));
      value = systemPropertyXPath.getStringIf(".");
   }

   public SystemPropertyOptionTransformer(SystemPropertyOptionTransformer that) {
      super(that);

      if (that == null) {
         return;
      }

      name = that.name;
      action = that.action;
      value = that.value;
   }

   private SystemPropertyOptionTransformer(SystemPropertyOptionTransformer that,
                                           RuleContext ruleContext) {
      super(that, ruleContext);

      if (that == null) {
         return;
      }

      // All three strings are expanded, unlike in PathTransformer, so the property name itself may
      // come from the rule context.
      name = ruleContext.expand(that.name);
      action = ruleContext.expand(that.action);
      value = ruleContext.expand(that.value);
   }


   /* --------------------------------------------------------------
    * Attributes
    * -------------------------------------------------------------- */

   private String name;


   private String action;


   private String value;


   /* --------------------------------------------------------------
    * Transformer Methods
    * -------------------------------------------------------------- */

   public SystemPropertyOptionTransformer bind(RuleContext ruleContext) {
      return new SystemPropertyOptionTransformer(this, ruleContext);
   }

   public void transform(JavaBuilder javaBuilder)
         throws Exception {
      // A missing action means set. For "remove", the builder is looked up with false and only
      // edited if one is returned, and setValue(null) marks it for removal. Any other action only
      // logs a warning and changes nothing.
      if (null != action && !"set".equals(action)) {
         if ("remove".equals(action)) {
            final SystemPropertyOptionBuilder systemPropertyOptionBuilder = javaBuilder.getSystemPropertyOptionBuilder(name, false);
            if (systemPropertyOptionBuilder != null) {
               systemPropertyOptionBuilder.setValue(null);
            }
         }
         else {
            Trace.getInstance(getClass()).log(TraceLevel.WARNING, this, "error.action.unrecognized", action);
         }
      }
      else {
         // A set with a null value also marks the property for removal, since
         // SystemPropertyOptionBuilder.setValue treats null that way.
         final SystemPropertyOptionBuilder systemPropertyOptionBuilder = javaBuilder.getSystemPropertyOptionBuilder(name, true);
         systemPropertyOptionBuilder.setValue(value);
      }
   }


   /* --------------------------------------------------------------
    * XMLGenerator Methods
    * -------------------------------------------------------------- */

   public void generateXML(XMLWriter out)
         throws XMLWriterException, IOException, Exception {
      // Attributes are set before the text is printed, because they belong to the element just
      // started; the finally block closes the element even if writing fails.
      out.start("system-property");
      try {
         if (name != null) {
            out.setAttribute("name", name);
         }
         if (action != null) {
            out.setAttribute("action", action);
         }
         if (value != null) {
            out.print(value);
         }
      } finally {
         out.end();
      }
   }


   /* --------------------------------------------------------------
    * Other Methods
    * -------------------------------------------------------------- */

   public int compareBySpecificity(SystemPropertyOptionTransformer that) {
      // Reached through Transformer.compareBySpecificity when the argument's runtime class is
      // exactly this class. The same object gives 0, and a null argument gives -1, as in the base
      // method.
      if (that == this) {
         return 0;
      }
      if (that == null) {
         return -1;
      }

      int difference = 0;

      return difference;
   }

}
