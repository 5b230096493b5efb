/*
 * Checked exception for service failures, carrying only a message.
 */
package com.sydalia.javaperf.apl.plugin.lib.win32.service;

public class ServiceException extends Exception {
   
   private static final long serialVersionUID = 1L ;

   public ServiceException(String message) {
      super(message) ;
   }
}
