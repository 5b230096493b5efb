package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;

/**
 * this class represent a security command for generating RSA keys using the tomcrypt command line utility.
 * the command will generate the set of keys and save them on the file system and then return in case of successful creation of the keys.
 */
public class TomCryptCommandGenerateRsaKeys extends TomCryptCommand
{
  private String m_publicKeyFileName;
  private String m_privateKeyFileName;
  private int m_keySize;
  /**
   * Default true; setUseNice overwrites it from the registry or sets true again when reading
   * fails.
   */
  private boolean m_useNice = true;

private static final String RSA_KEY_SIZE = "/registry/products/infrastructure/security/settings/rsa/key-size";
private static final String RSA_COMMAND_USE_NICE = "/registry/products/infrastructure/security/settings/rsa/use-nice";
/**
 * Used when the registry value is missing or not one of RSA_KEY_OPTIONAL_SIZE.
 */
private static final int RSA_KEY_DEFAULT_SIZE = 256;
private static final int[] RSA_KEY_OPTIONAL_SIZE = { 128,256,384,512 };
  
  /**
   * c'tor
   * @param publicKeyFileName - the name of the keys file 
   * @param privateKeyFileName - the name of the keys file
   */
  public TomCryptCommandGenerateRsaKeys (final String publicKeyFileName, final String privateKeyFileName)
  {
    m_privateKeyFileName  = privateKeyFileName;
    m_publicKeyFileName   = publicKeyFileName;
    setKeySize();
    setUseNice();
  }

  // read the key size from the registry, falling back to the default when missing or not allowed
  private void setKeySize() {
        try
        {
          // Only 128, 256, 384 or 512 are kept; for example 1024 logs warning 1002051 and falls
          // back to 256.
          m_keySize = QuickRegistry.getValueInt(RSA_KEY_SIZE);
          for(int i=0;i<RSA_KEY_OPTIONAL_SIZE.length;i++) {
            if (RSA_KEY_OPTIONAL_SIZE[i] == m_keySize)
              return;
          }
          SecurityLogger.getLogger().warning("1002051","Invalid key size " + m_keySize,null); 
        }
        catch(PssInternalException e) {
          SecurityLogger.getLogger().warning("1002052",e); 
        }
        // Reached on both an invalid size and a registry failure.
        m_keySize = RSA_KEY_DEFAULT_SIZE;
  }

// read the use-nice flag from the registry, falling back to true when missing
private void setUseNice() {
    try {
            // A missing or unreadable value logs at fine level and leaves nice enabled.
            m_useNice = QuickRegistry.getValueBoolean(RSA_COMMAND_USE_NICE);
            return;
    } catch (PssInternalException e) {
        SecurityLogger.getLogger().fine("Unable to get use nice from registry.",e);
    }
    m_useNice = true;
}

  /**
   * generate the keys.
   * @return boolean - true if successfully generate files
   * @throws PssInternalException
   */
  public boolean generateKeys ()
    throws PssInternalException
  {
    // Success is judged by the files on disk after the run, not by any result of the tool.
    run();
    return keysWereCreated();
  }

  /**
   * check keys creations.
   * @return boolean - true the files are exist on the disk.
   */
  private boolean keysWereCreated ()
  {
    File privateKeyFile  = new File(m_privateKeyFileName);
    File publicKeyFile   = new File(m_publicKeyFileName);

    // Both files must exist; their contents are not checked.
    return (privateKeyFile.exists() && publicKeyFile.exists());
  }

  /**
   *  get the arguments for the command.
   * @return String - concatenate all arguments for the command.
   */
  protected String getArgs ()
  {
    // For example "-crypt rsa -action makekey -privfile a -publfile b -key-size 256".
    return new StringBuffer().append("-crypt rsa -action makekey -privfile ").append(m_privateKeyFileName).
      append(" -publfile ").append(m_publicKeyFileName).append(" -key-size ").append(m_keySize).toString();
  }

  /**
   * get the command line.
   * @return String - the command line.
   * @throws PssInternalException
   */
  protected String getCommandLine ()
    throws PssInternalException
  {
    LocalOsDetails osDetails  = new LocalOsDetails();
    String seperator          = osDetails.getPathSeparator();
    // Relative path ./infra/bin/psin_tomcrypt_test plus the platform binary extension, so it
    // resolves from the working folder.
    String command            = new StringBuffer().append(".").append(seperator).append("infra").append(
      seperator).append("bin").append(seperator).append("psin_tomcrypt_test").append(
      osDetails.getBinaryExtension()).toString();
    // nice lowers the scheduling priority of key generation; it is added only on Unix flavors and
    // only when enabled.
    if (osDetails.getOsFlavor() instanceof OsFlavorUnix && m_useNice) {
        command = "nice " + command;
    }
    return command;
  }
}
