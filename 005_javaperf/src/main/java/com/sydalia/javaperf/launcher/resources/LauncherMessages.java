/*
 * Holds the command-line error and warning texts as a ListResourceBundle whose parent is
 * BootstrapLauncherMessages. A lookup for a key not listed here, such as usage, falls through to
 * the base table. No key in this table also appears in the parent, so no entry here hides a parent
 * entry.
 */
package com.sydalia.javaperf.launcher.resources;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

/**
 * a bootstrapLauncher ListResourceBundle for executables in the inDepth J2EE bootstrap
 * 
 */
public class LauncherMessages extends ListResourceBundle {
  /**
   * uses BootstrapLauncherMessages as parent bundle when available
   */
  public LauncherMessages() {
    super();
    try {
      // getBundle loads the parent for the default locale. If it cannot be found, the exception is
      // dropped and the bundle has no parent, so lookups of keys held only by the parent later
      // throw MissingResourceException instead of making the constructor fail.
      setParent(getBundle("com.sydalia.javaperf.launcher.resources.BootstrapLauncherMessages"));
    } catch (MissingResourceException ignored) {
    }
  }

  /**
   * contents table
   */
  /*
   * keys are patterned as follows:
   * 
   * <fix-code>.<element>[.<specifier>]
   * 
   * where:
   * 
   * <fix-code>. = ("error." | "warning." | "menu." | "label." | "prompt." | "button." | "title." |
   * "charmnemonic.")*
   * 
   * <element> = [^.]+ (any non-period string)
   * 
   * <specifier> = ("all" | "server" | any keyword) *
   */
  public Object[][] getContents() {
    // Returns the shared static table itself, not a copy; new keys should follow the grammar
    // described above.
    return contents;
  }

  /**
   * Rows containing {0} expect one format argument; for example, error.command.mainClassNotFound
   * is given the class name. Of the warnings, only jarClassPathConflict takes an argument, which
   * fills in the conflicting class path entries.
   */
  static final private Object[][] contents = {
    // Error messages
    { "error.application", "An application error has occurred." },
    { "error.command.mainClassNotSpecified", "Main class not specified." },
    { "error.command.mainClassNotFound", "The main class ({0}) could not be loaded." },
    { "error.command.unrecognizedOption", "Unrecognized option ''{0}''.\n"
    + "Ensure that the Precise for J2EE launcher class preceeds\n"
    + "the main class specifier or\n" + "the -jar option." },
    { "error.command.jar.expected", "Internal error: -jar option expected but not found." },
    { "error.command.jar.expectedPath", "Path expected after ''-jar'' option." },
    { "error.command.jar.fileNotFound", "Could not access ''{0}''." },
    { "error.command.jserv.expectedFile", "Property file expected for JServ mode."},
    
    // Warning messages
    { "warning.jarClassPathConflict", "The -jar option has been supplied, but these class path entries\n"
      + "have been found that could cause runtime errors:\n"
      + "\n"
      + "{0}\n"
      + "The -jar option, when used with the Java(tm) launcher, ignores\n"
      + "the -classpath option, the java.class.path system property\n"
      + "and the CLASSPATH environment variable.\n"
      + "\n"
      + "However, since the Precise for J2EE launcher requires specific\n"
      + "class path entries, these unexpected class path entries\n"
      + "could cause runtime errors.\n"
      + "\n"
      + "If runtime errors are experienced, remove the class path entries\n"
      + "identified above." },
    { "warning.jserv.deprecated", "This form of the Precise for J2EE launcher has been deprecated.\n"
      + "Refer to the usage for the preferred form." }, };
}
