package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An RSA encryption by the tomcrypt tool with a public key; the subclasses tell how the key and
 * the data are given to it.
 */
public abstract class TomCryptCommandEncyrpt extends TomCryptCommandUsingKey
{
  /** The clear text, or the name of the file that holds the data. */
  protected String m_dataToEncrypt;

  public TomCryptCommandEncyrpt (final RsaPublicKey publicKey, final String dataToEncrypt)
  {
    super(publicKey);
    m_dataToEncrypt = dataToEncrypt;
  }

  /**
   * @return the encrypted data, as hex text
   */
  public String encrypt ()
    throws PssInternalException
  {
    // The tool writes the hex text to stdout. Trimming drops the line break and the spaces around
    // it.
    run();
    return getStdout().trim();
  }
}
