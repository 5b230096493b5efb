package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.security.core.ServerCryptFileEncryption;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

/**
 * The setup file of a server's listener (infra/setup.xml), which the listener's installation
 * reads: the server's names and listener port, how its service logs on, the product brand, the
 * address to bind to and the communication encryption. It is built from the parameters of a
 * setup, or read from a file here or on a server.
 * <pre>
 * &lt;setup&gt;
 *   &lt;server-name/&gt; &lt;server-full-name/&gt;
 *   &lt;listener-ports&gt;&lt;ports&gt;&lt;IN&gt;&lt;port/&gt;&lt;/IN&gt;&lt;/ports&gt;&lt;/listener-ports&gt;
 *   &lt;authentication&gt;&lt;mode/&gt;&lt;user/&gt;&lt;password/&gt;&lt;domain/&gt;&lt;/authentication&gt;
 *   &lt;installation-name/&gt; &lt;brand/&gt; &lt;bind-listener-address/&gt; &lt;crypt/&gt;
 * &lt;/setup&gt;
 * </pre>
 */
public class SetupFile
{
	public static final String LOCAL_FILE = "infra/setup.xml";

	protected static final String ROOT = "setup";
	private static final String SERVER_NAME = "server-name";
	private static final String SERVER_FULL_NAME = "server-full-name";
	private static final String LISTENER_PORTS = "listener-ports";
	private static final String AUTHENTICATION = "authentication";
	private static final String MODE = "mode";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String DOMAIN = "domain";
	private static final String INSTALLATION_NAME = "installation-name";
	protected static final String BRAND = "brand";
	private static final String BIND_LISTENER_ADDRESS = "bind-listener-address";

	private Element m_setup;

	/**
	 * The setup file of this machine.
	 */
	public SetupFile() throws PssInternalException
	{
		this(LOCAL_FILE);
	}

	/**
	 * The setup file at the path on this machine.
	 */
	public SetupFile(String fileName) throws PssInternalException
	{
		m_setup = new XmlBuilder(fileName).getRoot();
	}

	/**
	 * The setup file of the server, read through its listener.
	 */
	public SetupFile(DbServer server) throws PssInternalException
	{
		m_setup = read(new FilesHandler(server));
	}

	protected SetupFile(Element setup)
	{
		m_setup = setup;
	}

	public SetupFile(ServerParameters parameters) throws PssInternalException
	{
		this(parameters, null);
	}

	/**
	 * The setup file for a listener to be installed with the parameters.
	 */
	public SetupFile(ServerParameters parameters, SetupProcess process) throws PssInternalException
	{
		m_setup = new Element(ROOT);
		m_setup.addContent(new Element(SERVER_NAME).setText(parameters.getName()));
		m_setup.addContent(new Element(SERVER_FULL_NAME).setText(parameters.getFullName()));
		// The path down to an empty port element is built first, so that setPort finds it. Without
		// the path, getPortElement gives null.
		m_setup.addContent(new Element(LISTENER_PORTS).addContent(new Element("ports").addContent(new Element("IN").addContent(new Element("port")))));
		setPort(parameters.getPort(true));

		Element authentication = new Element(AUTHENTICATION);
		ServiceAuthenticationMode mode = parameters.getServiceAuthenticationMode();
		// A missing mode is written as localsystem, the same default that
		// getServiceAuthenticationMode assumes when reading.
		authentication.addContent(new Element(MODE).setText(mode == null ? ServiceAuthenticationMode.LOCAL_SYSTEM.toString() : mode.toString()));
		authentication.addContent(new Element(USER).setText(nullToEmpty(parameters.getServiceAuthenticationUser())));
		// This is the encrypted password, kept under the password element. Null values are written
		// empty and read back as null.
		authentication.addContent(new Element(PASSWORD).setText(nullToEmpty(parameters.getServiceAuthenticationEncryptedPassword())));
		authentication.addContent(new Element(DOMAIN).setText(nullToEmpty(parameters.getServiceAuthenticationDomain())));
		m_setup.addContent(authentication);

		m_setup.addContent(new Element(INSTALLATION_NAME).setText(nullToEmpty(parameters.getServiceUniqueId())));
		// The brand is read from this machine's setup file on every build.
		m_setup.addContent(new Element(BRAND).setText(nullToEmpty(loadBrand())));
		if (parameters.getBindListenerAddress())
		{
			// The address bound to is the server's full name.
			setBindListenerAddress(parameters.getFullName());
		}
		// A null crypt leaves the crypt element out.
		Element crypt = loadCrypt(parameters, process);
		if (crypt != null)
		{
			m_setup.addContent(crypt);
		}
	}

