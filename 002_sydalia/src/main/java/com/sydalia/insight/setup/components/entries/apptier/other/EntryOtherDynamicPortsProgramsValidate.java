/*
 * Cross-checks the dynamic-ports include and exclude program lists so that no program is in both.
 * The check is scoped to both list parameters and is not mandatory. A conflict is raised as an
 * InfraException that carries an error number and the program name.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;

public class EntryOtherDynamicPortsProgramsValidate extends CollectionEntryNoResponse {
	
	public EntryOtherDynamicPortsProgramsValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("other-dynamic-ports-exclude-programs");
		addScope("other-dynamic-ports-include-programs");	
	}

	protected boolean isMandatory() throws PssInternalException { return false; }
	
	@Override
	protected void execute() throws PssInternalException {
		// Both lists are fetched as complex parameters with the flag set to true.
		ComplexParameter includeComplex = getParameters().getParameterVerifyComplex("other-dynamic-ports-include-programs", true);
		ComplexParameter excludeComplex = getParameters().getParameterVerifyComplex("other-dynamic-ports-exclude-programs", true);
	
		// Only the "program" values of each list are compared. Other attributes of the rows play
		// no part in the check.
		Collection<String> includeProgramNames = includeComplex.getCrossAttributeValues("program");
		Collection<String> excludeProgramNames = excludeComplex.getCrossAttributeValues("program");
	
		// check for same program in both include and exclude list.
		
		for(String program : includeProgramNames) {
			// The first shared program stops the loop, so only one conflict is reported. For
			// example, include {a, b} and exclude {b, c} throws for "b". Include {a} and exclude
			// {c} passes.
			if(excludeProgramNames.contains(program)){
				InfraException e = new InfraException(null, "same program cannot be in both");
                e.setErrorNumber(17547);
                e.setParameter("program", program);
                throw e;
			}
		}
	}

}
