package com.sydalia.api.sharedutil.utilities.fileutilimp;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter implementation that filters Files whose file names begin
 * with a specified prefix, and end with a specified suffix.
 * 
 */
public class PrefixSuffixFilenameFilter implements FilenameFilter {

  /**
   * File name prefix to filter by.
   */
  protected String m_prefix;

  /**
   * File name suffix to filter by.
   */
  protected String m_suffix;

  /**
   * C'tor.
   * @param prefix
   * @param suffix
   */
  public PrefixSuffixFilenameFilter(String prefix, String suffix) {
    m_prefix = prefix;
    m_suffix = suffix;
  }

  /**
   * accept only file names which both begin with m_prefix and end with m_suffix.
   * non case sensitive.
   * @param dir
   * @param name
   */
  public boolean accept(File dir, String name) {
    // Only the file name is lower-cased; the prefix and suffix are compared as given, so they must
    // already be lower-case to match.
    String fileName = EnhancedString.lower(name);
    boolean result = fileName.startsWith(m_prefix);
    return result && fileName.endsWith(m_suffix);
  }

}
