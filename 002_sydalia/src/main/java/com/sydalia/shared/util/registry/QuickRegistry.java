/*
 * Static facade over registry requests. Every read goes through getData, which builds a
 * RegistryRequestBuilder (optionally rooted at a primary start path), sends one get to the focal
 * side, checks the answer at both the response and get levels, and returns the first child
 * element. The typed getters, default values and ignore-not-found variants are layered on top of
 * it. Writes (createDir, setTree, setTreePartial, delete, setValue) each send one request and
 * check its answer. Overloads taking a proxy id or DbProxy rewrite the path through
 * RegistryProxySpecificFiles first; id-based reads do this only on the main thread, while writes
 * do it on any thread.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import net.sourceforge.retroweaver.runtime.java.lang.Boolean_;

import org.jdom.Element;

public class QuickRegistry
{
	
	public static Element getTree(String registryPath) throws PssInternalException
	{
		// Mandatory read with the builder's default root and no timeout, so a missing path raises
		// an InfraException instead of returning null.
		return getData(null, registryPath, true);
	}

	/**
	 * Only read here that passes a caller timeout on to sendRequestToFocal; every other read uses
	 * RegistryRequestBuilder.NO_TIMEOUT.
	 */
	public static Element getTree(String registryPath, String szPrimaryRegStartPath, int nTimeout) throws PssInternalException
	{
		return getData(szPrimaryRegStartPath, registryPath, true, nTimeout);
	}

	/**
	 * With isMandatory false, getData returns null instead of throwing when the failure carries
	 * error number 11182, 11183 or 11173; other failures still throw.
	 */
	public static Element getTree(String registryPath, boolean isMandatory) throws PssInternalException
	{
		return getData(null, registryPath, isMandatory);
	}

	public static Element getTree(String registryPath, int proxyId, boolean isMandatory) throws PssInternalException
	{
		// The proxy specific path is used only on the main thread; on other threads the path
		// passes through unchanged and the proxy id has no effect.
		if (MainThread.isMainThread())
		{
			registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId);
		}

		return getTree(registryPath, isMandatory);
	}

	public static Element getTree(String registryPath, SetupProcess setup) throws PssInternalException
	{
		return getTree(registryPath, setup.getProxy());
	}

	public static Element getTree(String registryPath, SetupProcess setup, boolean isMandatory) throws PssInternalException
	{
		return getTree(registryPath, setup.getProxy(), isMandatory);
	}

	public static Element getTree(String registryPath, DbProxy proxy) throws PssInternalException
	{
		// Reads through a DbProxy without an explicit flag are mandatory.
		return getTree(registryPath, proxy.getId(), true);
	}

	public static Element getTree(String registryPath, DbProxy proxy, boolean isMandatory) throws PssInternalException
	{
		return getTree(registryPath, proxy.getId(), isMandatory);
	}

	public static Element getTree(String registryPath, String szPrimaryRegStartPath) throws PssInternalException
	{
		return getData(szPrimaryRegStartPath, registryPath, true);
	}

	public static boolean getValueBoolean(String registryPath) throws PssInternalException
	{
		// Text comes from getValue(path, null), which does not trim, so it is trimmed here; new
		// Boolean is true only for "true" in any case, e.g. " TRUE " gives true and "yes" gives
		// false.
		String ret = getValueMadatory(registryPath);
		return new Boolean(ret.trim()).booleanValue();
	}

	public static boolean getValueBoolean(String registryPath, DbProxy dbProxy) throws PssInternalException
	{
		String ret = getValueMadatory(registryPath, dbProxy);
		return new Boolean(ret.trim()).booleanValue();
	}

	public static boolean getValueBooleanWithDefault(String registryPath, int proxyId, boolean dflt) throws PssInternalException
	{
		// The default is passed down in its string form so a single string lookup covers both
		// cases; e.g. dflt false with a tolerated not-found error returns "false", which is parsed
		// back to false.
		String ret = getValueWithDefault(registryPath, proxyId, Boolean.toString(dflt) );
		return Boolean_.parseBoolean(ret);
	}

	public static boolean getValueBooleanWithDefault(String registryPath, boolean dflt) throws PssInternalException
	{
		return getValueBooleanWithDefault(null, registryPath, dflt);
	}

	public static boolean getValueBooleanWithDefault(String szPrimaryRegStartPath, String registryPath, boolean dflt) throws PssInternalException
	{
		String ret = getValueWithDefault(szPrimaryRegStartPath, registryPath, Boolean.toString(dflt) );
		return Boolean_.parseBoolean(ret);
	}

	public static int getValueInt(String registryPath) throws PssInternalException
	{
		// The text is parsed untrimmed, so it must be a bare decimal integer; anything else raises
		// NumberFormatException, which is not a PssInternalException.
		String ret = getValueMadatory(registryPath);
		return new Integer(ret).intValue();
	}

	public static long getValueLong(String registryPath) throws PssInternalException
	{
		// A null start path makes getData use the builder's no-argument constructor.
		return getValueLong(registryPath, null);
	}

	public static long getValueLong(String registryPath, String szPrimaryRegStartPath) throws PssInternalException
	{
		String ret = getValueMadatory(registryPath, szPrimaryRegStartPath);
		return new Long(ret).longValue();
	}

	public static String getValueMadatory(String registryPath, DbProxy dbProxy) throws PssInternalException
	{
		// This goes through the proxy id overload, so the path is rewritten only when called on
		// the main thread.
		String val = getValue(registryPath, dbProxy);
		if (val == null)
		{
			throw new InfraException(null, "registry setting missing " + registryPath);
		}
		return val;
	}

	public static String getValueMadatory(String registryPath) throws PssInternalException
	{
		return getValueMadatory(registryPath, (String)null);
	}

	public static String getValueMadatory(String registryPath, String szPrimaryRegStartPath) throws PssInternalException
	{
		// Missing data is already rejected inside getData because the read is mandatory, so the
		// text is returned as is.
		return getValue(registryPath, szPrimaryRegStartPath);
	}

	public static String getValue(String registryPath) throws PssInternalException
	{
		// Only getValue overload that trims; getValue(path, startPath) returns the text raw.
		return getData(null, registryPath, true).getText().trim();
	}

	public static String getValueIgnoreNotFound(String registryPath, int proxyId) throws PssInternalException
	{
		return getValueIgnoreNotFound(null, registryPath, proxyId);
	}

	public static String getValueIgnoreNotFound(String szPrimaryRegStartPath, String registryPath, int proxyId) throws PssInternalException
	{
		String ret = null;
		try
		{
			// The proxy overload rewrites the path on the main thread before its mandatory read.
			ret = getValue(szPrimaryRegStartPath, registryPath, proxyId);
		}
		catch (PssInternalException e)
		{
			// Only error numbers 11173 and 11183 become a null result; any other error is rethrown
			// unchanged.
			int code = e.getErrorNumber();
			switch (code)
			{
			case 11173:
			case 11183:
				ret = null;
				break;

			default:
				throw e;
			}
		}

		return ret;
	}

	public static String getValueIgnoreNotFound(String registryPath) throws PssInternalException
	{
		return getValueIgnoreNotFound((String)null, registryPath);
	}

	public static String getValueIgnoreNotFound(String szPrimaryRegStartPath, String registryPath) throws PssInternalException
	{
		String ret = null;
		try
		{
			// Argument order: getValue takes the path first and the start path second, the reverse
			// of this method's parameters.
			ret = getValue(registryPath, szPrimaryRegStartPath);
		}
		catch (PssInternalException e)
		{
			int code = e.getErrorNumber();
			switch (code)
			{
			case 11173:
			case 11183:
				ret = null;
				break;

			default:
				throw e;
			}
		}

		return ret;
	}

	public static String getValueWithDefault(String registryPath, int proxyId, String defaultValue) throws PssInternalException
	{
		// The default replaces only a null lookup result, so a stored empty text is returned as an
		// empty string.
		String val = getValueIgnoreNotFound(registryPath, proxyId);
		if (val == null)
		{
			return defaultValue;
		}
		return val;
	}
	public static int getValueIntWithDefault(String registryPath, int proxyId, int defaultValue) throws PssInternalException
	{
		return getValueIntWithDefault((String)null, registryPath, proxyId, defaultValue);
	}
	
	public static int getValueIntWithDefault(String szPrimaryRegStartPath, String registryPath, int proxyId, int defaultValue) throws PssInternalException
	{
		// The default applies only when the lookup yields null; stored text is parsed with
		// Integer.parseInt untrimmed, and a parse failure propagates as NumberFormatException.
		String val = getValueIgnoreNotFound(szPrimaryRegStartPath, registryPath, proxyId);
		if (val == null)
		{
			return defaultValue;
		}
		return Integer.parseInt(val);
	}

	
	public static String getValueWithDefault(String registryPath,  String defaultValue) throws PssInternalException
	{
		String val = getValueIgnoreNotFound(registryPath);
		if (val == null)
		{
			return defaultValue;
		}
		return val;
	}
	
	public static String getValueWithDefault(String szPrimaryRegStartPath, String registryPath, String defaultValue) throws PssInternalException
	{
		String val = getValueIgnoreNotFound(szPrimaryRegStartPath, registryPath);
		if (val == null)
		{
			return defaultValue;
		}
		return val;
	}
	
	
	public static int getValueIntWithDefault(String registryPath, int defaultValue) throws PssInternalException
	{
		return getValueIntWithDefault((String)null, registryPath, defaultValue);
	}
	
	public static int getValueIntWithDefault(String szPrimaryRegStartPath, String registryPath, int defaultValue) throws PssInternalException
	{
		// Same rule as the proxy variant: a default for null, parseInt on untrimmed text
		// otherwise.
		String val = getValueIgnoreNotFound(szPrimaryRegStartPath, registryPath);
		if (val == null)
		{
			return defaultValue;
		}
		return Integer.parseInt(val);
	}
	
	
	

	public static String getValue(String registryPath, int proxyId) throws PssInternalException
	{
		return getValue(null, registryPath, proxyId);
	}

	public static String getValue(String szPrimaryRegStartPath, String registryPath, int proxyId) throws PssInternalException
	{
		// Same main-thread-only rewrite as the proxy getTree overload.
		if (MainThread.isMainThread())
		{
			registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId);
		}

		// The path goes first and the start path second here.
		return getValue(registryPath, szPrimaryRegStartPath);
	}

	public static String getValue(String registryPath, DbProxy proxy) throws PssInternalException
	{
		int proxyId = proxy.getId();
		return getValue(registryPath, proxyId);
	}

	public static String getValue(String registryPath, SetupProcess setup) throws PssInternalException
	{
		return getValue(registryPath, setup.getProxy());
	}

	public static String getValue(String registryPath, String szPrimaryRegStartPath) throws PssInternalException
	{
		// Returned untrimmed; JDOM getText gives an empty string, not null, for an element without
		// text.
		String ret = getData(szPrimaryRegStartPath, registryPath, true).getText();
		return ret;
	}

	private static Element getData(String szPrimaryRegStartPath, String registryPath, boolean isMandatory) throws PssInternalException
	{
		// Reads without an explicit timeout pass RegistryRequestBuilder.NO_TIMEOUT.
		return getData(szPrimaryRegStartPath, registryPath, isMandatory, RegistryRequestBuilder.NO_TIMEOUT);
	}

	private static Element getData(String szPrimaryRegStartPath, String registryPath, boolean isMandatory, int nTimeout) throws PssInternalException
	{
		try
		{
            RegistryRequestBuilder rb = null;
            // A non-null start path roots the request there; otherwise the builder's default root
            // is used.
            if(szPrimaryRegStartPath != null)
            {
            	rb = new RegistryRequestBuilder(szPrimaryRegStartPath);
            }
            else
            	rb = new RegistryRequestBuilder();
            RegistryResponseHandler registryResponseHandler;
			rb.addGet(901, registryPath);
			registryResponseHandler = rb.sendRequestToFocal(nTimeout);
			Element resp = registryResponseHandler.getResponse();
			// Errors are checked on the whole response first and then on the get element, so a
			// failure at either level surfaces as an InfraException.
			checkError(resp);
			Element getElem = resp.getChild("get");
			if (getElem == null)
			{
				throw new InfraException(null, "get element is null");
			}
			checkError(getElem);
			// Only the first child of get is returned; any further children are ignored.
			Element field = (Element) getElem.getChildren().get(0);
			if (field == null)
			{
				throw new InfraException(null, "no data exist in get registry response");
			}
			return field;

		}
		catch (Exception e)
		{
			// Every failure, including the InfraExceptions thrown above, is wrapped once more with
			// the requested path in its message.
			InfraException exp = new InfraException(e, "failed getting data from path " + registryPath);
			// Mandatory reads always throw; optional reads return null only when the wrapper
			// reports 11182, 11183 or 11173, and throw for any other number.
			if (isMandatory)
			{
				throw exp;
			}
			else if (exp.getErrorNumber() == 11182 || exp.getErrorNumber() == 11183 || exp.getErrorNumber() == 11173)
			{
				return null;
			}
			
			throw exp;
		}

	}

	public static void createDir(String path) throws PssInternalException
	{
        RegistryRequestBuilder rb = null;
		try
		{
			rb = new RegistryRequestBuilder();
			rb.addCreateDir(901, path);
			RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();

			Element qrb = registryResponseHandler.getResponse();
			checkError(qrb);
		}
		catch (Exception e)
		{
			// The code is read through PssInternalException.getError, since this block catches any
			// Exception rather than only InfraException.
			int code = PssInternalException.getError(e).getCode();
			int al = Integer.valueOf("11179").intValue();

			// the directory already exists
			if (code == al)
			{
				return;
			}

			// Any other failure is wrapped with the path in its message.
			throw new InfraException(e, "cannot create dir for path(" + path + ")");
		}

	}

	public static void createDir(String registryPath, SetupProcess setup) throws PssInternalException
	{
		// Unlike id-based reads, writes rewrite to the proxy specific path on any thread.
		registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, setup);
		createDir(registryPath);
	}

	public static void createDir(String registryPath, DbProxy proxy) throws PssInternalException
	{
		registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxy);
		createDir(registryPath);
	}

	public static void setTree(String path, Element elem) throws PssInternalException
	{
		try
		{
            RegistryRequestBuilder rb = null;
			rb = new RegistryRequestBuilder();
			rb.addSetBranch(901, path, elem);
			RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
			Element qrb = registryResponseHandler.getResponse();

			checkError(qrb);

		}
		catch (InfraException e)
		{
			// Only InfraException is caught and rewrapped; other exceptions from building or
			// sending propagate as thrown.
			throw new InfraException(e, "error trying to set tree to path (" + path + ")");
		}
	}

	/**
	 * The tag name of the element is appended to the path so that the proxy specific
	 * path is resolved with it, then removed again before the tree is set.
	 */
	public static void setTree(String path, Element elem, DbProxy proxy) throws PssInternalException
	{
		// For path "/cfg" and element "node", "/cfg/node" is rewritten and then cut at its last
		// "/node", so the tree is set at the parent of the rewritten element path; the rewritten
		// path must still contain "/node", or lastIndexOf gives -1 and substring throws.
		String folderTag = "/" + elem.getName();
		path = RegistryProxySpecificFiles.changeToSpecificPath(path + folderTag, proxy);
		
		// after the path changed delete the tag
		path = path.substring(0, path.lastIndexOf(folderTag));
		
		setTree(path, elem);
	}

	public static void setTreePartial(String path, Element elem) throws PssInternalException
	{
		try
		{
            RegistryRequestBuilder rb = null;
			rb = new RegistryRequestBuilder();
			// Same request and error handling as setTree, but the branch is sent through
			// addSetPartialBranch.
			rb.addSetPartialBranch(901, path, elem);
			RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
			Element qrb = registryResponseHandler.getResponse();

			checkError(qrb);
		}
		catch (InfraException e)
		{
			throw new InfraException(e, "error trying to set partial tree to path (" + path + ")");
		}
	}

	public static void setTreePartial(String path, Element elem, DbProxy proxy) throws PssInternalException
	{
		path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
		setTreePartial(path, elem);
	}

	public static void delete(String path) throws PssInternalException
	{
		// By default a delete tolerates the error numbers listed in the two-argument overload.
		delete(path, true);
	}

	public static void delete(String path, boolean ignoreIfPathNotFound) throws PssInternalException
	{
		try
		{
			final RegistryRequestBuilder rb = new RegistryRequestBuilder();
			rb.addDelete(901, path);
			final RegistryResponseHandler handler = rb.sendRequestToFocal();
			final Element result = handler.getResponse();
			checkError(result);
		}
		catch (InfraException e)
		{
			// With ignoreIfPathNotFound set, error numbers 11181, 11182 and 11183 end the call
			// quietly; with it false, or with any other number, the InfraException is rethrown
			// unwrapped.
			if (ignoreIfPathNotFound && (e.getErrorNumber() == 11181 || e.getErrorNumber() == 11182 || e.getErrorNumber() == 11183))
			{
				return;
			}
			throw e;
		}
	}

	public static void delete(String path, SetupProcess setup) throws PssInternalException
	{
		delete(path, true, setup);
	}

	public static void delete(String path, boolean ignoreIfPathNotFound, SetupProcess setup) throws PssInternalException
	{
		path = RegistryProxySpecificFiles.changeToSpecificPath(path, setup);
		delete(path, ignoreIfPathNotFound);
	}

	public static void delete(String path, DbProxy proxy) throws PssInternalException
	{
		delete(path, true, proxy);
	}

	public static void delete(String path, boolean ignoreIfPathNotFound, DbProxy proxy) throws PssInternalException
	{
		path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
		delete(path, ignoreIfPathNotFound);
	}

	private static void checkError(Element response) throws PssInternalException
	{
		try
		{
			// Any PssInternalException from XmlAnswer.checkNoErrorAllLevels is rewrapped as an
			// InfraException, the type that delete, setTree and setTreePartial catch.
			XmlAnswer.checkNoErrorAllLevels(response);
		}
		catch (PssInternalException e)
		{
			throw new InfraException(e, "error returned from registry");
		}
	}

	public static void setValue(String registryPath, String value) throws PssInternalException
	{
		// The request is built before the try, so a failure while building is not wrapped with the
		// path and value; this is the only request here that passes 543, where all the others pass
		// 901.
		final RegistryRequestBuilder rb = new RegistryRequestBuilder();
		rb.addSet(543, registryPath, value);
		
		try
		{
			final RegistryResponseHandler reghandler = rb.sendRequestToFocal();
			final Element qrb = reghandler.getResponse();
			// Errors are checked directly instead of through checkError, so a failure is wrapped
			// once, with both path and value in its message.
			XmlAnswer.checkNoErrorAllLevels(qrb);
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error updating parameter in registry path(" + registryPath + ") to (" + value + ")");
		}
	}
	
	public static void setValue(String registryPath, boolean value) throws PssInternalException
	{
		// Booleans and ints are stored as their Java string forms, e.g. "true" or "42", which
		// getValueBoolean and getValueInt parse back.
		setValue(registryPath, Boolean.toString(value));
	}
	
	public static void setValue(String registryPath, int value) throws PssInternalException
	{
		setValue(registryPath, Integer.toString(value));
	}

	public static void setValue(String registryPath, String value, int proxyId) throws PssInternalException
	{
		// This id-based write rewrites the path on every thread, unlike getValue with a proxy id.
		registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxyId);
		setValue(registryPath, value);
	}

	public static void setValue(String registryPath, String value, DbProxy proxy) throws PssInternalException
	{
		registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, proxy);
		setValue(registryPath, value);
	}


	public static void setValue(String registryPath, String value, SetupProcess setup) throws PssInternalException
	{
		registryPath = RegistryProxySpecificFiles.changeToSpecificPath(registryPath, setup);
		setValue(registryPath, value);
	}
	
	
	

}
