package com.sydalia.javaperf.tac.interfaces;

public interface TACAdminInterface
{

    /**
     * Excludes added here are persisted by writeAdaptiveExcludeFile.
     */
    void addAdaptiveExclude(String value);

    /**
     * The exclude file is written under the given base directory.
     */
    void writeAdaptiveExcludeFile(String baseDirectory);

    /**
     * initTACConfig loads the configuration once; refreshTACConfig reloads it at runtime.
     */
    void initTACConfig();

    void refreshTACConfig();
    
    /**
     * Enables TAC.
     */
    void enableTAC();

    /**
     * Disables TAC.
     */
    void disableTAC();
    
    /**
     * Checks whether there are any persistors.
     * 
     * @return true if persistors are present
     */
    boolean hasPersistors();

    /**
     * Serializes the given data.
     * 
     * @param instance the data to write
     */
    void writeData(Object instance);
}
