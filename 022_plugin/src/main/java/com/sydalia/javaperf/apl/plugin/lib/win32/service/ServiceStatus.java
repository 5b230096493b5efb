/*
 * Type-safe enumeration of seven service states, each a constant identified by its name. Equality
 * and hashing use the name. readResolve maps a deserialized copy back to the matching constant, so
 * identity comparisons still work after serialization. getValues returns the constants in
 * declaration order as an unmodifiable list.
 */
package com.sydalia.javaperf.apl.plugin.lib.win32.service;

import com.sydalia.javaperf.util.Utilities;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ServiceStatus implements Serializable {
   
   private static final long serialVersionUID = 1L ;
   
   public static final ServiceStatus STARTING = new ServiceStatus("STARTING") ;
   public static final ServiceStatus RUNNING  = new ServiceStatus("RUNNING") ;
   public static final ServiceStatus PAUSING  = new ServiceStatus("PAUSING") ;
   public static final ServiceStatus PAUSED   = new ServiceStatus("PAUSED") ;
   public static final ServiceStatus RESUMING = new ServiceStatus("RESUMING") ;
   public static final ServiceStatus STOPPING = new ServiceStatus("STOPPING") ;
   public static final ServiceStatus STOPPED  = new ServiceStatus("STOPPED") ;

   /**
    * Must follow the constants, because static fields initialize in order and an earlier list
    * would hold nulls.
    */
   private final static List values = Collections.unmodifiableList(
      Arrays.asList(new Object[] {
         STARTING,
         RUNNING, 
         PAUSING, 
         PAUSED,
         RESUMING,
         STOPPING,
         STOPPED
      })
   ) ;
   
   public static List getValues() {
      return values ;
   }

   public final String name ;

   private ServiceStatus(String name) {
      this.name = name ;
   }

   private Object readResolve() throws ObjectStreamException {
      // indexOf uses equals, so a copy with the same name finds its constant.
      int index = values.indexOf(this) ;
      if(index >= 0) {
         return values.get(index) ;
      }
      return this ;
   }

   public int hashCode() {
      return name.hashCode() ;
   }

   public boolean equals(Object that) {
      if (that instanceof ServiceStatus) {
         return equals((ServiceStatus) that) ;
      }
      // For any non-ServiceStatus object this is an identity check, which is false.
      return super.equals(that) ;
   }

   public boolean equals(ServiceStatus that) {
      if (that == this) {
         return true ;
      }
      if (that == null) {
         return false ;
      }
      return Utilities.equals(name, that.name) ;
   }

   public String toString() {
      return name ;
   }

}
