/*
 * Validates the instance-name parameter for non-cluster web installs. It skips entirely when
 * is-cluster is true. Otherwise it runs the inherited validation, then rejects names that begin
 * with a hyphen or contain a backslash, reporting UI message 17696.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * <code>EntryWebInstanceNameValidate</code>.
 * <br><b>The class will validate web instance name</b>
 */
public class EntryWebInstanceNameValidate extends EntryInstanceNameValidate
{
    public EntryWebInstanceNameValidate(SetupProcess setupProcess)
			throws PssInternalException
	{
		super(setupProcess);
        // is-cluster is scoped because execute reads it to decide whether to validate at all.
        addScope("is-cluster");
	}

    @Override
    protected void execute() throws PssInternalException
    {
    	if (getParameters().getParameterValueAsBoolean("is-cluster", true))
    	{
    		return;
    	}
    	
    	// Inherited checks run first, so their failures are raised before the extra rule below is
    	// tried.
    	super.execute();
		// validate additional requirement for service name: cannot start by "-" and/or contain "\"

		String instanceName = getParameters().getParameterValue("instance-name", true);
		// Example: -site and web\site both fail, while site-1 passes because its hyphen is not
		// leading.
		if (instanceName.startsWith("-") | instanceName.contains("\\"))
		{
			throw new InfraException(getUiValidationErrorMessage());
		}		
    }
    
    @Override
    protected UiMessage getUiValidationErrorMessage()
    {
        // The extra rule in execute throws with this same message.
        return new UiMessage(17696);
    }    
}
