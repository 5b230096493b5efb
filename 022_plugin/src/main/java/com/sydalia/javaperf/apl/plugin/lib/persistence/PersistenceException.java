/*
 * Carries a cause under this package's name while staying catchable as the library's
 * PersistenceException.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

/**
 * This package's name of com.sydalia.javaperf.lib.xml.persistence.PersistenceException.
 */
public class PersistenceException extends com.sydalia.javaperf.lib.xml.persistence.PersistenceException {

   private static final long serialVersionUID = 1L;

   public PersistenceException(Throwable cause) {
      super(cause);
   }

}
