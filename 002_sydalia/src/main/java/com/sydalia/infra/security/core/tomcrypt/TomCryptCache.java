package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaKey;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

/**
 * this class caches some RSA keys to the disk for the use of TomCrypt commands.
 * the cache is a simple repository without knowledge of stored keys.
 */
public class TomCryptCache
{
  /**
   * Every cached key file ends with this suffix inside CACHE_FOLDER.
   */
  private static final String KEY_SUFFIX      = "_tomcrypt_key.rsa";
  private static final String CACHE_FOLDER    = "infra/security/rsa/tomcrypt-cache";
  private static TomCryptCache m_instance     = null;

  /**
   * c'tor
   * @throws PssInternalException
   */
  private TomCryptCache ()
    throws PssInternalException
  {
    createCache();
  }

  /**
   * create a rsa cache folder if needed
   * @throws PssInternalException
   */
  private void createCache ()
    throws PssInternalException
  {
    final File cacheDirectory = new File(CACHE_FOLDER);
    // An existing folder is reused; if a plain file sits at this path, mkdirs fails below.
    if (cacheDirectory.exists() && cacheDirectory.isDirectory())
      return;

    // Failure is reported with error number 18005.
    if (!cacheDirectory.mkdirs())
    {
      InfraException e = new InfraException(null, "failed creating RSA cache");
      e.setErrorNumber(18005);
      throw e;
    }
  }

  /**
   * singelton method
   * @return TomCryptCache
   * @throws PssInternalException
   */
  public static TomCryptCache getInstance ()
    throws PssInternalException
  {
    // Created lazily on the first call; the cache folder is checked or created at that point.
    if (m_instance == null)
      m_instance = new TomCryptCache();
    return m_instance;
  }

  /**
   * we need to store a key to the disk.
   * return the full name of the key file.
   * @param key
   * @return String full file name to the detination file
   * @throws PssInternalException
   */
  public String addKeyToCache (final RsaKey key)
    throws PssInternalException
  {
    // Each call writes a new file under a random name, so the same key added twice gives two
    // files.
    final String keyFileName = new StringBuffer().append(EnhancedFile.getRandomName()).append(KEY_SUFFIX).toString();
    final String fullPath    = new StringBuffer().append(CACHE_FOLDER).append("/").append(keyFileName).toString();
    key.saveToFile(fullPath);
    // The caller owns this file and must pass the path back to removeKeyFromCache.
    return fullPath;
  }

  /**
   * remove a key from the cache
   * @param fileName
   * @throws PssInternalException
   */
  public void removeKeyFromCache (final String fileName)
    throws PssInternalException
  {
    // The result of delete is ignored; a missing file raises no error.
    new File(fileName).delete();
  }
}
