/*
 * Describes one JVM option change read from XML: a name, an action and a value. bind expands all
 * three through a RuleContext, and transform applies the change to a JavaBuilder. Set, or a
 * missing action, creates or updates the named option; remove marks an existing one for removal.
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

/**
 * Sets or removes a JVM option of the JavaBuilder according to the specified criteria.
 *
 */
public class JvmOptionTransformer extends Transformer {
   /**
    * Name and action are trimmed, while the element text is kept untrimmed as the value.
    */
   public JvmOptionTransformer(XMLPath xmlPath, XPath jvmPropertyXPath) {
      super(xmlPath);
      this.name = StringUtilities.trim(jvmPropertyXPath.getStringIf("@name"));
      this.action = StringUtilities.trim(jvmPropertyXPath.getStringIf("@action"));
      this.value = jvmPropertyXPath.getStringIf(".");
   }

   public JvmOptionTransformer(JvmOptionTransformer that) {
      super(that);
      if (that == null) return;

      this.name = that.name;
      this.action = that.action;
      this.value = that.value;
   }

   private JvmOptionTransformer(JvmOptionTransformer that, RuleContext ruleContext) {
      super(that, ruleContext);
      if (that == null) return;

      this.name = ruleContext.expand(that.name);
      this.action = ruleContext.expand(that.action);
      this.value = ruleContext.expand(that.value);
   }

   public JvmOptionTransformer bind(RuleContext ruleContext) {
      return new JvmOptionTransformer(this, ruleContext);
   }

   public void transform(JavaBuilder javaBuilder) throws Exception {
      // A null action counts as set. If value is null, setValue(null) marks the option for removal
      // instead of writing a value. Action names are matched case-sensitively.
      if (null == action || "set".equals(action)) {
         JvmOptionBuilder jvmOptionBuilder = javaBuilder.getJvmOptionBuilder(name, true);
         jvmOptionBuilder.setValue(value);
      }
      else if ("remove".equals(action)) {
         // Passing false asks the builder not to create the option, so removing an option that is
         // not present does nothing.
         JvmOptionBuilder jvmOptionBuilder = javaBuilder.getJvmOptionBuilder(name, false);
         if (jvmOptionBuilder != null) {
             jvmOptionBuilder.setValue(null);
         }
      }
      else {
         // An unknown action only logs a warning and leaves the builder unchanged.
         Trace.getInstance(getClass()).log(TraceLevel.WARNING,
             this,
             "error.action.unrecognized",
             action);
      }
   }

   /**
    * Any two distinct non-null instances compare as equal.
    */
   public int compareBySpecificity(JvmOptionTransformer that) {
      if (that == this) return 0;
      if (that == null) return -1;

      return 0;
   }

   /**
    * Attributes and text are written only when they are non-null, and end() in finally closes the
    * element even when writing fails.
    */
   public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
      out.start("jvm-option");
      try {
         if (name != null) out.setAttribute("name", name);
         if (action != null) out.setAttribute("action", action);
         if (value != null) out.print(value);
      }
      finally {
         out.end();
      }
   }

   private String name;
   private String action;
   private String value;
}
