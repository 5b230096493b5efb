/*
 * Adapts ClassPreLoader to the server's BytecodePreprocessor hook. initialize must be called
 * before preprocess, because it creates the preloader that preprocess uses.
 */
package com.sydalia.javaperf.extensions.iplanet;

import com.sydalia.javaperf.instrument.ClassPreLoader;
import com.sun.appserv.BytecodePreprocessor;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

public class ClassPreLoader7 implements BytecodePreprocessor {
	private ClassPreLoader classPreLoader;

	public ClassPreLoader7() {}

	public boolean initialize(Hashtable properties) {
		classPreLoader = new ClassPreLoader();
		classPreLoader.initialize(properties);
		return true;
	}
	public byte[] preprocess(final String name, final byte[] bytes) {
		if (name == null || bytes == null) {
			return bytes;
		}

		// doPrivileged runs preLoad with this code's permissions instead of those of every caller
		// on the stack; the class name is not passed on.
		return (byte[]) AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
				return classPreLoader.preLoad(null, bytes, null);
		    }
		  });
	}
}
