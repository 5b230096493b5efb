/*
 * Checker handed to server classes: writes still pass through, but closing is ignored, so the
 * owner closes the stream.
 */
package com.sydalia.infra.communication.core.server;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamCheckerNoClose extends OutputStreamChecker {

	 public OutputStreamCheckerNoClose(OutputStream toCheck, boolean headerAdd) {
		
		super(toCheck, headerAdd);
		
	}
	
	 public void close () throws java.io.IOException {
		
		 // no close
	}
	 
	 public void flush() throws java.io.IOException {
		 super.flush();
	 }
	 
	 public void write(byte[] b, int off, int len) throws java.io.IOException {
		  super.write(b,off,len);
	 }

	 
	 public void write(byte[] b) throws java.io.IOException {
		  super.write(b);
	 }
	
	 public void write(int i) throws java.io.IOException {
		  super.write(i);
	 }

}