	protected static Element read(FilesHandler handler) throws PssInternalException
	{
		// A server without the file reads as an empty setup. Its text getters give null, and it
		// has no port element.
		if (!handler.fileExists(LOCAL_FILE))
		{
			return new Element(ROOT);
		}
		return new XmlBuilder(handler.getFileInputStream(LOCAL_FILE)).getRoot();
	}

	private static String nullToEmpty(String value)
	{
		return value == null ? "" : value;
	}

	/**
	 * @return the communication encryption of the server, or null when its protocols are secured
	 *         otherwise
	 */
	protected Element loadCrypt(ServerParameters parameters, SetupProcess process) throws PssInternalException
	{
		// Boolean.TRUE.equals treats a null flag as not secured, so the crypt is then produced.
		if (Boolean.TRUE.equals(parameters.getSecuredProtocols()))
		{
			return null;
		}
		String password = parameters.getSecurityPassword();
		// The stored security password is encrypted. The crypt parameters are made from the clear
		// one, and a null password goes through as null.
		String clearPassword = password == null ? null : new I3Encrypt().decrypt(password);
		return new ServerCryptFileEncryption(parameters.getName(), clearPassword).produceCryptParametersToSetupFile();
	}

	/**
	 * @return the brand of the product, as this machine's setup file holds it
	 */
	protected String loadBrand() throws PssInternalException
	{
		return new SetupFile().getText(BRAND);
	}

	protected Element getRoot()
	{
		return m_setup;
	}

	protected String getText(String name)
	{
		String text = m_setup.getChildTextTrim(name);
		// Empty text counts as missing, so an element written empty reads as null.
		if (text == null || text.length() == 0)
		{
			return null;
		}
		return text;
	}

	protected void setText(String name, String value)
	{
		// A missing element is added at the end; an existing one has its text overwritten.
		Element element = m_setup.getChild(name);
		if (element == null)
		{
			element = new Element(name);
			m_setup.addContent(element);
		}
		element.setText(value);
	}

	private String getAuthentication(String name)
	{
		Element authentication = m_setup.getChild(AUTHENTICATION);
		if (authentication == null)
		{
			return null;
		}
		String text = authentication.getChildTextTrim(name);
		if (text == null || text.length() == 0)
		{
			return null;
		}
		return text;
	}

	public ServiceAuthenticationMode getServiceAuthenticationMode() throws PssInternalException
	{
		String mode = getAuthentication(MODE);
		if (mode == null)
		{
			return ServiceAuthenticationMode.LOCAL_SYSTEM;
		}
		return ServiceAuthenticationMode.getEnumByName(mode);
	}

	public String getServiceAuthenticationUser()
	{
		return getAuthentication(USER);
	}

	public String getServiceAuthenticationEncryptedPassword()
	{
		return getAuthentication(PASSWORD);
	}

	public String getServiceAuthenticationDomain()
	{
		return getAuthentication(DOMAIN);
	}

	/**
	 * @return the name that tells this installation's services apart from others on the server,
	 *         or null when there is none
	 */
	public String getInstallationName()
	{
		return getText(INSTALLATION_NAME);
	}

	/**
	 * @return the address the listener binds to, or null to listen on all
	 */
	public String getBindListenerAddress()
	{
		return getText(BIND_LISTENER_ADDRESS);
	}

	public void setBindListenerAddress(String address)
	{
		// A null address is written empty, and getBindListenerAddress reads it back as null,
		// meaning listen on all.
		setText(BIND_LISTENER_ADDRESS, address == null ? "" : address);
	}

	private Element getPortElement()
	{
		Element ports = m_setup.getChild(LISTENER_PORTS);
		// Null when any level of listener-ports/ports/IN is missing. A missing port under IN also
		// gives null.
		if (ports == null || ports.getChild("ports") == null || ports.getChild("ports").getChild("IN") == null)
		{
			return null;
		}
		return ports.getChild("ports").getChild("IN").getChild("port");
	}

	/**
	 * @return the port of the infrastructure listener
	 */
	public int getPort()
	{
		// A missing port element throws a NullPointerException, and non-numeric text throws a
		// NumberFormatException.
		return Integer.parseInt(getPortElement().getTextTrim());
	}

	public void setPort(int port)
	{
		// The port element must already exist, as it does in a file built from parameters.
		getPortElement().setText(String.valueOf(port));
	}

	public String getContent()
	{
		return new XmlPrinter(m_setup).toString();
	}

	/**
	 * Writes the setup file at the path.
	 */
	public void create(String fileName) throws PssInternalException
	{
		new XmlPrinter(m_setup).print(fileName);
	}
}
