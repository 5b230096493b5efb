package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.result.FactoryResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.actions.ServerStartBa;
import com.sydalia.shared.util.communication.AliasTranslator;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.TargetRouterData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * This class is used to invoke a script. The parameters (stdin) to be given to the script and target (either specified in entry or parameters)
 * are to be set by the caller. The class the handles connecting to the script and receiving the stdout and passing it correctly to the class
 * that wraps the old script content (if necessary) and to the Script GUI Api. In case the script finished successfully, it will also parse 
 * the stdout to find the script results.
 * On errors, the error handler decides whether to throw, ignore or retry the complete process.
 */
@SuppressWarnings("deprecation")
public class Script extends GuiInteractiveWrapperStandardLog {

	/**
	 * Error numbers used as UI message ids when a script request times out or cannot connect.
	 */
	public static final int ERROR_TIMEOUT = 17625;
	public static final int ERROR_CONNECT = 17614;
	public static final int ERROR_CONNECT_TIMEOUT = 17734;
	public static final int DEFAULT_TIME = 5;
	public static final String SETTING_DISABLE_SCRIPTS_SPECIFIC = "specific-disable-scripts";
	public static final String SETTING_DISABLE_SCRIPTS_GLOBAL = "global-disable-scripts";

	private String m_serviceId;
	private DbServer m_server;
	private String m_alias;
	private ScriptInput m_stdin;
	private boolean m_stdinIsXml = false;
	private ComponentInstallation m_componentInstallation = null;
	private SetupProcess m_process;
	private int m_timeEstimation = DEFAULT_TIME;
	private GuiApiProgressSubComponent m_guiApi;
	private boolean m_oldStdoutFormat = false;
	private boolean m_allowOnlyFailFromOldApi = false;
	private boolean m_allowRestartListener = true;
	private boolean m_allowActionItems = true;
	private boolean m_simulateScriptEnd;
	/**
	 * One hour, in milliseconds, as the default request timeout.
	 */
	private int m_timeout = 3600 * 1000;
	private ScriptInputStreamFilter m_stdout;
	private LinkedList<ScriptResult> m_results = new LinkedList<ScriptResult>();
	private boolean m_finished;

	/**
	 * Constructor
	 *
	 * @param setupProcess
	 * @param serviceId
	 * @param stdin - stdin for the script
	 * @param server target server for the script
	 * @throws PssInternalException
	 */
	public Script(SetupProcess setupProcess, String serviceId, ScriptInput stdin, DbServer server)
			throws PssInternalException {
		this(setupProcess, serviceId, stdin, server, null, null);
	}

	/**
	 * Constructor
	 *
	 * @param setupProcess
	 * @param serviceId
	 * @param stdin - stdin for the script
	 * @param alias target server for the script
	 * @param runOnBa in case the alias does not point to collector, force the exec to happen on collector rather than on target
	 * @throws PssInternalException
	 */
	public Script(SetupProcess setupProcess, String serviceId, ScriptInput stdin, String alias,boolean runOnBa)
			throws PssInternalException {
		// The boolean is boxed here because the private constructor takes a Boolean and unboxes it
		// only when an alias is given.
		this(setupProcess, serviceId, stdin, null, alias,Boolean.valueOf(runOnBa));
	}

	/**
	 * Private Constructor
	 *
	 * @param setupProcess
	 * @param serviceId
	 * @param stdin - stdin for the script
	 * @param server target server for the script
	 * @param alias - either alias or server will be set. not both.
	 * @param runOnCollector in case the alias does not point to collector, force the exec to happen on collector rather than on target
	 * @throws PssInternalException
	 */
	private Script(SetupProcess setupProcess, String serviceId, ScriptInput stdin, DbServer server, String alias, Boolean runOnCollector)
			throws PssInternalException {
		super(setupProcess.getGuiApi(), SetupLogger.getLogger());
		m_serviceId = serviceId;
		m_process = setupProcess;
		m_stdin = stdin;
		m_alias = alias;
		m_server = server;
		if (alias != null) {
			TargetRouterData trd = new AliasTranslator(alias).getRoutingData();

			// The alias is resolved to a server so that logs, error messages and the stdin can
			// name the target even when the request is routed by alias.
			m_server = DbServer.loadByFullNameAndPort(trd.getAddress(), trd.getMainPort(), false, true);
			if(runOnCollector.booleanValue()){
				// With the alias cleared, sendRequest addresses the server by its id rather than
				// by the alias.
				m_alias = null;
			}
		}
		if (m_stdin == null)
			m_stdin = new ScriptInput();

		setIncludeSkip(false);
		setIncludeAbort(false);
		setIncludeRetry(true);
		setIncludeOk(true);
		// Ignore is offered only when the settings enable it, either globally or for this service
		// id.
		setIncludeIgnore(allowIgnoreForScript());
	}


