/*
 * Serves one incoming request for a product, choosing among three paths: a relay that resends the
 * raw request to another local product's port, routing by TCP to another host or port with a
 * rewritten header, or running the message locally through MessageRunnerWorker. handle must run
 * first, because it fills the per-request fields that every private method reads. Both routing
 * paths end in sendAndReceiveStreams, which sends the whole request to the target before copying
 * the target's whole reply into the response.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.communication.TargetRouter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.JoinedStringInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 *  service to handle messages. service that can handle a message.
 */
public class MessageHandler {
	/**
	 * Static, so each call to handle overwrites the trace flag for every MessageHandler instance,
	 * not just this one.
	 */
	private static boolean traceOn = false;
	private QueryStringParms m_queryString;
	private MessageParms m_msgParms;
	private PortsData m_portsData;
	private UrlParms m_urlParms;
	private String m_productCode;
	private String m_clientAddress;
	private HttpInputStream m_request;
	private OutputStream m_response;

	public MessageHandler(String theProduct) {
		m_productCode = theProduct;
	}

	/**
	 * Relay requests are detected before the query string is parsed, so on that path this call
	 * leaves m_queryString and m_msgParms unset. On the other paths the plain-text check comes
	 * first, then the crypt-id check, and then routing or a local run.
	 */
	public void handle(RequestHandler theCaller, String remoteHost, int remotePort, HttpInputStream request, OutputStream response)
			throws Exception {
		m_request = request;
		m_response = response;
		m_clientAddress = remoteHost;
		CachedParameters cachedParams = new CachedParameters(m_productCode);
		traceOn = cachedParams.getParmAsBoolean("TRACE", false);
		m_portsData = new PortsData(m_productCode);
		m_urlParms = new UrlParms(request.getHttpHeader());
		if (m_urlParms.isRelay()) {
			HttpRelay();
			return;
		}
		m_queryString = new QueryStringParms(request.getQueryString());
		m_msgParms = new MessageParms(m_queryString.getMsgCode());
		
		log("starting to handle request from host:" + remoteHost);
		// check if allowed to run communication unencrypted
		if (!m_msgParms.isClearTextAllowed() && !(m_queryString.isEncryptionOn()))
			throw new CommunicationException("cannot process communication unencrypted message. encryption is turned on for this message");
		// check that the remote encryption settings match the local ones
		if (m_queryString.getTargetServer() == null) // can route without crypting
			this.cryptIdCheck(remoteHost);
		// simple lookup
		this.lookupChecks();
		log("finished to handle request from host:" + remoteHost);
	}

	/**
	 * Returns quietly when encryption is off or when either id is null, so a mismatch is reported
	 * only when both sides name a crypt id and the ids differ.
	 */
	private void cryptIdCheck(String remoteHost) throws CommunicationException {
		if (!m_queryString.isEncryptionOn())
			return;
		String usedId = CryptStreamFactory.getInstance().getCryptId();
		// TODO: check if 'usedId' can be null, if not remove 'if' statement
		if (m_queryString.getCryptId() == null || usedId == null)
			return;
		if (!(m_queryString.getCryptId().equals(usedId))) {
			CommunicationException e = new CommunicationException("encryption settings on are different. server(" + remoteHost + ") server-crypt("
					+ m_queryString.getCryptId() + ") local-crypt(" + usedId + ")");
			e.setErrorNumber(18008);
			e.setParameter("server", remoteHost);
			e.setParameter("local-encryption", usedId);
			e.setParameter("local-server", (new SiteConfigParms()).getLocalName());
			e.setParameter("remote-encryption", m_queryString.getCryptId());
			throw e;
		}
	}

	/**
	 * The relay header is put back in front of the unread body, so the target product receives the
	 * full request. No trailer is added.
	 */
	private void HttpRelay() throws CommunicationException, IOException, PssInternalException {
		int port = m_portsData.getProductPort(m_urlParms.getProductCode());
		JoinedStringInputStream join = new JoinedStringInputStream(m_urlParms.getRelayHeader(), m_request);
		tcpRoute(join, SiteConfigParms.getLocalBindAddress(), port, false);
	}

