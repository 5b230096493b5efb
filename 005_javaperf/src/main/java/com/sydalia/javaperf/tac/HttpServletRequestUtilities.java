/*
 * Reads cookies, request parameters, session data, headers, content length and the query string
 * from a servlet request passed in as a plain Object, calling the servlet API through reflection
 * rather than through typed calls. Each public method resolves its Method through one of the
 * getMethod overloads, and each overload keeps a resolved Method in a WeakHashMap reserved for
 * that servlet method. The cookie, parameter and session helpers take the class loader of the
 * interface that declares the first resolved method and load Cookie, ServletRequest or HttpSession
 * from that same loader. Any failure is written to the trace and reported as null, or as -1 for
 * the content length. HTTP method and URI lookups are passed straight to HTTPLoggerWrapper.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.log.HTTPLoggerWrapper;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Utility routines to facilitate common operations on HttpServletRequest objects.
 *
**/
public class HttpServletRequestUtilities {

	/**
	 * Class references filled on first use: while a field is null, the expression that reads it
	 * calls class$ and stores the result.
	 */
	static Class class$com$precise$javaperf$tac$HttpServletRequestUtilities;
	static Class class$java$lang$String;
	static Class class$java$lang$Object;

	// debugging
	private static final Trace trace =
	Trace.getInstance(class$com$precise$javaperf$tac$HttpServletRequestUtilities == null ? class$com$precise$javaperf$tac$HttpServletRequestUtilities = class$("com.sydalia.javaperf.tac.HttpServletRequestUtilities") : class$com$precise$javaperf$tac$HttpServletRequestUtilities);
	/**
	 * Shared empty arrays used for every zero-argument lookup and invocation.
	 */
	private static final Class[] noParameterTypes = new Class[0];
	private static final Object[] noParameters = new Object[0];
	/**
	 * Parameter types (String) for HttpSession.getAttribute.
	 */
	private static final Class[] getAttributeParameterTypes = new Class[]{ class$java$lang$String == null ?
		class$java$lang$String = class$("java.lang.String") : class$java$lang$String };
	/**
	 * Parameter types (String, Object) for HttpSession.setAttribute.
	 */
	private static final Class[] setAttributeParameterTypes = new Class[]{ class$java$lang$String == null ?
		class$java$lang$String = class$("java.lang.String") : class$java$lang$String, class$java$lang$Object == null ? class$java$lang$Object = class$("java.lang.Object") : class$java$lang$Object };
	/**
	 * Each map serves a single servlet method, so its key alone selects the entry: a request Class
	 * for the overload that takes an object or class, and a ClassLoader for the overload that
	 * takes a loader.
	 */
	private static final Map getAttributeCache = new WeakHashMap();
	private static final Map getCookiesCache = new WeakHashMap();
	private static final Map getParameterNamesCache = new WeakHashMap();
	private static final Map getParameterCache = new WeakHashMap();
	private static final Map getIdCache = new WeakHashMap();
	private static final Map getNameCache = new WeakHashMap();
	private static final Map getValueCache = new WeakHashMap();
	private static final Map getSessionCache = new WeakHashMap();
	private static final Map setAttributeCache = new WeakHashMap();
	private static final Map getContentLengthCache = new WeakHashMap();
	private static final Map getHeaderCache = new WeakHashMap();
	private static final Map getQueryStringCache = new WeakHashMap();

