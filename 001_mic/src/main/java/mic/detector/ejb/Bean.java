/*
 * Holds one detected EJB's descriptor data (bean class, home and remote interfaces, JNDI name,
 * type, source path and application domain) and writes it out in several text forms: a Properties
 * map, a debug string, a hook configuration section and a monitor registration line.
 * WriteMonitorData loads the bean class from m_source through Detector's class loader. It then
 * appends each declared method's name and type signature to the class name. The static
 * nBeanCounter numbers those registration lines across all Bean instances.
 */
package mic.detector.ejb;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Properties;

import talvinex.Signature;

import mic.detector.Detector;
import mic.detector.utils.IMonitoredObject;

public class Bean implements IMonitoredObject
{
	public String  m_vname		= null;		// This bean's vname (unique identifer for session & stateless beans)
	public String  m_bean_name	= null;		// Fully qualified name of the bean's class
	public String  m_home		= null;		// Fully qualified name of the bean's home class
	public String  m_remote		= null;		// Fully qualified name of the bean's remote class
	public String  m_jndi_name	= "<unknown>";

	/**
	 * Stays -1 until a constructor sets it; any value other than the three TYPE_ constants gives
	 * "UNKNOWN" from getStringType and "-1" from getObjectType.
	 */
	public int  m_type			= -1;		// The bean's type (TYPE_STATEFUL_SESSION/
											//					TYPE_STATELESS_SESSION/
											//					TYPE_ENTITY)
	public String  m_source		= null;		// The path to the archive/directory where the
											// bean was found
	public String m_app_domain	= "<unknown>";

	public static final int  TYPE_STATEFUL_SESSION	=  1;
    public static final int  TYPE_STATELESS_SESSION =  2;
    public static final int  TYPE_ENTITY 			=  3;

    /**
     * getObjectType returns these codes, and WriteHookData writes them as add_info.
     */
    public static final String J2EE_ENTITY_BEAN_TYPE   = "5";
    public static final String J2EE_SESSION_BEAN_TYPE  = "4";

	/**
	 * WriteMonitorData increments this before loading anything, so the number still advances when
	 * the class cannot be loaded.
	 */
	public static int nBeanCounter = 0;

	public Bean()
	{
	}

	/**
	 * Passes null for the JNDI name, which replaces the "<unknown>" default with null.
	 */
	public Bean(String bean_name,
				String home,
				String remote,
				int type)
	{
		this(bean_name, home, remote, null /* no jndi name */, type, null /* no vname */);
	}

	public Bean(String bean_name,
				String home,
				String remote,
				String jndi_name,
				int type)
	{
		this(bean_name, home, remote, jndi_name, type, null /* no vname */ );
	}

	public Bean(String bean_name,
				String home,
				String remote,
				String jndi_name,
				int type,
				String vname)
	{
		m_bean_name = bean_name;
		m_home = home;
		m_remote = remote;
		m_type = type;
		m_jndi_name = jndi_name;
		m_vname = vname;
	}

	/**
	 * Properties rejects null values, so a null m_bean_name or m_jndi_name also makes put throw
	 * NullPointerException after these two checks pass.
	 */
	public Properties toProperties()
		throws NullPointerException
	{
		if(m_remote == null)
			throw new NullPointerException("The bean doesn't define remote interface in its deployment descriptor");
		if(m_home == null)
			throw new NullPointerException("The bean doesn't define home interface in its deployment descriptor");

		Properties bean_props = new Properties();

		bean_props.put("ejb-class", m_bean_name);
		bean_props.put("home", m_home);
		bean_props.put("remote", m_remote);
		bean_props.put("jndi-name", m_jndi_name);
		bean_props.put("type", getStringType());
		bean_props.put("application-name", m_app_domain);

		return bean_props;
	}

	public String toXMLString()
	{
		return "";
	}

	public String toXML()
	{
		return "";
	}

	public String toString()
	{
		String str = "[";
		str += "m_bean_name=" + m_bean_name;
		str += ", m_home=" + m_home;
		str += ", m_remote=" + m_remote;
		str += ", m_jndi_name=" + m_jndi_name;
		str += ", m_vname=" + m_vname;
		str += ", m_type=" + getStringType();
		str += ", m_source=" + m_source;
		str += ", m_app_domain=" + m_app_domain;
		return str + "]";
	}

	public String getStringType()
	{
		if(m_type == TYPE_ENTITY)
			return "ENTITY";
		if(m_type == TYPE_STATELESS_SESSION)
			return "STATELESS";
		if(m_type == TYPE_STATEFUL_SESSION)
			return "STATETFUL";
		return "UNKNOWN";
	}

	/**
	 * Entity beans map to "5" and both session kinds to "4", so the hook data does not tell
	 * stateful and stateless apart.
	 */
	public String getObjectType()
	{
		if(m_type == TYPE_ENTITY)
			return Bean.J2EE_ENTITY_BEAN_TYPE;

		if(m_type == TYPE_STATELESS_SESSION || m_type == TYPE_STATEFUL_SESSION)
			return Bean.J2EE_SESSION_BEAN_TYPE;

		return "-1";
	}

	public void WriteHookData(PrintStream ps, String hook_id, String cb_name)
	{
			// The section header joins the class name and hook_id with no separator; the "!.*"
			// patterns below hook every method of the class.
			ps.println("[" + m_bean_name + hook_id + "]");
			ps.println(";--------------------------------------------------------");

			ps.println("class      = " + m_bean_name);
			ps.println("method     = !.*");
			ps.println("signature  = !.*");
			ps.println("cb_class   = " + cb_name);
			ps.println("general_cb = true");
			ps.println("add_info = " + getObjectType());

			ps.println("");
	}

	public void WriteMonitorData(PrintStream ps)
	{
		nBeanCounter++;
		String bean_context = "";

		try
		{
			Class bean_class = null;

			// A load exception is only printed and leaves bean_class null, so the null check below
			// ends the call.
			try			{ bean_class = Detector.getDetectCL().loadClass(m_bean_name, m_source); }
			catch(Exception ex)	{ System.out.println(ex); ex.printStackTrace(); }

			if(bean_class == null)
			{
				System.out.println("Bean.registerMonitor: Failed to load class "+ m_bean_name + " . Try to add " + m_source + " to Classpath.");
				return;
			}

			bean_context = m_bean_name;

			// append the signature of each method in the bean to the context
			Method[] methods = bean_class.getDeclaredMethods();
			// getDeclaredMethods excludes inherited methods and has no fixed order. For int
			// foo(String), the context gains ":foo(" plus String's signature, then ")" plus int's
			// signature.
			for(int i=0; i < methods.length; ++i)
			{
				Method m = methods[i];
				String m_sig = ":" + m.getName();

				Class[] args_type = m.getParameterTypes();
				m_sig += "(";
				for(int cnt=0; cnt<args_type.length; ++cnt)
					m_sig += Signature.class2signature(args_type[cnt]);
				m_sig += ")";
				Class ret_type = m.getReturnType();
				m_sig += Signature.class2signature(ret_type);

				bean_context += m_sig;
			}

			// the context data => bean + all its methods
			ps.println("monitor.register_class." + nBeanCounter + " = " + bean_context);

			return;
		}
		catch(Throwable ex)
		{
			System.out.println("Bean.registerMonitor: Error occured while registering bean " + "(#" +
					nBeanCounter + ") " + m_bean_name +
					" from jar " + m_source + " : ");
			System.out.println(ex);
			return;
		}
	}

	public void WriteCJHook(PrintStream ps)
	{
		// Writes the bean class name as a key with an empty value.
		ps.println(m_bean_name + "=");
	}
}