	private boolean allowIgnoreForScript() throws PssInternalException{
		//global
		if(SetupRegistrySettings.getInstance().getSettingBoolean("global-include-ignore-for-script-errors"))
			return true;

		String specificScriptEnabled=SetupRegistrySettings.getInstance().getSetting("specific-include-ignore-for-script-errors");
		// The specific list is a pipe-delimited string; an id matches only when it has a "|" on
		// both sides, for example "|svcA|svcB|".
		if( specificScriptEnabled.indexOf("|"+m_serviceId+"|") != -1 )
			return true;
		return false;
	}

	/**
	 * Set the component installation object on the script. Can be used to write log to component
	 * @param object
	 * @throws PssInternalException
	 */
	public void setComponentInstallation(ComponentInstallation object) throws PssInternalException {
		m_componentInstallation = object;
	}

	/**
	 * Return the component installation object associated with the script
	 * @return componentInstallation object
	 * @throws PssInternalException
	 */
	public ComponentInstallation getComponentInstallation() throws PssInternalException {
		return m_componentInstallation;
	}

	/**
	 * Indicates whether the script requires xml in it's stdin.
	 * By default, the result is false which means the stdin is the string in the script object.
	 * @param value whether we send the stdin as xml or not
	 * @throws PssInternalException
	 */
	public void setStdinIsXml(boolean value) throws PssInternalException {
		m_stdinIsXml = value;
	}

	/**
	 * Set the time expected to wait for the script - the default is five seconds.
	 * Note that this is used in the progress reporting and not as a timeout for the request
	 * @param timeEstimation
	 * @throws PssInternalException
	 */
	public void setExpectedTimeSeconds(int timeEstimation) throws PssInternalException {
		m_timeEstimation = timeEstimation;
	}

	/**
	 * Return the result factory, can be overwritten in inheriting classes
	 */
	protected FactoryResult getFactoryResult() {
		return new FactoryResult();
	}

	/**
	 * Indicated whether if restart listener occurs, whether to attempt re-sending the request.
	 * Default value is true, meaning this class will attempt a restart of the listener, unless
	 * errors were already ignored.
	 * @param value whether to restart if needed.
	 */
	public void setAllowRestartListener(boolean value) {
		m_allowRestartListener = value;
	}

	/**
	 * Set the script invocation to use the 1.0 protocol (in which the output contains messages/detections only)
	 * @param flag whether to use old format or not (default is false)
	 * @param simulateEnd whether to generate an end result to simulate that 1.0 scripts do not need to write
	 */
	public void setOldStdoutFormat(boolean flag, boolean simulateEnd) {
		m_oldStdoutFormat = flag;
		m_simulateScriptEnd = simulateEnd;
		// Without a simulated end, action items are turned off, so this call overrides any earlier
		// setAllowActionItems(true).
		if (!m_simulateScriptEnd) // without a simulated end, action items are disabled
			setAllowActionItems(false);
	}

	/**
	 * Return the guiApi associated with the script, so the setup process will be notified on progress
	 * @return guiApi object
	 */
	public GuiApiProgress getScriptGuiApi() {
		return m_guiApi;
	}

	public boolean isRunScriptRequired() throws PssInternalException{
		if (SetupRegistrySettings.getInstance().getSettingBoolean(SETTING_DISABLE_SCRIPTS_GLOBAL))
			return false;

		String runScript = SetupRegistrySettings.getInstance().getSetting(SETTING_DISABLE_SCRIPTS_SPECIFIC);

		// Same pipe-delimited match as the ignore list: the id must appear as "|id|".
		if (runScript.indexOf("|" + m_serviceId + "|") != -1)
			return false;
		return true;
	}

	/**
	 * Runs the script, unless the settings disable it; in that case only
	 * logs the details and completes the progress.
	 */
	protected void doUnsafeProcess() throws PssInternalException {
		// The progress sub-component is created on every run, so getScriptGuiApi returns null
		// until the process has run.
		m_guiApi = new GuiApiProgressSubComponent(m_process.getGuiApi(), m_timeEstimation, "script wrapper");

		// The target server is set on the stdin before the input is rendered for logging or
		// sending.
		m_stdin.setServer(m_server);


		if (isRunScriptRequired()) {
			invokeWorker();
		} else {
			SetupLogger.trace("script not run due to settings. Script details:\n" +
					getDescription() + "\nstdin:\n" + m_stdin.getInputForLog());
			GuiApiProgress.updateProgressCompleted(m_guiApi);
		}
	}