	/**
	 * Get the value of a specific cookie.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * @param	cookieName      The name of the cookie to get the value from.
	 * @param	exactMatch      True if the cookieName should be matched exactly.
	 * 
	**/
	public static String getCookieValue(Object request, String cookieName, boolean exactMatch) {
		// Stays null when cookies are absent or nothing matches, and is reset to null on any
		// error.
		String ret = null;

		try {

			Method getCookies = getMethod(getCookiesCache, request, "javax.servlet.http.HttpServletRequest", "getCookies", noParameterTypes);

			if (getCookies == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.http.HttpServletRequest", "getCookies"});
				return null;
			}

			// Because getMethod calls getDeclaredMethod on the interface itself, the declaring
			// class here is HttpServletRequest, and its loader is the one that must supply Cookie.
			ClassLoader classLoader = getCookies.getDeclaringClass().getClassLoader();
			// Read once, so the loop below does not ask the trace on every cookie.
			boolean traceDebug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
			Object cookies = getCookies.invoke(request, noParameters);

			if (cookies == null) {
				trace.log(TraceLevel.DEBUG, "cookies", new Object[]{"null"});
				return null;
			}

			// getCookies returns a Cookie array typed as Object, so its length and elements are
			// read through java.lang.reflect.Array.
			int len = Array.getLength(cookies);

			if (traceDebug) {
				trace.log(TraceLevel.DEBUG, "cookies", new Object[]{"length", new Integer(len)});
			}

			// Cached per loader; the first call loads javax.servlet.http.Cookie from that loader.
			Method getName = getMethod(getNameCache, classLoader, "javax.servlet.http.Cookie", "getName", noParameterTypes);
			Method getValue = getMethod(getValueCache, classLoader, "javax.servlet.http.Cookie", "getValue", noParameterTypes);

			for (int i = 0; i < len; i++) {

				Object cookie = Array.get(cookies, i);
				String name = (String)getName.invoke(cookie, noParameters);

				if (traceDebug) {
					// With debug enabled, this also calls getValue on every cookie that is
					// examined.
					trace.log(TraceLevel.DEBUG, "cookies", new Object[]{"index", new Integer(i), "cookieName", name + "=" + getValue.invoke(cookie, noParameters)});
				}

				// The first cookie in array order that matches wins. A substring match tests
				// whether the cookie name contains cookieName, so "SESS" matches "JSESSIONID". A
				// null cookieName throws here and ends in the catch below, which returns null.
				if (exactMatch == true && cookieName.equals(name) == true) {
					ret = (String)getValue.invoke(cookie, noParameters);
					trace.log(TraceLevel.DEBUG, "Found exact match for cookie " + cookieName + " with " + name + "=" + ret);
					break;
				}

				else if (exactMatch == false && name.indexOf(cookieName) > -1) {
					ret = (String)getValue.invoke(cookie, noParameters);
					trace.log(TraceLevel.DEBUG, "Found substring match for cookie " + cookieName + " with " + name + "=" + ret);
					break;
				}

				// Logged for each cookie that does not match, whatever the traceDebug flag says.
				trace.log(TraceLevel.DEBUG, "No match for cookie candidate " + name);
			}
		}

		catch (Throwable t) {
			// Catches reflection failures as well as the NullPointerException from a null request,
			// which getMethod raises when it calls getClass.
			trace.log(TraceLevel.ERROR, "unexpected", t);
			ret = null;
		}

		return ret;
	}

	/**
	 * Get the HTTP method (GET, POST, etc) from the HttpServletRequest.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * 
	**/
	public static String getHttpMethod(Object request) {
		// The method lookup is delegated entirely to HTTPLoggerWrapper.
		return HTTPLoggerWrapper.getHttpMethod(request);
	}

	/**
	 * Get the HTTP URI from the HttpServletRequest.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * 
	**/
	public static String getHttpURI(Object request) {
		// The URI lookup is delegated entirely to HTTPLoggerWrapper.
		return HTTPLoggerWrapper.getHttpURI(request);
	}

