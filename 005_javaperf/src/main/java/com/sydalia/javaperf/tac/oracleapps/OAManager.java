package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.tac.config.OAConfigurationManager;
import com.sydalia.javaperf.tac.oracleapps.interfaces.OAAdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Creates the gateway only when Oracle Apps support is enabled at init time; writes before that
 * are dropped.
 */
public class OAManager implements OAAdminInterface
{
    /**
     * Static, so every construction replaces the one shared instance.
     */
    private static OAConfigurationManager configManager;
    private OAGateway gateway;
    private Trace trace = Trace.getInstance(OAManager.class);
    /**
    Default constructor.
    */
    public OAManager()
    {
        configManager = OAConfigurationManager.getInstance();
    }

    /**
    Instantiates and initializes the OA persistence mechanism.

    @see        OAPersistor
    @param jvmInstance      The JVM instance name.
    @param dataDirPath      The path to store persisted Oracle Apps data.
    @param maxDataFiles     The maximum number of data files.
    */
    public synchronized void initPersistors(String jvmInstance, String dataDirPath, int maxDataFiles)
    {
        if(configManager.tacOracleAppsEnabled())
        {
            gateway = new OAGateway(jvmInstance, dataDirPath, maxDataFiles);
        }
    }

    /**
    Tags the persisted Oracle Apps data.

    @see        OAPersistor
    */
    public synchronized void saveData()
    {
        // Checks the config flag and whether initPersistors created a gateway.
        if (configManager.tacOracleAppsEnabled() && gateway != null) 
        {
            gateway.tagData();
        }
        
    }

    public synchronized void writeData(Object dc)
    {
        // Null when initPersistors was never called or the feature was disabled at that time; the
        // event is then dropped.
        if(gateway != null)
        {
            if(dc != null)
            {
                trace.log(TraceLevel.VERBOSE, "writeData: calling gateway.serialize(event)");
                gateway.serialize(dc); // queue the Oracle Apps event data for persistence.
            }
        }
    }

}
