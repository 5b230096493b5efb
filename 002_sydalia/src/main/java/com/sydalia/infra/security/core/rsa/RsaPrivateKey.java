package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandDecryptFromFile;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandDecryptHex;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandSign;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

/**
 * RSA private key
 */
public class RsaPrivateKey extends RsaKey
{
  /**
   * Added to the identifier before RsaKey appends ".rsa": "x" gives "x_private.rsa".
   */
  private static final String PRIVATE_INFIX = "_private";

  /**
   * c'tor
   * @param rsaPrivateKeyFile - the key file name
   * @throws PssInternalException
   */
  public RsaPrivateKey (final File rsaPrivateKeyFile)
    throws PssInternalException
  {
    super(rsaPrivateKeyFile);
  }

  /**
   * sign a file
   * @param fileName
   * @throws PssInternalException
   */
  public void sign (final String fileName)
    throws PssInternalException
  {
    // The signature goes to fileName + ".sig", the name RsaPublicKey.verify expects.
    final TomCryptCommandSign signCommand = new TomCryptCommandSign(this, fileName, getSignatureFileName(fileName));
    signCommand.sign();
  }

  /**
   * decrypt an hex byte('s) string
   * @param encryptedHexString
   * @return String
   * @throws PssInternalException
   */
  public String decrypt (final String encryptedHexString)
    throws PssInternalException
  {
    final TomCryptCommandDecryptHex decryptCommand = new TomCryptCommandDecryptHex(this, encryptedHexString);
    // Input is a hex string of encrypted bytes; the command returns the clear text.
    return decryptCommand.decrypt();
  }

  /**
   * decrypts the content of a file and return the result as a string
   * @param encryptedTextFile
   * @return decryption result
   * @throws PssInternalException
   */
  public String decrypt (final File encryptedTextFile)
    throws PssInternalException
  {
    // No target file, so the decrypted result comes back as a string.
    final TomCryptCommandDecryptFromFile decryptCommand = new TomCryptCommandDecryptFromFile(this, encryptedTextFile.getPath());
    return decryptCommand.decrypt();
  }

  /**
   * decrypts the content of a file into a given file
   * @param encryptedTextFile
   * @param targetFileName
   * @throws PssInternalException
   */
  public void decrypt (final File encryptedTextFile, final String targetFileName)
    throws PssInternalException
  {
    final TomCryptCommandDecryptFromFile decryptCommand = new TomCryptCommandDecryptFromFile(this, encryptedTextFile.getPath(), targetFileName);
    // With a target file the result is written there and nothing is returned.
    decryptCommand.decrypt();
  }
  
  /**
   * save the key to file
   * @param path - the path of the file to be saved
   * @param fileNameIdentifier - the name of the file
   * @throws PssInternalException
   */
  public void saveToFile (final String path, final String fileNameIdentifier)
    throws PssInternalException
  {
    // The identifier gets the "_private" infix so the private and public keys of one pair never
    // share a file name.
    super.saveToFile(path, new StringBuffer().append(fileNameIdentifier).append(PRIVATE_INFIX).toString());
  }
}