	/**
	 * Checks run in a fixed order: an explicit target server (allowed only in I3FP), then a
	 * product code other than the infrastructure one, then the lookup server from the message
	 * parameters (I3FP only), and a local run last. A lookup that returns false falls through to
	 * the next check.
	 */
	private void lookupChecks() throws Exception {

		// check for target servers
		if (m_queryString.getTargetServer() != null) {
			if (!CommunicationForI3FP.inI3FP)
				throw new CommunicationException("cannot handle target lookup. only I3FP can handle target server lookup");
			if (this.lookup(m_queryString.getTargetServer()))
				return;
		}

		// check for normal products routing
		String productCode = m_urlParms.getProductCode();
		if (productCode != null && !RegisteredProductInfrastructure.PRODUCT_CODE.equals(productCode)) {
			productRouting(productCode);
			return;
		}

		if (m_msgParms.isLookup() && CommunicationForI3FP.inI3FP) {
			if (this.lookup(m_msgParms.getLookupServer()))
				return;
		}
		localRun();
	}
	
	/**
	 * Only connect failures are rewrapped with the product named and log data attached; other
	 * routing errors are rethrown unchanged.
	 */
	private void productRouting(String product) throws PssInternalException {
		log("routing asked to proudct: "+product);
		int port = m_portsData.getProductPort(product);
		try {
			this.httpRoute(SiteConfigParms.getLocalBindAddress(), port , null);
		}
		catch(CommunicationException e) {
			if (CommunicationConnectException.isConnectError(e)) {
				CommunicationException ce = new CommunicationException("error routing to product ("+product+")", e);
				ce.setLogData("1000012", new Object[] {product});
				throw ce;
			}
			throw e;
		}
	}
	

	/**
	 * returns the service id of the current call. service id depends on the call and might be the parameters or the
	 * server. can be written on comments for servers
	 */
	public String getServiceId() {
		// Null before handle has set a query string, and also on the relay path.
		if (m_queryString == null)
			return null;
		return m_queryString.getMsgCode();
	}

	/**
	 * The two trailing flags here are false, true; MessageRunnerThread passes true, true to the
	 * same constructor.
	 */
	private void localRun() throws CommunicationException {
		MessageRunnerWorker runner = new MessageRunnerWorker(m_productCode, traceOn, m_queryString, m_msgParms, m_request, m_response, m_clientAddress, false, true);
		runner.doWork();
		runner = null;
	}

	/**
	 * Returns false only for the one alias that means "handle here", so lookupChecks goes on to
	 * its later checks. Any other target is routed and returns true.
	 */
	private boolean lookup( String target) throws PssInternalException {
		log("routing asked for target: "+target);
		if (target.equals("/product_n_code/IN/FP"))
			return false;
		
		// Reset first, so the main-thread flag ends up true only for proxy or application_name
		// targets on the main JVM.
		MainThread.setMainThread(false);
		try {
			if (MainThread.isMainJvm() && (target.startsWith("/proxy/") || target.startsWith("/application_name/")))
				MainThread.setMainThread(true);
			TargetRouter router = new TargetRouter(target);
			httpRoute(router.getAddress(), router.getMainPort(), router.getProduct());
			return true;
		}
		catch(PssInternalException e) {
			throw new CommunicationException("error routing to alias ("+target+")", e);
		}
	}

	// *******************************************************************
	// route section
	// *******************************************************************

	private boolean isLocalAddress(String address) throws PssInternalException {
		return (new SiteConfigParms()).isLocalAddress(address);
	}

