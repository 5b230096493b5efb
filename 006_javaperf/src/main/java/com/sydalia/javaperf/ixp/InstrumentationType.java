package com.sydalia.javaperf.ixp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An Enum-like object representing the path of computation for the instrumented method. This is a 
 * pattern that some have referred to as an Enum-like object, "typesafe enums", "enum pattern". 
 * There are other techniques for accomplishing a similar result.
 * 
 * Two instances are considered equal when their index values are equal.
 */
public final class InstrumentationType implements Serializable, Comparable {

   private static final long serialVersionUID = 1L;

   /** A Caller-side baseline */
   public static final InstrumentationType CALLER = new InstrumentationType( "CALLER", "CALLER-SIDE", 1 );

   /** A Callee-side baseline */
   public static final InstrumentationType CALLEE = new InstrumentationType( "CALLEE", "CALLEE-SIDE", 2 );

   /**
    * The list order is the position findByIndex reads, so CALLER sits at 0 and CALLEE at 1; these
    * positions differ from the index fields 1 and 2.
    */
   private static final List values = Collections.unmodifiableList( Arrays.asList( new Object[] { CALLER,
            CALLEE } ) );

   /** The unique identifer for instrumentation type. */
   public final String id;

   /** The public human-friendly name */
   public final String name;

   /**
    * The unique index of this instrumentation type, used for ordering, equality and hashing.
    */
   public final int index;

   private InstrumentationType( String id, String name, int index ) {
      this.id = id;
      this.name = name;
      this.index = index;
   }

   /**
    * Return a complete list of the values available (enumerated) within this class
    * 
    * @return an immutable <tt>List</tt> with InstrumentationType objects
    */
   public static List getValues() {
      return values;
   }

   /**
    * Return the specific InstrumentationType object at the given position in the list of values.
    * 
    * @param index position within list of values
    * @return the InstrumentationType object at the given position or <code>null</code> if index is
    *         invalid.
    */
   public static InstrumentationType findByIndex( int index ) {
      // Goes by position in the values list, not by the index field: findByIndex(1) returns
      // CALLEE, and findByIndex(2) returns null.
      return ( index < 0 || index >= values.size() ) ? null : (InstrumentationType) values.get( index );
   }

   /**
    * Return the specific InstrumentationType object based upon the name of the object.
    * 
    * @param name the name (case senstive) of the InstumentationType
    * @return the InstrumentationType object with the given name or <code>null</code> if name not
    *         found.
    */
   public static InstrumentationType findByName( String name ) {
      for ( Iterator iter = values.iterator(); iter.hasNext(); ) {
         InstrumentationType object = (InstrumentationType) iter.next();
         // Matches the human-friendly name, such as "CALLER-SIDE", not the id "CALLER"; a null
         // name never matches.
         if ( object != null && object.name.equals( name ) ) {
            return object;
         }
      }
      return null;
   }

   public int compareTo( Object that ) {
      if ( that == this ) {
         return 0;
      }
      if ( that == null ) {
         return 1;
      }
      if ( that instanceof InstrumentationType ) {
         // Subtraction cannot overflow here because the only index values are 1 and 2.
         return this.index - ( (InstrumentationType) that ).index;
      } else {
         // Objects of other classes are ordered by class name, so mixed lists can still be sorted.
         return this.getClass().getName().compareTo( that.getClass().getName() );
      }
   }

   public boolean equals( Object that ) {
      if ( that instanceof InstrumentationType ) {
         return equals( (InstrumentationType) that );
      } else {
         // For anything other than an InstrumentationType this falls back to identity, which is
         // false for any object other than this one.
         return super.equals( that );
      }
   }

   public boolean equals( InstrumentationType that ) {
      if ( that == this ) {
         return true;
      } else if ( that == null ) {
         return false;
      }

      return this.index == that.index;
   }

   public int hashCode() {
      // Equal instances share an index, so using the index as the hash keeps hashCode consistent
      // with equals.
      return index;
   }

   public String toString() {
      return this.name;
   }

}
