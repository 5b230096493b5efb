/*
 * Base comparator that derives a readable name and a qualified name from its runtime class, and
 * uses the qualified name as its string form.
 */
package com.sydalia.javaperf.apl.plugin.lib.util;

import java.util.Comparator;

public abstract class AbstractComparator implements Comparator {

   private final String name ;
   private final String qualifiedName ;

   protected AbstractComparator() {
      this(null) ;
   }

   /**
    * Example: class a.b.Outer$Inner with name byDate has simple name Outer.Inner, last dot at 5,
    * so the qualified name is Outer.byDate; with a null name both become Outer.Inner.
    */
   protected AbstractComparator(String name) {
      String className = getClass().getName() ;
      className = className.substring(className.lastIndexOf(".") + 1) ;
      className = className.replace('$', '.') ;
      className = className.replace('+', '.') ;
      String qualifiedName ;
      if (name == null) {
         qualifiedName = name = className ;
      }
      else {
         int indexOfDot   = className.lastIndexOf(".") ;
         // A top-level class just gets ".name" appended to its simple name.
         if(indexOfDot < 0) {
            qualifiedName = className.concat(".").concat(name) ;
         }
         else {
            qualifiedName = className.substring(0, indexOfDot + 1).concat(name) ;
         }
      }
      this.name = name ;
      this.qualifiedName = qualifiedName ;
   }

   public String getName() {
      return name ;
   }

   public String getQualifiedName() {
      return qualifiedName ;
   }
   
   public String toString() {
      return getQualifiedName() ;
   }
}
