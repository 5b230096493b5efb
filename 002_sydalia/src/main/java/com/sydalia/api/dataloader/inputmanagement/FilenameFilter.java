/*
 * Accepts file names that start with the configured data-file-start prefix, compared in lower case
 * through EnhancedString.lower, and that also pass the inherited suffix check.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

/**
*<p>Description: Filter for filename. Note: variables for ender and starter are stored in config file</p>
*
*/
public class FilenameFilter extends SuffixFilenameFilter
{
 private String m_starter;
 public FilenameFilter(){}
 public FilenameFilter(String ender, String starter)
 {
   super(ender);
   m_starter =starter;
 }

 public void init(Conf conf)
 {
   super.init(conf);
   m_starter = conf.getConf("files").getString("data-file-start");
 }

 public boolean accept(File dir, String name)
 {
   // The prefix test runs first and short-circuits, so the superclass check sees only names that
   // already match the prefix.
   String lowerName = EnhancedString.lower(name);
   return lowerName.startsWith(EnhancedString.lower(m_starter))&&
          super.accept(dir, name);
 }
}
