package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.pool.RsaKeysPool;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandGenerateRsaKeys;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.util.Random;

/**
 * this class represents a pair of keys, Private and Public.
 */
public class RsaKeysPair
{
  private RsaPrivateKey m_privateKey;
  private RsaPublicKey  m_publiceKey;
 
  /**
   * c'tor taking the keys from the keys pool
   * @throws PssInternalException
   */
  public RsaKeysPair()
    throws PssInternalException
  {
    // Reuses the key objects of the pair taken from the pool; the pool decides which pair is
    // handed out.
    RsaKeysPair rsaKeysPair = RsaKeysPool.getInstance().getKeys();
    m_privateKey = rsaKeysPair.getPrivateKey();
    m_publiceKey = rsaKeysPair.getPublicKey();
  }

  /**
   * c'tor reading the keys from file
   * @param privateKey 
   * @param publicKey
   * @throws PssInternalException
   */
  public RsaKeysPair (final File privateKey, final File publicKey)
    throws PssInternalException
  {
    m_privateKey = new RsaPrivateKey(privateKey);
    m_publiceKey = new RsaPublicKey(publicKey);
  }

  /**
   * save keys to files.
   * @param path - the path of the files to be saved
   * @param fileNameIdentifier - the name of the files
   * @throws PssInternalException
   */
  public void saveToFiles (final String path, final String fileNameIdentifier)
    throws PssInternalException
  {
    // Private key first, then public; the names become identifier_private.rsa and
    // identifier_public.rsa under path.
    m_privateKey.saveToFile(path, fileNameIdentifier);
    m_publiceKey.saveToFile(path, fileNameIdentifier);
  }

  /**
   * method for getting the private key
   * @return RsaPrivateKey
   */
  public RsaPrivateKey getPrivateKey ()
  {
    return m_privateKey;
  }

  /**
   * method for getting the public key
   * @return RsaPublicKey
   */
  public RsaPublicKey getPublicKey ()
  {
    return m_publiceKey;
  }

  /**
   * generate a pair of keys into the pool folder.
   * @return boolean - true if successfully generate files
   * @throws PssInternalException
   */
  public static boolean generateKeys()
    throws PssInternalException
  {
    // Stamp is milliseconds plus a random long, so two calls in the same millisecond still differ.
    final String timeStamp = Long.toString(System.currentTimeMillis());
    final long   random    = new Random().nextLong();    
    // The random part may be negative, e.g. "123_-45", which still ends in the suffixes the pool
    // filter accepts.
    final String fileStamp = new StringBuffer().append(timeStamp).append("_").append(random).toString();
    final String privateKeyFullName = new StringBuffer().append("products/i3fp/security/rsa/pool/")
                                                        .append(fileStamp)
                                                        .append("_pool_private_key.rsa")
                                                        .toString();
    final String publicKeyFullName = new StringBuffer().append("products/i3fp/security/rsa/pool/")
                                                       .append(fileStamp)
                                                       .append("_pool_public_key.rsa")
                                                       .toString();
    // Note the argument order: public file name first, then private.
    return generateKeys(publicKeyFullName, privateKeyFullName);
  }

  /**
   * generate the keys into the given files.
   * @param publicKeyFileName - the name of the keys file 
   * @param privateKeyFileName - the name of the keys file
   * @return boolean - true if successfully generate files
   * @throws PssInternalException
   */
  public static boolean generateKeys(final String publicKeyFileName, final String privateKeyFileName)
    throws PssInternalException
  {
    final TomCryptCommandGenerateRsaKeys generateKeysCommand = new TomCryptCommandGenerateRsaKeys(publicKeyFileName, privateKeyFileName);
    // True only if both files exist after the command runs.
    return generateKeysCommand.generateKeys();
  }
}
