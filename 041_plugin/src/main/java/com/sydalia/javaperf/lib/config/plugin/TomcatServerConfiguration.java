/*
 * Loads a Tomcat-style server XML file into a DOM once, in the constructor. Callers can then read
 * and edit the JDBC settings of each javax.sql.DataSource resource and the HTTPS attributes of the
 * first Connector, all in memory until save rewrites the same file. The constructor fills the
 * shared state every other method relies on: the list of pool names, a map from each pool name to
 * its matching ResourceParams node, the Connector element and the keystore path it held. Pool
 * getters and setters go through getPropertyForResource and setPropertyForResource. The host, port
 * and SSID helpers cut or splice the JDBC url by character positions and handle only urls that
 * start with jdbc:mysql or jdbc:oracle.
 */
package com.sydalia.javaperf.lib.config.plugin;

import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TomcatServerConfiguration implements com.sydalia.javaperf.lib.config.TomcatServerConfiguration{

	/**
	 * Matches every Resource element whose type attribute is javax.sql.DataSource; their name
	 * attributes become the pool names.
	 */
	protected static final String RESOURCE_XPATH = "//Resource[@type='javax.sql.DataSource']";
	/**
	 * Default urls and drivers written by setDatabase; the url helpers below parse and splice urls
	 * of these two shapes.
	 */
	protected static final String ORACLE_URL  = "jdbc:oracle:thin:@localhost:1521:ORCL";
	protected static final String MYSQL_URL  = "jdbc:mysql://localhost:20767/precise?useUnicode=true" +
											"&characterEncoding=UTF-8&autoReconnect=true";
	protected static final String MYSQL_DRIVER  = "org.gjt.mm.mysql.Driver";
	protected static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	protected static final String CONNECTOR_XPATH = "//Connector";

	/**
	 * Both the source the constructor parses and the target that save overwrites.
	 */
	protected File file;
	protected Document document;
	/**
	 * Pool names in document order; getPoolNames iterates this list.
	 */
	protected List poolNames = new ArrayList();
	/**
	 * Maps a pool name to the first ResourceParams element with the same name. Pools without one
	 * have no entry, so their getters return null and their setters do nothing.
	 */
	protected Map resourceParamNodes = new HashMap();
	protected Element connectorElement = null;
	/**
	 * Holds the keystoreFile attribute read at construction. It stays here after
	 * setHttpsEnabled(false) removes the attribute, so enabling again restores the earlier path.
	 */
	protected String keystoreFile = null;
	private static final String DRIVER_CLASS_NAME     = "driverClassName";
	private static final String USERNAME              = "username";
	private static final String URL                   = "url";
	private static final String SECURE_ATTRIBUTE_NAME = "secure";
	private static final String SCHEME_ATTRIBUTE_NAME = "scheme";
	private static final String CLIENTAUTH_ATTRIBUTE_NAME = "clientAuth";
	private static final String KEYSTOREFILE_ATTRIBUTE_NAME = "keystoreFile";
	private static final String SSLPROTOCOL_ATTRIBUTE_NAME = "sslProtocol";
	private static final String DEFAULT_KEYSTORE_FILE = "./conf/j2eekeystore";
	private static final String ALGORITHM_ATTRIBUTE_NAME = "algorithm";
	private static final String DEFAULT_SUN_ALGORITHM = "SunX509";
	private static final String DEFAULT_IBM_ALGORITHM = "IbmX509";
	private static final String DEFAULT_SSL_PROTOCOL = "TLS";
	private static final String IBM_SSL_PROTOCOL = "SSL";

	/**
	 * Leaves document and connectorElement null, which is enough for the url string helpers since
	 * they use no instance state; the connector getters then return their defaults and the pool
	 * getters return null.
	 */
	TomcatServerConfiguration() {}

	public TomcatServerConfiguration(File file) throws Exception  {
		// The thread's context class loader is switched to this class's loader while the parser
		// and XPath classes are looked up. The finally block puts the old one back even when
		// parsing fails.
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		ClassLoader newCL = getClass().getClassLoader();
		Thread.currentThread().setContextClassLoader(newCL);
		try {
			this.file = file;

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the configuration file
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setXIncludeAware(false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder       documentBuilder       = documentBuilderFactory.newDocumentBuilder();

			FileReader reader = null;
			try {
				reader = new FileReader(file);
				// Parse failures are printed and rethrown, and the finally block closes the reader
				// in either case.
				document = documentBuilder.parse(new InputSource(reader));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			XPath xp = new DOMXPath(RESOURCE_XPATH);
			List result = xp.selectNodes(document.getDocumentElement());
			for (int i = 0; i < result.size(); i++) {
				Node node = (Node)result.get(i);
				// Reads the name attribute of each matched Resource, so poolNames follows document
				// order.
				String poolName = node.getAttributes().getNamedItem("name").getNodeValue();
				poolNames.add(poolName);
			}

			for (int i = 0; i < poolNames.size(); i++) {
				String poolName = (String)poolNames.get(i);
				// Only the first ResourceParams with a matching name is kept; a pool with none is
				// left out of the map.
				xp = new DOMXPath("//ResourceParams[@name='"+poolName+"']");
				result = xp.selectNodes(document.getDocumentElement());
				if (result.size() > 0) {
					resourceParamNodes.put(poolName, result.get(0));
				}
			}
			// only the first Connector element is used
			xp = new DOMXPath(CONNECTOR_XPATH);

			// selectSingleNode gives the first Connector in document order, or null when there is
			// none, in which case every connector method falls back to its default.
			connectorElement = (Element)xp.selectSingleNode(document.getDocumentElement());

			if (connectorElement != null) { //if a connector exists, read its keystoreFile attribute
				// getAttribute gives an empty string when the attribute is absent, which
				// setHttpsEnabled treats the same as null.
				keystoreFile = connectorElement.getAttribute(KEYSTOREFILE_ATTRIBUTE_NAME);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			Thread.currentThread().setContextClassLoader(oldCL);
		}
	}

	/**
	 * Serializes the whole in-memory DOM over the original file, keeping comments and whitespace;
	 * edits from the setters reach the file only through this call. The writer is closed even if
	 * serialization throws.
	 */
	public void save() throws Exception {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			OutputFormat format = new OutputFormat();
			format.setOmitComments(false);
			format.setPreserveSpace(true);
			XMLSerializer serializer = new XMLSerializer(writer, format);
			serializer.serialize(document);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public Iterator getPoolNames() {
		return poolNames.iterator();
	}

	/**
	 * Classifies the pool by a case-sensitive substring of its driver class name, checking oracle
	 * first. ORACLE_DRIVER gives oracle and MYSQL_DRIVER gives mysql, while an unknown driver or
	 * unmapped pool gives null.
	 */
	public String getDatabase(String poolName) {
		String driver = getPropertyForResource(poolName, DRIVER_CLASS_NAME);
		if (driver != null && driver.indexOf("oracle") > -1) {
			return "oracle";
		}
		else if (driver != null && driver.indexOf("mysql") > -1) {
			return "mysql";
		}
		return null;
	}

	public String getDatabaseDriver(String poolName) {
		return getPropertyForResource(poolName, DRIVER_CLASS_NAME);
	}

	public String getUser(String poolName) {
		return getPropertyForResource(poolName, USERNAME);
	}

	/**
	 * For MYSQL_URL the host:port part is localhost:20767, so this returns localhost.
	 */
	public String getHost(String poolName) {
		return getHostFromURL(getPropertyForResource(poolName, URL));
	}

	/**
	 * Returns -1 when the url is missing, has no port, or its port is not numeric.
	 */
	public int getPort(String poolName) {
		return getPortFromURL(getPropertyForResource(poolName, URL));
	}

	/**
	 * MYSQL_URL gives precise and ORACLE_URL gives ORCL.
	 */
	public String getSSID(String poolName) {
		return getSSIDFromURL(getPropertyForResource(poolName, URL));
	}

	/* returns the jdbc url for the given pool name */
	public String getURL(String poolName) {
		return getPropertyForResource(poolName, URL);
	}

	/**
	 * Return either https or http. https is returned if the connector's scheme attribute starts with https
	 * @return the communication protocol
	 */
	public String getCommunicationProtocol() {
		// Stays http when there is no Connector or its scheme does not start with https in any
		// letter case.
		String protocol = "http";
		if (connectorElement != null) {
			String scheme = connectorElement.getAttribute(SCHEME_ATTRIBUTE_NAME);
			if (scheme != null && StringUtilities.lower(scheme).startsWith("https")) {
				protocol = "https";
			}
		}
		return protocol;
	}

	/**
	 * Pulls the port number from the first Connector element listed in server.xml.
	 * @return the http port
	 */
	public String getHttpPort() {
		// Used only when there is no Connector; a Connector lacking a port attribute yields an
		// empty string instead.
		String httpPort = "20761";
		if (connectorElement != null) {
			httpPort = connectorElement.getAttribute("port");
		}
		return httpPort;
	}

	public boolean getHttpsEnabled(){
		// HTTPS counts as enabled exactly when the connector's scheme attribute makes
		// getCommunicationProtocol report https.
		return StringUtilities.lower(getCommunicationProtocol()).startsWith("https");
	}

	/**
	 * Adds/removes the SSL attributes of the connector element in server.xml
	 * @param enabled
	 */
	public void setHttpsEnabled(boolean enabled) {
		// Does nothing when the requested state already holds or there is no Connector, so
		// repeating a call is harmless. Enabling writes scheme, secure, clientAuth, sslProtocol,
		// algorithm and keystoreFile; disabling removes those same six attributes.
		boolean httpsEnabled = getHttpsEnabled();
		if (httpsEnabled != enabled && connectorElement != null) {
			if (enabled) {
				connectorElement.setAttribute(SCHEME_ATTRIBUTE_NAME, "https");
				connectorElement.setAttribute(SECURE_ATTRIBUTE_NAME, "true");
				connectorElement.setAttribute(CLIENTAUTH_ATTRIBUTE_NAME, "false");
				connectorElement.setAttribute(SSLPROTOCOL_ATTRIBUTE_NAME, getSSLProtocol());
				connectorElement.setAttribute(ALGORITHM_ATTRIBUTE_NAME, getX509Algorithm());
				// An empty or absent keystore path falls back to DEFAULT_KEYSTORE_FILE, which is
				// also remembered in keystoreFile for later calls.
				if (keystoreFile == null || keystoreFile.length() == 0) {
					keystoreFile = DEFAULT_KEYSTORE_FILE;
					connectorElement.setAttribute(KEYSTOREFILE_ATTRIBUTE_NAME,keystoreFile);
				} else {
					connectorElement.setAttribute(KEYSTOREFILE_ATTRIBUTE_NAME,keystoreFile);
				}
			} else {
				connectorElement.removeAttribute(SCHEME_ATTRIBUTE_NAME);
				connectorElement.removeAttribute(SECURE_ATTRIBUTE_NAME);
				connectorElement.removeAttribute(CLIENTAUTH_ATTRIBUTE_NAME);
				connectorElement.removeAttribute(SSLPROTOCOL_ATTRIBUTE_NAME);
				connectorElement.removeAttribute(KEYSTOREFILE_ATTRIBUTE_NAME);
				connectorElement.removeAttribute(ALGORITHM_ATTRIBUTE_NAME);
			}
		}
	}

	protected String getX509Algorithm() {
		// A java.vm.vendor value containing ibm after StringUtilities.lower gives
		// DEFAULT_IBM_ALGORITHM. Any other vendor, including an unset property, gives
		// DEFAULT_SUN_ALGORITHM.
		String vm = System.getProperty("java.vm.vendor");
		if (vm != null) {
			vm = StringUtilities.lower(vm);
			if (vm.indexOf("ibm") >= 0) {
				return DEFAULT_IBM_ALGORITHM;
			}
		}
		return DEFAULT_SUN_ALGORITHM;
	}

	protected String getSSLProtocol() {
		// Same vendor test as getX509Algorithm, choosing SSL for an ibm vendor and TLS otherwise.
		String vm = System.getProperty("java.vm.vendor");
		if (vm != null) {
			vm = StringUtilities.lower(vm);
			if (vm.indexOf("ibm") >= 0) {
				return IBM_SSL_PROTOCOL;
			}
		}
		return DEFAULT_SSL_PROTOCOL;
	}

	String getPropertyForResource(String poolName, String property) {
 		String result = null;
 		Node paramNode = (Node)resourceParamNodes.get(poolName);
 		if (paramNode != null) {
 			try {
 				// string() turns the value child of the named parameter into its text, so a
 				// ResourceParams node without that parameter yields an empty string rather than
 				// null; errors are printed and give null.
 				XPath xp = new DOMXPath("string(parameter[name='"+property+"']/value)");
 				result = (String)xp.selectSingleNode(paramNode);
 			}
 			catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
 		return result;
  	}

	void setPropertyForResource(String poolName, String property, String value) {
 		Node paramNode = (Node)resourceParamNodes.get(poolName);
 		if (paramNode != null) {
 			try {
 				// Replaces all children of the parameter's value element with one text node
 				// holding the new value, dropping any earlier text or markup there. Failures are
 				// printed, not thrown.
 				XPath xp = new DOMXPath("parameter[name='"+property+"']/value");
 				Node node = (Node)xp.selectSingleNode(paramNode);
 				while (node.getChildNodes().getLength() > 0) {
 					node.removeChild(node.getFirstChild());
 				}
 				node.appendChild(node.getOwnerDocument().createTextNode(value));
 			}
 			catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
  	}


	String getHostFromURL(String url) {
		return getHostFromHostPort(getHostPortFromURL(url));
	}

	int getPortFromURL(String url) {
		return getPortFromHostPort(getHostPortFromURL(url));
	}

	/**
	 * Splits at the first colon: localhost:20767 gives localhost. A value with no colon is
	 * returned whole, and null stays null.
	 */
	String getHostFromHostPort(String hostPort) {
		if (hostPort != null) {
			int ix = hostPort.indexOf(':');
			if (ix > -1) {
				return hostPort.substring(0,ix);
			}
			else {
				return hostPort;
			}
		}
		return null;
	}

	/**
	 * Parses everything after the first colon, so localhost:20767 gives 20767; no colon, null
	 * input or non-numeric text gives -1.
	 */
	int getPortFromHostPort(String hostPort) {
		if (hostPort != null) {
			int ix = hostPort.indexOf(':');
			if (ix > -1) {
				try {
					return Integer.parseInt(hostPort.substring(ix+1, hostPort.length()));
				}
				catch (NumberFormatException nfe) {
					return -1;
				}
			}
		}
		return -1;
	}

	/* returns the host:port portion of the jdbc url */
	String getHostPortFromURL(String url) {
		// Returns null when either position is not found or the prefix is neither jdbc:mysql nor
		// jdbc:oracle.
		int ix = -1;
		int ix2 = -1;
		if (url != null) {
			if (url.startsWith("jdbc:mysql")) {
				// For mysql the part runs from after // to the next slash: MYSQL_URL yields
				// localhost:20767.
				ix = url.indexOf("//");
				if (ix > -1) {
					ix = ix+2;
					ix2 = url.indexOf('/', ix);
				}
			}
			else if (url.startsWith("jdbc:oracle")) {
				// For oracle the part runs from after @ to the last colon: ORACLE_URL yields
				// localhost:1521.
				ix = url.indexOf('@');
				if (ix > -1) {
					ix = ix+1;
					ix2 = url.lastIndexOf(':');
				}
			}
			if (ix > -1 && ix2 > -1) {
				return url.substring(ix, ix2);
			}
		}
		return null;
	}

	String getSSIDFromURL(String url) {
		String ssid = null;
		int ix = -1;
		int ix2 = -1;
		if (url != null) {
			if (url.startsWith("jdbc:mysql")) {
				// For mysql the SSID runs from after the last slash to the first ? after it, or to
				// the end. MYSQL_URL yields precise, which holds only while no slash appears in
				// the query part.
				ix = url.lastIndexOf('/');
				if (ix > -1) {
					ix = ix+1;
					ix2 = url.indexOf('?', ix);
					if (ix2 == -1) {
						ix2 = url.length();
					}
				}
			}
			else if (url.startsWith("jdbc:oracle")) {
				// For oracle the SSID is everything after the last colon: ORACLE_URL yields ORCL.
				ix = url.lastIndexOf(':');
				if (ix > -1) {
					ix = ix+1;
					ix2 = url.length();
				}
			}
			if (ix > -1 && ix2 > -1) {
				ssid = url.substring(ix, ix2);
			}
		}
		return ssid;
	}

	/* currently only supports oracle and mysql */
	public void setDatabase(String poolName, String dbname) {
		// Replaces the driver and the whole url with defaults, so an earlier host, port and SSID
		// are lost; any other dbname changes nothing.
		if ("oracle".equals(dbname)) {
			setPropertyForResource(poolName, DRIVER_CLASS_NAME, ORACLE_DRIVER);
			setPropertyForResource(poolName, URL, ORACLE_URL);
		}
		else if ("mysql".equals(dbname)) {
			setPropertyForResource(poolName, DRIVER_CLASS_NAME, MYSQL_DRIVER);
			setPropertyForResource(poolName, URL, MYSQL_URL);
		}
	}

	public void setUser(String poolName, String user) {
		setPropertyForResource(poolName, USERNAME, user);
	}

	public void setHost(String poolName, String host) {
		// setHost, setPort and setSSID each read the current url, splice in one part and write the
		// whole url back, so the pool must already have a url value.
		String url = getPropertyForResource(poolName, URL);
		setPropertyForResource(poolName, URL, setHostForURL(url, host));
	}

	public void setPort(String poolName, int port) {
		String url = getPropertyForResource(poolName, URL);
		setPropertyForResource(poolName, URL, setPortForURL(url, port));
	}

	public void setSSID(String poolName, String ssid) {
		String url = getPropertyForResource(poolName, URL);
		setPropertyForResource(poolName, URL, setSSIDForURL(url, ssid));
	}

	String setHostForURL(String url, String host) {
		StringBuffer sb = new StringBuffer(url);
		int ix = -1;
		int ix2 = -1;
		if (url.startsWith("jdbc:mysql")) {
			ix = url.indexOf("//");
			if (ix > -1) {
				ix = ix+2;
				ix2 = url.indexOf(':', ix);
			}
		}
		else if (url.startsWith("jdbc:oracle")) {
			ix = url.indexOf('@');
			if (ix > -1) {
				ix = ix+1;
				ix2 = url.indexOf(':', ix);
			}
		}
		if (ix > -1 && ix2 > -1) {
			sb.replace(ix, ix2, host);
		}
		return sb.toString();
	}

	/**
	 * Replaces only the text between the colon after the host and the next separator, a slash for
	 * mysql or a colon for oracle. If any of the three positions is missing the url is returned
	 * unchanged. For MYSQL_URL and port 12200, localhost:20767 becomes localhost:12200.
	 */
	String setPortForURL(String url, int port) {
		StringBuffer sb = new StringBuffer(url);
		int ix = -1;
		int ix2 = -1;
		int ix3 = -1;
		if (url.startsWith("jdbc:mysql")) {
			ix = url.indexOf("//");
			if (ix > -1) {
				ix = ix+2;
				ix2 = url.indexOf(':', ix);
				if (ix2 > -1) {
					ix2 = ix2+1;
					ix3 = url.indexOf('/', ix2);
				}
			}
		}
		else if (url.startsWith("jdbc:oracle")) {
			ix = url.indexOf('@');
			if (ix > -1) {
				ix = ix+1;
				ix2 = url.indexOf(':', ix);
				if (ix2 > -1) {
					ix2 = ix2+1;
					ix3 = url.indexOf(':', ix2);
				}
			}
		}
		if (ix > -1 && ix2 > -1 && ix3 > -1) {
			sb.replace(ix2, ix3, Integer.toString(port));
		}
		return sb.toString();
	}

	/**
	 * Uses the same span as getSSIDFromURL and replaces it with ssid, leaving any mysql query
	 * string after ? in place.
	 */
	String setSSIDForURL(String url, String ssid) {
		StringBuffer sb = new StringBuffer(url);
		int ix = -1;
		int ix2 = -1;
		if (url.startsWith("jdbc:mysql")) {
			ix = url.lastIndexOf('/');
			if (ix > -1) {
				ix = ix+1;
				ix2 = url.indexOf('?', ix);
				if (ix2 == -1) {
					ix2 = url.length();
				}
			}
		}
		else if (url.startsWith("jdbc:oracle")) {
			ix = url.lastIndexOf(':');
			if (ix > -1) {
				ix = ix+1;
				ix2 = url.length();
			}
		}
		if (ix > -1 && ix2 > -1) {
			sb.replace(ix, ix2, ssid);
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		// The server.xml to change may be given as the first argument.
		TomcatServerConfiguration dcu = new TomcatServerConfiguration(new File(args.length > 0 ? args[0] : "c:\\Projects\\feature_db_config_ui\\src\\ui\\portal\\jakarta-tomcat\\conf\\server.xml"));
		String pool = (String)dcu.getPoolNames().next();
		dcu.setPort(pool, 12200);
	}
}
