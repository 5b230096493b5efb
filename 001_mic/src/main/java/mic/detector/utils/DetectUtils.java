/*
 * Static helpers for paths, file lookup and text search: converting backslashes to slashes in
 * place, searching a directory and its ancestors for a file, collecting lines that contain a
 * substring, and testing whether a child path exists.
 */
package mic.detector.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

public class DetectUtils {
  public static void changePathSeparator(char[] par) {
    for (int i=0; i<par.length; i++) {
      if (par[i] == '\\') {
        par[i] = '/';
      }
    }
  }

  /**
   * Looks for a non-directory entry named fileName in startDir, then in each parent in turn. It
   * returns null past the root or when a directory cannot be listed, and it skips a matching
   * directory; for example, searching a/b for x checks a/b, then a.
   */
  public static File findFileInPath(File startDir, String fileName) {
    if (startDir == null)
      return null;

    String[] allEntries = startDir.list();
    if (allEntries != null) {
      for (int i=0; i < allEntries.length; i++) {
        if (allEntries[i].equals(fileName)) {
          File result = new File(startDir.getAbsolutePath() + File.separator + allEntries[i]);
          if (!result.isDirectory())
            return result;
        }
      }
    }
    else {
      return null;
    }
    
    return findFileInPath(startDir.getParentFile(), fileName);
  }

  /**
   * Returns each line that contains pattern, in input order; on a read error it prints the message
   * and returns the lines gathered so far.
   */
  public static Vector grep(Reader reader, String pattern, boolean caseSensitive) {
    Vector results = new Vector();
    try {
      BufferedReader inStream = new BufferedReader(reader);
      String line = null;
      while ((line = inStream.readLine()) != null) {
        String tmpLine = line;
        String tmpPattern = pattern;
        // Case-insensitive matching lowercases both the line and the pattern, but the original
        // line is stored.
        if (!caseSensitive) {
          tmpLine = line.toLowerCase();
          tmpPattern = pattern.toLowerCase();
        }
        if (tmpLine.indexOf(tmpPattern) != -1)
          results.addElement(line);
      }
    } catch(IOException e) {
      System.out.println("grep: " + e.getMessage());
    }

    return results;
  }
  
  public static boolean isPathExistInDir(String parentDirPath, String name) {
    File file = new File(parentDirPath + File.separator + name);
    return file.exists();
  }

}