	/**
	 * Get the value of a specific request parameter.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * @param	paramName       The name of the parameter to get the value from.
	 * @param	exactMatch      True if the paramName should be matched exactly.
	 * 
	**/
	public static String getRequestParameterValue(Object request, String paramName, boolean exactMatch) {

		String ret = null;

		try {

			// getParameterNames belongs to ServletRequest, which getMethod reaches by walking the
			// superinterfaces of HttpServletRequest.
			Method getParameterNames = getMethod(getParameterNamesCache, request, "javax.servlet.ServletRequest", "getParameterNames", noParameterTypes);

			if (getParameterNames == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.ServletRequest", "getParameterNames"});
				return null;
			}

			Enumeration paramNamesEnum = (Enumeration)getParameterNames.invoke(request, noParameters);

			if (paramNamesEnum == null) {
				trace.log(TraceLevel.DEBUG, "paramNamesEnum", new Object[]{"null"});
				return null;
			}

			// This is the loader that defined ServletRequest, and getParameter is looked up on
			// ServletRequest loaded again from it.
			ClassLoader classLoader = getParameterNames.getDeclaringClass().getClassLoader();
			Method getParameter = getMethod(getParameterCache, classLoader, "javax.servlet.ServletRequest", "getParameter", new Class[]{ class$java$lang$String == null ?
				class$java$lang$String = class$("java.lang.String") : class$java$lang$String });

			if (getParameter != null) {

				while (paramNamesEnum.hasMoreElements() == true) {

					// Names arrive in the order the enumeration gives, and the first match stops
					// the loop. With exactMatch false, paramName "id" also matches a key such as
					// "userid".
					String key = (String)paramNamesEnum.nextElement();

					if (exactMatch == false && key.indexOf(paramName) > -1) {
						// The value comes from getParameter for the matched key, which in the
						// servlet API is the first value when a name repeats.
						ret = (String)getParameter.invoke(request, key);
						break;
					}

					else if (exactMatch == true && key.equals(paramName) == true) {
						ret = (String)getParameter.invoke(request, key);
						break;
					}
				}
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
			ret = null;
		}

		return ret;
	}

	/**
	 * Set the value of a session attribute.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * @param	key             The session attribute name.
	 * @param	value           The session attribute value.
	 * 
	**/
	public static void setSessionAttribute(Object request, String key, Object value) {

		try {

			// Calls getSession with no arguments, which in the servlet API returns the current
			// session and creates one when none exists.
			Method getSession = getMethod(getSessionCache, request, "javax.servlet.http.HttpServletRequest", "getSession", noParameterTypes);

			if (getSession == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.http.HttpServletRequest", "getSession"});
				return;
			}

			ClassLoader classLoader = getSession.getDeclaringClass().getClassLoader();
			Object session = getSession.invoke(request, noParameters);

			if (session == null) {
				trace.log(TraceLevel.DEBUG, "session", new Object[]{"null"});
				return;
			}

			// HttpSession is loaded from the same loader as HttpServletRequest, so the Method fits
			// the session object that was returned.
			Method setAttribute = getMethod(setAttributeCache, classLoader, "javax.servlet.http.HttpSession", "setAttribute", setAttributeParameterTypes);
			setAttribute.invoke(session, key, value);
		}

		catch (Throwable t) {
			// Failures are only logged, so the caller cannot tell whether the attribute was
			// stored.
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}

	}

	/**
	 * Get the value of a session attribute.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * @param	name            The session attribute name.
	 * 
	**/
	public static Object getSessionAttribute(Object request, String name) {

		Object ret = null;

		try {

			// Like setSessionAttribute, this goes through the no-argument getSession, so reading
			// an attribute can create a session.
			Method getSession = getMethod(getSessionCache, request, "javax.servlet.http.HttpServletRequest", "getSession", noParameterTypes);

			if (getSession == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.http.HttpServletRequest", "getSession"});
				return null;
			}

			ClassLoader classLoader = getSession.getDeclaringClass().getClassLoader();
			boolean traceDebug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
			Object session = getSession.invoke(request, noParameters);

			if (session == null) {
				trace.log(TraceLevel.DEBUG, "session", new Object[]{"null"});
				return null;
			}

			Method getAttribute = getMethod(getAttributeCache, classLoader, "javax.servlet.http.HttpSession", "getAttribute", getAttributeParameterTypes);
			// A missing attribute gives null, the same result as a failed lookup.
			ret = getAttribute.invoke(session, name);

			if (traceDebug) {
				trace.log(TraceLevel.DEBUG, "session", new Object[]{"attributeName", name, "attributeValue", ret});
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
			ret = null;
		}

		return ret;
	}

	/**
	 * Get the session id of a session.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * 
	**/
	public static String getSessionId(Object request) {

		String ret = null;

		try {

			// Uses the no-argument getSession, so asking for the id can start a new session, which
			// then supplies the returned id.
			Method getSession = getMethod(getSessionCache, request, "javax.servlet.http.HttpServletRequest", "getSession", noParameterTypes);

			if (getSession == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.http.HttpServletRequest", "getSession"});
				return null;
			}

			ClassLoader classLoader = getSession.getDeclaringClass().getClassLoader();
			boolean traceDebug = trace.isTraceLevelEnabled(TraceLevel.DEBUG);
			Object session = getSession.invoke(request, noParameters);

			if (session == null) {
				trace.log(TraceLevel.DEBUG, "session", new Object[]{"null"});
				return null;
			}

			Method getId = getMethod(getIdCache, classLoader, "javax.servlet.http.HttpSession", "getId", noParameterTypes);
			ret = (String)getId.invoke(session, noParameters);
			if (traceDebug) {
				trace.log(TraceLevel.DEBUG, "session", new Object[]{"id", ret});
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
			ret = null;
		}

		return ret;
	}

	/**
	 * Looks the method up from the runtime class of the request; a null request throws here, and
	 * each caller's catch handles it.
	 */
	private static Method getMethod(Map cache, Object object, String interfaceName, String methodName, Class[] methodTypes) throws NoSuchMethodException {
		return getMethod(cache, object.getClass(), interfaceName, methodName, methodTypes);
	}

	/**
	 * Searches the type hierarchy. If clazz is itself the named interface, the method is taken
	 * from it with getDeclaredMethod. Otherwise each directly implemented interface is searched,
	 * then the superclass, and any hit is cached under every class on the path. For example, a
	 * request class implementing HttpServletRequest finds getCookies on the first interface, and
	 * the Method is stored under both classes. A NoSuchMethodException from the named interface is
	 * not caught inside the search.
	 */
	private static Method getMethod(Map cache, Class clazz, String interfaceName, String methodName, Class[] methodTypes) throws NoSuchMethodException {

		// The first lookup holds the lock only for the read. A miss takes the lock and checks
		// again, so only one thread resolves and stores the Method.
		Method ret;
		synchronized (cache) {
			ret = (Method)cache.get(clazz);
		}

		if (ret != null)
			return ret;

		synchronized (cache) {

			ret = (Method)cache.get(clazz);

			if (ret != null)
				return ret;

			// Matches by name rather than by Class identity, so any loader's copy of the servlet
			// interface is recognised.
			if (interfaceName.equals(clazz.getName()) == true) {
				ret = clazz.getDeclaredMethod(methodName, methodTypes);
				cache.put(clazz, ret);
				return ret;
			}

			Class[] interfaces = clazz.getInterfaces();
			// Guards against a null interface array; for a class with no interfaces the loop does
			// nothing.
			int len = (interfaces == null) ? 0 : interfaces.length;

			for (int i = 0; i < len; i++) {
				ret = getMethod(cache, interfaces[i], interfaceName, methodName, methodTypes);
				if (ret != null) {
					cache.put(clazz, ret);
					return ret;
				}
			}

			Class base = clazz.getSuperclass();

			// getSuperclass is null for Object and for interfaces, which ends the climb.
			if (base != null && base != clazz) {
				ret = getMethod(cache, base, interfaceName, methodName, methodTypes);
				if (ret != null) {
					cache.put(clazz, ret);
					return ret;
				}
			}
		}

		// Reached when no type in the hierarchy is named interfaceName; callers log
		// method_not_found in that case.
		return null;
	}

	/**
	 * The key is the loader alone, so each cache passed in must always be used for the same
	 * className and methodName. The result is never null: a missing class or method throws
	 * instead.
	 */
	private static Method getMethod(Map cache, ClassLoader loader, String className, String methodName, Class[] methodTypes) throws ClassNotFoundException, NoSuchMethodException {

		Method ret;
		synchronized (cache) {
			ret = (Method)cache.get(loader);
		}

		if (ret != null)
			return ret;

		synchronized (cache) {

			ret = (Method)cache.get(loader);

			if (ret != null)
				return ret;

			// Loads the servlet type from the loader of the request's interface, not from this
			// class's own loader.
			ret = loader.loadClass(className).getDeclaredMethod(methodName, methodTypes);
			cache.put(loader, ret);
		}

		return ret;
	}

	/**
	 * Get the HTTP content length from the HttpServletRequest.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * 
	**/
	public static int getContentLength(Object request) {

		// -1 is returned when the method cannot be resolved, when it returns null, and on any
		// error.
		int ret = -1;

		try {

			Method getContentLength = getMethod(getContentLengthCache, request, "javax.servlet.ServletRequest", "getContentLength", noParameterTypes);

			if (getContentLength == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.ServletRequest", "getContentLength"});
				return ret;
			}

			// The int return of getContentLength arrives from invoke boxed as an Integer.
			Integer integerContentLength = (Integer)getContentLength.invoke(request, noParameters);

			if (integerContentLength == null) {
				trace.log(TraceLevel.DEBUG, "integerContentLength", new Object[]{"null"});
				return -1;
			}

			else {
				ret = integerContentLength.intValue();
				return ret;
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
			ret = -1;
		}

		return ret;
	}

	/**
	 * Get the HTTP header from the HttpServletRequest HTTP packet.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * @param	headerName      The name of the header to get the value from.
	 * 
	 * @return String representing the value of the HTTP header
	**/
	public static String getHeader(Object request, String headerName) {

		String ret = null;

		try {

			// Resolved per request class using the (String) overload of getHeader.
			Method getHeader = getMethod(getHeaderCache, request, "javax.servlet.http.HttpServletRequest", "getHeader", new Class[]{ class$java$lang$String == null ?
			class$java$lang$String = class$("java.lang.String") : class$java$lang$String });

			if (getHeader == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.ServletRequest", "getHeader"});
				return ret;
			}

			// An absent header gives null; a failed invoke leaves ret at its initial null.
			ret = (String)getHeader.invoke(request, headerName);

			if (ret == null) {
				trace.log(TraceLevel.DEBUG, "value", new Object[]{"null"});
				return null;
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
		}

		return ret;
	}

	/**
	 * Get the HTTP query string from the HttpServletRequest HTTP packet.
	 * 
	 * @param	request         An HttpServletRequest object, passed as an Object.
	 * 
	**/
	public static String getQueryString(Object request) {

		String ret = null;

		try {

			Method getQueryString = getMethod(getQueryStringCache, request, "javax.servlet.http.HttpServletRequest", "getQueryString", noParameterTypes);

			if (getQueryString == null) {
				trace.log(TraceLevel.ERROR, "method_not_found", new Object[]{"javax.servlet.http.HttpServletRequest", "getQueryString"});
				return ret;
			}

			// A request without a query string gives null.
			ret = (String)getQueryString.invoke(request, noParameters);

			if (ret == null) {
				trace.log(TraceLevel.DEBUG, "queryString", new Object[]{"null"});
				return null;
			}
		}

		catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "unexpected", t);
			// Besides the trace entry, the message and the stack trace also go to standard error.
			System.err.println(t.getMessage());
			t.printStackTrace();
		}

		return ret;

	}

	/**
	 * Resolves a class by name with Class.forName. A ClassNotFoundException is rethrown as
	 * NoClassDefFoundError with the original as its cause, and because this runs during static
	 * initialisation it makes loading this class fail.
	 */
	static Class class$(String s) {
		try {
			return Class.forName(s);
		}

		catch (ClassNotFoundException classnotfoundexception) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	}
}