	/**
	 * Internal function used when it is decided we need to run the script.
	 * @throws PssInternalException
	 */
	private void invokeWorker() throws PssInternalException {
		UiMessage progressMessage = new UiMessage(17619);
		progressMessage.setParameter("service-id", m_serviceId);
		progressMessage.setParameter("target", m_server.getName());
		GuiApiProgress.updateProgressMessage(m_guiApi, progressMessage);

		try {
			SetupLogger.trace("running " + getDescription() + " with stdin:\n" + m_stdin.getInputForLog());
			sendRequestLoop();

			handleResult();

		} catch (PssInternalException e) {
			handleError(e);
		}
	}

	/**
	 * Handle errors
	 * @param e
	 * @throws PssInternalException
	 */
	private void handleError(PssInternalException e)
			throws PssInternalException
	{
		InfraException error = new InfraException(e, "error running " + getDescription());
		if (CommunicationException.isTimeoutError(e)) {
			error.setErrorNumber(ERROR_TIMEOUT);
			error.setParameter("service-id", m_serviceId);
			error.setParameter("target", m_server.getName());
		}
		else if (e.getErrorNumber() == -1)
		{
			 error.setErrorNumber(17613);
			 error.setParameter("service-id", m_serviceId);
			 error.setParameter("target", m_server.getName());
		}

		//parent class handles ignore (instead) of retry.
		InstanceUninstallErrorHandler handler = new InstanceUninstallErrorHandler(m_process);
		// An unhandled error is rethrown. An ignored one ends the run quietly. Otherwise a
		// simulated RETRY makes the parent loop run the whole process again.
		if (!handler.handleError(error))
			throw error;
		if (handler.isIgnore())
			return;//ignore instead of retry.


		//let the loop re-call the process.
		simulateButton(ButtonType.RETRY);
	}

	/**
	 * Return the underlying stdout for the process, after it is encapsulated
	 * by the last wrapper - the filter
	 * @return the ScriptInputStreamFilter object after encapsulation is complete
	 */
	public ScriptInputStreamFilter getStdout() {
		return m_stdout;
	}

	/**
	 * Set the script timeout in milliseconds for the requestor.
	 * @param timeout the wanted timeout milliseconds
	 */
	public void setTimeoutMilliseconds(int timeout) {
		m_timeout = timeout;
	}

	/**
	 * Send the request, retrying it once if the listener could be restarted after a connect error.
	 * @throws PssInternalException
	 */
	private void sendRequestLoop() throws PssInternalException {
		boolean restarted = false;
		while (true) {
			try {
				sendRequest();
				return;
			} catch (PssInternalException e) {
				// The listener is restarted at most once, so a listener that restarts but still
				// refuses connections ends the loop with the connect error.
				if (restarted || !restartListener(e))
					throw e;
				restarted = true;
			}
		}
	}

	/**
	 * attempt to re-start listener after a connect error.
	 * @param e exception
	 * @return if successfully restarted back from error, else false
	 * @throws PssInternalException
	 */
	private boolean restartListener(PssInternalException e)
			throws PssInternalException
	{
		if (!m_allowRestartListener)
			return false;

		// Only a plain connect failure (ERROR_CONNECT) triggers a restart; connect timeouts and
		// request timeouts do not.
		if (e.getErrorNumber() != ERROR_CONNECT)
			return false;

		InstanceUninstallErrorHandler handler = new InstanceUninstallErrorHandler(m_process);

		// Once the user has ignored errors, no restart is tried, so the run does not pause on a
		// listener start.
		if (handler.isAlreadyIgnoredErrors())
			return false;

		if (!new ServerStartBa(getGuiApi()).startListener(m_server))
			return false;

		return true;
	}


