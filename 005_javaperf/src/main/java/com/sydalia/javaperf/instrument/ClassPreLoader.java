/*
 * Prepares the agent at startup and passes class bytes to the instrumenter. initialize sets the
 * indepth.j2ee.server bootstrap property when it is unset, by walking up the directories from the
 * JAR this class was loaded from. It then sets up the configuration manager and the command
 * server, and logs any failure instead of throwing it. preLoad gives each class's full byte array
 * to Instrumenter.instrument. The home search uses lists of directory steps; each step may check
 * the name of the directory it reaches, and the first unchecked directory becomes the server
 * directory.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrumenter.Instrumenter;
import com.sydalia.javaperf.log.CommandServerLoader;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.DynamicStartUpConfiguration;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Hashtable;

public class ClassPreLoader {
  private static boolean initialized = false;

  /**
   * Reports true as soon as initialize has been entered, even if the setup inside it later failed.
   */
  public static boolean isInitialized() {
    return initialized;
  }

  public void initialize(Hashtable properties) {
    try {
      // The flag is set before any step that can throw, so a failed initialize still counts as
      // initialized.
      initialized = true;

      String indepthJ2EEServer = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");

      // An explicitly configured server path is kept, and the code-source search runs only when
      // none is set.
      if (indepthJ2EEServer == null) {
        File[] file = new File[1];
        File indepthJ2EEHome = findIndepthJ2EEHomeFromCodeSource(file);

        // The property is set to the server directory from file[0], not to the returned home. For
        // example, the home /opt/j2ee gives a property of /opt/j2ee/servers/srv1.
        if (indepthJ2EEHome != null && file[0] != null) {
          indepthJ2EEServer = file[0].getAbsolutePath();
          BootstrapProperties.getInstance().setProperty("indepth.j2ee.server", indepthJ2EEServer);
        }
      }

      // initialize the configuration manager.
      // (by providing a DynamicStartUpConfiguration)
      ConfigManager.initializeConfiguration(new DynamicStartUpConfiguration(getClass()));

      // This runs after ConfigManager.initializeConfiguration, so the command server starts with
      // the configuration already in place.
      CommandServerLoader.initializeCommandServer();
    } catch (Throwable unexpected) {
      TraceTrace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
    }
  }

  public byte[] preLoad(String className, byte[] bytes) {
    // A null class loader is passed, so the instrumenter sees no defining loader for this class.
    return preLoad(className, bytes, null);
  }

  public byte[] preLoad(String className, byte[] bytes, ClassLoader classLoader) {
    // Null bytes become a length of 0, so no length is read from a null array. Instrumenter then
    // returns null unchanged.
    int bytesLength = bytes != null ? bytes.length : 0;
    return Instrumenter.instrument(classLoader, className, bytes, 0, bytesLength, null);
  }

  /**
   * Returns the home directory and sets file[0] to the server directory. It returns null when
   * there is no protection domain, no code source, no location, a non-file: URL, or no layout that
   * matches.
   */
  private File findIndepthJ2EEHomeFromCodeSource(File[] file) throws Exception {
    File indepthJ2EEHome = null;

    try {
      TraceTrace.log(TraceLevel.DIAGNOSTIC, "enter", new Object[] {"findIndepthJ2EEHomeFromCodeSource()"});

      ProtectionDomain domain = getClass().getProtectionDomain();

      if (domain == null)
        return null;

      CodeSource codesource = domain.getCodeSource();

      TraceTrace.log(TraceLevel.DEBUG, "data", new Object[] {"codesource", codesource});

      if (codesource == null)
        return indepthJ2EEHome;

      URL location = codesource.getLocation();

      TraceTrace.log(TraceLevel.DEBUG, "data", new Object[] {"location", location});

      if (location == null)
        return indepthJ2EEHome;

      String uri = String.valueOf(location);

      // Only local file URLs can be turned into a File path. Code from other URL schemes leaves
      // the home unresolved.
      if (!uri.startsWith("file:"))
        return indepthJ2EEHome;

      // Strips the 5-character "file:" prefix, so "file:/a/lib/x.jar" becomes "/a/lib/x.jar".
      // Escaped characters in the URL are decoded; a literal '+' is kept as is.
      File indepthJ2EEBootJARFile = new File(URLDecoder.decode(uri.substring(5).replace("+", "%2B"), "UTF-8"));
      TraceTrace.log(TraceLevel.DEBUG, "data", new Object[] {"indepthJ2EEBootJARFile", indepthJ2EEBootJARFile});

      if (indepthJ2EEBootJARFile == null)
        return indepthJ2EEHome;

      // The first layout is home/servers/X/lib/boot.jar. The JAR's parent must be lib, X is
      // recorded in file[0], then servers, then the home named j2ee.
      if (indepthJ2EEHome == null)
        indepthJ2EEHome =
          findIndepthJ2EEHome(indepthJ2EEBootJARFile, file,
                              new String[][] {new String[] {"..", "lib"}, new String[] {"..", null}, new String[] {"..", "servers"}, new String[] {"..", "j2ee"}});

      // The second layout is home/config/X/lib/boot.jar. It is tried only if the servers layout
      // failed to match.
      if (indepthJ2EEHome == null)
        indepthJ2EEHome =
          findIndepthJ2EEHome(indepthJ2EEBootJARFile, file,
                              new String[][] {new String[] {"..", "lib"}, new String[] {"..", null}, new String[] {"..", "config"}, new String[] {"..", "j2ee"}});

      // The third layout has no lib directory: home/config/X/boot.jar. X is the JAR's own
      // directory.
      if (indepthJ2EEHome == null)
        indepthJ2EEHome =
          findIndepthJ2EEHome(indepthJ2EEBootJARFile, file,
                              new String[][] {new String[] {"..", null}, new String[] {"..", "config"}, new String[] {"..", "j2ee"}});
    } finally {
      TraceTrace.log(TraceLevel.DIAGNOSTIC, "leave",
                     new Object[] {"findIndepthJ2EEHomeFromCodeSource()", "return", indepthJ2EEHome});
    }

    return indepthJ2EEHome;
  }

  /**
   * Each directive is {step, expected name}. The step ".." goes to the parent, null or "." stays
   * put, and anything else moves into that child path in canonical form. Any failed name check
   * returns null and leaves out[0] untouched. Only a full match writes out[0] and returns the last
   * directory reached.
   */
  private File findIndepthJ2EEHome(File file, File[] out, String[][] directives) throws Exception {
    File firstUnasserted = null;

    try {
      File initialFile = file;

      TraceTrace.log(TraceLevel.DIAGNOSTIC, "enter",
                     new Object[] {"findIndepthJ2EEHome(File,File[],String[][])", "file", file, "directives",
                                   toString(directives)});

      // Null or zero-length directives are skipped. With no directives at all, the method returns
      // the input file and sets out[0] to it as well.
      nextDirective: for (int d = 0, len = directives != null ? directives.length : 0;
           d < len; d += 1) {
        String[] directive = directives[d];
        int n = directive != null ? directive.length : 0;
        if (n >= 1) {

          File before = file;
          String traversal = directive[0];
          if ("..".equals(traversal)) {
            file = file.getParentFile();
          } else if (null == traversal || ".".equals(traversal)) {
            // stay in the current directory
          } else {
            file = new File(file, traversal).getCanonicalFile();
          }

          TraceTrace.log(TraceLevel.DIAGNOSTIC, "data",
                         new Object[] {"traversal", traversal, "before", before, "after", file});

          String assertion = n >= 2 ? directive[1] : null;
          if (assertion != null) {

            // The name is compared exactly and case-sensitively with the reached directory's last
            // path element.
            if (assertion.equals(file.getName())) {
              continue nextDirective;
            }
            return null;
          } else if (firstUnasserted == null) {
            // Only the first directory with no name check is recorded; later unchecked steps do
            // not replace it.
            firstUnasserted = file;
          }
        }
      }
      // If every step carried a name check, the starting file stands in as the server directory.
      if (firstUnasserted == null)
        firstUnasserted = initialFile;
      if (out != null && out.length >= 1)
        out[0] = firstUnasserted;
    } finally {
      TraceTrace.log(TraceLevel.DIAGNOSTIC, "leave",
                     new Object[] {"findIndepthJ2EEHome(File,File[],String[][])", "return", file, "out[0]",
                                   firstUnasserted});
    }

    return file;
  }

  /**
   * Renders the directives for trace output, for example [[.., lib], [.., null]]. A null directive
   * prints as [].
   */
  private static String toString(String[][] directives) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[");
    String separator = "";
    int len = directives != null ? directives.length : 0;
    for (int n = 0; n < len; n += 1) {
      buffer.append(separator);
      separator = ", ";
      String[] directive = directives[n];
      if (directive != null) {
        buffer.append(Arrays.asList(directive));
      } else {
        buffer.append("[]");
      }
    }
    buffer.append("]");
    return String.valueOf(buffer);
  }
}
