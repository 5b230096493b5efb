package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.components.entries.tier.EntryTierDoubleInterpointBlock;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Blocks an Oracle tier that asks for both the PeopleSoft extension and the SAP interpoint.
 */
public class EntryOracleDoubleInterpointBlock extends EntryTierDoubleInterpointBlock
{
	public EntryOracleDoubleInterpointBlock(SetupProcess setupProcess) throws PssInternalException
	{
		// Only this pair of add-on parameters is checked. Any other add-on combination passes this
		// entry unblocked.
		super(setupProcess, SetupProcessTierOracle.PARAMETER_ADDON_PSOFT_EXTENSION, SetupProcessTierOracle.PARAMETER_ADDON_SAP_INTERPOINT);
	}
}
