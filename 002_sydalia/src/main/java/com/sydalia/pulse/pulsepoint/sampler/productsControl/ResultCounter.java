package com.sydalia.pulse.pulsepoint.sampler.productsControl;

/**
 * Counts the failed sampling results of a product in a row: a success or a reset clears the
 * count, and the product is suspect once the count reaches the number of fails allowed.
 */
public class ResultCounter
{
  private int maxFailsAllowed;

  private int fails = 0;

  public ResultCounter(int maxFailsAllowedParam)
  {
    maxFailsAllowed = maxFailsAllowedParam;
  }

  public synchronized void sampleResult(boolean result)
  {
    // Any success clears the count: with maxFailsAllowed 3, fail, fail, success, fail leaves the
    // count at 1, not suspect.
    fails = result ? 0 : fails + 1;
  }

  public synchronized boolean isSuspect()
  {
    // A maxFailsAllowed of zero or less makes the product suspect even before any fail.
    return fails >= maxFailsAllowed;
  }

  public synchronized void reset()
  {
    fails = 0;
  }

  public int getMaxFailsAllowed()
  {
    return maxFailsAllowed;
  }
}
