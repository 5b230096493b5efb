/*
 * Tallies sampling hits per class and method, plus a total of all samples, including those that
 * found nothing countable. A sampling pass fills a fresh instance through countMethod and
 * countSkippedMethod, and the accumulated instance absorbs it through addSample. Count cells are
 * int[1] arrays so they can be raised in place inside the maps.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Contains the data that was sampled about currently active methods 
 * 
 */

public class SampledMethodsData {

    /**
     * Contains methods count by first dimension is class name 
     * 
     * map of map of count
     *      map1: key class name, value map2
     *          map2: key method name, value int[1] as count
     */
    private Map sampledMethodsCount = new HashMap();
    /**
     * Counted plus skipped samples, so it can exceed the sum of the method cells; e.g. 3 hits and
     * 2 skips give 5.
     */
    private int samplesCount = 0;
    
    /**
     * Adds the given sample into this object
     */
    public void addSample(SampledMethodsData other) {
        samplesCount += other.samplesCount;
        
        for (Iterator otherClassesItr = other.sampledMethodsCount.entrySet().iterator(); 
        	otherClassesItr.hasNext();) {
            Entry entry = (Entry)otherClassesItr.next();
            String curClassName = (String)entry.getKey();
            Map otherClassMethodsCounts = (Map)entry.getValue();
            
            Map thisClassMethodsCount = (Map)sampledMethodsCount.get(curClassName);
            if (thisClassMethodsCount == null) {
                // A class new to this object takes over the other object's inner map itself, not a
                // copy, so both objects share it afterwards.
                sampledMethodsCount.put(curClassName, otherClassMethodsCounts);
            } else {
                for (Iterator otherMethodsItr = otherClassMethodsCounts.entrySet().iterator(); otherMethodsItr.hasNext();) {
                    Entry curMethodData = (Entry)otherMethodsItr.next();
                    
                    int[] thisMethodCount = (int[])thisClassMethodsCount.get(curMethodData.getKey());
                    if (thisMethodCount == null) {
                        // A new method likewise takes over the other object's count array, which
                        // both objects then share.
                        thisClassMethodsCount.put(curMethodData.getKey(), curMethodData.getValue());
                    } else {
                        // Sums in place; e.g. a cell of 4 merged with an incoming 3 becomes 7.
                        thisMethodCount[0] += ((int[])curMethodData.getValue())[0];
                    }
                }
            }
        }
    }

    /**
     * Records a sample that counted no method: only the total grows.
     */
    public void countSkippedMethod() {
    	samplesCount++;
    }
    
    public void countMethod(StackTraceElement stackTraceElm) {
        countMethod(stackTraceElm.getClassName(), stackTraceElm.getMethodName());
    }
    
    /**
     * Creates the class map and a zero cell on first sight, then raises the cell and the total
     * together; e.g. two calls for the same pair leave the cell at 2 and the total at 2.
     */
    public void countMethod(String className, String MethodName) {
        Map classCounts = (Map)sampledMethodsCount.get(className);
        if (classCounts == null) {
            classCounts = new HashMap();
            sampledMethodsCount.put(className, classCounts);
        }
        
        int[] counted = (int[])classCounts.get(MethodName);
        if (counted == null) {
            counted = new int[]{0};
            classCounts.put(MethodName, counted);
        }
        counted[0]++;
        samplesCount++;
    }
    
    public int getTotalSamplesCount() {
        return samplesCount;
    }
    public Map getSampledMethodsCount() {
        return sampledMethodsCount;
    }
}
