/*
 * Describes one path edit that is read from an XML element. When transform is called, it appends a
 * single entry to the class path, boot class path or native library path held by a JavaBuilder.
 * The element's tag picks a TargetPath constant. Its action attribute picks whether the entry goes
 * into the prefix, main or suffix part of each affected PathBuilder, and its text is the entry
 * itself. bind produces a copy whose entry has been expanded by a RuleContext, and generateXML
 * writes the same three pieces back as an element.
 */
package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PathTransformer extends Transformer {

   /* --------------------------------------------------------------
    * Constructors
    * -------------------------------------------------------------- */

   public PathTransformer() {
   }

   /**
    * Copies the target, action and entry verbatim, because the null context selects the private
    * constructor's plain-copy branch.
    */
   public PathTransformer(PathTransformer that) {
      this(that, null);
   }

   private PathTransformer(PathTransformer that,
                           RuleContext ruleContext) {
      super(that, ruleContext);

      final TargetPath targetPath;
      final String action;
      final String path;

      if (that == null) {
         targetPath = null;
         action = null;
         path = null;
      }
      else if (ruleContext == null) {
         targetPath = that.targetPath;
         action = that.action;
         path = that.path;
      }
      else {
         targetPath = that.targetPath;
         action = that.action;
         // Only the entry text is expanded against the rule context; the target and action are
         // carried over unchanged.
         path = ruleContext.expand(that.path);
      }

      this.targetPath = targetPath;
      this.action = action;
      this.path = path;
   }

   public PathTransformer(XMLPath xmlPath,
                          XPath pathXPath) {
      super(xmlPath);

      // The element's own tag name, not an attribute, chooses the target. An unrecognized tag
      // leaves targetPath null, and transform then changes nothing because no branch matches.
      setTargetPath(TargetPath.findByTag(pathXPath.getString("name(.)")));
      // A missing action attribute leaves action null, which transformPathBuilder treats as an
      // edit to the main path.
      setAction(StringUtilities.trim(pathXPath.getStringIf("@action")));
      setPath(StringUtilities.trim(pathXPath.getString(".")));
   }


   /* --------------------------------------------------------------
    * Attributes
    * -------------------------------------------------------------- */

   private TargetPath targetPath;

   public TargetPath getTargetPath() {
      return targetPath;
   }

   public void setTargetPath(TargetPath targetPath) {
      this.targetPath = targetPath;
   }


   private String action;

   public String getAction() {
      return action;
   }

   public void setAction(String action) {
      this.action = action;
   }


   private String path;

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }


   /* --------------------------------------------------------------
    * Transformer Methods
    * -------------------------------------------------------------- */

   public PathTransformer bind(RuleContext ruleContext) {
      // Returns a new object, so this unexpanded specification stays as it is and can be bound
      // again against other contexts.
      return new PathTransformer(this, ruleContext);
   }

   public void transform(JavaBuilder javaBuilder) throws Exception {
      // For the class path and the native library path, every option builder returned and the
      // environment builder all receive the same entry, so one transformer edits each place that
      // path is carried.
      if (TargetPath.CLASSPATH.equals(targetPath)) {
         transformPathBuilders(javaBuilder.getClassPathOptionBuilders(false, "."));
         transformPathBuilder(javaBuilder.getClassPathEnvironmentBuilder(true, "."));
      }
      else if (TargetPath.BOOTCLASSPATH.equals(targetPath)) {
         transformPathBuilder(javaBuilder.getBootClassPathOptionBuilder(true));
      }
      else if (TargetPath.LIBPATH.equals(targetPath)) {
         transformPathBuilders(javaBuilder.getNativeLibraryPathOptionBuilders(false));
         transformPathBuilder(javaBuilder.getNativeLibraryPathEnvironmentBuilder(true));
      }
      else if (TargetPath.PATH.equals(targetPath)) {
      }
   }

   private void transformPathBuilders(List pathBuilders) {
      for (Iterator iterator = pathBuilders.iterator();
           iterator.hasNext();) {
         final PathBuilder pathBuilder = (PathBuilder) iterator.next();

         transformPathBuilder(pathBuilder);
      }
   }

   /**
    * Any action other than "prefix" or "suffix", including null, edits the main path. Builders
    * such as SystemPropertyOptionBuilder join prefix, main and suffix in that order, so a prefix
    * entry ends up ahead of the existing entries.
    */
   private void transformPathBuilder(PathBuilder pathBuilder) {
      if ("prefix".equals(action)) {
         transformPath(pathBuilder.getPrefixPath());
      }
      else if ("suffix".equals(action)) {
         transformPath(pathBuilder.getSuffixPath());
      }
      else {
         transformPath(pathBuilder.getPath());
      }
   }

   private void transformPath(Path path) {
      // A null entry adds nothing, so an element with no text leaves the builder untouched.
      if (this.path != null) {
         path.add(this.path);
      }
   }


   /* --------------------------------------------------------------
    * XML Methods
    * -------------------------------------------------------------- */

   public void generateXML(XMLWriter out)
         throws XMLWriterException, IOException {
      // The end call in finally closes the element even if writing the attribute or the text
      // fails.
      try {
         out.start(getTargetPath().tag);
         final String action = getAction();
         if (action != null) {
            out.setAttribute("action", action);
         }
         final String path = getPath();
         if (path != null) {
            out.print(path);
         }
      } finally {
         out.end();
      }
   }


   /* --------------------------------------------------------------
    * Other Methods
    * -------------------------------------------------------------- */

   public static final class TargetPath {
      public static final TargetPath PATH = new TargetPath("PATH", "path");

      public static final TargetPath CLASSPATH = new TargetPath("CLASSPATH", "class-path");

      public static final TargetPath BOOTCLASSPATH = new TargetPath("BOOTCLASSPATH", "boot-class-path");

      public static final TargetPath LIBPATH = new TargetPath("LIBPATH", "native-library-path");

      /**
       * id is the identity used by equals and hashCode; tag is the XML element name matched by
       * findByTag and written by generateXML.
       */
      public final String id;

      public final String tag;

      /**
       * Scans the four constants and returns the one whose tag equals the argument, or null when
       * none matches or tag is null; for example, "class-path" yields CLASSPATH.
       */
      public static TargetPath findByTag(String tag) {
         TargetPath value = null;
         for (Iterator iterator = values.iterator();
              iterator.hasNext();) {
            final TargetPath candidate = (TargetPath) iterator.next();
            if (candidate != null &&
                candidate.tag != null &&
                candidate.tag.equals(tag)) {
               value = candidate;
            }
         }
         return value;
      }

      private TargetPath(String id, String tag) {
         this.id = id;
         this.tag = tag;
      }

      public int hashCode() {
         return id.hashCode();
      }

      /**
       * Another TargetPath is compared by id. Any other object falls back to identity, so it never
       * equals a TargetPath.
       */
      public boolean equals(Object that) {
         if (that instanceof TargetPath) {
            return equals((TargetPath) that);
         }
         return super.equals(that);
      }

      public boolean equals(TargetPath that) {
         if (that == this) {
            return true;
         }
         if (that == null) {
            return false;
         }
         return (id == that.id || (id != null && id.equals(that.id)));
      }

      /**
       * Static fields initialize in textual order, so this list must stay below the four
       * constants. Placed above them, it would hold nulls and findByTag would find nothing.
       */
      private static final List values = Arrays.asList(new Object[]{
            PATH,
            CLASSPATH,
            BOOTCLASSPATH,
            LIBPATH,
         });

   }

}
