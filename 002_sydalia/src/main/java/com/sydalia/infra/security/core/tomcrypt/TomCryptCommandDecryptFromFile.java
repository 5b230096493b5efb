package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;

/**
 * decrypt file using a RSA private key
 */
public class TomCryptCommandDecryptFromFile extends TomCryptCommandDecrypt
{
  /**
   * Null means the decrypted result is returned as a string rather than written to a file.
   */
  private String m_targetFileName;

  /**
   * c'tor for decryption to a string
   * @param privateKey
   * @param encryptedDataFileName
   */
  public TomCryptCommandDecryptFromFile (final RsaPrivateKey privateKey,
                                         final String encryptedDataFileName)
  {
    super(privateKey, encryptedDataFileName);
    m_targetFileName = null;
  }

  /**
   * c'tor for decryption to a file
   * @param privateKey
   * @param encryptedDataFileName
   * @param targetFileName
   */
  public TomCryptCommandDecryptFromFile (final RsaPrivateKey privateKey,
                                         final String encryptedDataFileName,
                                         final String targetFileName)
  {
    super(privateKey, encryptedDataFileName);
    m_targetFileName = targetFileName;
  }

  /**
   * set the arguments for decrypting a file, adding the target file if given
   */
  protected void setArgs (String keyFileName)
  {
    m_args = new StringBuffer().append("-action rsa-decrypt -privfile ")
                               .append(keyFileName)
                               .append(" -encrypted-text-file ")
                               .append(m_encryptedData).toString();
    // -cipher names the output file and is added only when a target was given.
    if (m_targetFileName != null)
      m_args = new StringBuffer().append(m_args).append(" -cipher ").append(m_targetFileName).toString();
  }
}
