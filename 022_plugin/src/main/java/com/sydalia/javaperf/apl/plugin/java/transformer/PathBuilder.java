package com.sydalia.javaperf.apl.plugin.java.transformer;

import com.sydalia.javaperf.apl.plugin.command.Path;

/**
 * Interface for creating a path  
 *
 */
public interface PathBuilder {
   /**
    * Returns the prefix path of the Path
    * 
    * @return The prefix path
    */
   Path getPrefixPath();

   /**
    * Returns the actual path represented by the object
    * 
    * @return The path
    */
   Path getPath();

   /**
    * Returns the suffix path of the Path
    * 
    * @return The suffix path
    */
   Path getSuffixPath();

   /**
    * Returns true if the Path contains the given String 
    * 
    * @param string The String for the given Path 
    * @return The result
    */
   boolean contains(String string);

   /**
    * Returns true if the Path contains the given Path
    * 
    * @param path The Path to look for
    * @return The result
    */
   boolean contains(Path path);

   /**
    * Return the Path representing the object by merging the prefix, path, and suffix paths.
    * @return The merged path
    */
   Path createPath();
}
