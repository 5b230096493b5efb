package com.sydalia.javaperf.apl.plugin.jvmid;

import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;

/**
 * Gives a JVMID resolver the Java tunnel and rule context it works from.
 */
public interface JVMIDResolverContext {

	/** 
	 * Get the JAVA tunnel that is associated with this JVMID resolver context.
     * 
     * @return a JAVA tunnel
	 */
	public Java getJava() ;
	
	/** 
	 * Get the rule context that is associated with this JVMID resolver context.
     * 
     * @return a rule context
	 */
	public RuleContext getRuleContext() ;
	
}
