package mic.detector.utils;

public class DetectClassLoader12 extends DetectClassLoader {
  /**
   * Like DetectClassLoader11, but after its own sources it asks the parent loader before falling
   * back to the system loader.
   */
  protected Class loadClass(String name, boolean resolveIt)
  	throws ClassNotFoundException {
        
    Class result = null;
    ClassLoader parent_loader = null;

    /* 1)
     * Is the class already loaded?
     */
    result = findLoadedClass(name);              //findLoadedClass is ClassLoader method
    
    /* 2)
     * Not loaded, find the class
     */
    if (result == null && !isSystem(name)) {
      try {
        result = findClass(name);                         // Our method
      } catch (ClassNotFoundException e) {
        // not in our sources: left to the system below
      }
    }

	  
    /* 3)
     * Not in our repository, check with system
     */
    if (result == null) {
      if ((parent_loader = getParent()) != null) {
        // The parent throws if the class is absent, so the null check below only guards
        // findSystemClass.
        result = parent_loader.loadClass(name);
      } else {
        result = findSystemClass(name);                   // ClassLoader method
      }
    }

    if (result == null) {
  	  throw new ClassNotFoundException(name);
    }

    if (resolveIt) {
      resolveClass(result);
    }
    return result;
  }  
}
