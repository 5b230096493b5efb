package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * encrypt a login string.
 */
public class TomCryptCommandLoginEncryption extends TomCryptCommandEncyrptUsingHexKey
{
  private String m_random;

  /**
   * c'tor
   * @param publicKey - the public key.
   * @param clearText - the clear text to be encrypted.
   * @param random - the nounce character
   */
  public TomCryptCommandLoginEncryption (final RsaPublicKey publicKey, final String clearText, final String random)
  {
    super(publicKey, clearText);
    // Passed to the tool after -random, following the clear text.
    m_random = random;
  }

  /**
   * set the arguments for the command.
   * @throws PssInternalException
   */
  protected void setArgs (String keyFileName)
    throws PssInternalException
  {
    // keyFileName is not used; the key goes inline as hex and the -random value comes last.
    m_args = new StringBuffer().append("-action login-encryption -publhex ").append(m_rsaKey.getAsHex()).
      append(" -cleartext ").append(m_dataToEncrypt).append(" -random ").append(m_random).
      toString();
  }
}
