package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.List;

/**
 * Entry that validates the SQL Server instance name.
 *
 */
public class EntrySqlServerInstanceNameValidate extends EntryInstanceNameValidate
{
    /**
     * Entry's C'tor
     * 
     * @param setupProcess the process
     * @throws PssInternalException
     */
    public EntrySqlServerInstanceNameValidate( SetupProcess setupProcess ) throws PssInternalException
    {
        super( setupProcess );

    }
    
    @Override
    protected UiMessage getUiValidationErrorMessage()
    {
        return ( new UiMessage(17669, "invalid instance name") );               
    }

    @Override
    protected List<Character> getValidSpecialChars()
    {
    	// Starts from the base set of allowed characters and adds a comma, as in "HOST,1433" style
    	// names.
    	List<Character> result = super.getValidSpecialChars();
    	// also allow a comma in the instance name
    	result.add(',');
    	return result;
    }
    
}
