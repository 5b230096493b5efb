/*
 * Provides the list of available SDK library versions, and the "sdk-library-version" field chosen
 * from it, mandatory only for ARM technology. The versions come from running the "is-sdk-detect"
 * script on the server of the installed TYPE_FOCAL installation for the process's proxy. They are
 * computed on the first call to getVersions and cached, so getList and the syntax entry share one
 * list and the script runs once per instance.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntrySdkArmLibraryVersion extends CollectionEntryDetectList
{
	/**
	 * Null until the first getVersions call and then filled once. A detection with no results
	 * leaves an empty list, which is still cached.
	 */
	private LinkedList<String> m_versions;
	private TechnologyCodeSdk m_sdkTechnologyCode;

	public EntrySdkArmLibraryVersion(SetupProcess setupProcess, TechnologyCode technology) throws PssInternalException
	{
		super(setupProcess);
		m_sdkTechnologyCode = (TechnologyCodeSdk) technology;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sdk-library-version";
	}

	@Override
	protected List<String> getList() throws PssInternalException
	{
		return getVersions();
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return m_sdkTechnologyCode.isArmTechnology();
	}
	
	/**
	 * Public so that the version syntax entry can validate against the same detected values this
	 * entry offers.
	 */
	public LinkedList<String> getVersions() throws PssInternalException
	{
		if (m_versions == null)
		{
			fillVersionFromScript();
		}
		
		return m_versions;
	}
	
	private void fillVersionFromScript() throws PssInternalException
	{
		// The installation lookup is done again in getScriptInput, so two lookups happen for each
		// script run.
		DbServer server = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(getSetupProcess().getProxy()).getServer();
		ScriptInput input = getScriptInput();
		ScriptCollection script = new ScriptCollection(getSetupProcess(), "is-sdk-detect", input, server);
		script.setOldStdoutFormat(true,true);
		script.invoke();
		
		m_versions = new LinkedList<String>();
        // Only ScriptResultDetect results are kept; other result types are skipped.
        for(ScriptResult result : script.getScriptResults())
        {
            if(result instanceof ScriptResultDetect)
            {
            	ScriptResultDetect resultDetect = (ScriptResultDetect) result;
            	// Each version entry is the detected name and value joined by one space. So name A
            	// and value B become "A B", and the user must enter the string in that form.
            	m_versions.add(resultDetect.getDetectedName() + " " + resultDetect.getDetectedValue());
            }
        }
	}
	
	private ScriptInput getScriptInput()throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		
		String rootFolder = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(getSetupProcess().getProxy()).getServer().getInstallationFolder();
		// The installation folder is added as two input lines with no value. The script input
		// therefore has exactly two lines, both the same path.
		input.addLineWithoutValue(rootFolder); //value not needed
		input.addLineWithoutValue(rootFolder);
				
		return input;
	}

}
