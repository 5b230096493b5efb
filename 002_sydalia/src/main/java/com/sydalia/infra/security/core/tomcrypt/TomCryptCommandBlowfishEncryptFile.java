package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * encrypt a file using blowfish
 */
public class TomCryptCommandBlowfishEncryptFile extends TomCryptCommand
{
  private String m_fileName;
  private String m_targetFileName;
  private String m_key;
  private String m_args;

  /**
   * c'tor for tomcrypt blowfish encryption
   * @param privateFileName
   * @param targetFileName
   * @param key
   */
  public TomCryptCommandBlowfishEncryptFile (final String privateFileName, final String targetFileName, final String key)
  {
    m_fileName        = privateFileName;
    m_targetFileName  = targetFileName;
    m_key             = key;
  }

  /**
   * encrypt
   * @throws PssInternalException
   */
  public void encrypt ()
    throws PssInternalException
  {
    // Arguments must be built before run, which reads them through getArgs.
    setArgs();
    run();
  }

  /**
   * set the arguments.
   */
  private void setArgs ()
  {
    // Only the key is quoted, so it reaches the tool as one argument even with spaces; file names
    // are added as given.
    m_args = new StringBuffer()
      .append("-action blowfish-encrypt-rsa-file -privfile ")
      .append(m_fileName)
      .append(" -key \"")
      .append(m_key)
      .append("\" -cipher ")
      .append(m_targetFileName).toString();    
  }

  /**
   * get the arguments.
   * @return String - concatenate all arguments for the command.
   */
  protected String getArgs ()
  {
    return m_args;
  }
}
