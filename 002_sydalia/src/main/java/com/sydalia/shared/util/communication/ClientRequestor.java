/*
 * Sends one service request and returns the response as ClientData, either over HTTP to a listener
 * or inside this JVM through a pipe fed by a MessageRunnerThread. The constructors pick an initial
 * host, port and alias, and the setters adjust encryption, timeouts and data length; all of these
 * must be set before sendAndReceive is called. That method first rewrites the routing: server
 * aliases become relay aliases, proxy and application-name aliases are split into a first hop plus
 * a remaining alias, and other aliases are resolved to a host, port and product. It then either
 * runs the request locally or calls connect, send and receive in that order. Finally prepareResult
 * wraps the response stream together with the returned XML length. Two static fields, the trace
 * flag and the cached direct-routing switch, are shared by all instances.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.communication.core.RelayAliasTranslator;
import com.sydalia.infra.communication.core.client.ClientSettings;
import com.sydalia.infra.communication.core.client.Connector;
import com.sydalia.infra.communication.core.client.JoinedXmlInputStream;
import com.sydalia.infra.communication.core.server.MessageRunnerThread;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.CommunicationInputStream;
import com.sydalia.infra.communication.core.streams.CommunicationOutputStream;
import com.sydalia.infra.communication.core.streams.ExceptionHandlingInputStream;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.jdom.output.Format;

public class ClientRequestor
{
	/**
	 * Message code sent as MSGCODE; initCommon rejects null, so every constructor must set it.
	 */
	private String m_serviceId;
	/**
	 * Host and port of the target listener; the routing steps in sendAndReceive may replace both.
	 */
	private String m_serverFullName;
	private int m_port;
	/**
	 * Sent as TARGET; empty means no alias routing, and many checks call methods on it, so it must
	 * not be null when sending.
	 */
	private String m_alias	= "";
	/**
	 * Appended as an extra URL path segment when non-blank; a non-blank value also prevents local
	 * execution.
	 */
	private String productCode = "";
	/**
	 * When set, isLocal reports true without looking at the address or port.
	 */
	private boolean m_forceLocal = false;
	/**
	 * Set only by localRun; tells getReturnedXmlLen to ask the runner rather than the HTTP header.
	 */
	private boolean m_local = false;
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, i.e. one hour, used both for reading the response and for the
	 * local pipe.
	 */
	private int m_timeout = 60 * 60 * 1000; // Time out in milliseconds
	private int returnedXmlLen;
	/**
	 * Response stream handed to ClientData; prepareResult closes it if building the result fails.
	 */
	private InputStream m_response;
	private PortsData m_ports;
	/**
	 * Assigned only in localRun and read only when m_local is true.
	 */
	private MessageRunnerThread runner;
	/**
	 * Opened in connect; receive and getReturnedXmlLen depend on it, so connect must run first.
	 */
	private Connector m_url;
	/**
	 * Shared by all instances; checkTraceFlag refreshes it before each local run unless tracing is
	 * disabled.
	 */
	private static boolean traceOn = false;
	/**
	 * Error context text used as the message of wrapping exceptions and of the response stream
	 * handlers.
	 */
	private String m_actionMessage;
	/**
	 * Handed to the local pipe's input side when set.
	 */
	private Thread pipeWriteSide = null;
	private boolean m_encrypt = true;
	private boolean m_disableTrace = false;
	private boolean m_installKeyMode = false;
	// is direct routing required
	private boolean m_direct = true;
	/**
	 * Null until the first directDisabled call, after which the config file is not checked again
	 * while this class stays loaded.
	 */
	private static Boolean m_directDisabled = null;
	private String m_encryptionFolder = null;
	/**
	 * Null until setDataLength or a send sets it; passed to Connector as the body length.
	 */
	private Integer m_dataLength = null;
	/**
	 * Loaded from ClientSettings in initCommon; setTimeout may lower it.
	 */
	private int m_connectTimeOut;

	/**
	 * on the main thread addresses the main alias, otherwise the local
	 * listener (inside i3fp) or the i3fp server
	 *
	 * @param serviceId
	 *                to send
	 */
	public ClientRequestor(String serviceId) throws PssInternalException
	{
		// Only failures on the main-thread path are wrapped in InfraException here.
		try
		{
			if (MainThread.isMainThread())
			{ 
				// On the main thread the target is the "/main" alias, starting from the configured
				// i3fp server address and port.
				initializeWithAlias(serviceId, "/main");
				initCommon();
				return;
			}
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error initialize for main alias");
		}
		// Outside the main thread, code running inside i3fp targets the local bind address with
		// port 0 and forces local execution; other callers go to the i3fp server.
		m_serviceId = serviceId;
		if (CommunicationForI3FP.inI3FP)
		{
			m_serverFullName = SiteConfigParms.getLocalBindAddress();
			m_port = 0;
			m_forceLocal = true;
		}
		else
		{
			getI3fpData();
		}
		initCommon();
	}

	/**
	 * for sending messages without alias
	 *
	 * @param serviceId
	 *                to send
	 * @param theHost
	 *                target listener host
	 * @param thePort
	 *                target listener port
	 * @param product
	 *                target listener product
	 */
	public ClientRequestor(String serviceId, String theHost, int thePort, String product) throws PssInternalException
	{
		m_serviceId = serviceId;
		m_serverFullName = theHost;
		m_port = thePort;
		// A null product keeps the empty default so the trim calls in connect and isLocalRequired
		// do not fail.
		if (product != null)
		{
			productCode = product;
		}
		initCommon();
	}

	/**
	 * for sending messages without alias
	 *
	 * @param serviceId
	 *                to send
	 * @param serverFullName
	 *                target listener host
	 * @param thePort
	 *                target listener port
	 */
	public ClientRequestor(String serviceId, String serverFullName, int thePort) throws PssInternalException
	{
		m_serviceId = serviceId;
		m_serverFullName = serverFullName;
		m_port = thePort;
		initCommon();
	}

	/**
	 * for sending messages with alias for the target
	 */
	public ClientRequestor(String serviceId, String alias) throws PssInternalException
	{
		// Server-code and product-code aliases must not be used from the main thread;
		// verifyNotMainThread enforces this before any field is set.
		if (alias.startsWith("/server_n_code/") || alias.startsWith("/product_n_code/"))
		{
			MainThread.verifyNotMainThread();
		}
		initializeWithAlias(serviceId, alias);
		initCommon();
	}

	/**
	 * Used by the main-thread constructor and the alias constructor; host and port start at the
	 * i3fp server and routing may replace them later.
	 */
	private void initializeWithAlias(String serviceId, String alias) throws CommunicationException
	{
		m_serviceId = serviceId;
		m_alias = alias;
		this.getI3fpData();
	}

	/**
	 * Every constructor ends here, so a null service id always fails construction and the connect
	 * timeout always starts from ClientSettings.
	 */
	private void initCommon() throws PssInternalException
	{
		if (m_serviceId == null)
		{
			throw new CommunicationException("service id must not be null");
		}
		m_connectTimeOut = ClientSettings.getInstance().getConnectionTimeout();
	}

	public void setAlias(String alias)
	{
		m_alias = alias;
	}

	/**
	 * @deprecated has no effect
	 */
	@Deprecated
	public void setCommunicationVersion(String version)
	{
	}

	public void disableTraces(boolean disable)
	{
		m_disableTrace = disable;
	}

	public void setEncrypt(boolean encrypt)
	{
		m_encrypt = encrypt;
	}

	/**
	 * The action message is rebuilt at once; sendAndReceive rebuilds it again after routing
	 * anyway.
	 */
	public void runOnLocalJVM(boolean runLocally)
	{
		m_forceLocal = runLocally;
		this.constructActionMessage();
	}

	/**
	 * Reads a fresh SiteConfigParms on each call; isLocalRequired also calls this, resetting host
	 * and port to the i3fp server.
	 */
	private void getI3fpData() throws CommunicationException
	{
		SiteConfigParms i3data = new SiteConfigParms();
		m_serverFullName = i3data.getI3FPServerAddress();
		m_port = i3data.getI3FPServerPort();
	}

	public void setActiveWriteThread(Thread th)
	{
		pipeWriteSide = th;
	}

	/**
	 * Example: service "x", host "h", port 80, product "p" and alias "/main" give "error occured
	 * while addressing to service(x) host(h) port(80) product(p) alias(/main)". In forced local
	 * mode only the service is named.
	 */
	private void constructActionMessage() 
	{
		if (m_forceLocal)
		{
			m_actionMessage = new StringBuffer().append("error occured while addressing to service(").append(m_serviceId).append(") locally").toString();
		}
		else
		{
			m_actionMessage = new StringBuffer().append("error occured while addressing to service(").append(m_serviceId).append(") host(").append(m_serverFullName).append(
					") port(").append(m_port).append(")").toString();
			if(productCode != null && productCode.length() > 0)
			{
				m_actionMessage = new StringBuffer().append(this.m_actionMessage).append(" product(").append(this.productCode).append(")").toString();
			}
			if(m_alias != null && m_alias.length() > 0)
			{
				m_actionMessage = new StringBuffer().append(this.m_actionMessage).append(" alias(").append(this.m_alias).append(")").toString();
			}

		}
	}

	/**
	 * Passing false makes direct routing stop right after relay handling, so the alias, host and
	 * port stay as they are after that step.
	 */
	public void setDirect(boolean direct) throws CommunicationException
	{
		m_direct = direct;
	}

	/**
	 * override default location for encryption keys
	 * 
	 * @param folder
	 *                location of key folder
	 */
	public void setEncryptionFolder(String folder)
	{
		m_encryptionFolder = folder;
	}

	/**
	 * check if direct routing is disabled
	 * 
	 * @return direct routing is disabled
	 */
	private boolean directDisabled() throws CommunicationException
	{
		// The check looks for a file named disable_direct_routing in the config path, and only
		// whether it exists matters; creating or deleting the file later has no effect once the
		// result is cached.
		if (m_directDisabled == null)
		{
			String fileName = new StringBuffer().append(CommunicationConsts.PATH_CONFIG).append(File.separator).append("disable_direct_routing").toString();
			if (new File(fileName).exists())
			{
				m_directDisabled = new Boolean(true);
			}
			else
			{
				m_directDisabled = new Boolean(false);
			}
		}
		return m_directDisabled.booleanValue();
	}
	
 	/**
 	* UseCase1: main-> proxy server -> server
	* UseCase2: main -> server
 	* new alias is created for second leg.
 	* Only applies on the i3fp machine's main thread.
 	*/
 	private void handleAliasForRelayMainToServers() throws PssInternalException
 	{
		// Relay aliases are only produced on the i3fp machine and on the main thread; everywhere
		// else this returns without changes.
		if(!new SiteConfigParms().isI3fpMachine())
 		{
 			return;
 		}
 		if(!MainThread.isMainThread())
		{
			return;
		}
 		// Server-type aliases are translated before the empty-alias test, so any alias that
 		// remains after translation is kept.
 		replaceAliasWithProxyAlias();
 		if(!m_alias.equals(""))
 		{
 			// an explicit alias is kept as is
 			return;
 		}
		// target is the local main listener or the i3fp server itself
		if (new SiteConfigParms().isLocalAddress(m_serverFullName) && new SiteConfigParms().getI3FPServerPort() == this.m_port || new SiteConfigParms().isLocalAddress(m_serverFullName) && m_port == 0) { return; }
		// A target equal to the configured i3fp server address and port also needs no relay alias.
		if (new SiteConfigParms().getI3FPServerAddress().equals(m_serverFullName) && new SiteConfigParms().getI3FPServerPort() == this.m_port) { return; }
		this.handleAliasForNewServersOrDirectAccess();
 	}

 	private void handleAliasForNewServersOrDirectAccess() throws PssInternalException
 	{
 		// First the target is looked up as a server registered under a proxy. When that proxy
 		// needs relaying, the alias becomes, for proxy 7, host h and port 2702,
 		// "/proxy/7/server_n_port/h/2702".
 		Integer proxyId = ProxyServersBelonging.getInstance().getProxyIdByServerAndPort(m_serverFullName, m_port);
		if (proxyId != null)
		{
			DbProxy dbProxy = DbProxy.loadById(proxyId, false);
			if(dbProxy!=null)
			{
				boolean supportRelayToServers =
					RelayAliasTranslator.isRelayToServersRequired(DbProxy.loadById(proxyId, true));
				if(supportRelayToServers)
				{
					m_alias = new StringBuffer().append("/proxy/").append(proxyId.intValue()).append("/server_n_port/").append(m_serverFullName).append("/").append(
							m_port).toString();
					return; // exit with found proxy
				}
			}
		}
		
		//search on servers that belongs to proxies.
		DbServer dbServer = DbServer.loadByFullNameAndPort(m_serverFullName, m_port, false, false);
		// Fallback via the server record's own proxy; when neither lookup applies, the alias stays
		// empty and host and port are used directly.
		if (dbServer != null)
		{
			boolean supportRelayToServers = 
				RelayAliasTranslator.isRelayToServersRequired(dbServer.getProxy());
			if(supportRelayToServers)
			{
				m_alias = new StringBuffer().append("/proxy/").append(dbServer.getProxy().getId()).append("/server_n_port/").append(m_serverFullName).append("/").append(m_port).toString();
			}
		}
		
 	}
 	/**
 	 * Only these four prefixes are translated; other aliases such as "/main" or "/proxy/..." are
 	 * left unchanged.
 	 */
 	private void replaceAliasWithProxyAlias() throws PssInternalException
 	{
 		// server aliases are translated to relay aliases
 		if(m_alias.startsWith("/server_n_code/") || 
 				m_alias.startsWith("/install_id/") ||
 				m_alias.startsWith("/server_n_port/") ||
 				m_alias.startsWith("/server_id/"))
 		{
 			m_alias = new RelayAliasTranslator(m_alias).getTranslatedAlias();
 		}
 	}

 	/**
 	 * If alias is not a main alias, set host, port and product together with
 	 * the relevant alias.
 	 */
	private void handleAliasForDirectRouting() throws PssInternalException
	{
		// Relay handling may create an alias even when the caller gave none, so the empty check
		// must come after it.
		this.handleAliasForRelayMainToServers();
		if (m_alias.equals("")) 
 		{
 			// no alias, skip the direct routing
 			return;
 		}
		if (!m_direct) { return; }
		// Proxy splitting, application-name splitting and main routing each end the method when
		// they apply. The disable file and the "direct-communication" parameter (default true) are
		// checked only after them.
		if (this.handleAliasForDirectRoutingToProxy()) { return; }
		if (this.handleAliasForDirectRoutingToProxyByApplicationName()) { return; }
		if (this.handleAliasForRoutingToMain()) { return; }
		if (this.directDisabled()) { return; }
		if (!new CachedParameters("local-run").getParmAsBoolean("direct-communication", true)) { return; }

		// General case: the alias is resolved to an address, a main port and a product.
		AliasTranslator alias = new AliasTranslator(m_alias);
		TargetRouterData data = alias.getRoutingData();
		m_serverFullName = data.getAddress();
		m_port = data.getMainPort();
		productCode = data.getProduct();
		// Every alias other than "/main" is dropped, so the request is addressed only by host,
		// port and product.
		if (!m_alias.equals("/main"))
		{
			m_alias = "";
		}
		// When the alias resolves to this machine's "IN" port, the product's own port replaces it
		// and the product code is cleared. Example: product "p" whose local port is 2710 gives
		// port 2710 and an empty product.
		if (this.isLocalAddress(m_serverFullName) && this.m_port == new ListenerPortsData().getProductPort("IN")) {
			if (this.productCode != null && !this.productCode.equals(""))
			{
				PortsData ports = new PortsData();
				this.m_port = ports.getProductPort(this.productCode);
			}
			this.productCode = "";
		}
	}

 	private boolean handleAliasForDirectRoutingToProxyByApplicationName() throws CommunicationException {
		// This applies only to application-name aliases that also carry a nested alias of one of
		// the listed kinds.
		if (!m_alias.startsWith("/application_name/")) { return false; }
		if (m_alias.indexOf("/product_n_code/") == -1 && m_alias.indexOf("/server_n_code/") == -1 && m_alias.indexOf("/install_id/") == -1 && m_alias.indexOf("/server_n_port/") == -1 && m_alias.indexOf("/server_id/") == -1 && m_alias.indexOf("/main") == -1) { return false; }
		// The first token is "application_name" and the second is the name itself. Example:
		// "/application_name/app1/server_id/5" gives the proxy alias "/application_name/app1".
		StringTokenizer token = new StringTokenizer(m_alias, "/");
		token.nextToken();
		String proxyAlias = new StringBuffer().append("/application_name/").append(token.nextToken()).toString();
		AliasTranslator alias = new AliasTranslator(proxyAlias);
		TargetRouterData data = alias.getRoutingData();
		m_serverFullName = data.getAddress();
		m_port = data.getMainPort();
		productCode = data.getProduct();
		// Continuing the example, "app1/server_id/5" has its first "/" at index 4, which leaves
		// "/server_id/5" as the alias sent to that proxy.
		String internalAlias = m_alias.substring("/application_name/".length(), m_alias.length());
		int nextAliasIndex = internalAlias.indexOf("/");
		m_alias = internalAlias.substring(nextAliasIndex);
		return true;
	}

	/**
	 * @return true if alias is proxy with complex alias the method breaks the
	 *         alias to proxy alias and a remaining alias
	 */
	private boolean handleAliasForDirectRoutingToProxy() throws PssInternalException
	{
		// A null result means the alias is not a complex proxy alias and the other routing steps
		// are tried.
		String proxyAlias = TargetRouter.getComplexProxyAlias(m_alias);
		if(proxyAlias == null)
		{
			return false;
		}
		AliasTranslator alias = new AliasTranslator(proxyAlias);
		TargetRouterData data = alias.getRoutingData();
		this.m_serverFullName = data.getAddress();
		this.m_port = data.getMainPort();
		this.productCode = data.getProduct();
		// Example: "/proxy/7/server_n_port/h/2702" becomes "7/server_n_port/h/2702", and the alias
		// kept for the proxy is "/server_n_port/h/2702".
		String internalAlias = this.m_alias.substring("/proxy/".length(), this.m_alias.length());
		int nextAliasIndex = internalAlias.indexOf("/");
		m_alias = internalAlias.substring(nextAliasIndex);
		return true;
	}

	/**
	 * returns true if alias is routed to the main
	 */
	private boolean handleAliasForRoutingToMain() throws CommunicationException
	{
		// main alias outside i3fp is always sent to the i3fp server
		if (m_alias.startsWith("/main") && !CommunicationForI3FP.inI3FP)
		{ 
			// Any alias starting with "/main" collapses to exactly "/main", with the
			// infrastructure product code.
			m_serverFullName = new SiteConfigParms().getI3FPServerAddress();
			m_port = new SiteConfigParms().getI3FPServerPort();
			productCode = new ProductCodeInfrastructure().getCode();
			m_alias = "/main";
			return true;
		}
		return false;
	}

	private String getClientDetailsHeader() throws PssInternalException
	{
		// When no product is registered, "unknown" is sent as CLIENT_PRODUCT.
		String clientProduct = PreciseServer.getAnyRegisteredProduct();
		if(clientProduct == null) {
			clientProduct = "unknown";
		}
		String header = new StringBuffer().append("CLIENT_IP=").append(IpUtil.getLocalHostName()).append("&").append("CLIENT_PRODUCT=").append(clientProduct).toString();
		return header;
	}

	private String getCryptId() throws CommunicationException
	{
		// The id depends on the encryption folder and the install-key mode, so setEncryptionFolder
		// and setInstallKeyMode must be called before sending.
		String id = CryptStreamFactory.getInstance(m_encryptionFolder, this.m_installKeyMode).getCryptId();
		String header = new StringBuffer().append("CRYPT_ID=").append(id).toString();
		return header;
	}

	/**
	 * main method, run the send
	 * 
	 * @throws CommunicationException
	 */
	public ClientData sendAndReceive(ClientData sendData) throws PssInternalException
	{
		try
		{
			// Routing runs before the message is built, so the error text shows the final host,
			// port and alias. Every failure, including PssInternalException, is rewrapped with
			// that text.
			handleAliasForDirectRouting();
			constructActionMessage();
			return sendAndReceiveWrapped(sendData, toString());
		}
		catch(Exception e)
		{
			throw new CommunicationException(m_actionMessage, e);
		}

	}

	private ClientData sendAndReceiveWrapped(ClientData sendData, String description) throws PssInternalException

	{
		// The length is counted in UTF-8 bytes rather than characters; "é" counts as 2.
		int xmlLen = 0;
		String xmlString = "";
		if(sendData.getXml() != null)
		{
			xmlString = new XmlPrinter(sendData.getXml()).setFormat(Format.getRawFormat()).toString();
			try
			{
				xmlLen = xmlString.getBytes("UTF-8").length;
				// With setDataLength(1000) and a 200-byte XML, the length becomes 1200. Without a
				// set length and with no extra stream, it is just the XML length; with a stream
				// and no set length, it stays null.
				if (m_dataLength != null)
				{
					m_dataLength = net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(m_dataLength.intValue() + xmlLen);
				}
				else if(sendData.getInputStream() == null && m_dataLength == null)
				{
					m_dataLength = net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(xmlLen);
				}
			}
			catch(IOException e)
			{
				throw new CommunicationException("error in converting xml string to bytes array", e);
			}
		}

		// Check, if need to run locally or remotely
		if (this.isLocalRequired()) 
		{
			// The message parameters for the service id go to the local runner.
			MessageParms msgParms = new MessageParms(this.m_serviceId);

			return this.localRun(sendData, xmlLen, msgParms);
		}
		// On the remote path connect opens the request, send writes and closes the body, and
		// receive reads the reply.
		OutputStream sendOut = connect(sendData, xmlLen);
		send(sendOut, sendData.getInputStream(), xmlString);
		ClientData ret = receive();
		return ret;
	}

	private OutputStream connect(ClientData sendData, int xmlLen) throws PssInternalException
	{
		String productData = "";
		// productCode must be non-null here; blank means no product segment in the path.
		if (productCode.trim().length() > 0) {
			productData = new StringBuffer().append("/").append(productCode).toString();
		}
		// The query carries the message code, target alias, compression off, the CRYPT flag, the
		// XML byte length, the client header, the crypt id and the read timeout.
		String urlAddress = new StringBuffer().append("http://").append(m_serverFullName).append(":").append(m_port).append("/precise/server").append(productData).append("?").append(
				"MSGCODE=").append(m_serviceId).append("&").append("TARGET=").append(this.m_alias).append("&").append("COMPRESS=").append("false") // compression
				// is always off
				.append("&").append("CRYPT=").append(m_encrypt).append("&").append("XMLLEN=").append(xmlLen).append("&").append(
				"VERSION=").append("9.6.3.000").append("&").append(getClientDetailsHeader()).append("&").append(getCryptId()).append("&").append(
				"TIMEOUT=").append(m_timeout).toString();

		try
		{
			// The body length may be null; the connect timeout is passed separately from the read
			// timeout.
			m_url = new Connector(m_serverFullName, m_port, urlAddress, m_timeout, m_dataLength, net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(m_connectTimeOut));
			return m_url.getOutputStream();
		}
		catch (Exception e)
		{
			CommunicationConnectException connectException;
			// Unknown-host errors get their own number and server parameter. Timeout and other
			// connect errors additionally get host, port, IP and alias details from
			// updateConnectResource.
			if (CommunicationConnectException.isUnknownHostError(e))
			{
				connectException = new CommunicationConnectException(new StringBuffer().append("unknown host ").append(m_serverFullName).toString(), e);
				connectException.setUnknownHostError();
				connectException.setErrorNumber(17710);
				connectException.setParameter("server", m_serverFullName);
			}
			else
			{
				String ip = "unknown";
				try
				{
					// If name resolution fails, the IP stays "unknown" in the message.
					ip = IpUtil.getIpFromName(m_serverFullName);
				}
				catch (PssInternalException eip)
				{
					new CommunicationLogger(null).logFine("Unable to translate host name to IP", e);
				}
				if (CommunicationConnectException.isConnectTimeOutException(e))
				{
					connectException = new CommunicationConnectException(new StringBuffer().append("Connection timeout error occurred while connecting to server: ").append(
							m_serverFullName).append("(IP ").append(ip).append(")").append(" port: ").append(m_port).append(
							". Make sure the server is up and respond to ping.").toString(), e);
					connectException.setConnectTimeoutError();
					connectException.setErrorNumber(17734);
					connectException.setParameter("server", m_serverFullName);
				}
				else
				{
					connectException = new CommunicationConnectException(new StringBuffer().append("cannot connect to server: ").append(m_serverFullName).append("(IP ").append(ip).append(")").append(
							" port: ").append(m_port).append(" alias ").append(m_alias).append(". check that there is listener on that server and port").toString(), e);
				}
				this.updateConnectResource(connectException);

			}
			throw connectException;
		}
	}
	
	/**
	 * check if requested message should be run locally
	 * 
	 * @return need to run message locally
	 * @throws CommunicationException
	 */
	private boolean isLocalRequired() throws PssInternalException
	{
		// Local execution requires a local host and port and a blank product code.
		if (!this.isLocal(this.m_serverFullName, this.m_port)) return false;
		if (this.productCode.trim().length() > 0) return false;
		// Without an alias, a lookup message may take its target alias from MessageParms.
		if (this.m_alias.trim().length() == 0)
		{
			MessageParms msgParms = new MessageParms(this.m_serviceId);
			if (msgParms.isLookup()) this.m_alias = msgParms.getLookupServer();
		}
		if (this.m_alias.trim().length() > 0)
		{
			// With an alias, host and port are reset to the i3fp server, and only "/main" inside
			// the main JVM is run locally.
			this.getI3fpData();
			if (!m_alias.equals("/main")) return false;
			try
			{
				if(!MainThread.isMainJvm()) 
				{
					return false;
				}
			}
			catch(Exception e)
			{
				throw new CommunicationException("failed checking main thread", e);
			}
		}
		// The suffix marks in error text that the request was invoked in the local JVM.
		this.m_actionMessage = new StringBuffer().append(this.m_actionMessage).append(" in local jvm invoke").toString();
		return true;
	}
	private void updateConnectResource(PssInternalException e)
	{
		// The remaining parameters are filled only when setErrorNumberIfNotSet returns true.
		if (!e.setErrorNumberIfNotSet(17672)){ return; }

		e.setParameter("server", this.m_serverFullName);
		e.setParameter("port", this.m_port);
		String ip = "unknown";
		try
		{
			ip = IpUtil.getIpFromName(this.m_serverFullName);
		}
		catch (PssInternalException eip)
		{
		}
		e.setParameter("ip", ip);
		if ((this.m_alias != null) && (this.m_alias.length() != 0))
		{
			e.setParameter("alias", new StringBuffer().append("(").append(this.m_alias).append(") ").toString());
			if (this.m_alias.equals("/main"))
			{
				// The main-thread flag is switched off while i3fp is checked and the alias
				// resolved, and the finally block restores it. If the check fails, the method
				// returns with the server, port, IP and alias set earlier.
				boolean isMain = MainThread.isMainThread();
				try
				{
					MainThread.setMainThread(false);
					if (new CommunicationVerifier().isI3fpUp())
					{
						AliasTranslator aliasTranslator = new AliasTranslator(this.m_alias);
						TargetRouterData targetRouterData = aliasTranslator.getRoutingData();
						e.setParameter("server", targetRouterData.getAddress());
						e.setParameter("port", targetRouterData.getMainPort());
					}
					else
					{
						e.setParameter("server", this.m_serverFullName);
						e.setParameter("port", this.m_port);
					}
				}
				catch (PssInternalException eip)
				{
					return;
				}
				finally
				{
					MainThread.setMainThread(isMain);
				}
			}
		}
		else
			e.setParameter("alias", "");
	}
	/**
	 * Requires connect to have run; the raw stream is wrapped with the same encryption settings
	 * used when sending.
	 */
	private ClientData receive() throws CommunicationException
	{
		InputStream urlIn;
		try
		{			
			urlIn = m_url.getInputStream(this.m_serviceId);
		}
		catch (IOException e)
		{
			throw new CommunicationException("error in getting communication returned input stream", e);
		}
		CommunicationInputStream response = new CommunicationInputStream(urlIn, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
		response.setExceptionHandler(m_actionMessage);
		m_response = response;
		return prepareResult();
	}
	private void send(OutputStream srcOutput, InputStream sendStream, String xmlString) throws CommunicationException
	{
		// The same encryption flag, install-key mode and folder are used here as in the request
		// URL.
		CommunicationOutputStream out = new CommunicationOutputStream(srcOutput, m_serviceId, m_installKeyMode, m_encrypt, m_encryptionFolder);
	
		
		try
		{
			// The XML is written first and any extra stream follows it.
			out.write(xmlString.getBytes("UTF-8"));

		}
		catch (IOException e)
		{
			try
			{
				out.close();
			}
			catch(Exception ex)
			{
				
			}
			throw new CommunicationException("ioerror in writing xml data to output stream", e);
		}
		if (sendStream != null)
		{
			try
			{
				EnhancedInputStream ein = new EnhancedInputStream(sendStream);
				// The copy leaves the output open, so the explicit close below still ends the
				// request body.
				ein.setCloseOutputOnEnd(false);

				ein.copyTo(out);
			}
			catch (PssInternalException e)
			{
				throw new CommunicationException("ioerror in writing binary data to output stream", e);

			}

		}
		try
		{
			// Closing completes the body; receive cannot get the reply until this is done.
			out.close();
		}
		catch (IOException e)
		{
			throw new CommunicationException("ioerror in closing output stream of send communication data", e);
		}
	}
	
	private ClientData localRun(ClientData sendData, int xmlLen, MessageParms msgParms) throws PssInternalException
	{
		// From here on, getReturnedXmlLen reads the length from the runner.
		m_local = true;
		checkTraceFlag();
		// These are the same parameters as the HTTP query, minus compression, encryption, crypt id
		// and timeout.
		QueryStringParms queryParms = new QueryStringParms(new StringBuffer().append(getClientDetailsHeader()).append("&").append("XMLLEN=").append(xmlLen).append("&")
				.append("VERSION=").append("9.6.3.000").append("&").append("MSGCODE=").append(m_serviceId).append("&")
				.append("TARGET=").append(m_alias).toString());

		// The runner reads the XML followed by the extra stream and writes its reply into the
		// pipe, which the caller reads through pipeIn.
		JoinedXmlInputStream joined = new JoinedXmlInputStream(sendData.getXml(), sendData.getInputStream());
		CommunicationPipedInputStream pipeIn = new CommunicationPipedInputStream();
		// The same timeout limits waiting on the pipe.
		pipeIn.setTimeout(m_timeout);
		if (pipeWriteSide != null) pipeIn.setActiveWriteThread(pipeWriteSide);

		CommunicationPipedOutputStream pipeOut;
		try
		{
			pipeOut = new CommunicationPipedOutputStream(pipeIn);
		}
		catch (IOException e)
		{
			try
			{
				joined.close();
			}
			catch(Exception ex)
			{}
			// The joined input is closed when the pipe cannot be created, and close errors are
			// ignored.
			throw new CommunicationException("error in creating pipe outputstream", e);
		}
		// The runner is started before the result is prepared, so prepareResult can get the
		// returned length from it.
		this.runner = new MessageRunnerThread("local-run", traceOn, queryParms, msgParms, joined, pipeOut, SiteConfigParms.getLocalBindAddress());
		runner.start();
		m_response = new ExceptionHandlingInputStream(pipeIn, m_actionMessage);
		return prepareResult();
	}

	

	private void checkTraceFlag() throws CommunicationException
	{
		// With tracing disabled, the shared traceOn keeps whatever value an earlier call set.
		if (m_disableTrace) { return; }
		CachedParameters cache = new CachedParameters("local-run");
		traceOn = cache.getParmAsBoolean("TRACE", false);
	}
	private ClientData prepareResult() throws CommunicationException
	{
		try
		{
			// A failure here closes the response and is reclassified as a connect or timeout
			// error, with connect errors getting resource details.
			int xmlLen = getReturnedXmlLen();
			ClientData data = new ClientData(m_local, xmlLen, m_response, m_actionMessage);
			data.isResponse = true;
			return data; 
		}
		catch (CommunicationException e)
		{
			try{
				m_response.close();
			}
			catch(Exception ex){}
			String errorMessage = "communication error";
			if (CommunicationConnectException.isConnectError(e))
			{
				errorMessage = "error was caused due to connection refused. Make sure that required agents are up and running.";
				updateConnectResource(e);
			}				
			else if (CommunicationException.isTimeoutError(e))
			{
				errorMessage = "error was caused due to timeout.";
			}				
			CommunicationException ce = new CommunicationException(errorMessage, e);
			throw ce;
		}

	}
	int getReturnedXmlLen() throws CommunicationException
	{
		if (m_local)
		{
			// The runner receives the timeout for reporting the returned length.
			returnedXmlLen = runner.getReturnedXmlLen(m_timeout);
		}
		else
		{
			try
			{
				// A missing header gives null, and new Integer(null) throws NumberFormatException,
				// so both missing and non-numeric values produce 0.
				returnedXmlLen = new Integer(m_url.getHeaderField("RETURNED_XML_LEN")).intValue();
			}
			catch (NumberFormatException e)
			{
				returnedXmlLen = 0;
			}
			catch (IOException e)
			{
				CommunicationException communicationException = new CommunicationException("error in getting xmllen header field",e);
				// Only a CommunicationIOException that reports isApacheError gets error number
				// 11146.
				if(e instanceof CommunicationIOException)
				{					
					CommunicationIOException communicationIOException = (CommunicationIOException)e;
					if(communicationIOException.isApacheError())
					{
						communicationException.setErrorNumber(11146);
					}
				}
				throw communicationException;
			}
		}
		return returnedXmlLen;
	}
	/**
	 * Set timeout in milliseconds
	 * 
	 * @param timeoutMilliseconds
	 * 
	 */
	public void setTimeout(int timeoutMilliseconds)
	{
		m_timeout = timeoutMilliseconds;
		// The connect timeout is capped by the read timeout: setTimeout(5000) with a 10000 connect
		// timeout leaves 5000. A later setConnectTimeOut overrides the cap.
		if(m_connectTimeOut > timeoutMilliseconds)
		{
			m_connectTimeOut = timeoutMilliseconds;
		}
	}
	
	public void setConnectTimeOut(int connectTimeOut)
	{
		m_connectTimeOut = connectTimeOut;
	}
	/**
	 * use the installation key for encryption
	 * 
	 * @param installMode
	 *                use installation key
	 */
	public void setInstallKeyMode(boolean installMode)
	{
		m_installKeyMode = installMode;

	}
	private boolean isLocal(String server, int port) throws PssInternalException
	{
		// A forced local run wins; the check-listener message is never local; otherwise both the
		// address and the port must be local.
		if (m_forceLocal) return true;
		if (m_serviceId.equals("in-check-listener-id")) return false;	// check listener message is never run locally
		m_ports = new PortsData();
		if ((isLocalAddress(server)) && (m_ports.isLocalPort(port))) return true;
		return false;
	}
	private boolean isLocalAddress(String server) throws PssInternalException
	{
		return new SiteConfigParms().isLocalAddress(server);
	}
	
	/**
	 * set the length of the data we send. to be used in case of raw data
	 * 
	 * @param dataLength
	 */
	public void setDataLength(int dataLength)
	{
		// Must be set before sending; sendAndReceiveWrapped adds the XML byte length to it.
		m_dataLength = net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(dataLength);
	}
	
	/**
	 * Return routing details to target server
	 * 
	 * @return string in format of [host:port] alias [alias]
	 */
	public String getRoutingDetails()
	{
		String details = "";
		// Example: "h:2702 alias /main". A null host gives only "alias ...", and an empty alias
		// still prints "alias ".
		if (m_serverFullName != null) details = new StringBuffer().append(m_serverFullName).append(":").append(m_port).append(" ").toString();
		if (m_alias != null) details = new StringBuffer().append(details).append("alias ").append(m_alias).toString();
		return details;
	}
	
	public String toString()
	{
		// Used as the description passed to sendAndReceiveWrapped: the alias when one is set,
		// otherwise the host.
		if ((m_alias != null) && (m_alias.length() > 0)) return new StringBuffer().append(m_serviceId).append(" ").append(m_alias).toString();
		return new StringBuffer().append(m_serviceId).append(" ").append(m_serverFullName).toString();
	}
	
	public String getServiceId()
	{
		return m_serviceId;
	}

}
