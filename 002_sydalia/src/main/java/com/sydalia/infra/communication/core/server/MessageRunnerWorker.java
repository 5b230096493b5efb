/*
 * Runs one client request on the local JVM, either by instantiating a named server class or by
 * launching a command line, and streams the result back to the client. The constructor wraps the
 * raw request and response in communication streams that may also copy traffic to a per-message
 * trace file. It also layers OutputStreamChecker instances so that headers go out on the first
 * write. doWork drives realDoWork, and any throwable goes to handleException, which logs it,
 * releases waiters, sends a failure response if nothing was sent yet and closes the streams. When
 * syncXmlLen is on, a mutex makes getReturnedXmlLen block until the server class data exists or
 * the command path releases it.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.streams.CommunicationInputStream;
import com.sydalia.infra.communication.core.streams.CommunicationOutputStream;
import com.sydalia.infra.communication.sdk.CommunicationSdk;
import com.sydalia.infra.communication.sdk.CommunicationSdkRecord;
import com.sydalia.infra.communication.sdk.FactoryCommunicationSdk;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommandRunner;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import org.jdom.Element;
import org.jdom.JDOMException;

public class MessageRunnerWorker {
	/**
	 * Name of the environment variable that addXmlLenElement adds to command parameters, so a
	 * launched command can read the request's XML length.
	 */
	private final static String XML_LEN_ENV_VAR = "I3_XML_LEN";
	/**
	 * Trace files must resolve inside this folder; isInsideTraceFolder enforces that.
	 */
	private final static String TRACE_FOLDER = CommunicationRootFolder
			.getFullPath(("infra" + File.separator + "listener" + File.separator + "traces"));

	/**
	 * Encoded once on first use and shared by all workers; it is appended after a successful
	 * response.
	 */
	private static byte[] m_trailerBuffer = null;

	/**
	 * Set only when the server class itself throws, so handleException can tell a server class
	 * failure from an infrastructure error.
	 */
	private Exception m_targetException = null;

	private boolean traceOn;
	private QueryStringParms m_queryString;
	private MessageParms msgParms;

	private java.io.FileOutputStream traceFile = null;

	private InputStream threadWrappedInput;

	/**
	 * threadOutput wraps the raw response and writes the OK header on its first write;
	 * threadWrappedOutput wraps the communication stream built over threadOutput and adds no
	 * header of its own.
	 */
	private OutputStreamChecker threadOutput;
	private OutputStreamChecker threadWrappedOutput;

	private ServerClassData classData = null;

	/**
	 * mutex and prepareDone are used only when syncXmlLen is true; otherwise mutex stays null and
	 * every mutex method returns at once.
	 */
	private Object mutex;
	private boolean prepareDone;
	private String m_product;

	private boolean syncXmlLen;

	private Object neededInstance;
	
	private String clientAddress;
	/**
	 * Filled only on the CLASS path, so the error message names the failing class.
	 */
	private String exceptionData = "";
	
	private static Random m_random = new Random();
	
	private CommunicationSdkRecord m_sdkRecord = new CommunicationSdkRecord();
	private CommunicationSdk m_sdkHandler = new FactoryCommunicationSdk().produce();


	public MessageRunnerWorker(String theProduct, boolean doTrace, QueryStringParms query, MessageParms parms,
			InputStream request, OutputStream response, String theClientAddress, boolean useSynchronized,boolean threadMode)
			throws CommunicationException {
		this.syncXmlLen = useSynchronized;
		clientAddress   = theClientAddress;
		m_product = theProduct;
		traceOn = doTrace;
		m_queryString = query;
		this.msgParms = parms;

		// The mutex must exist before any path can call releaseMutex, and getTrace must run before
		// prepareInput and prepareOutput because they read traceFile and the final traceOn.
		createMutex();
		getTrace();
		
		threadOutput          = new OutputStreamChecker(response, true);

		// One id is shared by input and output, so both directions of the same message can be
		// matched in a trace file.
		String traceId = randomId();
		this.threadWrappedInput      = prepareInput(request, traceId);
		this.threadWrappedOutput     = prepareOutput(threadOutput, traceId);

		new CommunicationLogger(m_product).logFine(m_queryString.getMsgCode(),clientAddress,"running on local JVM message ");

		if (m_sdkHandler.use()) {

			m_sdkRecord.setServerProduct(theProduct);
			m_sdkRecord.setServiceId(m_queryString.getMsgCode());
			m_sdkRecord.setClientHost(m_queryString.getClientHost());
			m_sdkRecord.setClientProduct(m_queryString.getClientProduct());
		}

	}
	
	/**
	 * Produces ".time_<millis>_.random_<n>_.", used both as a trace correlation id and as a
	 * file-name infix.
	 */
	private String randomId() {
		String result = java.lang.Long.toString(java.lang.Math.abs(m_random.nextLong()));
		return ".time_"+ java.lang.System.currentTimeMillis() + "_.random_" + result + "_.";
	}

	/**
	 * A trace setting in msgParms overrides doTrace. Opening the file gets up to 10 attempts, and
	 * if all of them fail tracing is switched off for this message instead of failing it.
	 */
	private void getTrace() throws CommunicationException {
		if (msgParms.isTraceSet()) {
			traceOn = msgParms.isTraceOn();
		}

		if (!traceOn) {
			return;
		}

		IOException saveException = null;

		CachedParameters cacheParms = new CachedParameters(m_product);

		boolean seperateTraces = cacheParms.getParmAsBoolean(
				"seperate-trace-files", false);

		// Without separate trace files the first attempt uses the bare message code, so messages
		// with the same code append to one shared file.
		String infix = "";
		if (seperateTraces) {
				infix = randomId();
		}

		for (int i = 0; i < 10; i++) {
			try {
				String fileName = TRACE_FOLDER + File.separator + m_queryString.getMsgCode() + infix + ".trace";
				// The infix is refreshed before the open, so any retry after a failure tries a new
				// random file name.
				infix           = randomId();
				File traceTarget = new File(fileName);
				// A message code whose path escapes the trace folder counts as a failed attempt.
				if (!isInsideTraceFolder(traceTarget)) {
					throw new IOException("trace file is not located in the trace folder: " + fileName);
				}
				traceFile = new FileOutputStream(traceTarget, true);
					
				saveException = null;
				break;
			} catch (IOException ie) {
				saveException = ie;
			}
		}

		if (saveException != null) {
			traceOn = false;
			new CommunicationLogger(m_product).logFine("cannot open trace file for client (" +
			 clientAddress   + ") msgCode(" +	m_queryString.getMsgCode() +"). Continue without tracing",saveException);

		}

	}

	/**
	 * Canonical paths resolve ".." and links. Appending the separator stops a sibling folder from
	 * matching by prefix: with base "/x/traces/", "/x/traces2/a.trace" fails startsWith.
	 */
	private static boolean isInsideTraceFolder(File file) throws IOException {
		String base = new File(TRACE_FOLDER).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * The outer checker gets headerAdd false because the OK header is written by threadOutput
	 * underneath it; responses are traced only when msgParms asks for it.
	 */
	private OutputStreamChecker prepareOutput(OutputStream response, String traceId)throws CommunicationException {
		OutputStream out = new CommunicationOutputStream(response, m_queryString, this);

		if (traceOn && msgParms.isTraceResponse()) {
			((CommunicationOutputStream)out).setTrace(traceFile,  clientAddress + "," + traceId);
		}

		return new OutputStreamChecker(out, false);
	}


	private InputStream prepareInput(InputStream request, String traceId) throws CommunicationException {
		InputStream in;
    	in = new CommunicationInputStream(request, m_queryString, this);

		if (traceOn && msgParms.isTraceRequest()) {
			((CommunicationInputStream)in).setTrace(traceFile,  clientAddress + "," + traceId);
		}


		return in;
	}

	/**
	 * simulateWrite marks threadOutput as already written, so the writes below send the fail
	 * header instead of the OK header and queued headers.
	 */
	private void returnErrorToClient(Throwable e, String msg)
	throws PssInternalException, IOException {
		threadOutput.simulateWrite();
		HeadersHandler.writeFailHeader(threadOutput);

		msg += "\n";
		threadOutput.write(msg.getBytes("UTF-8"));

		// The wrapper is unwrapped only when its target is an Exception; an Error keeps the
		// wrapper in the printed trace.
		if (e instanceof InvocationTargetException) {
			InvocationTargetException ie = (InvocationTargetException) e;
			if (ie.getTargetException() instanceof Exception) {
				e = ie.getTargetException();
			}
		}

		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException) e;

			pe.printMessageStackTrace(new EnhancedOutputStream(threadOutput)
					.getUtf8PrintStream());
		} else {
			e.printStackTrace(new EnhancedOutputStream(threadOutput)
					.getUtf8PrintStream());
		}

		String end = "\n" +"end of server response"
				+ "\n" + "\n" + "             "
				+ "\n";

		threadOutput.write(end.getBytes("UTF-8"));
	}

	/**
	 * Prefers the server class's own exception when one was recorded, and picks the log resource
	 * to match.
	 */
	private void handleException(Throwable e) {

		String errMsg;
		Throwable theException;
		String logResource;
		if (m_targetException != null) {
			errMsg = "ServerClass exception occured"+exceptionData;
			theException = m_targetException;
			logResource = "1000006";
		} else {
			errMsg = "Communication Server error";
			theException = e;
			logResource = "1000007";
		}

		Object parms [] = new Object[]{m_queryString.getMsgCode(), m_product ,
				m_queryString.getClientHost(),m_queryString.getClientProduct(),
				m_queryString.getClientProcess()};

		new CommunicationLogger(m_product).logWarning(logResource, errMsg, parms, theException);

		// Waiters in getReturnedXmlLen are released so they do not block until their timeout on a
		// failed message.
		releaseMutex();
		if (classData != null) {
			classData.releaseMutex();
		}

		if (m_sdkHandler.use()) {
			m_sdkRecord.setError(errMsg + theException.getMessage());
		}

		// Each cleanup step has its own try block, so one failure does not skip the steps after
		// it.
		try {
			if (traceOn) {
				traceFile.close();
			}
		} catch (Exception e2) {
			;
		}

		try {
			// A failure body is sent only if nothing went out yet, because once the OK header has
			// been written the response can no longer be turned into a failure.
			if (!threadOutput.outputDone()) {
				returnErrorToClient(theException, errMsg);
			}
		} catch (Exception e2) {
			;
		}
		
		try {
			threadOutput.close();
		} catch (Exception e2) {
			;
		}

		try {
			threadWrappedOutput.close();
		} catch (Exception e2) {
			;
		}
		
	}

	/**
	 * The indication is true if either the target server or the lookup server equals "/main";
	 * false is passed as well, never skipped.
	 */
	private void setMainIndication() throws CommunicationException {

		boolean main = false;
		if (m_queryString.getTargetServer() != null && m_queryString.getTargetServer().equals("/main")) {
			main = true;
		}

		if (msgParms.getLookupServer() != null && msgParms.getLookupServer().equals("/main")) {
			main = true;
		}

		MainThread.setMainThread(main);
	}

	/**
	 * Catching Throwable means Errors also produce a failure response, and the SDK report runs on
	 * both success and failure.
	 */
	public void doWork() {
		try {

			setMainIndication();
			realDoWork();


		} catch (Throwable e) {
			handleException(e);
		}

		if (m_sdkHandler.use()) {
			m_sdkHandler.report(m_sdkRecord);
		}

	}

	private void realDoWork() throws Throwable {


		// An action other than CLASS or CMD runs nothing and then fails the "no output" check
		// below.
		if (msgParms.getAction().equals("CLASS")) {

			exceptionData = " class (" + msgParms.getClassName() + ") ";

			runServerClass(msgParms.getClassName(), threadWrappedInput ,m_queryString.getXmlLen() , threadOutput, threadWrappedOutput);
		} else if (msgParms.getAction().equals("CMD")) {
			// The CMD path never builds classData, so waiters are released at once and a zero
			// RETURNED_XML_LEN header is queued to go out with the first write.
			releaseMutex(); // the mutex only for classes
			threadOutput.assumeHeader("RETURNED_XML_LEN", "0\r\n");
			runCommand(msgParms.getCmdParms(), threadWrappedInput, m_queryString.getXmlLen(), threadWrappedOutput);
		}

		if (!threadWrappedOutput.outputDone()) {
			throw new CommunicationException("no output was written by server class");
		}

		// Order matters: trailer after all handler output, then flush, then close.
		writeTrailer(threadWrappedOutput);

		threadWrappedOutput.flush();

		threadWrappedOutput.close();

		threadWrappedInput.close();

		threadOutput = null;
		threadWrappedInput = null;
		threadWrappedOutput = null;

		if (traceOn) {
			traceFile.close();
		}

		m_sdkRecord.setError("success");

	}

	private void writeTrailer(OutputStream out) throws Throwable {
		if (m_trailerBuffer == null) {
			m_trailerBuffer = "LiStEnEr".getBytes("UTF-8");
		}
		out.write(m_trailerBuffer);

	}

	/**
	 * The NoClose wrapper keeps the server class from closing the shared stream, which realDoWork
	 * closes later. A class that does not implement ServerClassInterface fails with
	 * ClassCastException and is reported as a communication server error, because
	 * m_targetException is still null.
	 */
	private void runServerClass(String className, InputStream input , int xmlLen , OutputStream resp , OutputStream output) throws Exception {
		
		output = new com.sydalia.infra.communication.core.server.OutputStreamCheckerNoClose(output, false);
		
		if (m_sdkHandler.use()) {
			
			m_sdkRecord.setHandlerType("class");
			m_sdkRecord.setClassName(className);
		}
		
		
		ServerClassInterface serverClass;
		Class neededClass = Class.forName(className);
		neededInstance = neededClass.newInstance();
		serverClass = (ServerClassInterface) neededInstance;

		classData = new ServerClassData(input,xmlLen,resp, output, m_queryString.getMsgCode(), m_queryString.getVersion());
		// Released only after classData is assigned, so waiters in getReturnedXmlLen see it
		// non-null.
		releaseMutex();

		try {
			serverClass.serverClassFunction(classData);
		} catch (Exception e) {
			m_targetException = e;
			throw new CommunicationException();
		}
		return;
	}

	/**
	 * Works on a clone, so the caller's element is left unchanged. For xmlLen 512 it appends a var
	 * element with name I3_XML_LEN and value 512 under the first env child, creating env if it is
	 * absent.
	 */
	private Element addXmlLenElement(Element parms, int xmlLen) {

		Element xmlLenElement = new Element("var");
		xmlLenElement.addContent(new Element("name").setText(XML_LEN_ENV_VAR));
		xmlLenElement.addContent(new Element("value").setText(new Integer(xmlLen).toString()));
		
		Element newparms = (Element) parms.clone();
		Element vars = newparms.getChild("env"); // we assume a single env tag
		if (vars == null) {
			vars = new Element("env");
			newparms.addContent(vars);
		}
		vars.addContent(xmlLenElement);
		
		
		return newparms;
	}
	
	protected String getCommandWorkingFolder() throws CommunicationException {
		
		return ".";
	}

	/**
	 * Each command line gets "." plus the separator as a prefix; with "/" as separator, "run.sh"
	 * becomes "./run.sh".
	 */
	private void runCommand(Element parms, InputStream request, int xmlLen, OutputStream response)
			throws IOException, JDOMException, PssInternalException {
    	String i3fpDir = "." + File.separator;
		Element newparms = addXmlLenElement(parms, xmlLen);
		setCmdDir(newparms, i3fpDir);
		CommandRunner runner = new CommandRunner(newparms, m_product, m_queryString.getMsgCode(), clientAddress,getCommandWorkingFolder());

		realRunCommand(runner, request, response);

	}

	private void realRunCommand(CommandRunner runner, InputStream request, OutputStream response) throws IOException,
			JDOMException, PssInternalException {
		
		if (m_sdkHandler.use()) {
			
			m_sdkRecord.setHandlerType("cmdline");
			m_sdkRecord.setCmdLine(runner.getCommand());
		}
		

		InputStream cmdResult = runner.runCommand(request);

		// redircting command result to client
		byte buffer[] = new byte[64000];
		int n;
		while ((n = cmdResult.read(buffer)) != -1) {
			response.write(buffer, 0, n);
			if (msgParms.isAutoFlush()) {
				response.flush();
			}
		}
		cmdResult.close();

	}

	private void setCmdDir(Element element, String dir) {
		setCmdDirHelper(element.getChild("cmdline"), dir);
		setCmdDirHelper(element.getChild("win-cmdline"), dir);
		setCmdDirHelper(element.getChild("unix-cmdline"), dir);
	}

	/**
	 * When the element exists it must have a command child; both parts are trimmed before joining.
	 */
	private void setCmdDirHelper(Element element, String dir) {
		if (element != null) {
			String cmdline = element.getChild("command").getText();
			cmdline = dir.trim() + cmdline.trim();
			element.getChild("command").setText(cmdline);
		}
	}

	/**
	 * Returns 0 for the command path, where classData stays null; otherwise it passes the same
	 * timeout on to the class data.
	 */
	int getReturnedXmlLen(int timeout) throws CommunicationException {
		waitForMutex(timeout);
		if (classData == null) {
			return 0;
		}
		return classData.getXmlLen(timeout);
	}


	private void createMutex() {
		if (!this.syncXmlLen) {
			return;
		}
		mutex = new Object();
		prepareDone = false;
	}

	/**
	 * A positive timeout is a deadline in milliseconds, and zero or less waits without limit via
	 * wait(0). The loop rechecks prepareDone after every wake-up. With timeout 5000, a wake-up
	 * after 5000 ms gives remaining <= 0 and throws an exception flagged as a timeout.
	 */
	private void waitForMutex(int timeout) throws CommunicationException {
		if (!this.syncXmlLen) {
			return;
		}
		try {
			synchronized (mutex) {
				long deadline = System.currentTimeMillis() + timeout;
				while (!prepareDone) {
					long remaining = timeout > 0 ? deadline - System.currentTimeMillis() : 0;
					if (timeout > 0 && remaining <= 0) {
						CommunicationException e = new CommunicationException("timeout of " + timeout + " expired");
						e.setIsTimeout();
						throw e;
					}
					mutex.wait(remaining);
				}
			}

		} catch (InterruptedException e) {
			throw new CommunicationException(
					"error in waiting for mutex", e);
		}
	}

	/**
	 * Repeated calls do no harm; several paths call it, including both the CLASS and CMD flows and
	 * handleException.
	 */
	private void releaseMutex() {
		if (!this.syncXmlLen) {
			return;
		}
		synchronized (mutex) {
			prepareDone = true;
			mutex.notifyAll();
		}
	}
	
	  public CommunicationSdk getSdkHandler(){
	    
			return m_sdkHandler;
		}
	 
	 public CommunicationSdkRecord getSdkRecord() {
			
			return m_sdkRecord;
	 }
}
