/*
 * A singleton loader that adds the library cache URLs as extensions and adds them again whenever
 * the runtime configuration reports a change. Its parent is the loader that loaded
 * IntegrationClassLoader. When the bootstrap property
 * indepth.j2ee.integration.commonClassLoader.parent equals systemClassLoader, the system loader is
 * the parent instead.
 */
package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.net.URL;

public class CommonClassLoader extends IntegrationClassLoader implements ConfigurationListener
{
	/**
	 * Declared before the two Class caches. They have no initializer, so the values they get
	 * lazily while this instance is built are not overwritten afterwards.
	 */
	private static final CommonClassLoader instance = new CommonClassLoader();
	static Class integrationClassLoaderClass;
	static Class commonClassLoaderClass;

	public static CommonClassLoader getInstance()
	{
		return instance;
	}
	
	private CommonClassLoader()
	{
		super(getParentClassLoader());
		
		// Called once with null to load the initial URLs, then registered so that later changes
		// add URLs again.
		configurationChanged(null); 
		RuntimeConfiguration.getInstance().addConfigurationListener(this);
	}

	private static ClassLoader getParentClassLoader()
	{
		ClassLoader retval=(integrationClassLoaderClass == null ? (integrationClassLoaderClass = classForName("com.sydalia.javaperf.integration.runtime.IntegrationClassLoader")) : integrationClassLoaderClass).getClassLoader();
		
		boolean useSystemClassLoader = "systemClassLoader".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.integration.commonClassLoader.parent"));
		
		if(useSystemClassLoader)
			retval=ClassLoader.getSystemClassLoader();
		
		TraceTrace.log(TraceLevel.DEBUG, commonClassLoaderClass == null ? (commonClassLoaderClass = classForName("com.sydalia.javaperf.integration.runtime.CommonClassLoader")) : commonClassLoaderClass, "parent", retval);
		
		return retval;
	}
	
	public void configurationChanged(Configuration configuration)
	{
		synchronized(this)
		{
			URL i3LibCacheURLs[]=getI3LIBCacheURLs();
			// A null array counts as zero URLs.
			int i3LibCacheURLCount = i3LibCacheURLs != null ? i3LibCacheURLs.length : 0;
			
			for (int i=0;i<i3LibCacheURLCount;i++)
				addExtension(i3LibCacheURLs[i]);
		}
	}

	static Class<?> classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cfne) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cfne);
		}
	}

}
