package com.sydalia.javaperf.ixp;

import com.sydalia.javaperf.ixp.service.BaselineValues;
import com.sydalia.javaperf.ixp.service.Method;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class provides a hash table for the agent side to quickly save/retrieve information.
 */
public class IxpStaticServices {

   /**
    * Stays zero when no match is found.
    */
   public static final int NOT_FOUND_IN_HASH = 0;

   Trace trace = Trace.getInstance( IxpStaticServices.class );

   /**
    * In seconds, not milliseconds; zero means no update has been recorded since the last reset.
    */
   private long baselinesUpdatedTimestamp = 0;

   private HashMap baselineHash = new HashMap();

   private HashMap instrumentationTypes = new HashMap();

   private HashMap methodHash = new HashMap();

   /**
    * Private constructor
    */
   private IxpStaticServices() {

   }

   /**
    * Returns the single instance of IxpStaticServices.
    * 
    * @return single instance of the IXP Static Services
    */
   public static IxpStaticServices getInstance() {
      // The holder class is initialised on first call only, which gives lazy creation without
      // explicit locking.
      return StaticInstanceHelper.theInstance;
   }

   /**
    * Returns the stored BaselineData values for a given method in a given jvm on a given host.
    * 
    * @param method the IXP Service Method information
    * @param callerId the unique callerId tied to the IXP Service's Method if the method is the
    *           calleeSide
    * @return the baseline values
    */
   public BaselineValues getBaselineValuesFromHash( Method method, String callerId ) {
      BaselineValues baseline = null;

      if ( method != null ) {
         // Each host.jvmid pair has its own map, so one lock covers just that pair's baselines.
         HashMap baselineHash = getBaselineHash( method.getHost(), method.getJvmid() );

         synchronized ( baselineHash ) {
            if ( callerId == null ) {
               baseline = (BaselineValues) baselineHash.get( method.getUniqueId() );
            } else {
               // Callee-side entries are keyed by the unique id with the callerId appended, so one
               // method can hold a separate baseline for each caller.
               baseline = (BaselineValues) baselineHash.get( method.getUniqueId() + callerId );
            }
         }
      }
      return baseline;
   }

   /**
    * Sets the baseline values for the given method in a given jvm on a given host.
    * 
    * @param method the IXP Service Method information
    * @param callerId the unique callerId tied to the IXP Service's Method if the method is the
    *           calleeSide
    * @param data the baseline values to store in the hash
    */
   public void setBaselineValuesInHash( Method method, String callerId, BaselineValues data ) {
      // Null data is ignored rather than stored, so get cannot tell "never set" from "set to
      // null".
      if ( method != null && data != null ) {
         HashMap baselineHash = getBaselineHash( method.getHost(), method.getJvmid() );

         synchronized ( baselineHash ) {
            if ( callerId == null ) {
               baselineHash.put( method.getUniqueId(), data );
            } else {
               baselineHash.put( method.getUniqueId() + callerId, data );
            }
         }
      }
   }

   /**
    * Returns the last time in seconds that the baselines were updated for all HOSTS and JVMIDs.
    * 
    * @return the last time in seconds that the baselines were updated
    */
   public long getBaselinesUpdatedTime() {
      return baselinesUpdatedTimestamp;
   }

   /**
    * Returns the list of Known Instrumentation Types (CALLER or CALEE) associated with the given
    * host and jvmid
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @return the list of known instrumentation types
    */
   public List getKnownInstumentationTypes( String host, String jvmid ) {
      HashSet types = getInstrumentationTypes( host, jvmid );

      // The set is copied to a new list, so changes made by the caller do not reach the stored
      // set. The copy is taken without holding the set's lock.
      return new ArrayList( types );
   }

   /**
    * Retrieves the IXP Methods from the hash for a given method, host and jvmid
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @param className the fully qualified class name for the method
    * @param methodName the method name
    * @param methodSignature the method signature
    * @return the method
    */
   public Method getMethodFromHash( String host, String jvmid, String className, String methodName,
            String methodSignature ) {
      // Any null or empty part yields null before the per-host map is created.
      if ( isNullOrEmpty( host ) || isNullOrEmpty( jvmid ) || isNullOrEmpty( className )
               || isNullOrEmpty( methodName ) || isNullOrEmpty( methodSignature ) ) {
         return null;
      }

      // The methodHash is keyed off a "calculatedUniqueId" that will be consistent.
      Method returnVal;
      HashMap hash = getMethodHash( host, jvmid );
      synchronized ( hash ) {
         // The key must be built the same way as Method.getUniqueId(), or lookups after
         // setMethodInHash will miss.
         returnVal = (Method) hash.get( Method.calculateUniqueId( className, methodName, methodSignature ) );
      }
      return returnVal;
   }

   /**
    * Retrieves the IXP Method from the hash for a given methodUniqueId, host and jvmid
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @param methodUniqueId method unique id
    * @return the method found, null if not found
    */
   public Method getMethodFromHash( String host, String jvmid, String methodUniqueId ) {
      // Unlike the other overload, host and jvmid are not checked; null values become the text
      // "null" in the key.
      if ( isNullOrEmpty( methodUniqueId ) ) {
         return null;
      }

      // The methodHash is keyed off a "calculatedUniqueId" that will be consistent.
      Method returnVal;
      HashMap hash = getMethodHash( host, jvmid );
      synchronized ( hash ) {
         returnVal = (Method) hash.get( methodUniqueId );
      }
      return returnVal;
   }

