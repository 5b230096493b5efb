/*
 * Prints one line to standard output with the current time and the JVM's total and free heap in
 * kilobytes, either as a Runnable or from main.
 */
package com.sydalia.shared.util.memory;

import java.util.Date;

public class StatusReport implements Runnable {
    public static final String PREFIX = "Memory Status: time(";
    
    /**
     ***************************************************************************
     * execute the run method.
     ***************************************************************************
     */
    
    public static void main (String[] args) {
        
        new StatusReport ().run ();
    }
    
    /** 
     *******************************************************************************
     * Write the total and free memory.
     *******************************************************************************
     */
    
    public void run () {
        
        Runtime runtime = Runtime.getRuntime ();
        long now = System.currentTimeMillis ();
        // Integer division by 1024 truncates to whole kilobytes, e.g. 1,049,000 bytes prints as
        // 1024K; the time appears both as raw milliseconds and as a Date.
        System.out.println (PREFIX + now + ", " + new Date (now) + ") total(" + (runtime.totalMemory() / 1024) + "K) free(" + (runtime.freeMemory() / 1024) + "K)");
    }   
}
