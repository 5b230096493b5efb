package com.sydalia.javaperf.lib.xml.persistence;

/**
 * A persistent object could not be read or written. Unchecked, so getters that reload their file
 * need not declare it.
 */
public class PersistenceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public PersistenceException(Throwable cause) {
      // The message is the cause's toString; a null cause gives the message "null".
      super(String.valueOf(cause), cause);
   }

}
