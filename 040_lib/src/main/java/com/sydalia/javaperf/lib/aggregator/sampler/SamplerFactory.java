/*
 * Lazily creates one process-wide instance of each sampler kind and caches it in a static field.
 * On a Java 1.5 or later runtime it loads the matching _15 class by name through reflection, so
 * that class is loaded only once the version check passes; otherwise, or if loading fails, it
 * falls back to a new NullSampler, which then stays cached.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.util.Utilities;

import java.lang.reflect.Constructor;

public class SamplerFactory {

	private static RunningThreadsSampler runningThreadsInstance = null;
	private static SamplingMethodSampler samplingMethodInstance = null;
	private static MethodCountingSampler methodCountingInstance = null;

	public static RunningThreadsSampler getRunningThreadsInstance() {
		if (runningThreadsInstance == null) {
			// The version is compared as a number; e.g. a reading of 1.4 skips the reflective load
			// and leaves the field null for the fallback below.
			if (Utilities.getCurrentJvmJavaVersion() >= 1.5) {
				runningThreadsInstance = (RunningThreadsSampler)getJava15ClassInstance("com.sydalia.javaperf.lib.aggregator.sampler.RunningThreadsSampler_15");
			}
			if (runningThreadsInstance == null) {
				runningThreadsInstance = new NullSampler();
			}
		}
			
		return runningThreadsInstance;
	}

	public static SamplingMethodSampler getSamplingMethodInstance() {
		if (samplingMethodInstance == null) {
			if (Utilities.getCurrentJvmJavaVersion() >= 1.5) {
				samplingMethodInstance = (SamplingMethodSampler)getJava15ClassInstance("com.sydalia.javaperf.lib.aggregator.sampler.SamplingMethodSampler_15");
			}
			if (samplingMethodInstance == null) {
				samplingMethodInstance = new NullSampler();
			}
		}
			
		return samplingMethodInstance;
	}
	
	public static MethodCountingSampler getMethodCountingInstance() {
		if (methodCountingInstance == null) {
			if (Utilities.getCurrentJvmJavaVersion() >= 1.5) {
				methodCountingInstance = (MethodCountingSampler)getJava15ClassInstance("com.sydalia.javaperf.lib.aggregator.sampler.MethodCountingSampler_15");
			}
			if (methodCountingInstance == null) {
				methodCountingInstance = new NullSampler();
			}
		}
			
		return methodCountingInstance;
	}
	
	
	/**
	 * Calls the public no-argument constructor; any exception, such as a missing class or a
	 * failing constructor, prints its stack trace and yields null, so the caller substitutes a
	 * NullSampler.
	 */
	private static Object getJava15ClassInstance(String type) {
		try {
			Class cls = Class.forName(type);
			Constructor ct = cls.getConstructor(null);
			Object retobj = ct.newInstance((Object[])null);
			return retobj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
