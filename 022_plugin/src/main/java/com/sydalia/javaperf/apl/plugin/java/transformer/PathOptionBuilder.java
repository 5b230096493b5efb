package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;
import com.sydalia.javaperf.apl.plugin.java.PathOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathOptionBuilder extends OptionBuilder implements PathBuilder {
   /**
    * Constructs a PathOptionBuilder
    * 
    * @param pathOption the PathOption to transform 
    */
   public PathOptionBuilder(PathOption pathOption) {
      super(pathOption);
      // A private copy of the option is kept; createOptions changes its path, not the caller's
      // option.
      this.option = (PathOption) pathOption.cloneOption();
      this.path.add(pathOption.getPath());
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
      Path path = new Path();
      path.add(this.prefixPath);
      path.add(this.path);
      path.add(this.suffixPath);
      return path;
   }

   /**
    * Creates a new PathOption based on the option previously set and the path modifications made on this object
    */
   public List createOptions() {
      // The stored option gets the merged path, and a clone is returned, so later edits to this
      // builder do not change options already created.
      option.setPath(createPath());
      List options = new ArrayList(1);
      options.add(option.cloneOption());
      return options;
   }

   public String toString() {
      return super.toString() + Arrays.asList(new Object[] { "prefixPath", prefixPath, "path", path, "suffixPath", suffixPath });
   }

   private final Path prefixPath = new Path();
   private final Path path = new Path();
   private final Path suffixPath = new Path();
   private final PathOption option;
}
