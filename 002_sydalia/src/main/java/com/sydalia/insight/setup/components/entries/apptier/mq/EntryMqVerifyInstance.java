/*
 * Verifies an MQ instance by invoking the "is-mq-verify" script on the collector's database
 * server, using the queue manager name, home directory and library taken from the setup
 * parameters. The scopes added in the constructor cover every field that execute reads, including
 * the instance name that builds the value paths. The process is cast to SetupProcessTierMq, so
 * this entry works only inside that process type.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryMqVerifyInstance extends CollectionEntryVerifierNoResponse
{
	public EntryMqVerifyInstance(SetupProcess process)
		throws PssInternalException
	{
		super(process,null);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		addScope("mq-home-directory");
		addScope("mq-library");
		addScope("mq-queue-manager-name");
	}

	@Override
	protected void execute()
		throws PssInternalException
	{
		SetupProcessTierMq process = (SetupProcessTierMq)getSetupProcess();
		DbServer dbServer = process.getCollectorDbServer();
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		Parameters parameters = process.getParameters();
		// The script input opens with two lines that carry no values, the installation folder and
		// the instance path, just as in EntryMqQueueManagerName's detection. Three keyed value
		// lines follow.
		input.addLineWithoutValue(dbServer.getInstallationFolder());
		// Per-instance prefix for each value; for example, collector "srv1" and instance "qm1"
		// give "/transient/instances/mq/srv1/qm1/", so the queue manager name is keyed
		// "/transient/instances/mq/srv1/qm1/mq_qmgr_name".
		String filterWithInstance = "/transient/instances/mq/" +
			process.getCollectorServerName() +
			"/" + process.getInstanceName() + "/";
		input.addLineWithoutValue(filterWithInstance);
		// These headers are the same output names that EntryMqQueueManagerName's detection maps,
		// so detected and verified values line up field by field.
		String hdr = "mq_qmgr_name";
		String value = parameters.getParameterValue
			("mq-queue-manager-name",true);
		input.addLine(filterWithInstance + hdr,value);
		hdr = "mq_home";
		value = parameters.getParameterValue
			("mq-home-directory",true);
		input.addLine(filterWithInstance + hdr,value);
		hdr = "mq_lib";
		value = parameters.getParameterValue
			("mq-library",true);
		input.addLine(filterWithInstance + hdr,value);
		ScriptCollection script = new ScriptCollection(process,"is-mq-verify",input,dbServer);
		script.setOldStdoutFormat(true,false);
		// The script runs directly here, and this method reads nothing back from its output.
		script.invoke();
	}
}
