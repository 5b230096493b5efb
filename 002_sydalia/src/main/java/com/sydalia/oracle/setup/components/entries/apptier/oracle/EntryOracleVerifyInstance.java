/*
 * Checks an Oracle instance on the collector database server by running the "or-verify-instance"
 * script, then sends the Oracle collector packages to that same server. execute calls verify
 * first, so if the script invocation throws, no progress is reported and nothing is transferred.
 * verify clears the "detected-oracle-warning-resource" value and sets it again from any failed
 * script result. When the invocation throws, updateBindError may renumber the error as a
 * port-binding problem.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import java.util.Iterator;

import com.sydalia.autodiscovery.shared.Netstat;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultFail;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleVerifyInstance extends CollectionEntryVerifierNoResponse
{    
    /**
     * The scoped names include "oracle-port", which updateBindError reads, and
     * "oracle-connection-pool-server", which a rewritten bind error names as its parameter.
     */
    public EntryOracleVerifyInstance(SetupProcess setup) throws PssInternalException
    {
        super(setup, null);
        addScope("collector-server-machine-name"); 
        addScope("instance-name");
        addScope("oracle-home");
        addScope("oracle-port");
        addScope("oracle-version");
        addScope("oracle-connection-pool-server");
    }
    
    /**
     * Delegates entirely to OracleDbaUser.isScopeExist, passing this entry and a true flag.
     */
    protected boolean isScopeExist(boolean parent) throws PssInternalException
    {
		return OracleDbaUser.isScopeExist(parent, this, true);
    }
    protected void execute() throws PssInternalException
    {
        // The cast needs the setup process to be a SetupProcessTierOracle; any other type throws
        // ClassCastException before anything runs.
        SetupProcessTierOracle setup = (SetupProcessTierOracle)getSetupProcess();
        DbServer collectorServer = setup.getCollectorDbServer();
        
        // Verification must come first: an exception here skips both the progress update and the
        // package transfer.
        verify(collectorServer);
        GuiApiProgress.updateProgress(getSetupProcess().getGuiApi(), 5, "verify script");
        
        // Transfer the oracle collector packages to the collector server
        PackagesSpecifierOracleCollector packagesSpecifier = new PackagesSpecifierOracleCollector();
        // The transfer is given getExpectedTime, so the 60 returned below is the value passed
        // along with the collector server.
        packagesSpecifier.getFilesForInstallationComponent(setup, collectorServer)
                .prepareAndTransfer(setup, getExpectedTime(), collectorServer);
    }
    
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.HIGH;
    }

    public int getExpectedTime()
    {
        return 60;
    }
    
    /**
     * Left empty, so this entry reports nothing through this hook; its only progress report is the
     * explicit 5 percent in execute.
     */
    protected void updateProgress(int percent, boolean registered) throws PssInternalException
    {}

    private void verify(DbServer collectorServer) throws PssInternalException
    {
        SetupProcessTierWithCollector setup = (SetupProcessTierWithCollector)getSetupProcess();
        // The shared input comes from EntryOracleI3User, and this entry adds only the
        // manual-schema flag.
        ScriptInput input = EntryOracleI3User.getScriptInput(setup);
        
    		input.addLine("manual-schema", InstallerOracleCollector.isManualSchema(setup));
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-instance", input, collectorServer);
        script.setOldStdoutFormat(true, false);
        script.setHandleErrors(false);
        
        try
        {
            // Any exception, not only script errors, is wrapped below as "verify oracle failed"
            // and rethrown after updateBindError has had a chance to change its number.
            script.invoke();
        }
        catch(Exception e)
        {
				InfraException ex = new InfraException(e, "verify oracle failed");
				updateBindError(ex, collectorServer);
				
        		throw ex;
        }
        
        // The warning is cleared from both parameters and defaults on every successful run, so a
        // value from an earlier run stays only if a fail result sets it again.
        getParameters().removeParameter("detected-oracle-warning-resource");
        getDefaults().removeDefaultValue("detected-oracle-warning-resource");
        
        if(script.isRunScriptRequired())
        {
            // Each fail result writes the same parameter name in turn, so with several failures
            // the error code written last is the one left.
            Iterator iterRes = script.getScriptResults().iterator();
            while(iterRes.hasNext())
            {
                ScriptResult scriptResult = (ScriptResult)iterRes.next();
                if(scriptResult instanceof ScriptResultFail)
                {
                    ScriptResultFail scriptFail = (ScriptResultFail)scriptResult;
                    setParameterAndForceDefaults("detected-oracle-warning-resource", scriptFail.getError().getCode());
                }
            }
        }
    }
	
    /**
     * Rewrites the error only when it is not a connect error and the configured Oracle port is
     * bound on the collector server; otherwise the exception is thrown unchanged.
     */
    private void updateBindError(InfraException ex, DbServer collectorServer) throws PssInternalException
    {
    		// connection errors keep their original message
	    if(CommunicationConnectException.isConnectError(ex))
	    		return;
	    
	    	int port = getParameters().getParameterValueAsInteger("oracle-port", true);    	
	    	if (!Netstat.isLocalBindPort(collectorServer, port))//check if port is binded in collector server
	    		return;
	    	
	 	UiLanguage lang = new UiLanguage(getParameters());
	 	
        // The current code and text are read before setErrorNumber, so the original message
        // survives as the "original-code" and "original-text" parameters.
        UiMessage currentUiMsg = ex.getUiMessage();
        int currentMsgCode = currentUiMsg.getCode();
        // The text is rendered in the language taken from the setup parameters.
        String currentMsgText = currentUiMsg.getText(lang, false);
        
        ex.setErrorNumber(11285);
        ex.setParameter("original-code", currentMsgCode);
        ex.setParameter("original-text", currentMsgText);
        ex.setParameter("parameter", "oracle-connection-pool-server");
    }    
}
