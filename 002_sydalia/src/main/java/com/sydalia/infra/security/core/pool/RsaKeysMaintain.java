package com.sydalia.infra.security.core.pool;

import com.sydalia.infra.security.SecurityLogger;

/**
 * this class update the rsa keys pool.
 */
public class RsaKeysMaintain implements Runnable
{
  

  /**
   * constructor
   */
  public RsaKeysMaintain ()
  {
  }

  /**
   * update the keys pool in background
   */
  public void run()
  {
    // Any failure is logged as a warning and stops here, so the background thread ends quietly
    // instead of throwing.
    try
    {
      RsaKeysPool.getInstance().updatePool();
    }
    catch (Exception e)
    {
      SecurityLogger.getLogger().warning("1002041", "Unable to create rsa keys", null);
    }
      
  }
}
