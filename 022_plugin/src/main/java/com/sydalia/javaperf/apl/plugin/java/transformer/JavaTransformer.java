/*
 * Holds one set of JVM launch settings read from XML. Mode rules decide whether the set applies,
 * and ordered transformers change system properties, JVM options and path options. The XML
 * constructor builds an unbound template, and bind makes a copy whose rules and transformers are
 * each bound to a RuleContext and whose mode rules are sorted by specificity. A caller uses
 * matches to test a launcher context and mode, then transform to apply the transformers to a
 * JavaBuilder. generateXML writes the same structure back out, and compareBySpecificity orders
 * whole settings sets by their mode rules.
 */
package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.java.JavaLauncherContext;
import com.sydalia.javaperf.apl.plugin.java.rules.ModeRule;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Modifies the JavaBuilder according to the specified criteria.
 *
 */
public class JavaTransformer extends Transformer {
   /**
    * Leaves every list empty, so matches returns true for any mode and transform changes nothing
    * until items are added.
    */
   public JavaTransformer() {
   }

   /**
    * Copies each element through its copy constructor into this instance's own lists. Mode rules
    * go through createModeRule instead, so a subclass can supply its own ModeRule copy.
    */
   public JavaTransformer(JavaTransformer that) {
      super(that);
      // With a null source only the superclass copy runs. The four lists stay empty, since the
      // field initializers created them before this body runs.
      if (null == that) return;
      for (Iterator i = that.modeRules.iterator(); i.hasNext();) {
         ModeRule modeRule = (ModeRule) i.next();
         this.modeRules.add(createModeRule(modeRule));
      }

      for (Iterator i = that.systemPropertyOptionTransformers.iterator(); i.hasNext();) {
         SystemPropertyOptionTransformer systemPropertyOptionTransformer = (SystemPropertyOptionTransformer) i.next();
         this.systemPropertyOptionTransformers.add(new SystemPropertyOptionTransformer(systemPropertyOptionTransformer));
      }

      for (Iterator i = that.jvmOptionTransformers.iterator(); i.hasNext();) {
         JvmOptionTransformer jvmOptionTransformer = (JvmOptionTransformer) i.next();
         this.jvmOptionTransformers.add(new JvmOptionTransformer(jvmOptionTransformer));
      }

      for (Iterator i = that.pathTransformers.iterator(); i.hasNext();) {
         PathTransformer pathTransformer = (PathTransformer) i.next();
         this.pathTransformers.add(new PathTransformer(pathTransformer));
      }
   }

   /**
    * Builds the bound form returned by bind. Each element is replaced by the result of its own
    * bind call rather than by a plain copy, and the source instance is left unchanged.
    */
   private JavaTransformer(JavaTransformer that, RuleContext ruleContext) {
      super(that, ruleContext);
      if (null == that) return;
      // Mode rules are bound first and then sorted. The unbound template keeps declaration order,
      // and only this bound copy has its mode rules tested most specific first in matches.
      for (Iterator i = that.modeRules.iterator(); i.hasNext();) {
         ModeRule modeRule = (ModeRule) i.next();
         this.modeRules.add(modeRule.bind(ruleContext));
      }

      // sort the mode rules by specificity (descending)
      Collections.sort(this.modeRules, ModeRule.COMPARE_BY_SPECIFICITY_DESCENDING);
      for (Iterator i = that.systemPropertyOptionTransformers.iterator(); i.hasNext();) {
         SystemPropertyOptionTransformer systemPropertyOptionTransformer = (SystemPropertyOptionTransformer) i.next();
         this.systemPropertyOptionTransformers.add(systemPropertyOptionTransformer.bind(ruleContext));
      }

      for (Iterator i = that.jvmOptionTransformers.iterator(); i.hasNext();) {
         JvmOptionTransformer jvmOptionTransformer = (JvmOptionTransformer) i.next();
         this.jvmOptionTransformers.add(jvmOptionTransformer.bind(ruleContext));
      }

      for (Iterator i = that.pathTransformers.iterator(); i.hasNext();) {
         PathTransformer pathTransformer = (PathTransformer) i.next();
         this.pathTransformers.add(pathTransformer.bind(ruleContext));
      }
   }

