/*
 * Detects the MQ queue manager name by running the "is-mq-detect" script on the collector's
 * database server and mapping its output onto three setup fields at once. getScript builds the
 * script input, and getConnections tells the inherited detection how to copy output headers into
 * "mq-queue-manager-name", "mq-home-directory" and "mq-library". Both methods cast the setup
 * process to SetupProcessTierMq, so this entry works only inside that process type.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryMqQueueManagerName extends CollectionEntryDetectScript
{
	public EntryMqQueueManagerName(SetupProcess process)
		throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
	}

	@Override
	protected DetectorParametersConnections getConnections()
		throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		// Each pair maps a script output header to a setup field, so one run fills the queue
		// manager name together with the home directory and library fields that the two sibling
		// entries use.
		connections.addConnection("mq_qmgr_name","mq-queue-manager-name");
		connections.addConnection("mq_home","mq-home-directory");
		connections.addConnection("mq_lib","mq-library");
		SetupProcessTierMq process = (SetupProcessTierMq)getSetupProcess();
		// This filter must equal the second input line built in getScript, so headers are read
		// from the same per-collector path the script was given; for example, collector "srv1"
		// gives "/products/i3fp/install/properties/mq/srv1".
		String install = "/products/i3fp/install/properties/mq/" + process.getCollectorServerName();
		connections.setFilter(install);
		return connections;
	}

	@Override
	protected String getRequiredField()
		throws PssInternalException
	{
		return "mq-queue-manager-name";
	}

	@Override
	protected Script getScript()
		throws PssInternalException
	{
		SetupProcessTierMq process = (SetupProcessTierMq)getSetupProcess();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// The two input lines carry no values: first the collector database server's installation
		// folder, then the per-collector property path.
		input.addLineWithoutValue(process.getCollectorDbServer().getInstallationFolder());
		String install = "/products/i3fp/install/properties/mq/" + process.getCollectorServerName();
		input.addLineWithoutValue(install);
		ScriptCollection script = new ScriptCollection
			(getSetupProcess(),"is-mq-detect",input,process.getCollectorDbServer());
		script.setOptionalDetection(true);
		script.setOldStdoutFormat(true,true);
		return script;
	}

	@Override
	protected boolean isAllowEditChange()
	{
		return false;
	}
}
