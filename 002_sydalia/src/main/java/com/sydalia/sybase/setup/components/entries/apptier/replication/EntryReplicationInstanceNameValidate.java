/*
 * Adds a character check after the base instance-name validation. Once the base execute succeeds,
 * it reads the required instance-name parameter and throws an InfraException carrying UI message
 * 17669 if the name contains any rejected character.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryReplicationInstanceNameValidate extends
		EntryInstanceNameValidate {

	public EntryReplicationInstanceNameValidate(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected void execute() throws PssInternalException {
		super.execute();
		// This is read only after super.execute, so the base validation runs first; a name such as
		// a/b then fails on the slash.
		String param = getParameters().getParameterValue("instance-name", true);
		// Reject instance names containing characters not allowed in the name
		if ((param.indexOf("/") > -1) ||
			(param.indexOf(":") > -1) ||
			(param.indexOf("?") > -1) || 
			(param.indexOf("\u00ef\u00bf\u00bd") > -1) ||
			(param.indexOf("<") > -1) ||
			(param.indexOf(">") > -1) ||
			(param.indexOf("|") > -1))
			throw new InfraException(getUiValidationErrorMessage());
	}
	
	@Override
	protected UiMessage getUiValidationErrorMessage() {
		return new UiMessage(17669);
	}
}
