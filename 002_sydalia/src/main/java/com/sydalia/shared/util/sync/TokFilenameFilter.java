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
    starter = _starter;
    ender = _ender;
  }

  public boolean accept(final File dir, final String name)
  {
    // Only the file name is lowercased, so prefix and suffix must be passed in lowercase to match.
    String lowerName = EnhancedString.lower(name);
    if (starter.equals("") || (lowerName.startsWith(starter))) {
      if (lowerName.endsWith(ender)) {
        return true;
      }
    }
    return false;
  }
}
