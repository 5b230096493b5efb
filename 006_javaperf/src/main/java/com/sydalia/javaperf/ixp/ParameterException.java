package com.sydalia.javaperf.ixp;

/**
 * Thrown when a filter is given a parameter outside the range it accepts.
 */
public class ParameterException extends Exception
{
   /**
    * Carries only a message; no cause is kept.
    */
   public ParameterException( String message ) {
      super( message );
   }
}
