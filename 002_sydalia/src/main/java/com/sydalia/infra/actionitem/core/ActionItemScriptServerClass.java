/*
 * Base for server classes that run one action-item script. serverClassFunction reads key/value
 * parameters from the request's input stream and prepares a ScriptOutputHandler on the response
 * stream. It then hands the parameters and the raw output stream to the subclass's doWork. Success
 * ends with output.done(); any exception is logged through the action-item logger and reported
 * through the same output handler, not rethrown.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.setup.ScriptOutputHandler;

import java.io.OutputStream;
import java.util.Map;

public abstract class ActionItemScriptServerClass implements ServerClassInterface {

	protected abstract void doWork(Map<String, String> parameters, OutputStream out) throws PssInternalException;

	public ActionItemScriptServerClass() {
		super();

	}

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {

		if (CommunicationForI3FP.inI3FP) {

			// When CommunicationForI3FP.inI3FP is set, the calling thread is flagged as the main
			// thread before any work starts.
			MainThread.setMainThread(true);

		}

		Map<String, String> parameters = ParametersReader.getParameterAsMap(myData.getInputStream(), null);

		ScriptOutputHandler output = new ScriptOutputHandler(Boolean.TRUE);

		output.setSetupMode(true);

		output.setOutput(myData.getOutputStream());

		try {

			doWork(parameters, myData.getOutputStream());

			output.done();

		} catch (Exception e) {

			ExceptionHandler.logAndReturnXmlError(e, ActionItemLogger.getLogger());

			output.reportError(PssInternalException.getError(e));

		}

	}

}
