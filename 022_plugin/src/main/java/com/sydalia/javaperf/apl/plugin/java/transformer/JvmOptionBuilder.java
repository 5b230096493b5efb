package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.java.JvmOption;

import java.util.Arrays;

/**
 * Represents a JVM option of the form name=value and modifies such a JVM option according to a set of rules. The JVM option value is treated as a path; therefore, prefix and suffix paths may be added.
 * 
 */
public class JvmOptionBuilder extends OptionBuilder implements PathBuilder {
   /**
    * Constructs a JvmOptionBuilder
    * 
    * @param jvmOption The JvmOption to transform
    */
   public JvmOptionBuilder(JvmOption jvmOption) {
      // The super call fills the argument array from the option; updateOptionBuilder then
      // overwrites slot 0 with "name=value".
      super(jvmOption);
      name = jvmOption.getName();
      setValue(jvmOption.getValue());
      updateOptionBuilder();
   }

   /**
    * Constructs a JvmOptionBuilder
    * 
    * @param name The name of the JVM option
    * @param value The value of the JVM option
    */
   public JvmOptionBuilder(String name, String value) {
      // One-slot array that updateOptionBuilder fills with "name=value".
      super(new String[1]);
      this.name = name;
      setValue(value);
      updateOptionBuilder();
   }

   /**
    * Constructs a JvmOptionBuilder
    * 
    * @param name The name of the JVM option
    * @param path The path to add as the value of the JVM option
    */
   public JvmOptionBuilder(String name, Path path) {
      // A null path leaves the value empty, e.g. "name=" with nothing after the equals sign.
      super(new String[1]);
      this.name = name;
      if (null != path) {
         this.path.add(path);
      }
      updateOptionBuilder();
   }

   /**
    * Returns the name of the JVM option
    * 
    * @return The name
    */
   public String getName() {
      return name;
   }

   /**
    * Returns the value of the JVM option
    * 
    * @return The value
    */
   public String getValue() {
      // Null means the option is to be dropped; otherwise the value is prefix, path and suffix
      // merged.
      if (isMarkedForRemoval()) return null;
      return String.valueOf(createPath());
   }

   /**
    * Sets the value of the JVM option
    * 
    * @param value The value
    */
   public void setValue(String value) {
      // Null marks the option for removal but keeps the current path, so prefix, path and suffix
      // come back if a value is set again. Any non-null value replaces only the middle path.
      if (null == value) {
         setMarkedForRemoval(true);
      }
      else {
         setMarkedForRemoval(false);
         path.clear();
         if (null != value) {
            path.add(value);
         }
      }
      // Slot 0 is refreshed only when the option is not marked for removal; after a removal it
      // keeps the last text.
      updateOptionBuilder();
   }

   /**
    * Returns the prefix path of the JVM option value
    * 
    * @return The prefix path
    */
   public Path getPrefixPath() {
      return prefixPath;
   }

   /**
    * Returns the actual path of the JVM option value
    * 
    * @return The path
    */
   public Path getPath() {
      return path;
   }

   /**
    * Returns the suffix path of the JVM option value
    * 
    * @return The suffix path
    */
   public Path getSuffixPath() {
      return suffixPath;
   }

   /**
    * Returns true if the value contains the given path
    * 
    * @param path The path to check
    * 
    * @return The result
    */
   public boolean contains(String path) {
      // Checks the merged value, so a match in the prefix or suffix also counts.
      return createPath().contains(path);
   }

   /**
    * Returns true if the value contains the given path
    * 
    * @param path The path to check
    * 
    * @return The result
    */
   public boolean contains(Path path) {
      return createPath().contains(path);
   }

   /**
    * Returns a new Path object representing the JVM option value with the collapsed prefix, path, and suffix paths.
    * 
    * @return The JVM option value
    */
   public Path createPath() {
      Path path = new Path();
      path.add(this.prefixPath);
      path.add(this.path);
      path.add(this.suffixPath);
      return path;
   }

   /**
    * Update the underlying String[] array
    */
   protected void updateOptionBuilder() {
      // Slot 0 must exist, which every constructor ensures through its argument array.
      if (!isMarkedForRemoval()) {
         StringBuffer option = new StringBuffer("");
         option.append(name).append("=").append(getValue());
         this.set(0, option.toString());
      }
   }

   public String toString() {
      return super.toString() + Arrays.asList(new Object[] { name, prefixPath, path, suffixPath });
   }

   private final Path prefixPath = new Path();
   private final Path path = new Path();
   private final Path suffixPath = new Path();
   private final String name;
}
