/*
 * A singleton loader, child of the common loader, that adds the URLs from getI3PSCacheURLs as
 * extensions when it is built and again on each configuration change.
 */
package com.sydalia.javaperf.integration.runtime;

import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.net.URL;

public class I3ClassLoader extends IntegrationClassLoader implements ConfigurationListener
{
	public static I3ClassLoader getInstance()
	{
		return instance;
	}
	
	private I3ClassLoader()
	{
		super(CommonClassLoader.getInstance());
		
		configurationChanged(null); 
		RuntimeConfiguration.getInstance().addConfigurationListener(this);
	}

	public void configurationChanged(Configuration configuration)
	{
		synchronized(this)
		{
			URL i3PSCacheURLs[]=getI3PSCacheURLs();
			int i3PSCacheURLCount = i3PSCacheURLs != null ? i3PSCacheURLs.length : 0;
			
			for (int i=0;i<i3PSCacheURLCount;i++)
				addExtension(i3PSCacheURLs[i]);
		}
	}

	/**
	 * This is the only static field, so its place after the constructor does not affect
	 * initialization. Building it also initializes CommonClassLoader.
	 */
	private static final I3ClassLoader instance = new I3ClassLoader();
}
