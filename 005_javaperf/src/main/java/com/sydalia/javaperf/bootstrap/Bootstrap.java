package com.sydalia.javaperf.bootstrap;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Arrays;

/**
 * This singleton class locates the InDepth J2EE installation and
 * provides the bootstrap configuration and bootstrap properties.
 */
public class Bootstrap
{
  /**
   * Create the bootstrap and its trace.
   */
  private Bootstrap()
  {
    this.trace = BootstrapTrace.getInstance(Bootstrap.class);
  }

  /**
   * Return the single bootstrap instance.
   *
   * @return The bootstrap singleton.
   */
  public static Bootstrap getInstance()
  {
    return instance;
  }

  /**
   * Return the bootstrap configuration.
   *
   * @return The bootstrap configuration.
   */
  public BootstrapConfiguration getBootstrapConfiguration() throws BootstrapError
  {
    BootstrapConfiguration bootstrapConfiguration = new BootstrapConfiguration();
    // The default directive collection accepts the code source only when it is a directory named
    // "classes" whose parent holds a "j2ee" child.
    File indepthJ2EEHome = findIndepthJ2EEHome(bootstrapConfiguration, Bootstrap.class,
                             new String[][][]{ { { ".", "classes" }, { "..", "j2ee" } } });
    bootstrapConfiguration.setIndepthJ2EEHome(indepthJ2EEHome);
    return bootstrapConfiguration;
  }

  /**
   * Return the bootstrap configuration.
   *
   * @return The bootstrap configuration.
   * @param bootstrapClass The bootstrap class.
   * @param installationDirectoryRelativePathCollectionsList The directive collections used to find the
   * InDepth installation relative to the location of the bootstrap code source.
   * @throws BootstrapError Something went wrong during preparation of the bootstrap.
   */
  public BootstrapConfiguration getBootstrapConfiguration(Class bootstrapClass,
                                                     String[][][] installationDirectoryRelativePathCollectionsList)
                                                       throws BootstrapError
  {
    BootstrapConfiguration bootstrapConfiguration = new BootstrapConfiguration();
    File indepthJ2EEHome = findIndepthJ2EEHome(bootstrapConfiguration,
                                               bootstrapClass,
                                               installationDirectoryRelativePathCollectionsList);
    bootstrapConfiguration.setIndepthJ2EEHome(indepthJ2EEHome);
    return bootstrapConfiguration;
  }

