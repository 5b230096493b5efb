package com.sydalia.shared.multiThreads.mts;

/**
 * The clock that the scheduler reads.
 */
public interface ClockService
{
   /**
    * @return the time, in milliseconds since the epoch
    */
   public long getTime();
}
