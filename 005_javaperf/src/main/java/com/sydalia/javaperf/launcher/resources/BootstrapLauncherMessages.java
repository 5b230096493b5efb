/*
 * Supplies the base table of launcher messages as a ListResourceBundle. Each row pairs a string
 * key with a text that callers format with MessageFormat rules: {n} marks the n-th argument, and a
 * doubled single quote prints as one quote, so ''lib'' shows as 'lib'. LauncherMessages makes this
 * bundle its parent, so every key here can also be looked up through that bundle.
 */
package com.sydalia.javaperf.launcher.resources;

import java.util.ListResourceBundle;

/**
 * a base ListResourceBundle for executables in the inDepth J2EE bootstrap
 * 
 */
public class BootstrapLauncherMessages extends ListResourceBundle {

  /**
   * Gives the static table to ListResourceBundle, which reads it to build its key lookup; each
   * call returns the same array instance, not a copy.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each row is a two-element array holding the key and then the message; ListResourceBundle fails
   * with a NullPointerException when it loads the table if a key or value is null. Placeholders
   * must match the arguments the caller passes: usage expects {0} and {1} on its
   * environment-variable line, and error.env.path expects three arguments. Any argument that is
   * not supplied stays in the output as the literal text {n}.
   */
  static final private Object[][] contents = { 
    // General error messages
    { "usage", 
    
    "usage:\n"
        + 
    
    "   java [<java-option> ...] com.sydalia.javaperf.launcher.Launcher \\\n"
        + 
    
    "       [<option> ...] <main-class> [<argument> ...]\n"
        + 
    
    "     (to execute a class)\n"
        + 
    
    "or java [<java-option> ...] com.sydalia.javaperf.launcher.Launcher \\\n"
        + 
    
    "       [<option> ...] -jar <jar> [<argument> ...]\n"
        + 
    
    "     (to execute a jar file)\n"
        + 
    
    "\n"
        + 
    
    "usage (Apache JServ):\n"
        + 
    
    "   java [<java-option> ...] com.sydalia.javaperf.launcher.JServLauncher \\\n"
        + 
    
    "       [<option> ...] <properties-file> [<argument> ...]\n"
        + 
    
    "     (to launch Apache JServ [preferred form])\n"
        + 
    
    "or java [<java-option> ...] com.sydalia.javaperf.launcher.Launcher \\\n"
        + 
    
    "       [<option> ...] <properties-file> org.apache.jserv.JServ [<argument> ...]\n"
        + 
    
    "     (to launch Apache JServ [deprecated form])\n"
        + 
    
    "\n"
        + 
    
    "where\n"
        + 
    
    "<java-option>\n"
        + 
    
    "  is a Java(tm) launcher option,\n"
        + 
    
    "\n"
        + 
    
    "<option> is one of\n"
        + 
    
    "  -D<name>=<value>  set system property\n"
        + 
    
    "\n"
        + 
    
    "required environment variables:\n"
        + 
    
    "  {0}   must include {1}\n"
        + 
    
    "\n"
        + 
    
    "required Java(tm) system properties:\n"
        + 
    
    "  indepth.j2ee.server   specifies the Precise for J2EE server\n"
        + 
    
    "                        configuration path\n" },
    { "error.unexpected", "An unexpected internal error has occurred." },
    { "error.ignored", "An unexpected internal error has occurred." },

    // File IO error messages
    { "error.file.canonicalConversionFailed", "This path could not be converted to canonical form:\n\n  {1}" },
    { "error.file.fileNotFound", "This file could not be found:\n\n  {0}" },
    { "error.file.urlConversionFailed", "This path could not be converted to a URL:\n\n  {0}" },
    {"error.file.couldNotClose", "Could not close ''{0}''."},
    
    // Environment error messages
    
   { "error.env.path", "Could not load a required library ({0}).\n"
   
   + "Check that the {1} environment variable\n"
   
   + "or the java.library.path Java(tm) system property includes this path:\n"
   
   + "\n"
   
   + "  {2}" },
    			
			{"error.env.indepthJ2EEHome",
    
    				"The Precise for J2EE home directory could not be determined.\n"
    
    + "Use the indepth.j2ee.server system property\n"
    
    + "to set the Precise for J2EE server configuration path." },
    
   { "error.env.indepthJ2EELibHome",
   
				"The Precise for J2EE ''lib'' path could not be determined." },
			{"error.env.indepthJ2EEBootJARFile",
   
   				"The location of the ''indepthj2eeboot.jar'' file could not be determined\n"
   
   + "or was not found under the Precise for J2EE ''lib'' path:\n"
   
   + "\n"
   
   + "  {0}" },
			{"error.env.indepthJ2EEBootJARURL",
   
   				"The location of the ''indepthj2eeboot.jar'' file could not be determined\n"
   
   + "or was not found under the Precise for J2EE ''lib'' path:\n"
   
   + "\n"
   
   + "  {0}" },
    
    { "launcher.option.unrecognized", "Unrecognized option ''{0}''.\n"
    
    + "Check the placement of the Precise for J2EE launcher class\n"
    
    + "and ensure that it is possitioned before the main class." }, }
/**
 * The last row ends with a trailing comma, which array initializers allow, so a new row can be
 * appended without editing the row before it.
 */
;}
