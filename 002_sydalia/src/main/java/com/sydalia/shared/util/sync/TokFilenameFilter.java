/*
 * Accepts a file name when, compared in lower case, it starts with the prefix and ends with the
 * suffix. An empty prefix skips the start check.
 */
package com.sydalia.shared.util.sync;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

class TokFilenameFilter implements FilenameFilter
{
  private String starter;
  private String ender;

  public TokFilenameFilter(String _starter, String _ender)
  {
    starter = EnhancedString.lower(_starter);
    ender = EnhancedString.lower(_ender);
  }

  public boolean accept(final File dir, final String name)
  {
    // The name is lowercased like the prefix and suffix, so matching ignores case.
    String lowerName = EnhancedString.lower(name);
    // With the prefix "sync_" and the suffix ".xml", the name "SYNC_a.XML" is accepted.
    if (starter.equals("") || (lowerName.startsWith(starter))) {
      if (lowerName.endsWith(ender)) {
        return true;
      }
    }
    return false;
  }
}
