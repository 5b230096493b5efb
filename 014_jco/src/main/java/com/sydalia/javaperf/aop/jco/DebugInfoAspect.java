/*
 * Prints diagnostics to standard output around an intercepted call. preinvoke dumps the connection
 * details of the first argument through JcoClientAnalyzer.debug, and both postinvoke variants
 * print only a marker line. describeInstance is a separate helper that prints a reflective summary
 * of any object.
 */
package com.sydalia.javaperf.aop.jco;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DebugInfoAspect extends AbstractMethodAspect
{
	
    public DebugInfoAspect()
    {
        super();
    }

	public void preinvoke(MetricsClassHandle handle, int method, Object arguments[]) throws Exception
	{
		System.out.println ("^^^^^ DebugInfoAspect in preinvoke");
		// A new analyzer is loaded by name and created on every call. Failures to load or create
		// it propagate out of preinvoke, while debug catches its own exceptions, including a first
		// argument that is not a JCO.Client.
		Class cls = Class.forName ("com.sydalia.javaperf.aop.jco.JcoClientAnalyzer");
		JcoClientAnalyzer jca = (JcoClientAnalyzer) cls.newInstance();
		jca.debug (arguments[0]);
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)  throws Exception
	{
		System.out.println ("^^^^^ DebugInfoAspect in postinvoke");
		return returnValue;
	}

	public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause) throws Exception {
		System.out.println ("^^^^^ DebugInfoAspect in postinvoke with error");
	}
	
	public void describeInstance( Object parent )
	{
		// A null parent prints nothing.
		if( parent != null )
		{
			Class c = parent.getClass();
			Constructor[] constructor = c.getDeclaredConstructors();
			// getFields returns only public fields, inherited ones included, while constructors
			// and methods are those declared by the class itself, so the counts mix the two
			// scopes.
			Field[] field = c.getFields();
			Method[] method = c.getDeclaredMethods();

			System.out.println( "Description for class: " + c.getName() );
			System.out.println();
			System.out.println( "Summary" );
			System.out.println( "-----------------------------------------" );
			System.out.println( "Constructors: " + constructor.length );
			System.out.println( "Fields: " + field.length );
			System.out.println( "Methods: " + method.length );
			System.out.println();
			System.out.println();
			System.out.println( "Details" );
			System.out.println( "-----------------------------------------" );
			// Only fields get a detail section; constructors and methods are counted but not
			// listed.
			if( field.length > 0 )
			{
				System.out.println();
				System.out.println( "Fields:" );
				for( int i = 0; i < field.length; i++ )
				{
					System.out.print( field[ i ].getName() );
					System.out.print( " = " );
					// A field whose value cannot be read prints the exception in place of its
					// value, and the loop goes on with the next field.
					try { 
						field[ i ].setAccessible( true );
						System.out.println( field[ i ].get( parent ) );
					} catch( Exception e ) {
						System.out.println("  Exception thrown: " + e );
					}
				}
			}
		}
	}

}