   /**
    * Reads each kind of child element in document order. xPosition restarts at 0 for each element
    * name, so every XMLPath records the index among siblings of the same name. For example, the
    * second jvm-option gets position 1 even when mode elements come before it.
    */
   public JavaTransformer(XMLPath xmlPath, XPath javaTransformerXPath) {
      super(xmlPath);
      int xPosition = 0;
      for (Iterator it = javaTransformerXPath.getIterator("mode"); it.hasNext();) {
         XPath xpath = (XPath) it.next();
         // addModeRule stores a new ModeRule built from this one rather than this instance, and
         // the other add calls below do the same with their types.
         this.addModeRule(new ModeRule(new XMLPath(xmlPath, "mode", xPosition), xpath));
         xPosition += 1;
      }

      xPosition = 0;
      for (Iterator it = javaTransformerXPath.getIterator("system-property"); it.hasNext();) {
         XPath systemPropertyXPath = (XPath) it.next();
         this.addSystemPropertyOptionTransformer(new SystemPropertyOptionTransformer(new XMLPath(xmlPath, "system-property", xPosition), systemPropertyXPath));
         xPosition += 1;
      }

      xPosition = 0;
      for (Iterator it = javaTransformerXPath.getIterator("jvm-option"); it.hasNext();) {
         XPath jvmOptionXPath = (XPath) it.next();
         this.addJvmOptionTransformer(new JvmOptionTransformer(new XMLPath(xmlPath, "jvm-option", xPosition), jvmOptionXPath));
         xPosition += 1;
      }

      // "path" elements are read but not turned into transformers
      for (Iterator it = javaTransformerXPath.getIterator("path"); it.hasNext();) {
         XPath pathXPath = (XPath) it.next();
      }

      xPosition = 0;
      // class-path, boot-class-path and native-library-path all feed the single pathTransformers
      // list. transform and generateXML therefore handle them in that group order, and each group
      // in document order.
      for (Iterator it = javaTransformerXPath.getIterator("class-path"); it.hasNext();) {

         XPath classPathXPath = (XPath) it.next();
         PathTransformer transformer = new PathTransformer(new XMLPath(xmlPath, "class-path", xPosition), classPathXPath);
         this.addPathTransformer(transformer);
         xPosition += 1;
      }

      xPosition = 0;
      for (Iterator it = javaTransformerXPath.getIterator("boot-class-path"); it.hasNext();) {
         XPath bootClassPathXPath = (XPath) it.next();
         PathTransformer transformer = new PathTransformer(new XMLPath(xmlPath, "boot-class-path", xPosition), bootClassPathXPath);
         this.addPathTransformer(transformer);
         xPosition += 1;
      }

      xPosition = 0;
      for (Iterator it = javaTransformerXPath.getIterator("native-library-path"); it.hasNext();) {
         XPath nativeLibraryPathXPath = (XPath) it.next();
         PathTransformer transformer = new PathTransformer(new XMLPath(xmlPath, "native-library-path", xPosition), nativeLibraryPathXPath);
         this.addPathTransformer(transformer);
         xPosition += 1;
      }
   }

   /**
    * Hook used only by the public copy constructor. The add methods and the XML constructor call
    * the ModeRule constructor directly.
    */
   protected ModeRule createModeRule(ModeRule that) {
      return new ModeRule(that);
   }

   /**
    * Returns a read-only view that tracks the backing list. Later additions through addModeRule
    * show up in it, but callers cannot add or remove through it.
    */
   public List getModeRules() {
      return unmodifiableModeRules;
   }

   /**
    * Stores a new ModeRule built from the argument rather than the caller's instance.
    */
   public void addModeRule(ModeRule modeRule) {
      this.modeRules.add(new ModeRule(modeRule));
   }

   public List getSystemPropertyOptionTransformers() {
      return unmodifiableSystemPropertyOptionTransformers;
   }

   public List getJvmOptionTransformers() {
      return unmodifiableJvmOptionTransformers;
   }

   public void addSystemPropertyOptionTransformer(SystemPropertyOptionTransformer systemPropertyOptionTransformer) {
      this.systemPropertyOptionTransformers.add(new SystemPropertyOptionTransformer(systemPropertyOptionTransformer));
   }

   public void addJvmOptionTransformer(JvmOptionTransformer jvmOptionTransformer) {
      this.jvmOptionTransformers.add(new JvmOptionTransformer(jvmOptionTransformer));
   }

   public List getPathTransformers() {
      return unmodifiablePathTransformers;
   }

   public void addPathTransformer(PathTransformer pathTransformer) {
      this.pathTransformers.add(new PathTransformer(pathTransformer));
   }

   /**
    * Returns a new instance and leaves this one untouched, so the same template can be bound again
    * to other RuleContexts.
    */
   public JavaTransformer bind(RuleContext ruleContext) {
      return new JavaTransformer(this, ruleContext);
   }

   /**
    * An empty modeRules list means no restriction, so the result is true. Otherwise at least one
    * rule must accept the launcher's RuleContext and the mode. The loop stops at the first rule
    * that accepts: with three rules where only the second accepts, the third is never called.
    */
   public boolean matches(JavaLauncherContext javaLauncherContext, String mode) {
      Trace trace = Trace.getInstance(getClass());
      if (modeRules.size() > 0) {
         boolean matches = false;
         for (Iterator i = modeRules.iterator(); false == matches && i.hasNext();) {
            ModeRule modeRule = (ModeRule) i.next();
            if (modeRule.matches(javaLauncherContext.getRuleContext(), mode)) {
               matches = true;
            }
         }

         // A failure is logged at DEBUG level together with the requested mode before false is
         // returned.
         if (false == matches) {
            trace.log(TraceLevel.DEBUG, "failed", new String[] {"mode", "mode", mode});
            return false;
         }         
      }

      return true;
   }

