/*
 * A URLClassLoader that searches its own URLs before delegating to its parent, so classes in the
 * jar take precedence over the parent's copies.
 */
package com.sydalia.shared.util.jre;

import java.net.URL;
import java.net.URLClassLoader;

public class EnhancedJarURLClassLoader extends URLClassLoader
{
	   public EnhancedJarURLClassLoader (URL[] urls, ClassLoader classLoader)
	   {
	      super (urls, classLoader);	      
	   }
	   
	/**
	 * Synchronized on this loader, so concurrent loads through the same instance run one at a
	 * time.
	 */
	protected synchronized Class <?> loadClass (String  className, boolean resolve) throws ClassNotFoundException
	{
		Class <?> loadedClass = null;
		
		try
			{
			loadedClass = findLoadedClass (className);

			if (loadedClass == null)
				{
				loadedClass = findClass (className);
				}

			if (loadedClass != null)
				{
				return loadedClass;							
				}													
			}
		
		catch (Exception e)
		{
		// just try original class loader
		}	
		
		loadedClass = findLoadedClass (className);
		
		if (loadedClass == null	&& super.getParent() != null)
			{
			// The parent throws ClassNotFoundException if it cannot find the class either.
			loadedClass = super.getParent().loadClass (className);			
			}				
		
		if (resolve)
			{
			resolveClass (loadedClass);
			}
			
		return loadedClass;	
	}	
}
