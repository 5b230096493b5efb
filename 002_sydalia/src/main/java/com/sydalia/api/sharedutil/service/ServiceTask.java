/*
 * Contract for a service task: configured through init, executed as a Runnable, and stopped
 * through shutdown.
 */
package com.sydalia.api.sharedutil.service;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

public abstract interface ServiceTask extends Runnable, Configurable
{
  public abstract void shutdown() throws Exception;
  
  public abstract void run();

  public abstract void init(Conf paramConf) throws Exception;

}
