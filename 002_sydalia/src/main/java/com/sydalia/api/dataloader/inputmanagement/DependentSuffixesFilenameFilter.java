package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/**
 * Filename filter that returns only files satisfy the extentions set
 * to this object upon construction
 *
 * @see java.io.FilenameFilter
 */
public class DependentSuffixesFilenameFilter
    implements java.io.FilenameFilter, Configurable {

  private String[] extentions;

  public DependentSuffixesFilenameFilter() {
  }

  /**
   *
   * @param extentionsIn
   */
  public DependentSuffixesFilenameFilter(String[] extentionsIn) {
    extentions = extentionsIn;

  }

  public void init(Conf conf) {
    extentions = conf.getConf("files").getStringArray("dependent-file-ext", "extention");
  }

  /**
   * Return true if the file satisfies the extentions set
   * to this object
   */
  public boolean accept(File dir, String name) {

    boolean rc = false;
    String lowerName =  EnhancedString.lower(name);

    // The name is lowercased but the configured extensions are not, so they must be given in
    // lowercase to match.
    for (int i = 0; (!rc) && i < extentions.length; i++) {
      if (lowerName.endsWith(extentions[i])) {
        rc = true;
      }
    }

    return rc;

  }
}
