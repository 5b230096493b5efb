package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandEncyrptFileUsingFileKey;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandEncyrptUsingFileKey;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandVerify;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Rsa public key
 */
public class RsaPublicKey extends RsaKey
{
  /**
   * Added to the identifier before RsaKey appends ".rsa": "x" gives "x_public.rsa".
   */
  private static final String PUBLIC_INFIX = "_public";

  /**
   * c'tor for a public key class
   * @param rsaPublicKeyFile
   * @throws PssInternalException
   */
  public RsaPublicKey (final File rsaPublicKeyFile)
    throws PssInternalException
  {
    super(rsaPublicKeyFile);
  }
  
  /**
   *  get encrypted hex string from given clear text.
   * @param clearString - the clear text
   * @return String - encrypted hex representation of the given clear text.
   * @throws PssInternalException
   */
  public String encrypt (final String clearString)
    throws PssInternalException
  {
    final TomCryptCommandEncyrptUsingFileKey encryptCommand = 
      new TomCryptCommandEncyrptUsingFileKey(this, clearString);
    // Returns the encrypted data as a hex string.
    return encryptCommand.encrypt();
  }

  /**
   * encrypt a file using a public key
   * @param symetricKey
   * @param targetFile
   * @throws PssInternalException
   */
  public void encrypt (final File symetricKey, final File targetFile)
    throws PssInternalException
  {
    final TomCryptCommandEncyrptFileUsingFileKey encryptCommand = 
      new TomCryptCommandEncyrptFileUsingFileKey(this, symetricKey.getPath());
    // The command encrypts the contents of the file at symetricKey's path and returns hex.
    final String encryptedHexResult = encryptCommand.encrypt();
    // Hex is turned back into raw bytes, so the target file holds binary data, not text.
    byte buffer[] = new EnhancedString(encryptedHexResult).toHexBytes();
    saveEncryptionToFile(targetFile, buffer);
  }

  /**
   * save of encryption result to target file
   * @param targetFile
   * @param buffer
   * @throws PssInternalException
   */
  private void saveEncryptionToFile (final File targetFile, final byte[] buffer)
    throws PssInternalException
  {
    try
    {
      // Overwrites any existing target file.
      final FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
      fileOutputStream.write(buffer);
      fileOutputStream.close();
    }
    catch (Exception e)
    {
      throw new InfraException(e, "failed saving excryption result");
    }
  }

  
  /**
   * verify the signature of the file.
   * @param fileName - the name of the file to be verified
   * @throws PssInternalException
   */
  public void verify (final String fileName)
    throws PssInternalException
  {
    // Expects the signature beside the file, as fileName + ".sig", written by RsaPrivateKey.sign.
    final TomCryptCommandVerify verifyCommand = new TomCryptCommandVerify(this, fileName, getSignatureFileName(fileName));
    verifyCommand.verify();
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
    // The "_public" infix keeps this file apart from the private key saved under the same
    // identifier.
    super.saveToFile(path, new StringBuffer().append(fileNameIdentifier).append(PUBLIC_INFIX).toString());
  }
}
