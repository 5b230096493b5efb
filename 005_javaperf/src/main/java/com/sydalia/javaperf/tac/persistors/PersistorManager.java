package com.sydalia.javaperf.tac.persistors;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.interfaces.ITACPersistor;
import com.sydalia.javaperf.tac.persistors.impl.JDBCPersistor;
import com.sydalia.javaperf.tac.persistors.impl.PeopleSoftPersistor;
import com.sydalia.javaperf.tac.persistors.impl.SQLPersistor;
import com.sydalia.javaperf.tac.persistors.impl.WebAppsPersistor;

/**
 * 
 * PersistorManager is a Singleton class that is responsible for creating the 
 * TAC persistors.  It reads the <code>ConfigurationManager</code> to determine
 * which method of persistence to use.
 *
 * @see ConfigurationManager
 * @see ITACPersistor
 */

public class PersistorManager {

    /**
     * Only the private constructor sets this, so getInstance() must have been called once before
     * createNewPersistors(), or that static method reads null.
     */
    private static ConfigurationManager configManager;

    /**
     * Basic singleton pattern to avoid synch blocks
     *
     */
    private static class StaticInstanceHelper {
        /**
         * The holder class is loaded on the first getInstance() call, and JVM class initialisation
         * makes that one-time creation thread-safe without a synchronized block.
         */
        static PersistorManager theInstance = new PersistorManager();
    }



    /**
     * Constructor
     *
     */
    private PersistorManager(){
        configManager = ConfigurationManager.getInstance();
    }

    /**
     *
     * Factory constructor.  Returns a single instance of this class.
     *
     */
    public static PersistorManager getInstance() { 	

        return StaticInstanceHelper.theInstance;		

    }

    /**
     * "Hook" method to allow other Persistors to be managed by this Class.
     * 
     * @param fileStart, the long value which represents the starting time of the data
     * @param fileEnd, the long value which represents the ending time of the data
     * @return an array of the correct implementation of the persistor, or null if no TAC type is enabled
     */
    public static ITACPersistor[] createNewPersistors(long fileStart, long fileEnd){

        // Stays null when neither TAC type is enabled, so callers must handle a null result as
        // well as an array.
        ITACPersistor[] persistors = null;
        // PeopleSoft is checked first, so if both flags are on only the PeopleSoft persistor is
        // created.
        if(configManager.tacPeopleSoftEnabled()){
            persistors = new ITACPersistor[1];
            persistors[0] = new PeopleSoftPersistor(fileStart, fileEnd);
        }
        else if(configManager.tacWebAppsEnabled()){
            // All three persistors cover the same fileStart..fileEnd window.
            persistors = new ITACPersistor[3];
            persistors[0] = new SQLPersistor(fileStart,fileEnd);
            persistors[1] = new WebAppsPersistor(fileStart,fileEnd);		       
            persistors[2] = new JDBCPersistor(fileStart,fileEnd);		       
        }

        return persistors;
    }

}
