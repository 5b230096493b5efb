/*
 * Registers a class-resolver extension so that resolving the instrumenter's fully qualified name
 * returns the ExceptionSeekerInstrumenter class from this plug-in's own loading context.
 */
package com.sydalia.javaperf.exceptionseeker.plugin;

import com.sydalia.javaperf.exceptionseeker.AbstractExceptionSeekerPlugIn;
import com.sydalia.javaperf.instrument.ClassResolverExtension;
import com.sydalia.javaperf.instrument.ClassResolverExtensionManager;

/**
 * Plug-in for ExceptionSeeker instrumentation.
 */
public class ExceptionSeekerPlugIn extends AbstractExceptionSeekerPlugIn {

	/**
	 * Registers the resolver for the ExceptionSeeker instrumenter class.
	 */
	protected void initialize() throws Exception {

		ClassResolverExtensionManager.registerClassResolverExtension("com.sydalia.javaperf.exceptionseeker.plugin.ExceptionSeekerInstrumenter",
			new ClassResolverExtension() {
				// The className argument is ignored, and this resolver returns the same class for
				// any request.
				public Class resolveClass(String className) throws ClassNotFoundException {
					return ExceptionSeekerInstrumenter.class;
				}
			});

	}

}