  /**
   * Finds the InDepth home directory. Looks in the bootstrap properties first,
   * then relative to the code source of the bootstrap, then relative to the
   * bootstrap class found as a system resource.
   *
   * @param bootstrapConfiguration The configuration receiving the server ID and server home.
   * @param bootstrapClass The bootstrap class.
   * @return directory where InDepth is installed.
   * @param installationDirectoryRelativePathCollectionsList Directive collections, each describing
   * a path relative to the bootstrap code source. The first match wins.
   */
  private File findIndepthJ2EEHome(BootstrapConfiguration bootstrapConfiguration,
                                   Class bootstrapClass,
                                   String[][][] installationDirectoryRelativePathCollectionsList) throws BootstrapError
  {
    // A fresh configuration never has a home set here, so in practice the search always runs.
    File indepthJ2EEHome = bootstrapConfiguration.getIndepthJ2EEHome();
    try {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
                new Object[] { "findIndepthJ2EEHome()" });

      // From the bootstrap properties...
      if ( (null == indepthJ2EEHome) ) {
        File[] serverHome = new File[1];
        // The server property is expected to name a server directory two levels below the home,
        // e.g. home/config/srv1; srv1 becomes the server ID.
        indepthJ2EEHome = findIndepthJ2EEHome("indepth.j2ee.server",
                                              serverHome,
                                              new String[][]{ { ".", null }, { "..", "config" }, { "..", "j2ee" }});
        // Server ID and home are set only when a directive without assertion fixed out[0]; the
        // server home is always rebuilt as home/config/ID.
        if (null != indepthJ2EEHome && null != serverHome[0]) {
          bootstrapConfiguration.setServerID(serverHome[0].getName());
          bootstrapConfiguration.setServerHome(
              new File(new File(indepthJ2EEHome, "config"), bootstrapConfiguration.getServerID()));
        }
      }
      if (null == indepthJ2EEHome) {
        File[] serverHome = new File[1];
        // The home property is used as given, with no directives, so no server ID is derived from
        // it.
        indepthJ2EEHome = findIndepthJ2EEHome("indepth.j2ee.home", serverHome, new String[0][]);
      }

      // From the code source and the system resource... If nothing is found, null is returned.
      if (null == indepthJ2EEHome) {
        File[] serverHome = new File[1];
        indepthJ2EEHome = findIndepthJ2EEHomeFromCodeSource(serverHome, installationDirectoryRelativePathCollectionsList);
        if (null != indepthJ2EEHome && null != serverHome[0]) {
          bootstrapConfiguration.setServerID(serverHome[0].getName());
          bootstrapConfiguration.setServerHome(
              new File(new File(indepthJ2EEHome, "config"), bootstrapConfiguration.getServerID()));
        }
      }
      if (null == indepthJ2EEHome) {
        File[] serverHome = new File[1];
        indepthJ2EEHome = findIndepthJ2EEHomeFromResource(null);
        if (null != indepthJ2EEHome && null != serverHome[0]) {
          bootstrapConfiguration.setServerID(serverHome[0].getName());
          bootstrapConfiguration.setServerHome(
              new File(new File(indepthJ2EEHome, "config"), bootstrapConfiguration.getServerID()));
        }
      }

      trace.log(BootstrapTraceLevel.DEBUG, "data",
                 new Object[]
                  {
                    "indepthJ2EEHome",                    indepthJ2EEHome
                  });

      // Convert the directory to a canonical file to have a canonical location
      // in case of further tests/usage of this location.
      if (null != indepthJ2EEHome) {
        try {
          // A failed canonical conversion keeps the uncanonical path and only warns, so the search
          // still succeeds.
          indepthJ2EEHome = indepthJ2EEHome.getCanonicalFile();
        } catch (IOException e) {
              trace.log(BootstrapTraceLevel.WARNING,
                        "error.file.canonicalConversionFailed",
                        e,
                        indepthJ2EEHome);
        }
      }
    } finally {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
                new Object[]{ "findIndepthJ2EEHome()" });
    }
    return indepthJ2EEHome;
  }

  /**
   * Try to find the location using a bootstrap property and file test only.
   * The directives are used to find a relative location for the directory specified by the property.
   * @return directory relative to the property location. Returns null if nothing was found.
   * @param indepthJ2EEHomePropertyName The name of the property containing the location of the InDepth installation.
   * @param out The serverHome out parameter.
   * @param directives The directory navigation directives for spanning up from the directory specified by the property.
   */
  private File findIndepthJ2EEHome(String indepthJ2EEHomePropertyName,
                                   File[] out,
                                   String[][] directives)
                                      throws BootstrapError
  {
    File file = null;
    try {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
                new Object[]
                 {
                  "findIndepthJ2EEHome(String,File[],String[][])",
                  "name",       indepthJ2EEHomePropertyName,
                  "directives", toString(directives)
                 });
      String value;
      // A missing property returns null, letting the caller fall through to the next strategy.
      value = bootstrapProperties.getProperty(indepthJ2EEHomePropertyName);
      if (null != value) {
        // An unreadable path ends in IOException, which is traced and treated as not found.
        file = new File(value).getCanonicalFile();
        file = findIndepthJ2EEHome(file, out, directives);
      }
    } catch (IOException e) {
        trace.log(BootstrapTraceLevel.DEBUG, "error.ignored",
                  e);
    } finally {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
                new Object[]
                 {
                  "findIndepthJ2EEHome(String,File[],String[][])",
                  "return", file
                 });
    }
    return file;
  }

  private File findIndepthJ2EEHomeFromCodeSource(File[] out, String[][][] installationDirectoryRelativePathCollectionsList)
    throws BootstrapError
  {
    File file = null;
    File indepthJ2EEBootJARFile = null;
    int index;
    try {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
                new Object[]
                 {
                  "findIndepthJ2EEHomeFromCodeSource()"
                 });

      // The class object is resolved lazily and cached in a static field; classForName throws
      // NoClassDefFoundError if it cannot be loaded.
      ProtectionDomain protectionDomain = (bootstrapConfigurationType == null ? (bootstrapConfigurationType = classForName(
								            "com.sydalia.javaperf.bootstrap.BootstrapConfiguration")) : bootstrapConfigurationType).getProtectionDomain();
      // Each missing link (domain, code source, location) ends the search with null rather than an
      // error.
      if (null == protectionDomain)
        return file;
      CodeSource codesource = protectionDomain.getCodeSource();

      trace.log(BootstrapTraceLevel.DEBUG, "data",
                new Object[]
                 {
                  "codesource",   codesource
                 });
      if (null == codesource)
        return file;
      URL location = codesource.getLocation();
      trace.log(BootstrapTraceLevel.DEBUG, "data",
                new Object[]
                 {
                  "location",   location
                 });
      if (null == location)
        return file;
      String value = String.valueOf(location);
      // Only file: URLs map to a local path; other schemes give null.
      if (!value.startsWith("file:"))
        return file;

      // The URL path is percent-decoded so that, e.g., "%20" becomes a space before the File is
      // built.
      indepthJ2EEBootJARFile = new File(decode(value.substring("file:".length())));

      trace.log(BootstrapTraceLevel.DEBUG, "data",
                new Object[]
                 {
                  "indepthJ2EEBootJARFile",   indepthJ2EEBootJARFile
                 });
      if (null == indepthJ2EEBootJARFile)
        return file;

      // Find the installation directory and the server name based on the different types of structure existing in the wild.
      for (index = 0; (null == file) && (index < installationDirectoryRelativePathCollectionsList.length); index++) {
        file = findIndepthJ2EEHome(indepthJ2EEBootJARFile,
                                   out,
                                   installationDirectoryRelativePathCollectionsList[index]);
      }
    } finally {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
                new Object[]
                 {
                  "findIndepthJ2EEHomeFromCodeSource()",
                  "return", file
                 });
    }
    return file;
  }

  private String decode(String name)
  {
    // Uses the deprecated platform-charset decode; "+" is also turned into a space.
    return URLDecoder.decode(name);
  }

  /**
   * Try to find the location using the system resource and file test only.
   * The resource to use is the bootstrap class.
   * @return installation directory. Returns null if nothing was found.
   * @param out The server out parameter.
   */
  private File findIndepthJ2EEHomeFromResource(File[] out)
                                      throws BootstrapError
  {
    File file = null;
    File indepthJ2EEBootJARFile = null;
    try {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
                new Object[]
                 {
                  "findIndepthJ2EEHomeFromResource()"
                 });

      String path = (bootstrapType == null ? (bootstrapType = classForName(
                                             "com.sydalia.javaperf.bootstrap.Bootstrap")) : bootstrapType).getName().replace('.', '/');
      // Uses the system class loader, so null is returned when Bootstrap was loaded by another
      // loader.
      URL location = ClassLoader.getSystemResource(path + ".class");
      trace.log(BootstrapTraceLevel.DEBUG, "data",
                new Object[]
                 {
                  "location",   location
                 });
      if (null == location)
        return file;
      String[][] directives;
      String value = String.valueOf(location);
      if (value.startsWith("file:")) {
        indepthJ2EEBootJARFile = new File(decode(value.substring("file:".length())));
        // Up from the class file through its package directories to the class path root
        indepthJ2EEBootJARFile = indepthJ2EEBootJARFile.getParentFile();
        // Five parent steps assume the class sits four package levels deep, e.g.
        // root/com/sydalia/javaperf/bootstrap/Bootstrap.class gives root.
        indepthJ2EEBootJARFile = indepthJ2EEBootJARFile.getParentFile();
        indepthJ2EEBootJARFile = indepthJ2EEBootJARFile.getParentFile();
        indepthJ2EEBootJARFile = indepthJ2EEBootJARFile.getParentFile();
        indepthJ2EEBootJARFile = indepthJ2EEBootJARFile.getParentFile();
        // The class path root must be named "classes"; its parent is the installation directory
        directives = new String[][]
                      {
                        { ".",  "classes" }
                       ,{ "..",  null }
                      };
      }
      else if (value.startsWith("jar:file:")) {
        // A jar URL has the form jar:file:/path/x.jar!/entry; the text before "!" is the jar path.
        int offset = value.indexOf("!");
        if (offset < 0)
          return file;
        indepthJ2EEBootJARFile = new File(decode(value.substring("jar:file:".length(), offset)));
        // The jar must reside in a "lib" directory; its parent is the installation directory
        directives = new String[][]
                      {
                        { "..",  "lib" }
                       ,{ "..",  null }
                      };
      }
      else
        return file;

      trace.log(BootstrapTraceLevel.DEBUG, "data",
                new Object[]
                 {
                  "indepthJ2EEBootJARFile",   indepthJ2EEBootJARFile
                 });
      if (null == indepthJ2EEBootJARFile)
        return file;

      // Find the installation directory and the server name.
      if (null == file) {
        file = findIndepthJ2EEHome(indepthJ2EEBootJARFile,
                                   out,
                                   directives);
      }
    } finally {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
                new Object[]
                 {
                  "findIndepthJ2EEHomeFromResource()",
                  "return", file
                 });
    }
    return file;
  }

  /**
   * Follow the specified directives starting from the specified file.
   * The first element of a directive is a traversal: ".." moves to the parent,
   * "." or null stays, any other name descends into that child. The optional
   * second element asserts the name of the reached directory; if it is null or
   * missing, the first such directory is stored in out[0].
   *
   * @param file The starting file.
   * @param out The first element receives the first directory reached by a directive without assertion.
   * @param directives The directory navigation directives.
   *
   * @return The resolved directory, or null if an assertion did not match.
   */
  private File findIndepthJ2EEHome(File file, File[] out, String[][] directives)
                              throws BootstrapError
  {
    File next = file;
    File found = null;
    try {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "enter",
                new Object[]
                 {
                  "findIndepthJ2EEHome(File,File[],String[][])",
                  "file",      file,
                  "directives", toString(directives)
                 });
      int count = (null != directives) ? directives.length : 0;
      for (int index = 0; index < count; index++) {
        File former;
        String string;
        // A null or empty directive is skipped and neither moves nor records a directory.
        String[] directive = directives[index];
        int directiveCount = (null != directive) ? directive.length : 0;

        // One or more elements required
        if (directiveCount < 1)
          continue;

        former = next;
        // Traverse the hierarchy
        string = directive[0];
        if ("..".equals(string)) {
          // Moving above the file system root yields null, and a later step then throws
          // NullPointerException.
          next = next.getParentFile();
        }
        else if ( (null != string) && !".".equals(string)) {
          next = new File(next, string);
        }
        trace.log(BootstrapTraceLevel.DIAGNOSTIC, "data",
                  new Object[]
                   {
                    "traversal", string,
                    "before",     former,
                    "after",       next,
                    "out[0]",  found
                   });

        String assertion = (directiveCount >= 2) ? directive[1] : null;
        if (null != assertion) {
          // Any assertion mismatch aborts with null and leaves out untouched.
          if (!assertion.equals(next.getName())) {
            // Name mismatch - failure
            return null;
          }
        }
        else if (null == found) {
          // Only the first unasserted directory is kept; later ones never replace it.
          found = next;
        }
        trace.log(BootstrapTraceLevel.DIAGNOSTIC, "data",
                  new Object[]
                   {
                    "traversal", string,
                    "before",     former,
                    "after",       next,
                    "out[0]", found
                   });
      }
      // out receives found, which may be null, only when every directive passed.
      if ( (null != out) && (out.length >= 1)) {
        out[0] = found;
      }
    } finally {
      trace.log(BootstrapTraceLevel.DIAGNOSTIC, "leave",
                new Object[]
                 {
                  "findIndepthJ2EEHome(File,File[],String[][])",
                  "return", next,
                  "out[0]", found
                 });
    }
    return next;
  }

  private String toString(String[][] elements)
  {
    // Renders, e.g., {{"..","lib"},null} as "[[.., lib], []]" for trace output.
    StringBuffer buffer = new StringBuffer();
    int count;
    int index;
    String separator;
    String[] items;

    buffer.append("[");
    separator = "";
    count = (null != elements) ? elements.length: 0;
    for (index = 0; index < count; index++) {
      buffer.append(separator);
      separator = ", ";
      items = elements[index];
      if (null != items) {
        buffer.append(Arrays.asList(items));
      }
      else {
        buffer.append("[]");
      }
    }
    buffer.append("]");
    return String.valueOf(buffer);
  }

  /**
   * Return the bootstrap properties.
   *
   * @return The bootstrap properties.
   */
  public BootstrapProperties getBootstrapProperties()
  {
    return bootstrapProperties;
  }

  static Class classForName(String className) {
    try {
		    return Class.forName(className);
	    } catch (ClassNotFoundException e) {
		    // Turns the checked exception into an Error while keeping the original as cause.
		    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	    }
  }
  // *** Bootstrap PROPERTIES ***
  private final BootstrapTrace trace;

  private final BootstrapProperties bootstrapProperties = new BootstrapProperties();

  // *** SINGLETON IMPLEMENTATION ***

  // The single bootstrap instance
  private static final Bootstrap instance = new Bootstrap();
  static java.lang.Class bootstrapType = null;
  static java.lang.Class bootstrapConfigurationType = null;
}
