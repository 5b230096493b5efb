/*
 * Runs an endless loop on its own thread, started by ThinScheduledSender, that waits for each
 * 30-second boundary plus the grace time and then asks the sender to send its collected tables.
 * Any exception that escapes doWork is logged once and ends the loop.
 */
package com.sydalia.infra.thin.core.client.schedule;

import com.sydalia.shared.util.time.EnhancedTime;

import java.util.TimerTask;

public class SchedulerTimer extends TimerTask
 {
   private ThinScheduledSender m_sender;
   private long m_graceTimeMilliseconds;
   
   public SchedulerTimer(ThinScheduledSender sender,long graceTimeMilliseconds)
    {
      m_sender=sender;
      m_graceTimeMilliseconds = graceTimeMilliseconds;
    }
   
   public void run()
    {
      try 
       {
         doWork();         
       }
      catch (Exception e)
       {
         m_sender.getLogger().warn(e,"scheduler failed");
       }         
    }
   
   public void doWork()
    {
      while (true)
       {
         // wake up at the start of the next 30 second slice, plus the grace time
         long nextSlice = (new EnhancedTime()).getSliceTime(30000L) + 30000L + m_graceTimeMilliseconds;
         // The sender sleeps the grace time again inside sendData, so with a grace of 2000 ms the
         // send starts about 4 seconds after the boundary.
         EnhancedTime.sleepUntil(false,nextSlice);
         m_sender.getLogger().fine("sending data from scheduler");
         m_sender.sendData();
       }
    }
 }
