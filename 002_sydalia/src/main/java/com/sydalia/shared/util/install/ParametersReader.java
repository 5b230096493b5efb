/*
 * Reads UTF-8 "name value" lines from a stream into a map, and writes such a map back to a file in
 * the same format while skipping excluded keys. If reading fails, the error goes to the output
 * handler when one is given, otherwise to the print stream, and the reader then returns null. The
 * deprecated methods wrap the same map in a Hashtable.
 */
package com.sydalia.shared.util.install;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class ParametersReader {
  /**
   * @deprecated Utiliser getParameterAsMap
   */
  @Deprecated
  public static Hashtable<String, String> parseParameters(InputStream in, PrintStream out) {
    return parseParameters(in, out, null);
  }

  /**
   * @deprecated Utiliser getParameterAsMap
   */
  @Deprecated
  public static Hashtable<String, String> parseParameters(InputStream in, PrintStream out, ScriptOutputHandler outputHandler) {
    return new Hashtable<String, String>(getParameterAsMap(in, out, outputHandler));
  }

  public static Map<String, String> getParameterAsMap(InputStream in, PrintStream out) {
    return getParameterAsMap(in, out, null);
  }

  /**
   * reads "name value" lines; a line without a space gives a parameter with an empty value
   */
  public static Map<String, String> getParameterAsMap(InputStream in, PrintStream out, ScriptOutputHandler outputHandler) {
    Map<String, String> parameters = new HashMap<String, String>();
    // A null stream gives an empty map, not null.
    if (in == null) {
      return parameters;
    }
    String line = null;
    int index = 0;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (!line.equals("")) {
          // Splits at the first space only, so "path /opt/my dir" gives key "path" and value
          // "/opt/my dir". A repeated key keeps the last value read.
          if ((index = line.indexOf(" ")) > -1) {
            parameters.put(line.substring(0, index), line.substring(index + 1));
          } else {
            parameters.put(line, "");
          }
        }
      }
      return parameters;
    } catch (Exception e) {
      if (outputHandler != null) {
        UiMessage message = new UiMessage(11100, "Error reading stdin parameters " + e.getMessage());
        outputHandler.reportError(message);
      } else {
        if (null != out) {
          out.println("+0 100 STDIN FAIL Error reading stdin parameters: " + e.getMessage());
        }
      }
    }
    // Reached only after a read error, so the caller gets null rather than a partial map.
    return null;
  }

  public static void writeParameters(Map<String, String> parameters, String filename, Set<String> exclude)
      throws FileNotFoundException,
      IOException,
      PssInternalException {
    FileOutputStream parametersFile = null;
    parametersFile = new FileOutputStream(filename);
    PrintStream parametersPrintStream = new EnhancedOutputStream(parametersFile).getUtf8PrintStream();
    // Entries follow the map's iteration order, and exclude must not be null. Each key and value
    // are joined by one space so that getParameterAsMap can read them back, though trailing spaces
    // in a value are lost to its trim.
    for (String key : parameters.keySet()) {
      if (!exclude.contains(key)) {
        parametersPrintStream.println(key + " " + parameters.get(key));
      }
    }

    // Closes the print stream before the file stream it wraps.
    parametersPrintStream.close();
    parametersFile.close();
  }
}
