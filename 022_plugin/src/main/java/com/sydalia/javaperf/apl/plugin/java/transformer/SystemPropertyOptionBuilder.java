/*
 * Builds a single -Dname=value JVM option whose value is kept as three paths (prefix, main and
 * suffix), so path transformers can add entries around an existing value. Each change made through
 * setValue refreshes slot 0 of the underlying OptionBuilder, and createPath joins the three parts
 * whenever the value is read.
 */
package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.java.SystemPropertyOption;

import java.util.Arrays;

public class SystemPropertyOptionBuilder
      extends OptionBuilder
      implements PathBuilder {

   /* --------------------------------------------------------------
    * Constructors
    * -------------------------------------------------------------- */

   public SystemPropertyOptionBuilder(SystemPropertyOption option) {
      super(option);

      name = option.getName();
      // A null value from the option marks the builder for removal rather than storing an empty
      // path.
      setValue(option.getValue());
      updateOptionBuilder();
   }

   public SystemPropertyOptionBuilder(String name,
                                      String value) {
      super(new String[1]);

      this.name = name;
      setValue(value);
      updateOptionBuilder();
   }

   public SystemPropertyOptionBuilder(String name,
                                      Path path) {
      super(new String[1]);

      this.name = name;
      if (path != null) {
         this.path.add(path);
      }
      updateOptionBuilder();
   }


   /* --------------------------------------------------------------
    * Attributes
    * -------------------------------------------------------------- */

   private final String name;

   public String getName() {
      return name;
   }


   /**
    * Returns null once the builder is marked for removal; otherwise returns the string form of the
    * joined prefix, main and suffix paths.
    */
   public String getValue() {
      if (isMarkedForRemoval()) {
         return null;
      }

      return String.valueOf(createPath());
   }

   /**
    * A non-null value replaces only the main path, so entries already added to the prefix or
    * suffix are kept. A null value marks the builder for removal and leaves all three paths as
    * they are.
    */
   public void setValue(String value) {
      if (value == null) {
         setMarkedForRemoval(true);
      }
      else {
         setMarkedForRemoval(false);
         path.clear();
         if (value != null) {
            path.add(value);
         }
      }
      updateOptionBuilder();
   }


   private final Path prefixPath = new Path();

   public Path getPrefixPath() {
      return prefixPath;
   }


   private final Path path = new Path();

   public Path getPath() {
      return path;
   }


   private final Path suffixPath = new Path();

   public Path getSuffixPath() {
      return suffixPath;
   }


   /* --------------------------------------------------------------
    * Path Methods
    * -------------------------------------------------------------- */

   public boolean contains(String path) {
      return createPath().contains(path);
   }

   public boolean contains(Path path) {
      return createPath().contains(path);
   }


   /* --------------------------------------------------------------
    * Other Methods
    * -------------------------------------------------------------- */

   public Path createPath() {
      // Builds a fresh Path on each call, so callers can change the result without touching the
      // three stored parts.
      final Path path = new Path();

      path.add(prefixPath);
      path.add(this.path);
      path.add(suffixPath);

      return path;
   }

   protected void updateOptionBuilder() {
      // While the builder is marked for removal, slot 0 keeps its previous text. Otherwise, for
      // example, name "a" with a main path holding "x" writes "-Da=" followed by the joined path's
      // string form.
      if (!isMarkedForRemoval()) {
         final StringBuffer buffer = new StringBuffer("-D");
         buffer.append(name).append("=").append(getValue());

         set(0, buffer.toString());
      }
   }

   public String toString() {
      return new StringBuffer().append(super.toString()).append(Arrays.asList(new Object[]{
         name,
         prefixPath,
         path,
         suffixPath,
      })).toString();
   }

}
