package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An RSA decryption by the tomcrypt tool with a private key; the subclasses tell how the
 * encrypted data is given to it.
 */
public abstract class TomCryptCommandDecrypt extends TomCryptCommandUsingKey
{
  /** The encrypted data as hex text, or the name of the file that holds it. */
  protected String m_encryptedData;

  public TomCryptCommandDecrypt (final RsaPrivateKey privateKey, final String encryptedData)
  {
    super(privateKey);
    m_encryptedData = encryptedData;
  }

  /**
   * @return the clear text (empty when the tool wrote it to a target file)
   */
  public String decrypt ()
    throws PssInternalException
  {
    // The clear text is what the tool writes to stdout. Trimming drops the line break and the
    // spaces around it.
    run();
    return getStdout().trim();
  }
}
