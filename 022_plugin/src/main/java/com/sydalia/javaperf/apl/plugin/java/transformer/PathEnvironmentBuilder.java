package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;

/**
 * Holds a path value, such as an environment variable, as prefix, middle and suffix parts that are
 * merged only when read.
 */
public class PathEnvironmentBuilder implements PathBuilder {
   /**
    * Constructs a PathEnvironmentBuilder object with the given path
    * 
    * @param path The path 
    */
   public PathEnvironmentBuilder(Path path) {
      // A null path leaves the middle part empty.
      if (null != path) {
         this.path.add(path);
      }
   }

   /**
    * Returns the path builder prefix path
    * 
    * @return The prefix path
    */
   public Path getPrefixPath() {
      return prefixPath;
   }

   /**
    * Returns the original path to be transformed
    * 
    * @return The path
    */
   public Path getPath() {
      return path;
   }

   /**
    * Returns the path builder suffix path
    * @return The suffix path
    */
   public Path getSuffixPath() {
      return suffixPath;
   }

   /**
    * Returns true if the Path contains the given String 
    * 
    * @param string The String for the given Path 
    * @return The result
    */
   public boolean contains(String string) {
      return createPath().contains(string);
   }

   /**
    * Returns true if the path built by the object contains the given component of a path. The method merges the prefix, path, and suffix paths before it checks for containment.
    * @return The result
    */
   public boolean contains(Path path) {
      return createPath().contains(path);
   }

   /**
    * Merges the prefix, path, and suffix paths into a single Path object
    */
   public Path createPath() {
      // A fresh Path is built on each call, so changing the result never alters the three stored
      // parts.
      Path path = new Path();
      path.add(this.prefixPath);
      path.add(this.path);
      path.add(this.suffixPath);
      return path;
   }

   private final Path prefixPath = new Path();
   private final Path path = new Path();
   private final Path suffixPath = new Path();
}
