/*
 * Offers the DB2 partitions detected for the selected instance as a list choice. The list is built
 * from the script results already held by the EntryDb2Db2Instance entry. Each scan rebuilds the
 * list and may also set "db2-cluster-type" from the same results. The cluster type is set to SA
 * before the scan, and a detected type replaces it. If the type is still SA afterwards, the list
 * shrinks to the single value "0", that value becomes the default, and the entry reports itself
 * disabled. Both getList and isEnabled rerun the scan, so each call sees the latest results.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryDb2Partition extends CollectionEntryDetectList {
	/**
	 * Rebuilt by every readScriptResult call: it holds the detected partition values, or only "0"
	 * when the cluster type is SA.
	 */
	private List<String> m_partitionList;
	/**
	 * Only clearListIfNeeded leaves this true, and only when the cluster type is not SA; isEnabled
	 * returns it when the parent allows the entry.
	 */
	private boolean m_partitionEnabled;
	public static final String PARTITION_TYPE_PARTITION = "Partitioned";
	public static final String PARTITION_TYPE_SA = "SA";
	/**
	 * The selected instance name followed by "/", for example "db2inst1/", so only results for
	 * that instance are matched.
	 */
	private String m_detectedPrefix;

	public EntryDb2Partition(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("db2-instance");
		addScope("collector-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-partition";
	}

	@Override
	protected List<String> getList() throws PssInternalException {
		readScriptResult();
		return m_partitionList;
	}

	private void setDetectedPartition() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();

		m_detectedPrefix = process.getParameters().getParameterValue("db2-instance", true) +
			"/";
	}

	private void readScriptResult() throws PssInternalException {
		m_partitionList = new LinkedList();
		EntryDb2Db2Instance detect = (EntryDb2Db2Instance) getEntries().getFirstEntryByClass(
			EntryDb2Db2Instance.class);
		LinkedList<ScriptResult> list = detect.getScriptResult();

		// The SA default must be set before the scan so that a detected cluster type can overwrite
		// it; if no type is detected, SA remains.
		setDefaultType();
		setDetectedPartition();

		m_partitionEnabled = false;

		for (ScriptResult result : list) {
			if (result instanceof ScriptResultDetect) {
				ScriptResultDetect resultDetect = (ScriptResultDetect) result;

				// With prefix "db2inst1/", a result named "db2inst1/db2-partition" adds its value
				// to the list; setParameter copies another result only when its name is
				// "db2inst1/db2-cluster-type" and ignores the rest.
				if (resultDetect.getDetectedName().equals(
					m_detectedPrefix + "db2-partition"))
					m_partitionList.add(resultDetect.getDetectedValue());
				else setParameter(resultDetect, "db2-cluster-type");
			}
		}

		clearListIfNeeded();
	}

	private void setDefaultType() throws PssInternalException {
		getParameters().setParameter("db2-cluster-type", PARTITION_TYPE_SA);
	}

	private boolean setParameter(ScriptResultDetect resultDetect, String parameterName)
		throws PssInternalException {

		if (resultDetect.getDetectedName().equals(m_detectedPrefix + parameterName)) {
			getParameters().setParameter(parameterName, resultDetect.getDetectedValue());
			return true;
		}

		return false;
	}

	private void clearListIfNeeded() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		Parameters parameters = process.getParameters();

		m_partitionEnabled = true;

		String type = parameters.getParameterValue("db2-cluster-type", true);

		// Set automatically to 0 if type is SA
		if (type.equals(EntryDb2Partition.PARTITION_TYPE_SA)) {
			m_partitionEnabled = false;

			m_partitionList = new LinkedList();
			m_partitionList.add("0");

			getDefaults().setDefaultValue(getRequiredField(), "0");
		}
	}

	protected boolean isEnabled() throws PssInternalException {
		// The parent's answer is read before the scan runs; the scan also refreshes the list and
		// the default.
		boolean partitionEnabled = super.isEnabled();

		readScriptResult();

		// Enabled only when both the parent allows it and the cluster type is not SA.
		if (partitionEnabled) return m_partitionEnabled;

		return partitionEnabled;
	}
}
