package com.sydalia.infra.security.core.rsa;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * this is a basic RSA key class for this assembly.
 */
public abstract class RsaKey
{
  private static final String SIGNATURE_FILE_EXTENSION = ".sig";
  
  protected static final String RSA_FILE_EXTENSION = ".rsa";
  
  /**
   * Raw bytes of the key file exactly as read; saveToFile writes them back unchanged.
   */
  protected byte[]  m_keyData;

  /**
   * c'tor
   * @param rsaKeyFile - the file containing the key
   * @throws PssInternalException
   */
  public RsaKey (final File rsaKeyFile)
    throws PssInternalException
  {
    // Loads the whole file at construction, so a key object always holds data or was never
    // created.
    loadKey(rsaKeyFile);
  }

  /**
   * load the key from file into memory.
   * @param rsaKeyFile - the file
   * @throws PssInternalException
   */
  private void loadKey (final File rsaKeyFile)
    throws PssInternalException
  {
    try
    {
      // open the file and load to buffer
      final FileInputStream fileInputStream = new FileInputStream(rsaKeyFile);

      // Reads the whole file; any failure surfaces as InfraException "failed loading key".
      m_keyData = new EnhancedInputStream(fileInputStream).loadToBuffer();
    }
    catch (final Exception e)
    {
      throw new InfraException(e, "failed loading key");
    }
  }

  /**
   * get the key in hex adecimal format.
   * @return String - key in hex format.
   * @throws PssInternalException
   */
  public String getAsHex ()
    throws PssInternalException
  {
    // Hex form of the raw file bytes, for commands that take the key inline, such as -publhex.
    return EnhancedString.fromHexBytes(m_keyData);
  }

  /**
   * save the key to file.
   * @param fileName - full name of the file that the key will be saved to.
   * @throws PssInternalException
   */
  public void saveToFile (final String fileName)
    throws PssInternalException
  {
    try
    {
      // Overwrites an existing file with the same name.
      final FileOutputStream fileOutputStream = new FileOutputStream(fileName);
      fileOutputStream.write(m_keyData);
      fileOutputStream.close();
    }
    catch (final Exception e)
    {
      throw new InfraException(e, "failed saving key");
    }
  }

  /**
   * save the key to a file under the given path, creating the folders if needed.
   * @param path - the folder of the file to be saved.
   * @param fileNameIdentifier - the name of the file.
   * @throws PssInternalException
   */
  public void saveToFile (final String path, final String fileNameIdentifier)
    throws PssInternalException
  {
    try
    {
      // For example path "keys" and identifier "x_private" give "keys/x_private.rsa".
      final String fullName = new StringBuffer().append(path).append("/").append(fileNameIdentifier).append(RSA_FILE_EXTENSION).toString();
      // Parent folders are created first so the file stream does not fail on a missing folder.
      new EnhancedFile(fullName).createFoldersForFile();
      saveToFile(fullName);
    }
    catch (final Exception e)
    {
      throw new InfraException(e, "failed saving key");
    }
  }

  /**
   * get the name of the file containing the signature.
   * @param fileName - the name of the file.
   * @return String - the name of the file containing the signature.
   */
  protected String getSignatureFileName (final String fileName)
  {
    // For example "doc.txt" gives "doc.txt.sig"; sign writes this file and verify reads the same
    // name.
    return new StringBuffer().append(fileName).append(SIGNATURE_FILE_EXTENSION).toString();
  }
}
