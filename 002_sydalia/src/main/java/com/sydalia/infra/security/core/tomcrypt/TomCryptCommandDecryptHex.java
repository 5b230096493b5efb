package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;

/**
 * decryption of hex byte's string
 */
public class TomCryptCommandDecryptHex extends TomCryptCommandDecrypt
{
  /**
   * c'tor
   * @param privateKey
   * @param encryptedHexData
   */
  public TomCryptCommandDecryptHex (final RsaPrivateKey privateKey,
                                    final String encryptedHexData)
  {
    super(privateKey, encryptedHexData);
  }

  /**
   * set the arguments for decrypting hex data
   */
  protected void setArgs (String keyFileName)
  {
    // The encrypted data is passed inline as hex text, not as a file name.
    m_args = new StringBuffer().append("-action rsa-decrypt -privfile ")
                               .append(keyFileName)
                               .append(" -encrypted-hex-text ")
                               .append(m_encryptedData).toString();
  }
}
