package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * encrypt using a RSA public key
 */
public class TomCryptCommandEncyrptUsingFileKey extends TomCryptCommandEncyrpt
{
  /**
   * c'tor
   * @param publicKey - the public key.
   * @param clearText - the clear text to be encrypted.
   */
  public TomCryptCommandEncyrptUsingFileKey (final RsaPublicKey publicKey,
                                             final String clearText)
  {
    super(publicKey, clearText);
  }

  /**
   * set the arguments for the command.
   * @throws PssInternalException
   */
  protected void setArgs (String keyFileName)
    throws PssInternalException
  {
    // m_dataToEncrypt is the clear text itself, passed inline after -cleartext; the key is given
    // as a file.
    m_args = new StringBuffer().append("-action rsa-encrypt -publfile ").append(keyFileName).
      append(" -cleartext ").append(m_dataToEncrypt).
      toString();
  }
}
