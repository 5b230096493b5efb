/*
 * Controls an agent on the local machine by running its ps_control script. doWork reads the
 * product, installation, optional instance and type, accepting start, stop or status only. It
 * turns product and installation into codes, runs the script, and passes the combined output to
 * analyzeResult. analyzeResult feeds that output through a virtual agent for the local database
 * server into an AgentResponseStatus. It raises any error found and prints the status for a status
 * request. DriverControlAgent reuses the fields, validateType and the report methods.
 */
package com.sydalia.infra.cli.drivers.agents;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.FactoryAgentOperation;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

public class DriverControlAgentLocal extends ScriptDriver {

	public static final String START = "start";
	public static final String STOP = "stop";
	public static final String STATUS = "status";
	public static final String IVP = "ivp";

	/**
	 * These four fields are filled by loadArguments; later code treats a null m_instance as no
	 * instance given.
	 */
	protected String m_product;  
	protected String m_installation; 
	protected String m_instance;
	protected String m_type;
	

	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("product"); 
		getArguments().addValidArgument("installation");
		getArguments().addValidArgument("type");
		getArguments().addValidArgument("instance-name");
		super.addValidArguments();
	}

	protected boolean isPreviousVersionAllowed() throws PssInternalException { return true; }

	public void doWork() throws PssInternalException {
		loadArguments();
		validateType(false);
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(m_installation);
		String result = runPsControlLocally(m_type, productCode, installationCode, m_instance);
		analyzeResult(result);
	}
	
	/**
	 * Codes are produced again from the raw argument strings, because only the strings are kept as
	 * fields.
	 */
	private void analyzeResult(String result) throws PssInternalException {
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(m_product);
		InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(m_installation);
		Agents agents = new Agents();
		DbServer dbServer = new SiteConfigParms().getLocalDbServer();
		// The installation id is taken from the local server's database record, so the virtual
		// agent matches a registered installation.
		int installationId = DbInstallation.loadByServerProductAndType(dbServer, productCode, installationCode, false, true).getId();
		
		// The virtual agent carries no live connection; it exists so the response parser can
		// interpret output that was already captured.
		AgentVirtual agent = new AgentVirtual(agents, dbServer.getName(), dbServer.getId(), productCode, installationCode, 
      		                                m_instance, "virtual_key", dbServer.getProxy().getId(), null, installationId);
		AgentOperation operation = new FactoryAgentOperation().produce(m_type);
		AgentResponse response = new AgentResponseStatus();
		// The captured script output goes in as the reply to analyze, alongside the operation made
		// from the type string.
		response.sendAndAnalyze(agent, operation, null, result);
		Throwable error = response.getResultError();
		if (error != null)
			throw new InfraException(error, "error returned from agent");
		// Start and stop report nothing on success; only a status request prints the parsed
		// status.
		if (m_type.equalsIgnoreCase(STATUS)) {
			AgentResponseStatus status = (AgentResponseStatus) response;
			reportStatus(status.getStatus());
		}

	}

	/**
	 * Public and static so other code can run ps_control without a driver instance. It waits for
	 * completion before reading the output.
	 */
	public static String runPsControlLocally(String operation, ProductCode productCode, InstallationCode installationCode, 
			                                 String instanceName) throws PssInternalException {
		Command command = new CommandDynamicBufferStdHandles(getCmdLine(operation, productCode, installationCode, instanceName));
		command.run();
		command.waitForCompletion();
		// Stderr is placed before stdout in the returned text.
		String result = new StringBuffer().append(command.getStderr()).append(command.getStdout()).toString();
		return result;
	}

	private static String getCmdLine(String operation, ProductCode productCode, InstallationCode installationCode, 
			                         String instanceName) throws PssInternalException {
		LocalOsDetails os = new LocalOsDetails();
		// Example with separator / and type Start: the BA installation gives
		// ./infra/bin/ps_control.<ext> -o start -t <code>. Other installations give
		// ./products/<folder>/bin/ps_control.<ext>. The operation is lowercased.
		String cmdLine = new StringBuffer().append(".").append(os.getPathSeparator()).toString();
		if (installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_BA))
			cmdLine = new StringBuffer().append(cmdLine).append("infra").toString();
		else
			cmdLine = new StringBuffer().append(cmdLine).append("products").append(os.getPathSeparator()).append(productCode.getProductFolder()).toString();
		cmdLine = new StringBuffer().append(cmdLine).append(os.getPathSeparator()).append("bin").
	      		                     append(os.getPathSeparator()).append("ps_control.").append(os.getScriptExtension()).
						             append(" -o ").append(EnhancedString.lower(operation)).append(" -t ").append(installationCode).toString();
		// -k is appended only when an instance name was given.
		if (instanceName != null)
			cmdLine = new StringBuffer().append(cmdLine).append(" -k ").append(instanceName).toString();
		return cmdLine;	
	}

	protected void loadArguments() throws PssInternalException {
		m_product = getArguments().getArgument("product", true);  
		m_installation = getArguments().getArgument("installation", true);
		m_instance = getArguments().getArgument("instance-name", false);
		m_type = getArguments().getArgument("type", true);
	}

	/**
	 * Start, stop and status pass case-insensitively. Ivp passes only when allowIvp is true. Any
	 * other type fails with 11120, or with 11540 when allowIvp is true. For example, ivp with
	 * allowIvp false throws 11120.
	 */
	protected void validateType(boolean allowIvp) throws PssInternalException {
		if (!m_type.equalsIgnoreCase(START) && !m_type.equalsIgnoreCase(STOP) && !m_type.equalsIgnoreCase(STATUS)) {
			int errorCode = 11120;
			if (allowIvp) {
				errorCode = 11540;
				if (m_type.equalsIgnoreCase(IVP))
					return;
			}
			throw new InfraException(errorCode, "invalid type");
		}
	}

	protected void reportStatus(String status) throws PssInternalException {
		UiMessage message = new UiMessage(11545, "agent status");
		message.setParameter("status", status);
		CliLogger.infoToScreen(message.getTextSafe());
	}
	
	/**
	 * An empty message list counts as success and shows the caller's message id. Otherwise the
	 * messages are rendered in the default language inside message 11547.
	 */
	protected void reportIvp(UiMessages messages, int successId) throws PssInternalException {
		if (messages.size() == 0) {
			UiMessage message = new UiMessage(successId, "ivp success");
			CliLogger.infoToScreen(message.getTextSafe());
		} else {
			UiMessage message = new UiMessage(11547, "ivp errors");
			message.setParameter("messages", messages.getText(UiLanguage.DEFAULT, false));
			CliLogger.infoToScreen(message.getTextSafe());
		}
	}

}
