/*
 * Declares a single method that turns a JVMIDResolverContext into a JVMID string, failing with
 * APLException.
 */
package com.sydalia.javaperf.apl.plugin.jvmid;

import com.sydalia.javaperf.apl.plugin.APLException;

public interface JVMIDResolver {
	   public String resolveJVMID(JVMIDResolverContext context) throws APLException ;
	}
