package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * A Factory for building new instances of a given class according to a 
 * {@link com.sydalia.api.sharedutil.configuration.Conf}. The factory supports global
 * accessible instances enabled by implementing the specific 
 * {@link com.sydalia.api.sharedutil.utilities.GlobalInstanceInterface} or 
 * {@link com.sydalia.api.sharedutil.utilities.GlobalContextInstanceInterface} interfaces
 *   
 */
public class InstanceFactory 
{
	/**
	 * Conf attribute that, when "true" in any case, makes the instance shared across the whole
	 * process.
	 */
	protected static final String GLOBAL_INSTANCE = "global-instance";
	/**
	 * Conf attribute that, when "true" in any case, makes the instance shared within the Conf's
	 * context map.
	 */
	protected static final String GLOBAL_THREAD_INSTANCE="global-thread-instance";
	protected static final String TRUE = "TRUE";
	protected static final String FALSE = "FALSE";

	/**
	 * Global instances are held here
	 */
	protected static Hashtable<Object,Configurable> gloabalInstances = new Hashtable<Object,Configurable>();

	/**
	 * Creates a new (or global) instance of the class whose fully qualified name is
	 * given by the "class-name" attribute of <code>theConf</code>.
	 * The <code>newInstance()</code> API can be used to return a new instance may
	 * return a globally instance. For example if <code>theConf</code>'s associated 
	 * class is <code>GlobalInstanceInterface</code>.
	 * 
	 * @param theConf the <code>com.sydalia.api.sharedutil.configuration.Conf</code>
	 * 			be used to populate the new instance, and may contain the global
	 * 			indicator attribute. The class name and header attribute also 
	 * 			contribute to the global key.
	 * 
	 * @return A new instance (or global instance) of the configured class.
	 * 			The returned class has been initialized with <code>theConf</code>.
	 * 
	 */
	public static synchronized Object newInstance(Conf theConf)
	{
		// Lookup order: the process-wide table, then the Conf's context table, then a new
		// instance. The whole method is synchronized, so two callers cannot both create the same
		// global instance.
		String className = theConf.getString("class-name");
		// The key includes theConf.hashCode(), so two Conf objects share a global instance only if
		// they hash alike and have the same class name and header.
		Object key = getKey (className, theConf);
		if (gloabalInstances.containsKey(key))
			return gloabalInstances.get(key);

		//we didnt find it in global, lets look at the context table
		Map<Object,Configurable> confGloabalInstances = theConf.getContext();
		// A null context map means only the process-wide table is consulted.
		if (confGloabalInstances != null)
			if (confGloabalInstances.containsKey(key))
				return confGloabalInstances.get(key);

		try
		{
			// Requires a public no-argument constructor. The class must implement Configurable,
			// otherwise the cast throws ClassCastException, which is wrapped below.
			Class<?> clazz = Class.forName(className);
			Configurable confInstance = (Configurable) clazz.newInstance();
			// init runs before the instance is registered, so an instance that fails to initialize
			// is never cached.
			confInstance.init(theConf);
			// Process-wide registration is checked first, so an instance marked for both scopes
			// goes only into the process-wide table.
			if (isGlobal(confInstance, theConf))
				gloabalInstances.put(key, confInstance);
			else if (confGloabalInstances != null && isThreadGlobal(confInstance,theConf))
				confGloabalInstances.put(key, confInstance);
 
			return confInstance;
		}
		catch(ClassNotFoundException ex)
		{
			// Each known reflection failure is logged with its own catalog ID, then rethrown
			// unchecked, wrapping the original exception.
			Logger.severe("9010157", new Object[]{className, ex},new Object[] {ex});
			throw new ApiRTException(ex);
		}
		catch( InstantiationException ex)
		{
			Logger.severe("9010158", new Object[]{className, ex},new Object[] {ex});
			throw new ApiRTException(ex);
		}
		catch (IllegalAccessException ex)
		{
			Logger.severe("9010159", new Object[]{className, ex},new Object[] {ex});
			throw new ApiRTException(ex);
		}
		catch(Exception ex)
		{
			// Any other failure, including one raised by init, is wrapped without logging.
			throw new ApiRTException(ex);
		}
	}

	/**
	 * Determines whether the new created instance is a Global one or not.
	 * The new instance is Global if the new instance implements 
	 * {@link GlobalInstanceInterface} or the 
	 * <code>theConf</code> has the global indicator (attribute 
	 * {@link #GLOBAL_INSTANCE} with value of "true"
	 *   
	 * @param theInstance The new instance of the required class
	 * 
	 * @param theConf The {@link Conf} used to populate the new instance
	 *  
	 * @return <code>true</code> if the new intance is Global
	 * 			<code>false</code> otherwise
	 */
	protected static boolean isGlobal(Configurable theInstance, Conf theConf)
	{
		// Implementing the marker interface makes an instance global regardless of the Conf
		// attribute.
		return ((theInstance instanceof GlobalInstanceInterface) || 
				(theConf.getString(GLOBAL_INSTANCE,FALSE).equalsIgnoreCase(TRUE)));
	}

	/**
	 * Determines whether the new created instance is a Global 
	 * for the conf it used to configure itself or not.
	 * The new instance is Global if the new instance implements 
	 * {@link GlobalContextInstanceInterface} or the 
	 * <code>theConf</code> has the global indicator (attribute 
	 * {@link #GLOBAL_THREAD_INSTANCE} with value of "true"
	 *   
	 * @param theInstance The new instance of the required class
	 * 
	 * @param theConf The {@link Conf} used to populate the new instance
	 * 
	 * @return <code>true</code> if the new intance is Global in the Configuration scope
	 * 			<code>false</code> otherwise
	 */
	protected static boolean isThreadGlobal(Configurable theInstance, Conf theConf)
	{
		return ((theInstance instanceof GlobalContextInstanceInterface) || 
				(theConf.getString(GLOBAL_THREAD_INSTANCE,FALSE).equalsIgnoreCase(TRUE)));
	}

	/**
	 * Builds the key by which a global instance is fetched, the key is build from
	 * the configuration hash code, the fully qualified clesas name and the header
	 */
	protected static Object getKey(String theClassName,Conf theConf)
	{
		// Keys are strings of the form "hash:className:header". For example, a hash of 42 with
		// class a.B and header h gives "42:a.B:h".
		return theConf.hashCode() + ":" + theClassName + ":" + theConf.getHeader();
	}

}
