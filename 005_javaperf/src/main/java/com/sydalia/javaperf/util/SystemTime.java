/*
 * Feeds I3CommonTime the local clock from System.currentTimeMillis, passes a given server time
 * through unchanged, and reports zero offsets.
 */
package com.sydalia.javaperf.util;

public class SystemTime
  extends I3CommonTime
{
  protected long getTime0(long serverGMT)
  {
    return serverGMT;
  }
  
  protected long getTime0()
  {
    return System.currentTimeMillis();
  }
  
  protected int getOffsetSeconds0()
  {
    return 0;
  }
  
  protected long getOffsetMilliseconds0()
  {
    return 0L;
  }
}
