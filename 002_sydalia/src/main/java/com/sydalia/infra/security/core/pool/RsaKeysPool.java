package com.sydalia.infra.security.core.pool;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.security.core.rsa.RsaKeysPair;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.util.LinkedList;

/**
 * RSA key pairs made ahead of time, as files in products/i3fp/security/rsa/pool, since making a
 * pair takes long. Each pair is handed out once; the pool is then filled again in the background
 * up to its size in the registry.
 */
public class RsaKeysPool
{
  public static final String FOLDER = "products/i3fp/security/rsa/pool";
  private static final String PRIVATE_SUFFIX = "_pool_private_key.rsa";
  private static final String PUBLIC_SUFFIX = "_pool_public_key.rsa";
  private static final String POOL_SIZE = "/registry/products/infrastructure/security/settings/rsa/pool-size";

  /**
   * One pool per JVM; every hand-out goes through its lock.
   */
  private static RsaKeysPool m_instance = null;

  public static synchronized RsaKeysPool getInstance ()
  {
    if (m_instance == null)
      m_instance = new RsaKeysPool();
    return m_instance;
  }

  /**
   * @return the complete pairs in the pool folder
   */
  private synchronized LinkedList<PoolKeysPairFiles> getPairs ()
    throws PssInternalException
  {
    LinkedList<PoolKeysPairFiles> pairs = new LinkedList<PoolKeysPairFiles>();
    File[] files = new File(FOLDER).listFiles(new RsaKeysPoolFileNameFilter());
    // A missing pool folder gives no pairs rather than an error.
    if (files == null)
      return pairs;
    for (File file : files)
    {
      // Pairs are found through their private file; one without its public file is skipped, being
      // half written or half deleted.
      if (!file.getName().endsWith(PRIVATE_SUFFIX))
        continue;
      // The stamp is the name before the suffix: "S_pool_private_key.rsa" gives "S", whose public
      // file is "S_pool_public_key.rsa".
      String stamp = file.getName().substring(0, file.getName().length() - PRIVATE_SUFFIX.length());
      File publicFile = new File(FOLDER, stamp + PUBLIC_SUFFIX);
      if (publicFile.exists())
        pairs.add(new PoolKeysPairFiles(new RsaKeysPair(file, publicFile), file, publicFile));
    }
    return pairs;
  }

  /**
   * Hands out a pair of the pool, made now when the pool is empty, and starts filling the pool again.
   */
  public synchronized RsaKeysPair getKeys ()
    throws PssInternalException
  {
    LinkedList<PoolKeysPairFiles> pairs = getPairs();
    if (pairs.isEmpty())
    {
      // An empty pool makes a pair now, so the caller waits for it rather than failing.
      if (!RsaKeysPair.generateKeys())
        throw new InfraException(null, "cannot generate rsa keys");
      pairs = getPairs();
      if (pairs.isEmpty())
        throw new InfraException(null, "no rsa keys in " + FOLDER);
    }
    // listFiles has no set order, so any complete pair may be the one handed out.
    PoolKeysPairFiles pair = pairs.getFirst();
    // The files go before the pair is returned, under the lock, so no other caller gets the same
    // pair.
    pair.deleteFiles();
    // Each hand-out starts its own refill thread; as a daemon it never keeps the JVM alive.
    Thread maintain = new Thread(new RsaKeysMaintain(), "rsa keys pool");
    maintain.setDaemon(true);
    maintain.start();
    return pair.getKeysPair();
  }

  /**
   * Makes pairs until the pool holds as many as the registry asks for.
   */
  public void updatePool ()
    throws PssInternalException
  {
    int size = QuickRegistry.getValueInt(POOL_SIZE);
    new File(FOLDER).mkdirs();
    // Refills up to the registry size; pairs handed out meanwhile are made up on the next round.
    while (getPairs().size() < size)
    {
      if (!RsaKeysPair.generateKeys())
      {
        SecurityLogger.getLogger().fine("rsa keys generation failed");
        // A failed generation stops the refill rather than trying again forever.
        return;
      }
    }
  }
}
