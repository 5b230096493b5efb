/*
 * Supplies a localized description of the DBA user as the value of oracle-dba-user-text. One
 * message code is chosen for a manual schema and another otherwise.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleDbaUserText extends CollectionEntryDetectOneField
{
	public EntryOracleDbaUserText(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("detected-proxy-id");
	}

	protected String getRequiredField() throws PssInternalException
	{
        return "oracle-dba-user-text";
	}
	
	protected String getValue() throws PssInternalException
	{
	    // 11192 is used by default, and 11193 replaces it only when the schema is manual.
	    int code = 11192;
	    if(InstallerOracleCollector.isManualSchema(this.getSetupProcess()))
	    {
	        code = 11193;
	    }
	    // The language comes from the current parameters, so the text follows the setup's language
	    // setting.
	    return (new UiMessage(code,"dba description")).getText(new UiLanguage(getParameters()),false);
	}
}