	/**
	 * HTTP route. route to given address, port & product. also may modify the request if needed
	 */
	private void httpRoute(String server, int port, String product) throws CommunicationException {
		// collect route request data
		String ip = "unknown";
		try {
			// The IP is needed only for the log message, so a failed lookup is logged and
			// "unknown" is kept.
			ip = IpUtil.getIpFromName(server);
		}
		catch(PssInternalException e) {
			new CommunicationLogger(null).logFine("Unable to translate host name to IP",e);
		}
		String routingMessage = "routing asked for host: "+server+"(IP "+ip+") port: "+port+" "; 
		if (product != null) 
			routingMessage = routingMessage + "product " + product + " ";
		if (m_queryString != null && m_queryString.getMsgCode() != null)
				routingMessage = routingMessage + "msgcode " + m_queryString.getMsgCode() + " "; 

		// write routing info
		// TODO: check if can be running on globat variable
		log(routingMessage);
		
		try {
			httpRouteWorker(server, port, product);
		}
		catch(PssInternalException e) {
			throw new CommunicationException("error in routing. " + routingMessage, e);
		}
			
	}
	
	/**
	 * A local address with a local port is handled in this JVM, either run directly or sent to the
	 * owning product's port. Anything else is forwarded over TCP with a rewritten header.
	 */
	private void httpRouteWorker(String server, int port, String product) throws PssInternalException {
		// if its from same product then handle directly the call	
		String productNotNull = product;
		if (productNotNull == null)
			productNotNull = m_productCode;
		if (isLocalAddress(server) && m_portsData.isLocalPort(port)) {
			if (productNotNull.equals(m_productCode)) {
				localRun();
			}
			else {
					// Reaching this branch means productNotNull differs from m_productCode, so
					// product was not null and can be passed as is.
					productRouting(product);
			}
		}
		else
			tcpAndHeaderRoute(server, port, product);
	}
	
	/**
	 * Any incoming TARGET variable is dropped before the URL is pointed at the new server, port
	 * and product. TARGET=/main is added back only when the request was addressed to /main.
	 */
	private String changeHeader(String header, String server, int port, String product, boolean sendToMain) throws CommunicationException{
		header = HttpInputStream.removeVarFromHeader(header, "TARGET=");
		header = HttpInputStream.replaceURLAddress(header, server, port, product);
		if (sendToMain)
			header = HttpInputStream.addVarToHeader(header, "TARGET=", "/main");
		return header;
	}

	/**
	 * http route request not matter product, its tcp routing only
	 */
	private void tcpAndHeaderRoute(String server, int port, String product) throws CommunicationException {
		// m_queryString is always set here, because this method is reached only after handle has
		// parsed the query string.
		boolean sendToMain = false;
		if (m_msgParms.getLookupServer() != null &&
				m_msgParms.getLookupServer().equals("/main"))
			sendToMain = true;
		if (m_queryString.getTargetServer() != null &&
				m_queryString.getTargetServer().equals("/main"))
			sendToMain = true;
		String newHeader = changeHeader(m_request.getHttpHeader(), server, port, product, sendToMain);
		JoinedStringInputStream join = new JoinedStringInputStream(newHeader, m_request);
		tcpRoute(join, server, port, false);
	}

	private int getRequestTimeout() {
		// A socket timeout of 0 would mean waiting forever, so a missing or zero timeout becomes
		// one hour (3600000 ms).
		if (m_queryString == null || m_queryString.getTimeout() == 0)
			return 3600000;
		return m_queryString.getTimeout();

	}

	public QueryStringParms getQueryStringParms() {
		return m_queryString;
	}

	private void tcpRoute(InputStream request, String server, int port, boolean addTrailer) throws CommunicationException {
		sendAndReceiveStreams(m_productCode, request, m_response, server, port, addTrailer, getRequestTimeout());
	}

