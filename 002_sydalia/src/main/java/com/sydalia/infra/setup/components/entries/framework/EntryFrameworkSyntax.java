/*
 * Mandatory, syntax-priority setup entry that validates the framework's install parameters. Before
 * running, isScopeExist widens the scope: each install flag that is already true adds its
 * server-name parameter. execute then runs five checks in a fixed order. The four install flags
 * must be booleans, and the required server names must be non-empty. The GUI ports must pass port
 * validation. Outside MOVE admin mode, any requested install needs all four flags true. Finally,
 * the GUI ports must not clash with each other or with the i3fp server port. Every problem is
 * reported by throwing.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * check syntax of parameters of framework
 */
public class EntryFrameworkSyntax extends CollectionEntryNoResponse {

	public EntryFrameworkSyntax(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
		addScope("install-pw");
		addScope("install-alerts");
		addScope("install-insight");
		addScope("install-foresight");
		addScope("i3fp-server-machine-name");
		addScope("detected-proxy-id");
	}
	
	/**
	 * Flags are read as optional here, so a missing or false flag adds nothing. A true flag adds
	 * its server-name parameter. For example, install-alerts=true with the other flags unset adds
	 * only alerts-server-machine-name.
	 */
	@Override
	protected boolean isScopeExist(boolean pMandatoryOnly) throws PssInternalException {
		Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
		if(installPw == null || installPw == false) {
			//nothing - indications might not be added yet - we are in checks
		}	
		else {
			addScope("pw-server-machine-name");
		}	
		
		Boolean installAlerts = getParameters().getParameterValueAsBoolean("install-alerts", false);
		if(installAlerts == null || installAlerts == false) {
			//nothing - indications might not be added yet - we are in checks
		}	
		else {
			addScope("alerts-server-machine-name");
		}
		
		Boolean installInsight = getParameters().getParameterValueAsBoolean("install-insight", false);
		if(installInsight == null || installInsight == false) {
			//nothing - indications might not be added yet - we are in checks
		}	
		else {
			addScope("insight-server-machine-name");
		}
		
		Boolean installForesight = getParameters().getParameterValueAsBoolean("install-foresight", false);
		if(installForesight == null || installForesight == false) {
			//nothing - indications might not be added yet - we are in checks
		}	
		else {
			addScope("foresight-server-machine-name");
		}
		
		// The tpm flag is not in the constructor scope nor checked in checkInstallIndications, so
		// here and in checkServers it is read as optional.
		Boolean installTpm = getParameters().getParameterValueAsBoolean("install-tpm", false);
		if(installTpm == null || installTpm == false) {
			//nothing - indications might not be added yet - we are in checks
		}	
		else {
			addScope("tpm-server-machine-name");
		}
			
		// The base check runs only after the additions, so it judges the widened scope.
		return super.isScopeExist(pMandatoryOnly);
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}


	@Override
	public boolean isMandatory() throws PssInternalException {
		return true;
	}

	/**
	 * checkInstallIndications runs first, so a malformed flag is reported as a boolean error
	 * before checkServers and checkMode read the flags as mandatory and unbox them.
	 */
	@Override
	protected void execute() throws PssInternalException {
		checkInstallIndications();
		checkServers();
		checkGui();
		
		checkMode();
		checkPorts();
	}
	
	private void checkInstallIndications() throws PssInternalException {
		Parameters parameters = getParameters();
		parameters.validateBoolean("install-pw", true);
		parameters.validateBoolean("install-alerts", true); 
		parameters.validateBoolean("install-insight", true); 
		parameters.validateBoolean("install-foresight", true); 
	}

	/**
	 * i3fp-server-machine-name is required in every case. Each other server name is required only
	 * when its flag is true. install-tpm is read as optional, and Boolean.TRUE.equals treats a
	 * missing value as false instead of unboxing null.
	 */
	private void checkServers() throws PssInternalException {
		Parameters parameters = getParameters();  
		parameters.validateNotEmpty("i3fp-server-machine-name");
		if(parameters.getParameterValueAsBoolean("install-alerts", true)) {
			parameters.validateNotEmpty("alerts-server-machine-name");
		}
		if(parameters.getParameterValueAsBoolean("install-foresight", true)) {
			parameters.validateNotEmpty("foresight-server-machine-name");
		}
		if(parameters.getParameterValueAsBoolean("install-pw", true)) {
			parameters.validateNotEmpty("pw-server-machine-name");
		}
		if(Boolean.TRUE.equals(parameters.getParameterValueAsBoolean("install-tpm", false))) {
			parameters.validateNotEmpty("tpm-server-machine-name");
		}
		if(parameters.getParameterValueAsBoolean("install-insight", true)) {
			parameters.validateNotEmpty("insight-server-machine-name");
		}
	}

	/**
	 * Both GUI ports are passed to validatePort with false, marking them as not mandatory.
	 */
	private void checkGui() throws PssInternalException {
		getParameters().validatePort("gui-port", false);
		getParameters().validatePort("gui-shutdown-port", false);		
	}

	
	/**
	 * Compares each configured GUI port with the port of the focal database server installed on
	 * the process proxy, skipping any port left unset. For example, with a server port of 1521,
	 * gui-port=8080 and gui-shutdown-port=8080 pass the first two tests and fail the last.
	 */
	private void checkPorts() throws PssInternalException {
		Integer guiPort = getParameters().getParameterValueAsInteger("gui-port", false);	
		Integer guiShudownPort = getParameters().getParameterValueAsInteger("gui-shutdown-port", false);
		
		int i3fpPort = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy()).getPort();
		if(guiPort != null && guiPort == i3fpPort) {
			throw new InfraException(null, "i3 FocalPoint server port and GUI port must be different");
		}
		if(guiShudownPort != null && guiShudownPort == i3fpPort) {
			throw new InfraException(null, "i3 FocalPoint server port and GUI shutdown port must be different");
		}
		
		// Both values are Integer objects here, so equals compares their numbers, where == would
		// compare references.
		if(guiShudownPort != null && guiPort != null && guiShudownPort.equals(guiPort)) {
			throw new InfraException(null, "GUI port and GUI shutdown port must be different");
		}
	}


	/**
	 * focal-admin-mode falls back to NONE when absent. Only MOVE skips the rule below.
	 */
	private void checkMode() throws PssInternalException {
		Parameters parameters = getParameters();
		String adminMode = parameters.getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if(FocalAdminMode.MOVE.equals(adminMode)) {
			return;
		} 
		
		boolean pw = parameters.getParameterValueAsBoolean("install-pw", true);
		boolean insight = parameters.getParameterValueAsBoolean("install-insight", true);
		boolean alerts = parameters.getParameterValueAsBoolean("install-alerts", true);
		boolean foresight = parameters.getParameterValueAsBoolean("install-foresight", true);
		// If nothing is requested for install there is nothing to enforce; otherwise every flag
		// must be true. For example, pw, insight and foresight true with alerts false throws for
		// install-alerts.
		if(!pw && !insight && !alerts && !foresight) {
			return;
		}
		
		checkModeError("install-pw");
		checkModeError("install-insight");
		checkModeError("install-foresight");
		checkModeError("install-alerts");
	}

	/**
	 * A true flag returns quietly. A false one throws an InfraException naming the parameter.
	 */
	private void checkModeError(String parameterName) throws PssInternalException {
		Parameters parameters = getParameters();
		if(parameters.getParameterValueAsBoolean(parameterName, true)) {
			return;
		}
		throw new InfraException(null, new StringBuffer().append("parameter ").append(parameterName).append(" value must be true").toString());
	}

}
