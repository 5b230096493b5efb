package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry from which the user can select<br>
 * detected instances of SQL Server<br>
 *
 */
public class EntrySqlServerDetectInstances extends CollectionEntryDetectList
{
	/**
	 * Entry's constructor
	 * 
	 * @param setupProcess The setup process
	 * @throws PssInternalException if the entry cannot be created
	 */
	public EntrySqlServerDetectInstances( SetupProcess setupProcess) throws PssInternalException
	{
		// Lists SQL Server instances found by a detection script run on the Focal's server, sorted
		// by name.
		super( setupProcess );
		
		addScope( "detected-proxy-id" );
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}
	
	@Override
	protected List<String> getList( ) throws PssInternalException
	{
        SetupProcessTierSqlServer setupProcess = ( (SetupProcessTierSqlServer) getSetupProcess( ) );
        
		List<String> instancesList = new LinkedList<String>( );
		
		// create a script collection
		ScriptInput scriptInput = new ScriptInput( );
		// Auto input is off so the script receives only the placeholder line added next.
		scriptInput.setAutoInput( false );
		scriptInput.addLineWithoutValue( "dummy" );

		// run the detection on the server where the focal is installed
		DbServer dummyServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer( getSetupProcess( ).getProxy( ));
        
        // run the script
        ScriptCollection scriptCollection = new ScriptCollection( setupProcess, "sq-detect-instances", scriptInput, dummyServer );
        // Optional detection lets setup continue with an empty list if the script fails.
        scriptCollection.setOptionalDetection( true ); // failure is acceptable in this script
        scriptCollection.invoke( );
        
        LinkedList<ScriptResult> scriptResultsList = scriptCollection.getScriptResults( );
        
        for ( ScriptResult scriptResult : scriptResultsList )
        {
            // Only detect results carry instance names; other result types are ignored.
            if ( scriptResult instanceof ScriptResultDetect )
            {
                ScriptResultDetect detectedInstance = ((ScriptResultDetect)scriptResult );
                instancesList.add( detectedInstance.getDetectedValue( ) );
            }
        }
        
        // Sorted so the user sees a stable alphabetical list whatever the detection order.
        Collections.sort(instancesList);
        
		return instancesList;
	}

}
