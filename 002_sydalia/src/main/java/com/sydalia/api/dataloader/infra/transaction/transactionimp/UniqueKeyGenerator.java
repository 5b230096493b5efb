package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import java.util.HashMap;

/**
 * UniqueKeyGenerator assigns a unique hex # to an instance of an object
 *
 */
public class UniqueKeyGenerator
{
	// classSeq maps class full name to class object counter. The counter describe the number of times
	// the key generator has seen objects of that class. The counter is used as part of the unique sequence number 
	// stored in instanceSeq.
    private HashMap<String, Integer> classSeq=null;
    // instanceSeq keeps each instances's unique sequence number in hex, the hashID is used to keep 
	// track of distinct instances of the same class (i.e. to have a different sequence number for each instance).
    private HashMap<String, String> instanceSeq=null;

    public UniqueKeyGenerator()
    {
        classSeq=new HashMap<>();
        instanceSeq=new HashMap<>();
    }

    /**
     * Returns a unique sequence number for a given its object identifier
     * @param obj input object identifier
     * @return unique sequence number for a given its object identifier as an Object instance
     */
    
    public synchronized Object getKey(Object obj)
    {
        return getSeqByHash(obj);
    }

    /**
     * subscribe to the given instance so that it appears in the repository
     * @param obj input object to be subscribed 
     */
    public synchronized void subscribe(Object obj)
    {
        getSeqByHash(obj);
    }

    /**
     * Returns the sequence of an instance of a class.<br>  
     * This number is based on the running number of that instance in the same class.
     * @param obj instance of a class
     * @return the sequence of that instance of the class
     */
    private int getClassSeq(Object obj)
    {
        String theClass=obj.getClass().getName();
        if (classSeq.containsKey(theClass)==false)
        {
            // Numbers start at 1 for each class name. They only grow, and are never reused within
            // this generator.
            classSeq.put(theClass,new Integer(1));
            return 1;
        }
        else
        {
            int oldSeq=classSeq.get(theClass).intValue();
            int newSeq=oldSeq+1;
            classSeq.put(theClass,new Integer(newSeq));
            return newSeq;
        }
    }
    
    /**
     * Returns a sequence number which uniquely identifies that instance <i>obj</i> in that JVM.<br>
     * This number is part of the hash key.
     * The number may be recycled after that instance is Garbage collected.
     * @param obj instance to identify
     * @return Sequence number which uniquely identifies that instance <i>obj</i> in that JVM.
     */
    private synchronized Object getSeqByHash(Object obj)
    {
        // Identity hash codes can collide, and can be reused after an instance is
        // garbage-collected. In either case, distinct instances of one class share a key, and so
        // share a file name.
        Integer hashCode=new Integer(System.identityHashCode(obj));
        String key=obj.getClass().getName()+hashCode;
        if (instanceSeq.containsKey(key)==false)
        {
            int seq=getClassSeq(obj);
            // Stored in hex, so the 20th instance of a class gets "14" and the 26th gets "1a".
            instanceSeq.put(key,Integer.toHexString(seq));
        }
        return instanceSeq.get(key);
    }
}
