/*
 * Presents oracle-history-size as a table with one row per FactoryOracleHistorySize type. Each row
 * pairs the type's code with its localized text. The default is an OracleHistorySize4 object, and
 * isAllowEditChange returns true.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize4;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOracleHistorySizeDetect extends CollectionEntryDetectTable
{
	public EntryOracleHistorySizeDetect(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "oracle-history-size";
	}
    
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }
    
    protected void handleDefaults() throws PssInternalException
    {
        this.getDefaults().setDefaultValue("oracle-history-size",new OracleHistorySize4());
    }
	
	protected void buildTable() throws PssInternalException
	{
        UiLanguage language = new UiLanguage(getParameters());
        // The columns are named "oracle-history-size" for the value and
        // "oracle-history-size-display" for the shown text.
        this.setNames(this.getRequiredField(),this.getRequiredField() + "-display");
		for(OracleHistorySize size:(new FactoryOracleHistorySize()).getAllTypes())
		{
			// Rows follow the order of getAllTypes. The language is built once, before the loop.
			this.addRow(size.getCode(),size.getResourceText(language));
		}
	}
}
