/*
 * Checks component dependencies. When "install-insight" is true, "install-pw" must also be true;
 * otherwise provideError receives the PW and Insight focal types.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightFocalRequiredComponents extends EntryRequiredComponent {
	
	public EntryInsightFocalRequiredComponents(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("install-pw");
		addScope("install-insight");
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters=getParameters();
		
		// Skips the check entirely while "component-still-active" is true; a missing value counts
		// as false.
		if (parameters.getParameterValueAsBooleanWithDefault("component-still-active",false)) return;
		
		// Example: install-insight true with install-pw false raises the error. Any combination
		// with install-insight false passes.
		if (parameters.getParameterValueAsBoolean("install-insight", true)) {					
			if (!parameters.getParameterValueAsBoolean("install-pw", true)) {			
				provideError(RegisteredProductPw.TYPE_FOCAL, RegisteredProductInsight.TYPE_FOCAL);   
			}
		}		
	}

}
