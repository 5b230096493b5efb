package com.sydalia.infra.security.core.pool;

import com.sydalia.infra.security.core.rsa.RsaKeysPair;

import java.io.File;

/**
 * represent a pair of keys in the pool
 */
public class PoolKeysPairFiles
{
  /**
   * Identity comes only from the two file names (see getUniqueId); the key pair takes no part in
   * equals or hashCode.
   */
  private RsaKeysPair m_keysPair;
  private File m_privateKeyFile;
  private File m_publicKeyFile;

  /**
   * constructor
   * @param keysPair
   * @param privateKeyFile
   * @param publicKeyFile
   */
  public PoolKeysPairFiles (final RsaKeysPair keysPair,
                            final File privateKeyFile,
                            final File publicKeyFile)
  {
    m_keysPair        = keysPair;
    m_privateKeyFile  = privateKeyFile;
    m_publicKeyFile   = publicKeyFile;
  }

  /**
   * get the pair of keys
   * @return
   */
  public RsaKeysPair getKeysPair ()
  {
    return m_keysPair;
  }

  /**
   * delete the files of this keyspair
   * @return
   */
  public boolean deleteFiles ()
  {
    // The && short-circuits, so the public key file is deleted only if the private one was
    // deleted; false can leave either file in place.
    return (m_privateKeyFile.delete() && m_publicKeyFile.delete());
  }

  /**
   * compare to another pool keys pair
   * @param object
   * @return
   */
  public boolean equals (Object object)
  {
    // Delegates to the typed overload so hash-based collections compare by file names.
    return equals((PoolKeysPairFiles)object);
  }

  /**
   * get a unique string for this key pair
   * @return
   */
  private String getUniqueId ()
  {
    // For example "1_5_pool_private_key.rsa 1_5_pool_public_key.rsa"; equals and hashCode both
    // rest on this string.
    return new StringBuffer().
      append(m_privateKeyFile.getName()).
      append(" ").
      append(m_publicKeyFile.getName()).toString();
  }
  
  /**
   * check if this pool keys pair is equal to other
   * @param other
   * @return boolean
   */
  public boolean equals (PoolKeysPairFiles other)
  {
    return getUniqueId().equals(other.getUniqueId());
  }

  /**
   * return hash code
   * @return int
   */
  public int hashCode()
  {
    return getUniqueId().hashCode();
  }
}
