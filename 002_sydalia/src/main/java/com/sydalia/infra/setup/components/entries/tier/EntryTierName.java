/*
 * Detects "apptier-name" after login. The default name comes from getDefaultApptierName, which
 * starts from the technology's resource text. It keeps that text when no environment is chosen or
 * found, or when a tier of that name already exists in the environment. Otherwise it takes the
 * first tier of the same technology in the environment's sorted list, and falls back to the
 * resource text when there is none.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/*
 * Try to load the apptier name based on the first apptier for the selected environment
 */
public class EntryTierName extends CollectionEntryDetectList {

    public EntryTierName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        
        addScope("login-user-id");
    }

    protected String getRequiredField() throws PssInternalException {        
        return "apptier-name";
    }
 
    protected void handleDefaults() throws PssInternalException {
        // Only the defaults are checked here, so an existing default is never overwritten.
        if ( getDefaults().getParameterValue(getRequiredField()) != null ) {
            return;
        }
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        String appTierName = getDefaultApptierName(process);
        
        getDefaults().setDefaultValue("apptier-name", appTierName);
    }
    
    public static String getDefaultApptierName (SetupProcessTier process) throws PssInternalException {
    	// Reads the environment name unforced, so it may be null and then yields the technology's
    	// resource text.
    	return getDefaultApptierName(process.getParameters().getParameterValue("environment-name", false), process.getInstanceTechnology());
    }
    
    public static String getDefaultApptierName (String environmentName, TechnologyCode technologyToFind) throws PssInternalException {
    	String defaultName = technologyToFind.getResourceText();
    	
    	if (environmentName == null) {
    		return defaultName;
    	}
    	
        DbEnvironment dbEnvironment = DbEnvironment.loadByName(environmentName, false);
        
        if (dbEnvironment == null)
          return defaultName;
        
        // An existing tier already named like the technology's resource text is preferred over the
        // sorted list.
        DbAppTier dbAppTier = DbAppTier.loadByEnvironmentAndName(dbEnvironment,  defaultName, false);
        
        if (dbAppTier != null) {
        	return defaultName;
        }
        
        // The list is filtered by technology, so the first entry is the first same-technology tier
        // in the list's sort order.
        DbAppTiers dbAppTiers = DbAppTiers.loadByEnvironmentAndTechnologySorted(dbEnvironment, technologyToFind);
        if (dbAppTiers.size() > 0) {
        	return dbAppTiers.getFirst().getName();
        }
        
        return defaultName;
    }
}
