/*
 * Offers a sorted choice of DB2 databases for the instance already chosen, filling the
 * db2-database field. It runs no script of its own. Instead it reads the detection results held by
 * the EntryDb2Db2Instance entry in the same collection. It is scoped to the db2-instance and
 * collector-server-machine-name parameters.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryDb2Database extends CollectionEntryDetectList {

	public EntryDb2Database(SetupProcess process) throws PssInternalException {

		super(process);
		this.addScope("db2-instance");
		this.addScope("collector-server-machine-name");
		
	}

	@Override
	protected String getRequiredField() throws PssInternalException {

		return "db2-database";
	}

	@Override
	protected List<String>getList() throws PssInternalException {

		List<String> databaseList = new LinkedList<String>();

        CollectionEntries entries = getEntries();
        // The instance entry's getScriptResult runs the detection script if that entry has not yet
        // done so, so this works even before the instance list was built.
        EntryDb2Db2Instance detect = (EntryDb2Db2Instance)entries.getFirstEntryByClass(EntryDb2Db2Instance.class);
        LinkedList<ScriptResult> list = detect.getScriptResult();
        // Database results are keyed by instance: with instance db2inst1 the key is
        // db2inst1/db2-database, which in the bypass data matches two results, QA and SAMPLE.
        String detectedDatabase = new StringBuffer()
                                        .append(this.getParameters().getParameterValue("db2-instance",true))
                                        .append("/").append("db2-database")
                                        .toString();

        for (ScriptResult result : list) {
            if (! (result instanceof ScriptResultDetect))
            {
                continue;
            }

            ScriptResultDetect resultDetect = (ScriptResultDetect)result;

            // Exact match only, so results for other instances and deeper keys such as
            // db2inst1/QA/db2-cluster-name are skipped.
            if (resultDetect.getDetectedName().equals(detectedDatabase))
            {
                databaseList.add(resultDetect.getDetectedValue());
            }
        }

        // Done on every call after the matches are gathered; the sort then puts QA before SAMPLE.
        this.getDefaults().removeDefaultValue(this.getRequiredField());
        Collections.sort(databaseList);
        return databaseList;
	}
}
