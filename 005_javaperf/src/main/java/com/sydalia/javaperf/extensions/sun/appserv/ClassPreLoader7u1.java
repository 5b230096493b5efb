package com.sydalia.javaperf.extensions.sun.appserv;

import com.sydalia.javaperf.instrument.ClassPreLoader;
import com.sun.appserv.BytecodePreprocessor;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

/**
 * A <code>BytecodePreprocessor</code> which allows to inject or replace
 * bytecode as classes are being loaded by the server's container classloaders.
 */

public class ClassPreLoader7u1 implements BytecodePreprocessor {
    private ClassPreLoader classPreLoader;

    /**
     * Default constructor (with no arguments).
     */
    public ClassPreLoader7u1() {}

    /**
     * Creates and initializes the class preloader.
     * 
     * @param properties Any properties specific to the preprocessor
     */
    public boolean initialize(Hashtable properties) {
	    // A fresh preloader replaces any earlier one on each call, so calling initialize again
	    // drops its previous state.
	    classPreLoader = new ClassPreLoader();
	    classPreLoader.initialize(properties);
	    return true;
    }

    /**
     * The preprocessing method called for classes being loaded.
     * Classes without a name or bytes are returned unchanged; all others are
     * passed to the class preloader in a privileged block.
     * 
     * @param name The name of the class being loaded
     * @param bytes The raw class
     * @return The modified class
     */
	public byte [] preprocess(final String name, final byte [] bytes) {
		// Classes without a name or bytes bypass the preloader entirely.
		if (name == null || bytes == null) {
			return bytes;
		}

		// The privileged block means the preloader's actions are checked against this class's
		// permissions rather than those of the loading caller.
		return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
	            return classPreLoader.preLoad(null, bytes, null);
		    }
		  });
	}
}