	/**
	 * * send request to target by given details
	 */
	public static void sendAndReceiveStreams(String productCode, InputStream request, OutputStream response, String server, int port, boolean addTrailer, int timeout) throws CommunicationException {
		Socket s = null;
		OutputStream sender = null;
		InputStream returned = null;
		try {
			try {
				s = new Socket(server, port);
			}
			catch(IOException e) {
				String ip = "unknown";
				try {
					ip = IpUtil.getIpFromName(server);
				}
				catch(PssInternalException e1) {
					new CommunicationLogger(null).logFine("Unable to translate host name to IP",e1);
				}
				CommunicationConnectException ce = new CommunicationConnectException(
						"cannot connect to host ("+server+") IP ("+ip+") port ("+port+")"
						, e);
				ce.setLogData("1000013", new Object[] {server, new Integer(port)});
				throw ce;
			}
			s.setSoTimeout(timeout);
			KeepAliveSetter.setKeepAlive(s, productCode);
			sender = s.getOutputStream();
			moveSocketData(s, request, sender, timeout, "routing data to another listener");
			returned = s.getInputStream();
			// The reply is copied until the target closes its side, so an empty reply shows up as
			// gotData false.
			boolean gotData = moveSocketData(s, returned, response, timeout, "routing data from another listener");
			sender.close();
			returned.close();
			s.close();
			if (!gotData)
				throw new CommunicationException("no data returned from routing");
			if (addTrailer)
				response.write("LiStEnEr".getBytes("UTF-8"));
			response.close();
		}
		catch (Exception e) {
			closeIgnoreErrors(sender);
			closeIgnoreErrors(returned);
			closeIgnoreErrors(s);
			throw new CommunicationException("ioerror in tcp route (timeout was "+timeout+" ms)", e);
		}
	}

	/**
	 * Copies with a 64000-byte buffer until end of input and flushes once at the end. Each call
	 * measures time from its own start, so the request and reply phases each get the full timeout.
	 */
	private static boolean moveSocketData(Socket s, InputStream from, OutputStream to, int timeout, String action) throws CommunicationException {
		byte[] buffer = new byte[64000];
		int n = -1;
		boolean gotData = false;
		
		long startTime = System.currentTimeMillis();
		int remainingTimeout = timeout;
		
		try {
			boolean endOfInput = false;
			while (!endOfInput) {
				boolean readDone = false;
				while (!readDone) {
					try {
						// After a successful read remainingTimeout is not recomputed, so later
						// reads reuse the last value set in the catch block below.
						s.setSoTimeout(remainingTimeout); // set timeout before any read
						n = from.read(buffer);
						readDone = true;
					}
					catch(InterruptedIOException e) {
						long now = System.currentTimeMillis();
						long passedTime = now - startTime; 
						new CommunicationLogger(null).logFine("timeout has occured. start time("+startTime+") current time("+now+") request timeout setting("+timeout +") passed time("+passedTime+")");
						//set timout can receive more data in that case...
						if (passedTime>=timeout)
							throw e; // timeout of overall request and not only read
						else
							new CommunicationLogger(null).logFine("ignoring timeout");
						remainingTimeout = timeout-(int)passedTime;
						if (remainingTimeout<=0)
							throw new InterruptedIOException("timeout of ("+timeout+") passed");
					}
				}
				
				// -1 marks end of stream. The flag makes the loop stop without writing anything.
				if (n == -1) {
					endOfInput = true;
					continue;
				}
				gotData = true;
				to.write(buffer, 0, n);
			}
			to.flush();
			return gotData;
		}
		catch (IOException e) {
			throw new CommunicationException("error while " + action, e);
		}
	}

	// ********************************************************
	// close ignore error
	private static void closeIgnoreErrors(InputStream o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {
			// ignore error
		}
	}

	private static void closeIgnoreErrors(Socket o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {
			// ignore error
		}
	}

	private static void closeIgnoreErrors(OutputStream o) {
		try {
			if (o != null)
				o.close();
		}
		catch (Exception e) {
			// ignore error
		}
	}

	private void log(String msg) {
		String msgCode = "unknown";
		if (m_queryString != null)
			msgCode = m_queryString.getMsgCode();
		// Uses "unknown" as the message code when no query string has been parsed yet, as on the
		// relay path.
		new CommunicationLogger(m_productCode).logFine(msgCode, m_clientAddress, msg);
	}

}
