package com.sydalia.javaperf.install.actionitems;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3OutputEvent;
import com.sydalia.javaperf.install.actionitems.format.CollectionFormatter;
import com.sydalia.javaperf.install.actionitems.format.Formatter;
import com.sydalia.javaperf.install.actionitems.format.SimpleFormatter;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * ActionItem class is used to process events from internal/external sources to produce custom messages, which can be used fairly freely by
 * core/core-aux modules.
 * </p>
 */

public class ActionItem extends I3OutputEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * The class reference is cached in actionItemClass. That field has no initialiser, so it is
	 * still null when this line runs and is filled on first use. A missing class surfaces as
	 * NoClassDefFoundError from classForName.
	 */
	private static final Trace trace = Trace.getInstance(ActionItem.actionItemClass == null ? (ActionItem.actionItemClass = classForName("com.sydalia.javaperf.install.actionitems.ActionItem")) : ActionItem.actionItemClass);

	private CommandMemento memento;

	protected List actionItemParameters;

	private CollectionFormatter defaultCollectionFormatter = new CollectionFormatter();

	private SimpleFormatter defaultSimpleFormatter = new SimpleFormatter();

	//~ Constructors =============================================================================================================================

	/**
	 * Creating instance of ActionItem.
	 *
	 * @param inputParams
	 *            input parameters
	 */
	public ActionItem(I3InputParams inputParams)
	{
		super(inputParams);
	}

	/**
	 * Creating an instance of ActionItem whose application parameters are read from the given memento.
	 *
	 * @param inputParams
	 * @param memento
	 */
	public ActionItem(I3InputParams inputParams, CommandMemento memento)
	{
		super(inputParams);
		this.memento = memento;
	}

	//~ Methods ==================================================================================================================================

	/**
	 * <p>
	 * Gets the coded message of this ActionItem. It can be used for debugging purposes....
	 * </p>
	 *
	 * @return Returns the coded message.
	 */
	public String getEvent()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(getCodedMessage());

		return buffer.toString();
	}

	/**
	 * <p>
	 * Insert parameter values in message.
	 * </p>
	 */
	protected void insertParams()
	{
		StringBuffer buffer = new StringBuffer();
		String value = null;
		// construct params
		if (actionItemParameters != null && !actionItemParameters.isEmpty())
		{
			// Only parameters whose %name% placeholder appears in the message are emitted. For
			// example, with message "Port %Port%" and parameters Port=8080 and Host=x, params
			// becomes "+PARAM Port=8080", NEWLINE, "+", NEWLINE. A null value is appended as the
			// text "null".
			for (Iterator paramIter = actionItemParameters.iterator(); paramIter != null && paramIter.hasNext();)
			{
				ActionItemParameter aip = (ActionItemParameter) paramIter.next();
				value = getParameter(aip);
				if (message.indexOf("%" + aip.getName() + "%") != -1)
				{
					buffer.append("+").append("PARAM ").append(aip.getName()).append("=").append(value).append(NEWLINE);
				}
			}
			// The closing "+" line is added whenever the list is non-empty, even if no placeholder
			// matched. If the list is null or empty, params keeps its previous value.
			buffer.append("+").append(NEWLINE);
			params = buffer.toString();
		}
	}

	/**
	 * Gets the parameter value based on its scope i3(i3InputParams), application (CommandMemento) and os(BootStrapProperties).
	 *
	 * @param aip
	 * @return
	 */
	protected String getParameter(ActionItemParameter aip)
	{
		String value = null;
		String scope = aip.getScope();
		// An unknown or null scope yields a null value instead of an error.
		if ("i3".equals(scope))
		{
			value = getI3Parameter(aip);
		}
		else if ("application".equals(scope))
		{
			value = getApplicationParameter(aip);
		}
		else if ("os".equals(scope))
		{
			value = getOSParameter(aip);
		}
		return value;
	}

	/**
	 * Gets OS parameter based on operating system type.
	 *
	 * @param aip
	 * @return
	 */
	private String getOSParameter(ActionItemParameter aip)
	{
		String value = null;
		// The substring match is case-sensitive. Every operating system whose name lacks "Windows"
		// takes the "unix" value, and a missing custom entry gives null.
		boolean isWindows = BootstrapProperties.getInstance().getProperty("os.name").indexOf("Windows") != -1;
		if (isWindows)
		{
			value = formatValue(aip.getCustomParam("windows"), aip.getFormatter());
		}
		else
		{
			value = formatValue(aip.getCustomParam("unix"), aip.getFormatter());
		}
		return value;
	}

	/**
	 * Gets Application related parameter using internal memento.
	 *
	 * @param aip
	 * @return
	 */
	private String getApplicationParameter(ActionItemParameter aip)
	{
		String methodName = "get" + aip.getName();
		String value = null;
		if (memento != null)
		{
			try
			{
				Command.CommandResult result = memento.getResult();
				Method method = null;
				Class resultClass = result.getClass();
				Method[] methods = resultClass.getMethods();
				if (methods != null)
				{
					// The match ignores case and takes only zero-argument public methods. The
					// first match in getMethods order wins, so a name "port" finds getPort.
					for (int i = 0; method == null && i < methods.length; i++)
					{
						if (methodName.equalsIgnoreCase(methods[i].getName()) && methods[i].getParameterTypes().length == 0)
						{
							method = methods[i];
						}
					}
					if (method == null)
					{
						throw new NoSuchMethodException(methodName);
					}
					Object objValue = method.invoke(result, new Object[0]);
					value = formatValue(objValue, aip.getFormatter());
				}
			}
			catch (Throwable t)
			{
				// Any failure is logged, including a missing getter, a null result or an exception
				// inside the getter. The parameter value then stays null.
				trace.log(TraceLevel.ERROR, "throwable", t);
			}
		}
		else
		{
			trace.log(TraceLevel.INFO, "No CommandMemento found");
		}
		return value;
	}

	/**
	 * Gets parameter value set in i3InputParams.
	 *
	 * @param aip
	 * @return
	 */
	private String getI3Parameter(ActionItemParameter aip)
	{
		return formatValue(super.getParameter(aip.getName()), aip.getFormatter());
	}

	private String formatValue(Object objValue, String formatterClass)
	{
		String value = null;
		// A null value bypasses every formatter and stays null.
		if (objValue == null)
		{
			value = null;
		}
		else if (formatterClass != null && !formatterClass.trim().equals(""))
		{
			try
			{
				trace.log(TraceLevel.DEBUG, "Using custom formatter: " + formatterClass);
				Formatter formatter = (Formatter) Class.forName(formatterClass).newInstance();
				value = formatter.getFormattedString(objValue);
			}
			catch (Throwable ignored)
			{
				trace.log(TraceLevel.WARNING, "Unable to use formatter '" + formatterClass + "'; defaulting to CollectionFormatter...", ignored);
				// The fallback is the collection formatter even when the value is not a
				// collection.
				value = defaultCollectionFormatter.getFormattedString(objValue);
			}
		}
		else if (objValue instanceof Collection)
		{
			trace.log(TraceLevel.VERBOSE, "Using defaultCollectionFormatter");
			value = defaultCollectionFormatter.getFormattedString(objValue);
		}
		else
		{
			trace.log(TraceLevel.VERBOSE, "Using defaultSimpleFormatter");
			value = defaultSimpleFormatter.getFormattedString(objValue);
		}
		return value;
	}

	/**
	 * <p>
	 * Creates the custom message (with code).
	 * </p>
	 *
	 * @param actionItemElem
	 *            The message code from xml
	 */
	public void setMessage(Element actionItemElem)
	{
		// The message text is set before the parameters are read, so insertParams can later look
		// for placeholders in it.
		setMessage(actionItemElem.getTextTrim());
		extractParams(actionItemElem);
	}

	/**
	 * Extract parameters under action item.
	 *
	 * @param actionItemElem
	 */
	private void extractParams(Element actionItemElem)
	{
		// The list is reused and cleared, so a repeated setMessage replaces the parameters instead
		// of appending to them.
		if (actionItemParameters != null)
		{
			actionItemParameters.clear();
		}
		else
		{
			actionItemParameters = new ArrayList();
		}
		ActionItemParameter aip;
		Element param;
		List children = actionItemElem.getChildren("param");
		int count = children.size();
		for (int i = 0; i < count; i++)
		{
			param = (Element) children.get(i);
			aip = new ActionItemParameter();
			aip.setScope(param.getAttributeValue("scope"));
			aip.setName(param.getAttributeValue("name"));
			aip.setFormatter(param.getAttributeValue("formatter"));
			extractLocalParams(aip, param);
			actionItemParameters.add(aip);
		}
	}

	/**
	 * Extracts local params within <code>param</code> element (for OS specific values).
	 *
	 * @param aip
	 * @param param
	 */
	private void extractLocalParams(ActionItemParameter aip, Element param)
	{
		Element custom;
		String value;
		String name;
		// Every child element becomes a custom entry keyed by its element name, not only "windows"
		// and "unix". When a name repeats, the later element's text overwrites the earlier one.
		List children = param.getChildren();
		int count = children.size();
		for (int i = 0; i < count; i++)
		{
			custom = (Element) children.get(i);
			name = custom.getName();
			value = custom.getTextTrim();
			aip.addCustomParam(name, value);
		}
	}

	//~ Inner Classes ============================================================================================================================

	protected class ActionItemParameter
	{
		private String scope;

		private String name;

		private HashMap customMap;

		private String formatter;

		public ActionItemParameter()
		{

		}

		public String getName()
		{
			return name;
		}

		public String getScope()
		{
			return scope;
		}

		public void setScope(String scope)
		{
			this.scope = scope;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void addCustomParam(String key, Object value)
		{
			if (customMap == null)
			{
				customMap = new HashMap();
			}
			customMap.put(key, value);
		}

		public Object getCustomParam(String key)
		{
			if (customMap != null)
			{
				return customMap.get(key);
			}
			else
			{
				return null;
			}
		}

		public String getFormatter()
		{
			return formatter;
		}

		public void setFormatter(String formatter)
		{
			this.formatter = formatter;
		}
	}

	// Cached class reference used to obtain the trace instance.
	static Class actionItemClass;

	/**
	 * Loads the named class, reporting a missing class as a NoClassDefFoundError.
	 */
	static Class classForName(String className)
	{
		try
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException cnf)
			{
				// A missing class is reported as an Error, with the original exception kept as the
				// cause.
				throw new NoClassDefFoundError().initCause(cnf);
			}
		}
		catch (Throwable failure)
		{
			throw rethrow(failure);
		}
	}

	// Throws the given throwable without requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked Throwable escape without a throws clause. The method
		// never returns normally.
		throw (T) thrown;
	}
}
