/*
 * Abstract check that fails when two boolean indication parameters are both true. Subclasses pass
 * the parameter names for the PeopleSoft and SAP indications, and the entry depends on both as
 * scopes.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryTierDoubleInterpointBlock extends CollectionEntryNoResponse {

	private String m_peoplesoftIndication;
	private String m_sapIndication;
	
	public EntryTierDoubleInterpointBlock(SetupProcess setupProcess, String peoplesoftIndication, String sapIndication) throws PssInternalException {
		super(setupProcess);
		
		m_peoplesoftIndication = peoplesoftIndication;
		m_sapIndication = sapIndication;
		
		addScope(m_peoplesoftIndication);
		addScope(m_sapIndication);
	}

	@Override
	protected void execute() throws PssInternalException  {
		
		// Either indication off means at most one interpoint is selected, so the check passes.
		// Both values are read forced.
		if (! getParameters().getParameterValueAsBoolean(m_peoplesoftIndication, true)) {
			return;
		}
		
		if (! getParameters().getParameterValueAsBoolean(m_sapIndication, true)) {
			return;
		}

		// both indications are on
		InfraException e = new InfraException(null, "only one interpoint allowed");
		// The error number is set on the exception before it is thrown.
		e.setErrorNumber(17548);
		throw e;
	}
}
