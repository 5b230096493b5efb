package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Interactive component providing validation for database user name parameter in case of adding instances.
 * <br><b>required fields</b>:
 * <br>property- {db2-user} DB2 user name;
 * <br>property- {collector-server-machine-name} Tier server name;
 * <br>property- {db2-cluster-phys-id} DB2 cluster phisical ID; 
 * <br>property- {db2-cluster-name} DB2 cluster name; 
 * <br>property- {db2-database} DB2 database name; 
 * <br>property- {db2-cluster-type} Cluster type;
 * @see CollectionEntryNoResponse
 * @see SetupParameter
 * @see SetupProcess
 */
public class EntryDb2UserValidation extends CollectionEntryNoResponse {
    private String m_existingUser;
	
	private static Class entryDb2UserClass;

	/**
	 * Create a new collection entry instance for the database user validation.
	 * @param setupProc the setup process this entry belongs to.
	 */
	public EntryDb2UserValidation(SetupProcess setupProc) throws PssInternalException {
		super(setupProc);
		addScope("db2-user");
        addScope("db2-cluster-phys-id");
        addScope("db2-cluster-name");
        addScope("db2-database");
        addScope("db2-cluster-type");
        addScope("collector-server-machine-name");
        addScope("db2-instance");
        addScope("detected-proxy-id");
	}

	/**
	 * Validate user name for adding instance.
	 */
	protected void execute() throws PssInternalException {
    	getUserFromRegistry();
    	checkUser();
    }
	
	/**
	 * If user exists in registry, make sure it is the same user.
	 */
	private void checkUser() throws PssInternalException {
    	// Nothing is registered for the cluster, so any user is accepted.
    	if (m_existingUser.equals("")) {
    		return;
    	}
    	if (m_existingUser.equals(getParameters().getParameterValue("db2-user", true))) {
    		return;
    	}
        // A user that differs from the registered one is rejected, and the message names the
        // registered user.
        UiMessage message = new UiMessage(17674);
        message.setParameter("db2-user", m_existingUser);
        InfraException e = new InfraException(message);
        throw e;

	}
	
    
    /**
     * Retrieve exsiting user from registry cluster.
     */
    private void getUserFromRegistry() throws PssInternalException {
    	CollectionEntries entries = getEntries();
    	
        Class entryClass = entryDb2UserClass;
        if (null == entryClass) {
            entryClass = new EntryDb2User[0].getClass().getComponentType();
            entryDb2UserClass = entryClass;
        }
        // Assumes an EntryDb2User is present in the same entry collection; without one the cast
        // result is null and the next line throws.
        EntryDb2User db2GetDb2User = 
            (EntryDb2User)entries.getFirstEntryByClass(entryClass);
    	m_existingUser = db2GetDb2User.getRegistryUser();
    }
    

	/**
	 * Get the priority of the parameter's execution.
	 * @return the parameter's priority.
	 */
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}
}
