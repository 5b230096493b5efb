package com.sydalia.infra.security.core.pool;

import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.io.FilenameFilter;

/**
 * filter files in the rsa pool folder.
 */
public class RsaKeysPoolFileNameFilter implements FilenameFilter
{
  /**
   * accept only pool rsa private and public keys files
   * @param dir
   * @param name
   * @return
   */
  public boolean accept(File dir, String name)
  {
    // get the folder name
    String directoryFullName = dir.getPath();
    
    // standardize
    directoryFullName = new EnhancedFile(directoryFullName).getStandardName(false,false);
    
    // check if directory match
    if (!directoryFullName.equals("products/i3fp/security/rsa/pool"))
      return false;
      
      // check if this is pool's public or private files
      if (!name.endsWith("_pool_private_key.rsa") && 
          !name.endsWith("_pool_public_key.rsa"))
        return false;
      
    // Accepted only inside the exact standardized pool folder and only with the suffixes that
    // RsaKeysPair.generateKeys writes.
    return true;
  }
}
