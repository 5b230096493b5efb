/*
 * Routes both WebSphere class-loader hooks, for application classes and for runtime classes,
 * through preprocess into the inherited preLoad with the class name. The constructor initializes
 * the preloader with empty properties, so it is ready as soon as it is created.
 */
package com.sydalia.javaperf.extensions.websphere;

import com.ibm.websphere.classloader.ClassLoaderPlugin;
import com.sydalia.javaperf.instrument.ClassPreLoader;

import java.util.Hashtable;

public class ClassPreLoader40 extends ClassPreLoader implements ClassLoaderPlugin {

	public ClassPreLoader40() {
		initialize(new Hashtable());
	}
	
	public void initialize(Hashtable properties) {
		super.initialize(properties);
	}
	
    
	public byte[] preprocess(String name, byte[] bytes) {
		return super.preLoad(name,bytes);
	}
	public byte[] preDefineApplicationClass(String name, byte[] bytes) {
		return this.preprocess(name, bytes);
	}
	public byte[] preDefineRuntimeClass(String name, byte[] bytes) {
		return this.preprocess(name, bytes);
	}
	
}
