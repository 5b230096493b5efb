package mic.detector.utils;

public class DetectClassLoader11 extends DetectClassLoader {
  /**
   * Looks in own sources before the system loader, except for prefixes in system_cl.
   */
  protected Class loadClass(String name, boolean resolveIt)
  	throws ClassNotFoundException {
        
    Class result;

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
      // The system lookup's exception is swallowed so the generic one below is thrown.
      try {
        result = findSystemClass(name);                   // ClassLoader method
      } catch (ClassNotFoundException e) {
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
