/*
 * Checked exception that carries either a message or a wrapped cause; PWC throws it from main.
 */
package com.sydalia.javaperf.util;

public class PWCException extends Exception {

	private static final long serialVersionUID = -2317800638331255848L;

		public PWCException(String message) {
	        super(message);
	    }

	    public PWCException(Throwable t) {
	        super(t);
	    }

}
