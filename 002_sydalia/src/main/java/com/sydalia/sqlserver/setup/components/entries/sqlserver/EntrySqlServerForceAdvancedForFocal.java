package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry that marks the advanced field for the SQL Server Focal,<br>
 * using the default server of the Focal default server entry<br>
 */
public class EntrySqlServerForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal
{
    /**
     * Entry's c'tor
     * 
     * @param setupProcess The setup process
     * @throws PssInternalException if the entry cannot be created
     */
    public EntrySqlServerForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
	protected String getFocalDefaultServerName() throws PssInternalException
    {
        // Takes its default from the Focal default server entry, which must be present in the same
        // collection or the cast fails.
        CollectionEntries collectionEntries = getEntries();
        
        // take the default of the default server entry
        return ((EntrySqlServerFocalDefaultServer)collectionEntries.getFirstEntryByClass(EntrySqlServerFocalDefaultServer.class)).getDefaultServerName(); 
    }
}