   /**
    * Applies system property transformers first, then JVM option transformers, then path
    * transformers, each list in its stored order. A later transformer sees what earlier ones did
    * to the same JavaBuilder. The first exception stops the rest, and the finally block still logs
    * the leave trace.
    */
   public void transform(JavaBuilder javaBuilder) throws Exception {
      Trace trace = Trace.getInstance(getClass());
      try {
         trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {"transform(Java,JavaBuilder)", "javaBuilder", javaBuilder});
         for (Iterator i = systemPropertyOptionTransformers.iterator(); i.hasNext();) {
            SystemPropertyOptionTransformer systemPropertyOptionTransformer = (SystemPropertyOptionTransformer) i.next();
            trace.log(TraceLevel.DEBUG, this, "systemPropertyOption.transformer", systemPropertyOptionTransformer);
            systemPropertyOptionTransformer.transform(javaBuilder);
         }

         for (Iterator i = jvmOptionTransformers.iterator(); i.hasNext();) {
            JvmOptionTransformer jvmOptionTransformer = (JvmOptionTransformer) i.next();
            trace.log(TraceLevel.DEBUG, this, "jvmOption.transformer", jvmOptionTransformer);
            jvmOptionTransformer.transform(javaBuilder);
         }

         for (Iterator i = pathTransformers.iterator(); i.hasNext();) {
            PathTransformer pathTransformer = (PathTransformer) i.next();
            trace.log(TraceLevel.DEBUG, this, "path.transformer", pathTransformer);
            pathTransformer.transform(javaBuilder);
         }

      }
      finally {
         trace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[] {"transform(Java,JavaBuilder)"});
      }
   }

   /**
    * Compares first by the number of mode rules, so a set with more rules gives a positive result:
    * 3 rules against 1 gives 2. With equal counts, rules are compared pairwise in stored order and
    * the first non-zero result decides. Because the counts are equal, k.next() cannot run past the
    * end.
    */
   public int compareBySpecificity(JavaTransformer that) {
      if (that == this) return 0;
      // A null argument yields -1 rather than an exception.
      if (that == null) return -1;
      int difference;

      if (0 != (difference = this.modeRules.size() - that.modeRules.size())) return difference;
      for (Iterator i = this.modeRules.iterator(), k = that.modeRules.iterator(); i.hasNext();) {
         ModeRule thisModeRule = (ModeRule) i.next();
         ModeRule thatModeRule = (ModeRule) k.next();
         difference = thisModeRule.compareBySpecificity(thatModeRule);
         if (0 != difference) return difference;
      }
      return 0;
   }

   /**
    * Writes one jvm-settings element holding the mode rules, system properties, JVM options and
    * paths, in that order. end() in the finally block closes the element even when writing a child
    * fails.
    */
   public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
      try {


         out.start("jvm-settings");

         for (Iterator i = getModeRules().iterator(); i.hasNext();) {
            ModeRule modeRule = (ModeRule) i.next();
            modeRule.generateXML(out);
         }

         for (Iterator i = getSystemPropertyOptionTransformers().iterator(); i.hasNext();) {
            SystemPropertyOptionTransformer systemPropertyOptionTransformer = (SystemPropertyOptionTransformer) i.next();
            systemPropertyOptionTransformer.generateXML(out);
         }

         for (Iterator i = getJvmOptionTransformers().iterator(); i.hasNext();) {
            JvmOptionTransformer jvmOptionTransformer = (JvmOptionTransformer) i.next();
            jvmOptionTransformer.generateXML(out);
         }

         for (Iterator i = pathTransformers.iterator(); i.hasNext();) {
            PathTransformer pathTransformer = (PathTransformer) i.next();
            pathTransformer.generateXML(out);
         }

      }
      finally {
         out.end();
      }
   }

   /**
    * Each backing list has an unmodifiable view created once at construction. The views track
    * their lists, so the getters never rebuild them.
    */
   private final List modeRules = new LinkedList();
   private final List unmodifiableModeRules = Collections.unmodifiableList(modeRules);
   private final List systemPropertyOptionTransformers = new LinkedList();
   private final List jvmOptionTransformers = new LinkedList();
   private final List unmodifiableSystemPropertyOptionTransformers = Collections.unmodifiableList(systemPropertyOptionTransformers);
   private final List unmodifiableJvmOptionTransformers = Collections.unmodifiableList(jvmOptionTransformers);
   private final List pathTransformers = new LinkedList();
   private final List unmodifiablePathTransformers = Collections.unmodifiableList(pathTransformers);
}
