/*
 * Marks a PersistenceException whose cause was an I/O failure, wrapping that cause.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

public class PersistenceIOException extends PersistenceException {
   
   private static final long serialVersionUID = 1L ;

   public PersistenceIOException(Throwable cause) {
      super(cause) ;
   }
}
