package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * encrypt a file using public key
 */
public class TomCryptCommandEncyrptFileUsingFileKey extends TomCryptCommandEncyrpt
{
  /**
   * c'tor
   * @param publicKey
   * @param dataToEncrypt
   */
  public TomCryptCommandEncyrptFileUsingFileKey (final RsaPublicKey publicKey,
                                                 final String dataToEncrypt)
  {
    super(publicKey, dataToEncrypt);
  }

  /**
   * set the arguments for the command.
   * @throws PssInternalException
   */
  protected void setArgs (String keyFileName)
    throws PssInternalException
  {
    // m_dataToEncrypt holds a file path here, passed with -datafile; the key is given as a file.
    m_args = new StringBuffer().append("-action rsa-encrypt -publfile ").append(keyFileName).
      append(" -datafile ").append(m_dataToEncrypt).
      toString();
  }
}