	private void sendRequest() throws PssInternalException {
		try {
			// The stdin is sent as UTF-8; when it is flagged as XML it must parse as an XML
			// document, or the request fails before it is sent.
			InputStream input = new ByteArrayInputStream(m_stdin.getInputForScript().getBytes("UTF-8"));
			ClientData data;
			if (m_stdinIsXml)
				data = new ClientData((new XmlBuilder(input)).getDocument());
			else
				data = new ClientData(input);
			ClientRequestor requestor;
			if (m_alias == null)
				requestor = new ClientRequestor(m_serviceId, "/server_id/" + m_server.getId());
			else
				requestor = new ClientRequestor(m_serviceId, m_alias);
			requestor.setTimeout(m_timeout);
			data = requestor.sendAndReceive(data);
			createStdout(data);
		} catch (Exception e) {
			InfraException error = new InfraException(e, "error running " + getDescription());
			// The connect timeout check comes before the general connect check, so a connect
			// timeout keeps its own error number.
			if (CommunicationConnectException.isConnectTimeOutException(e)) {
				error.setErrorNumber(ERROR_CONNECT_TIMEOUT);
				error.setParameter("server", m_server.getName());
				throw error;
			}
			if (CommunicationConnectException.isConnectError(e)) {
				error.setErrorNumber(ERROR_CONNECT);
				error.setParameter("service-id", m_serviceId);
				error.setParameter("target", m_server.getName());
				throw error;
			}
			if (CommunicationException.isTimeoutError(e)) {
				error.setErrorNumber(ERROR_TIMEOUT);
				error.setParameter("service-id", m_serviceId);
				error.setParameter("target", m_server.getName());
			}
			throw error;
		}
	}

	 /** Define what stdout filter will be used to wrap the stdout.
	 * @param clientData
	 * @throws PssInternalException
	 */
	protected void createStdout(ClientData clientData) throws PssInternalException {
		createStdout(clientData.getReturnedInputStream());
	}


	/** Define what stdout filter will be used to wrap the stdout.
	 * @param stream
	 * @throws PssInternalException
	 */
	private void createStdout(InputStream stream) throws PssInternalException{
		if(m_oldStdoutFormat){
			// Old-format output is passed through the converter, so later code reads the same line
			// protocol in either format.
			ScriptOldOutputConvertor crv = new ScriptOldOutputConvertor(stream);
			//if we simulate script end, and old format, it means the format is 1.0.
			crv.simulateScriptEnd(m_simulateScriptEnd);
			crv.setAllowActionItems(m_allowActionItems, m_allowOnlyFailFromOldApi);
			m_stdout = crv;
		}else{
			m_stdout = new ScriptInputStreamFilter(stream);
		}
	}

	/**
	 * Read a line from stdout. Used to get the messages/detecions/end
	 * @return next line in stdout
	 * @throws PssInternalException
	 */
	public String readLine() throws PssInternalException {
		String value = m_stdout.readLine();
		return value;
	}

	/**
	 * Handle dummy result initiated by setting object.
	 * This code runs the full loop of script messages and detections.
	 * In case of errors an exception is thrown to abort the process
	 * @param input
	 * @throws PssInternalException
	 */
	public void handleDummyResult(String input) throws PssInternalException {
		InputStream stream = new EnhancedString(input).getInputStream();
		createStdout(stream);
		handleResult();
	}

	/**
	 * Run over the stdout from the script. Parses all the lines and outputs
	 * the formatted output to the GUI. The stdout is sent from an already
	 * encapsulated script (inheriting class or not). If an error occurs,
	 * add additional parameters to the log and abort the process.
	 * @throws PssInternalException
	 */
	private void handleResult() throws PssInternalException {
		// The finished flag and the results are reset on every run, so a retry does not keep
		// results from the failed attempt.
		m_finished = false;
		m_results = new LinkedList<ScriptResult>();

		GuiApiProgress.updateProgress(m_guiApi, 0, 100, "script " + m_serviceId);
		//iterate over results
		try {
			loopOnScriptResults();
			// The whole stdout must be read before this check, because setFinished is only called
			// while the end result is being handled.
			checkFinished();
			m_process.progressReportCompleted(0, getDescription() + " (real weight " + m_timeEstimation + ")");
		} catch (PssInternalException e) {
			InfraException error = new InfraException(e, "error in script ");
			error.addLogAdditionalParameter("stdin for script is:\n" + m_stdin.getInputForLog());
			error.addLogAdditionalParameter("stdout from script is:\n" + getAllOutputData());
			throw error;
		} finally {
			// The stdout is traced in finally, so it is logged on success and on failure alike.
			SetupLogger.trace("stdout from " + getDescription() + " is:\n" + getAllOutputData());
		}
	}

	/**
	 * Returns all the data from stdout
	 * @return stdout data accumulated
	 */
	protected String getAllOutputData() {
		return m_stdout.getAccumulatedStreamData();
	}

	/**
	 * Use this function to let script notify the setup that it has finished.
	 * Generally, this function is called in inheriting classes.
	 */
	public void setFinished() {
		m_finished = true;
	}

