/*
 * Detects the DB2 instances on the collector server and offers them as a sorted list for the
 * db2-instance field. It runs the ud-detect-instances script on the process's instance database
 * server, passing the collector server machine name. The ScriptCollection is kept in a field, so
 * later readers such as EntryDb2Database see the same results. When the collection reports that
 * running the script is not required, a fixed set of results for one instance with two databases
 * is returned instead.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryDb2Db2Instance extends CollectionEntryDetectList {
	
	/* Data Members */
    private ScriptCollection m_script;

    /* Static Data Members */
	public static final String DETECT_SEPETATOR = "/";
	

	public EntryDb2Db2Instance(SetupProcess process) throws PssInternalException {

		super(process);
		this.addScope("collector-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {

		return "db2-instance";	
	}
	
    protected List<String> getList() throws PssInternalException {


        List<String> list = new LinkedList<>();

        // Always reruns the script, replacing any earlier m_script, so each list request works on
        // fresh detection.
        runDetectScript();

        for (ScriptResult result : getScriptResult())
        {
            if (! (result instanceof ScriptResultDetect))
            {
                continue;
            }

            ScriptResultDetect resultDetect = (ScriptResultDetect)result;

            // Only results named exactly db2-instance are instance names. Prefixed names such as
            // db2inst1/db2-port describe a property of an instance and are skipped.
            if (resultDetect.getDetectedName().equals("db2-instance"))
            {
                list.add(resultDetect.getDetectedValue());
            }
        }

        // Sorted alphabetically, so the list order does not depend on the order the script reports
        // in.
        Collections.sort(list);
        return list;
    }
    
	private void runDetectScript() throws PssInternalException {

		
		ScriptInput input = getScriptInput();
		SetupProcessTier process = (SetupProcessTier)this.getSetupProcess();
		// Throws ClassCastException unless the process is a SetupProcessTier. The script targets
		// the instance database server of that process.
		m_script = new ScriptCollection(process,"ud-detect-instances",input, process.getInstanceDbServer());
		m_script.invoke();
		
	}
    private ScriptInput getScriptInput() throws PssInternalException{
    	
    	ScriptInput input = new ScriptInput();
		Parameters parameters = this.getParameters();
		// The only input line is the collector server machine name, read from the entry's
		// parameters.
		input.addLine("collector-server-machine-name", parameters.getParameterValue("collector-server-machine-name", true));
    	return input;
    }
    
	public LinkedList<ScriptResult> getScriptResult() throws PssInternalException {

		// Runs the script lazily for callers that ask before getList has run, such as
		// EntryDb2Database.
		if (m_script == null) {

			runDetectScript();
		}

		// Checked on every call: script results are used only when the script must run; otherwise
		// the fixed bypass data is returned.
		if (m_script.isRunScriptRequired()) {
			return m_script.getScriptResults();
		} else {
			return getScriptResultBypass();
		}

	}
	
	/**
	 * Builds new result objects on each call. Names are slash-separated paths: the instance, then
	 * instance/property, then instance/database/property, for example
	 * db2inst1/QA/db2-cluster-name.
	 */
	private LinkedList<ScriptResult> getScriptResultBypass() {
        LinkedList<ScriptResult> results = new LinkedList<>();
        ScriptResultDetect detect;

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2-instance");
        detect.setDetectedValue("db2inst1");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/db2-port");
        detect.setDetectedValue("50001");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/db2-partition");
        detect.setDetectedValue("0");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/db2-cluster-type");
        detect.setDetectedValue("SA");
        results.add(detect);

        /* db2 database */
        detect = new ScriptResultDetect();
        // Two results share this name, one per database, so EntryDb2Database collects both QA and
        // SAMPLE.
        detect.setDetectedName("db2inst1/db2-database");
        detect.setDetectedValue("QA");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/db2-database");
        detect.setDetectedValue("SAMPLE");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/QA/db2-cluster-name");
        detect.setDetectedValue("db2inst1.QA(testhost.example)");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/QA/db2-cluster-phys-id");
        detect.setDetectedValue("db2inst1.QA.0.testhost.example");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/SAMPLE/db2-cluster-name");
        detect.setDetectedValue("db2inst1.SAMPLE(testhost.example)");
        results.add(detect);

        detect = new ScriptResultDetect();
        detect.setDetectedName("db2inst1/SAMPLE/db2-cluster-phys-id");
        detect.setDetectedValue("db2inst1.SAMPLE.0.testhost.example");
        results.add(detect);

        return results;
	}
	
    /**
     * Returns HIGH, unlike the SYNTAX priority of the syntax entries in this package.
     */
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.HIGH;
    }
	
}
