/*
 * Verifies a DB2 instance during setup by running the ud-instance-verify script on the process's
 * instance database server and copying what it reports into the process parameters. execute builds
 * the script input, runs the script, derives instance-name and the detection prefix, then either
 * reads the script's detection results or, when isRunScriptRequired is false, writes fixed
 * cluster, version, home, bits and tablespace values. Detected names are matched against keys
 * built from db2-instance and db2-database, so setDetectedPrefix must run before setCluster.
 * Tablespace defaults prefer values read from the EntryDb2Tablespace and
 * EntryDb2TablespaceContainer entries over the detected value.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;
import java.util.LinkedList;

public class EntryVerifyDb2Instance extends CollectionEntryVerifierNoResponse
{
	//Attributes:
	private String m_detectedPrefix;
	
	//Static variables:
	private static Class db2TablespaceClass;
	private static Class db2TablespaceContainerClass;

	// c'tor:
	public EntryVerifyDb2Instance(SetupProcess process) throws PssInternalException
	{
		super(process, null);
		// Parameter names in this entry's scope; this class reads db2-instance, db2-database,
		// db2-partition and collector-server-machine-name directly, and getScriptInput reads
		// setup-mode to set the reinstall flag.
		addScope("collector-server-machine-name");
		addScope("db2-instance");
		addScope("db2-database");
		addScope("db2-partition");
		addScope("db2-user");
		addScope("db2-encrypted-password");
		addScope("db2-port");
		addScope("setup-mode");
		addScope("detected-proxy-id");
	}

	// implementation
	protected void execute() throws PssInternalException
	{
		// initialization:
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
	
		// get inputs:
		ScriptInput input = getScriptInput(process);
		// Appended after the lines added by getScriptInput, so this script run always sends
		// tbs-list as false.
		input.addLine("tbs-list", false);

		// running script:
		ScriptCollection script = runScript(process, "ud-instance-verify", input, process.getInstanceDbServer());
		
		// verify results
		setInstanceName(getParameters());
		// Both derived values must exist before the branch: setCluster reads m_detectedPrefix and
		// setParamtersBypass reads instance-name.
		setDetectedPrefix();
		if (script.isRunScriptRequired())
		{
			// Copies detection results whose names match known keys into the parameters.
			setCluster(script.getScriptResults());
		}
		else
		{
			// Without a script run, no detections exist, so fixed values and names derived from
			// instance-name are written instead.
			setParamtersBypass();
		}
	}

	// set cluster+instance, according to discovery:
	// -----------------------------------------------------------------------------------
	private void setCluster(LinkedList<ScriptResult> list) throws PssInternalException
	{
		//calculate detected names
		String detectedInstancePrefix = new StringBuffer().append(getParameters().getParameterValue("db2-instance", true)).append("/").toString();
		// These keys use only the instance part of the prefix, e.g. db2-instance inst1 gives
		// inst1/db2-version, while cluster keys also include the database.
		String detectedVersion = new StringBuffer().append(detectedInstancePrefix).append("db2-version").toString();
		String detectedHome = new StringBuffer().append(detectedInstancePrefix).append("db2-home").toString();
		String detectedBits = new StringBuffer().append(detectedInstancePrefix).append("db2-bits").toString();
		
		// loop:
		Iterator iter = list.iterator();
		// Each result matches at most one key because every hit ends with continue; results that
		// are not ScriptResultDetect, and detections with unknown names, are ignored. After the
		// loop db2-tablespace is filled from the defaults only if it is still unset, using the
		// default set here when db2-default-tablespace was detected.
		while (iter.hasNext())
		{
			ScriptResult result = (ScriptResult) iter.next();
			if (result instanceof ScriptResultDetect)
			{
				ScriptResultDetect resultDetect = (ScriptResultDetect) result;
				if(setParameter(resultDetect, "db2-cluster-name"))
				{
					continue;
				}
				if(setParameter(resultDetect, "db2-cluster-phys-id"))
				{
					continue;
				}
				if (resultDetect.getDetectedName().equals(detectedBits)) 
				{
					getParameters().setParameter("db2-bits", resultDetect.getDetectedValue());
					continue;
				}
				if (resultDetect.getDetectedName().equals(detectedVersion)) 
				{
					getParameters().setParameter("db2-version", resultDetect.getDetectedValue());
					continue;
				}
				if (resultDetect.getDetectedName().equals(detectedHome)) 
				{
					getParameters().setParameter("db2-home", resultDetect.getDetectedValue());
					continue;
				}
				// Matched by bare name with no instance or database prefix.
				if (resultDetect.getDetectedName().equals("db2-default-tablespace")) 
				{
					// The same detected value serves as fallback for both the tablespace and the
					// tablespace container defaults.
					setDefaultTablespace(resultDetect);
					setDefaultTablespaceContainer(resultDetect);
					continue;
				}
			}
		}
		// verify/set default TBS.
		getParameters().setParameterIfNotSet("db2-tablespace", getDefaults().getParameterValue("db2-tablespace"));
		
	}
	
	//when the script is not run, the cluster values are derived from the instance name and fixed values are used
	private void setParamtersBypass() throws PssInternalException {
		Parameters parameters = getParameters();
		
		String instance = parameters.getParameterValue("instance-name", true);
		String server = parameters.getParameterValue("collector-server-machine-name", true);
		
		
		// For instance-name inst1.sample.0 and server host1 this yields cluster name
		// inst1.sample.0(host1) and physical id inst1.sample.0.host1.
		getParameters().setParameter("db2-cluster-name", new StringBuffer().append(instance).append("(").append(server).append(")").toString()); 
		getParameters().setParameter("db2-cluster-phys-id", new StringBuffer().append(instance).append(".").append(server).toString());
		
		getParameters().setParameter("db2-version", "09.01.2"); 
		getParameters().setParameter("db2-home", "/opt/IBM/db2/V9.1");
		getParameters().setParameter("db2-default-tablespace", "I3_TBS");
		getParameters().setParameter("db2-tablespace", "I3_TBS"); 
		// The container is written through setParameterAndForceDefaults, unlike the plain
		// setParameter calls around it.
		setParameterAndForceDefaults("db2-tablespace-container", "I3_TBS"); 
		
		getParameters().setParameter("db2-bits", "32");
	}

	// parameter setter:
	// -----------------------------------------------------------------------------------
	private boolean setParameter(ScriptResultDetect resultDetect, String parameterName)
		throws PssInternalException
	{
		// With prefix inst1/SAMPLE/ and parameterName db2-cluster-name, the detected name must
		// equal inst1/SAMPLE/db2-cluster-name; the value is stored under the bare parameter name.
		if (resultDetect.getDetectedName().equals(new StringBuffer().append(m_detectedPrefix).append(parameterName).toString())) 
		{
			getParameters().setParameter(parameterName, resultDetect.getDetectedValue());
			return true;
		}
		return false;
	}
	
	private void setDefaultTablespace(ScriptResultDetect resultDetect)
		throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		Class c = db2TablespaceClass;
		if(c==null) {
			// The component type of an empty EntryDb2Tablespace array is EntryDb2Tablespace.class;
			// it is stored so later calls skip this step.
			c = new EntryDb2Tablespace[0].getClass().getComponentType();
			db2TablespaceClass = c;
		}
		// Takes the first entry of that class in this setup's collection and reads its registry
		// value.
		EntryDb2Tablespace db2Tablespace = (EntryDb2Tablespace)entries.getFirstEntryByClass(c);
		String tablespace = db2Tablespace.getTablespaceFromRegistry();
		// An empty registry value falls back to the value detected by the script.
		if(tablespace.equals("")) {
			tablespace = resultDetect.getDetectedValue();
		}
		getDefaults().setDefaultValue("db2-tablespace", tablespace);
	}
	
	private void setDefaultTablespaceContainer(ScriptResultDetect resultDetect)
	throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		Class c = db2TablespaceContainerClass;
		if(c==null) {
			// Same lazy class lookup and registry-first fallback as setDefaultTablespace, applied
			// to the container default.
			c = new EntryDb2TablespaceContainer[0].getClass().getComponentType();
			db2TablespaceContainerClass = c;
		}
		EntryDb2TablespaceContainer db2Tablespace = (EntryDb2TablespaceContainer)entries.getFirstEntryByClass(c);
		String tablespaceContainer = db2Tablespace.getTablespaceContainerFromRegistry();
		if(tablespaceContainer.equals("")) {
			tablespaceContainer = resultDetect.getDetectedValue();
		}
		getDefaults().setDefaultValue("db2-tablespace-container", tablespaceContainer);
	}
	
	

	// utilities:
	// -----------------------------------------------------------------------------------
	public static ScriptInput getScriptInput(SetupProcessTier process)
		throws PssInternalException
	{
		// Starts from the collector's script input and adds the reinstall flag; execute adds
		// tbs-list on top of this.
		ScriptInput input = InstallerDb2Collector.getScriptInput(process);
		boolean editMode = false;
		// The EDIT code is the receiver of equals, so a null setup-mode value gives false rather
		// than an exception.
		if (FactorySetupMode.EDIT.getCode().equals(process.getParameters().getParameterValue("setup-mode", false)))
		{
			editMode = true;
		}
		input.addLine("reinstall", editMode);
		return input;
	}

	
	public static void setInstanceName(Parameters parameters) throws PssInternalException
	{
		String db2Instance = parameters.getParameterValue("db2-instance", true);
		String db2Database = parameters.getParameterValue("db2-database", true);
		String db2Partition = parameters.getParameterValue("db2-partition", true);
		
		// For db2-instance inst1, db2-database sample and db2-partition 0 the result is
		// inst1.sample.0.
		String instanceName = new StringBuffer().append(db2Instance).append(".").append(db2Database).append(".").append(db2Partition).toString();
		parameters.setParameter("instance-name", instanceName);
		
	}

	
	//we use the URL structure of the delimeters
	private void setDetectedPrefix() throws PssInternalException
	{
		// For db2-instance inst1 and db2-database sample the prefix is inst1/ followed by the
		// database passed through EnhancedString.upper, then a trailing slash.
		m_detectedPrefix = new StringBuffer().append(getParameters().getParameterValue("db2-instance", true)).append("/").
			append(EnhancedString.upper(getParameters().getParameterValue("db2-database", true))).append("/").toString();		
	}
 
	
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		// Returns the same fixed priority on every call.
		return CollectionEntryPriority.VALUES_BYPASS;
	}
}