	/**
	 * Only scripts that called set-finished can be used as a valid input for this method.
	 * If they didn't, assume invalid behavior and throw an exception
	 * @throws PssInternalException with 17613 in case the script did not report finished
	 */
	private void checkFinished() throws PssInternalException {
		if (m_finished){
			return;
		}
		InfraException error = new InfraException(new UiMessage(17613));
		error.setParameter("service-id", m_serviceId);
		error.setParameter("target", m_server.getName());
		error.addLogAdditionalParameter("script did not report complete progress");
		throw error;
	}

	/** allow or disallow action items */
	public void setAllowActionItems(boolean value) {
		m_allowActionItems = value;
	}

	/**
	 * Parses all the lines in the stdout.
	 * Parses all the lines and outputs
	 * the formatted output to the GUI. The stdout is sent from an already
	 * encapsulated script (inheriting class or not).
	 * @throws PssInternalException
	 */
	protected void loopOnScriptResults() throws PssInternalException {
		while (true) {
			String input = readLine();
			// A null line means the stream has ended and stops the loop.
			if (input == null)
				break;

			// A new factory is used for each line, so a subclass override of getFactoryResult
			// applies to every line.
			ScriptResult result = getFactoryResult().produce(input, m_allowActionItems);
			result.setScript(this);
			result.setSetupProcess(m_process);
			result.analyzeResult();

			if (result.saveResult())
				m_results.addLast(result);
		}
	}

	/**
	 * Provide a static way to parse a stdout
	 * @param string the stdout
	 * @return the list of results
	 * @throws PssInternalException
	 */
	public static LinkedList<ScriptResult> parseResult(String string) throws PssInternalException {
		LinkedList<ScriptResult> results = new LinkedList<ScriptResult>();
		FactoryResult factory = new FactoryResult();

		InputStream stream = new EnhancedString(string).getInputStream();
		// Parsing always treats the text as old format with a simulated end and no action items,
		// whatever settings the original script used.
		ScriptOldOutputConvertor result = new ScriptOldOutputConvertor(stream);
		result.simulateScriptEnd(true);
		result.setAllowActionItems(false, false);

		// The dummy script has no process, server or GUI, so results parsed here must not rely on
		// them.
		Script script = new Script();
		script.m_stdout = result;

		while (true) {
			String input = result.readLine();
			if (input == null)
				break;

			ScriptResult scriptResult = factory.produce(input, true);
			scriptResult.setScript(script);
			scriptResult.analyzeResult();
			if (scriptResult.saveResult())
				results.addLast(scriptResult);
		}

		return results;
	}

	/**
	 * Private constructor - used to create a dummy script object
	 * for static script results parsing
	 */
	private Script() {
		// A null GUI and logger are passed, so this instance is only fit to hold m_stdout for
		// static parsing.
		super(null, null);
	}

	/**
	 * Gets the script results, they are empty by default until the process is called.
	 * @return list of ScriptResult objects
	 */
	public LinkedList<ScriptResult> getScriptResults() {
		return m_results;
	}

	/**
	 * Gets results of type of detections. used by inheriting objects
	 * @return list of ScriptDetect objects
	 */
	public LinkedList<ScriptResultDetect> getScriptDetections() {
		LinkedList<ScriptResultDetect> detects = new LinkedList<ScriptResultDetect>();
		for (ScriptResult result : m_results) {
			if (!(result instanceof ScriptResultDetect))
				continue;

			ScriptResultDetect detect = (ScriptResultDetect) result;
			detects.add(detect);
		}
		return detects;
	}

	/**
	 * Return a string describing the script - currently only used for logging and exceptions
	 */
	private String getDescription() throws PssInternalException {
		String value = "script(" + m_serviceId + ") on " + m_server.getName() + " ";
		return value;
	}

	/**
	 * Log an error that was ignored.
	 */
	protected void handleSkipIgnore(PssInternalException exception) throws PssInternalException {
		SetupLogger.trace(exception, "error ignored");
	}

	/**
	 * Get the setup process that is running.
	 * @return the setup process
	 */
	public SetupProcess getSetupProcess() {
		return m_process;
	}

	/**
	 * Get the stdin sent to the script
	 * @return the script input
	 */
	public ScriptInput getStdin() {
		return m_stdin;
	}

	/**
	 * used for requestors that define fail/detect from single script
	 * when we want to only get fails, and not also get 'ok' detections
	 */
	public void setAllowOnlyFailFromOldApi(boolean value) {
		m_allowOnlyFailFromOldApi = value;
	}

	/**
	 * Return the service name for the current script.
	 * @return the service id
	 */
	public String getServiceId() {
		return m_serviceId;
	}
}
