/*
 * Runs one JVM garbage-collection request when executed, so it can be handed to any thread or
 * scheduler that expects a Runnable.
 */
package com.sydalia.shared.util.memory;

public class GcRunner implements Runnable {
   
    
   /** 
    *******************************************************************************
    * Runs garbage collection.
    *******************************************************************************
    */
   
   public void run () {
       
       System.gc();
   }

   }
