/*
 * Loads classes from one jar file on disk and can invoke a method on a new instance of such a
 * class. The constructor checks only that the path exists, and each load builds its own
 * child-first class loader over the jar.
 */
package com.sydalia.shared.util.jre;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

public class EnhancedJar
{
	private String m_jarPath;
	
	public EnhancedJar (String jarPath) throws PssInternalException
	{
		m_jarPath = jarPath;			
				
		File dir = new File (m_jarPath);
						
		if ( ! dir.exists())
			{
			throw new InfraException
					(null, m_jarPath + " not found");
			}	
	}
	
	public Class <?> loadClass (String className) throws PssInternalException
	{		
		try
			{			
			// The "jar:file:<path>!/" form addresses the root of the jar's contents.
			URL url = new URL ("jar:file:" + m_jarPath + "!/");			
			
			// A new loader is created per call, so two calls define separate copies of the same
			// class.
			EnhancedJarURLClassLoader urlcl = new EnhancedJarURLClassLoader ( new URL [] {url}, getClass().getClassLoader());
				
			Class <?> cls = urlcl.loadClass (className, true);

			return cls;				
			}
		
		catch (Throwable e)
			{
			throw new InfraException
					(e, "unable to load class " + className + " from jar " + m_jarPath);
			}		
	}
	
	public void runMethod (String className, String methodName, Class <?> [] parametersType, Object [] parametersValues) throws Exception
	{
		Class <?> loadedClass = loadClass (className);
	
		// getDeclaredMethod matches only methods declared on the class itself, by exact parameter
		// types.
		Method method = loadedClass.getDeclaredMethod (methodName, parametersType);
	
		// The instance comes from the no-argument constructor.
		Object obj = loadedClass.newInstance();
		
		method.invoke (obj, parametersValues); 					
	}
}