   /**
    * Sets the method in the hash.
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @param method the IXP Method
    */
   public void setMethodInHash( String host, String jvmid, Method method ) {
      // A method lacking a class, method name or signature is silently dropped.
      if ( method == null || isNullOrEmpty( method.getClassName() ) || isNullOrEmpty( method.getMethodName() )
               || isNullOrEmpty( method.getSignature() ) ) {
         return;
      }

      HashMap hash = getMethodHash( host, jvmid );
      synchronized ( hash ) {
         hash.put( method.getUniqueId(), method );
      }
   }

   /**
    * Retrieves all methods from the method hash.
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @return the list of Methods (IXP)
    */
   public List getMethods( String host, String jvmid ) {

      HashMap hash = getMethodHash( host, jvmid );
      ArrayList returnVal;
      synchronized ( hash ) {
         // Copying inside the lock lets callers iterate over the result while other threads change
         // the map.
         returnVal = new ArrayList( hash.values() );
      }
      return returnVal;
   }

   /**
    * Adds the instrumentation type (CALLER or CALLEE) to the list of existing ones.
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @param type the instrumentation type (CALLER or CALLEE)
    */
   public void addToKnownInstrumentationTypes( String host, String jvmid, String type ) {
      if ( isNullOrEmpty( type ) )
         return;

      HashSet instrumentationTypes = getInstrumentationTypes( host, jvmid );
      synchronized ( instrumentationTypes ) {
         instrumentationTypes.add( type );
      }
   }

   /**
    * Clears the baseline values stored in the hash for the given host and jvmid and resets the
    * baselines updated timestamp.
    * 
    * @param host the hostname
    * @param jvmId the jvmid
    */
   public void resetBaselineValues( String host, String jvmId ) {
      HashMap baselineHash = getBaselineHash( host, jvmId );
      synchronized ( baselineHash ) {
         baselineHash.clear();
      }
      // The timestamp is shared by every host and jvmid, so resetting one pair zeroes the update
      // time for all.
      baselinesUpdatedTimestamp = 0;
   }

   /**
    * Clears all of the Methods stored for the given host, jvmid.
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    */
   public void resetMethodHash( String host, String jvmid ) {
      HashMap hash = getMethodHash( host, jvmid );
      synchronized ( hash ) {
         hash.clear();
      }
   }

   /**
    * Updates the baseline updated timestamp in seconds.
    */
   public void updateBaselinesUpdatedTime() {
      // Milliseconds divided by 1000, e.g. 1700000000123 becomes 1700000000.
      this.baselinesUpdatedTimestamp = I3CommonTime.getTime() / 1000;
   }

   /**
    * Get the "baseline" hash table for the given host and jvmid. The outer hash is keyed by
    * host.jvmid and contains a map of baselines.
    */
   private HashMap getBaselineHash( String host, String jvmid ) {
      // Key example: host "h1" and jvmid "7" give "h1.7"; a dot inside either part can make two
      // pairs share a key.
      final String specifickey = host + "." + jvmid;
      HashMap specificBaselineHash;
      // The outer map is created with the instance, so this check does not find it null.
      if ( baselineHash == null ) {
         baselineHash = new HashMap();
      }

      /*
       * Ensure that all of the methods for the specific host/jvmid are "in synch", either add or
       * retrieve here.
       */
      synchronized ( baselineHash ) {
         // Checking and inserting under one lock makes concurrent callers for the same key get the
         // same inner map.
         if ( !baselineHash.containsKey( specifickey ) ) {
            specificBaselineHash = new HashMap();
            baselineHash.put( specifickey, specificBaselineHash );
         } else {
            specificBaselineHash = (HashMap) baselineHash.get( specifickey );
         }
      }
      return specificBaselineHash;
   }

   /**
    * Retrieves the existing Known Instrumentation Types or creates an empty set of them.
    * 
    * @param host the hostname
    * @param jvmid the jvmid
    * @return the list of instrumentation types
    */
   private HashSet getInstrumentationTypes( String host, String jvmid ) {
      final String specifickey = host + "." + jvmid;
      HashSet specificInstrumentationTypes;
      if ( instrumentationTypes == null ) {
         instrumentationTypes = new HashMap();
      }

      /*
       * Ensure that all of the methods for the specific host/jvmid are "in synch", either add or
       * retrieve here.
       */
      synchronized ( instrumentationTypes ) {
         if ( !instrumentationTypes.containsKey( specifickey ) ) {
            specificInstrumentationTypes = new HashSet();
            instrumentationTypes.put( specifickey, specificInstrumentationTypes );
         } else {
            specificInstrumentationTypes = (HashSet) instrumentationTypes.get( specifickey );
         }
      }
      return specificInstrumentationTypes;
   }

   /**
    * Get the methods hash table for the given host and jvmid. The outer hash is keyed by
    * host.jvmid and contains a map of methods.
    */
   private HashMap getMethodHash( String host, String jvmid ) {
      final String specifickey = host + "." + jvmid;
      HashMap specificMethodHash;
      if ( methodHash == null ) {
         methodHash = new HashMap();
      }

      /*
       * Ensure that all of the methods for the specific host/jvmid are "in synch", either add or
       * retrieve here.
       */
      synchronized ( methodHash ) {
         if ( !methodHash.containsKey( specifickey ) ) {
            specificMethodHash = new HashMap();
            methodHash.put( specifickey, specificMethodHash );
         } else {
            specificMethodHash = (HashMap) methodHash.get( specifickey );
         }
      }
      return specificMethodHash;

   }

   private boolean isNullOrEmpty( String stringValue ) {
      // A length of zero counts as empty; a string of only whitespace does not.
      return ( stringValue == null || stringValue.length() <= 0 );
   }

   private static class StaticInstanceHelper {
      static IxpStaticServices theInstance = new IxpStaticServices();
   }
}
