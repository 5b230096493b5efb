/*
 * Wraps a Class object, built from an existing class or loaded by its full name, and offers
 * reflection helpers on it. It gives the short name without the package, creates instances through
 * the no-argument constructor, and finds where the class file was loaded from. getLocation builds
 * on getClassResource: the class name becomes a resource path, the class loader resolves it to a
 * URL, and on Windows the URL path is reshaped into a native path. Loading and lookup failures are
 * rethrown as InfraException.
 */
package com.sydalia.shared.util.jre;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;

import java.net.URL;

public class EnhancedClass <MyType>
{
	private Class <? extends MyType> m_class;

	/*************************************************************************
	 * constructor based on existing class object
	 *************************************************************************/	
	
	public EnhancedClass (Class <? extends MyType> myClass)
	{
		m_class = myClass;
	}
	
	/*************************************************************************
	 * constructor based on class name (full)
	 *************************************************************************/	
	
	public EnhancedClass (String className) throws PssInternalException
	{
		try
			{
			@SuppressWarnings("unchecked") // assume the class is the same
			Class <? extends MyType> theClass = (Class <? extends MyType>)  Class.forName (className);
			m_class = theClass;
			}
		catch (Throwable e)
			{
			throw new InfraException
					(e, "failed loading class " + className);
			}
	}
	
	/*************************************************************************
	 * return the short name of the class (without package prefix)
	 *************************************************************************/

	public String getShortName()
	{
		return getShortName (m_class.getName());
	}	
	
	public static String getShortName (String className)
	{
		int	position;
		String shortName;
		
		// The last dot separates the package from the simple name, so "com.x.Foo" gives "Foo"; a
		// name with no dot is returned unchanged.
		position = className.lastIndexOf (".");
		
		if (position == -1)
			{
			return className;
			}
		
		shortName = className.substring (position + 1);
		
		return shortName;
	}
	
	/*************************************************************************
	 * dynamic instance creation. 
	 * @throws PssInternalException 
	 *************************************************************************/	
	public MyType newInstance () throws PssInternalException
	{
		try
			{
			// Needs an accessible no-argument constructor; any Exception from that constructor is
			// wrapped as well.
			return m_class.newInstance();
			}
		catch (Exception e)
			{
			throw new InfraException
					(e, "failed creating new instance for class " + 
						m_class.getName() + 
						". ensure the class has empty constructor");
			}
	}

	/*************************************************************************
	 * get the location of the class (filename/directory or jar).
	 * handle windows path name issues
	 * @throws PssInternalException 
	 *************************************************************************/	
	
	public String getLocation () throws PssInternalException
	{
		ClassLoader loader = m_class.getClassLoader();		
		String className = getClassResource ();		
		// The loader resolves the resource name from getClassResource to a URL; a null URL means
		// it cannot find the class file.
		URL location = loader.getResource (className);						
		
		if (location == null)
			{
			throw new InfraException
					(null, "cannot locate class " + className);			
			}

		String path = location.getPath();
		
		// on windows we may have extra / & \
		
		LocalOsDetails  osDetails = new LocalOsDetails();
		
		if (osDetails.isWindowsMachine())
		{
		// Paths starting with "//" keep both slashes; otherwise a single leading slash is dropped,
		// so "/C:/dir/A.class" becomes "C:/dir/A.class" and then "C:\dir\A.class".
		if ( ! path.startsWith("//"))
				{
				if (path.startsWith ("/"))
					{
					path = path.substring (1);
					}
				}
		
		path = new EnhancedString (path).replaceAll ("/", "\\");
		}
							
		return path;
	}
	
	/*************************************************************************
	 * get the resource name of a class 
	 *************************************************************************/	
	
	public String getClassResource ()
	{
		String className = m_class.getName();
		
		// Asks EnhancedString to turn the dots of the full name into slashes; ".class" is then
		// appended, giving the resource form that getLocation passes to the class loader.
		className =  new EnhancedString (className).replaceAll (".", "/");
		className += ".class";
		
		return className;
	}
}
