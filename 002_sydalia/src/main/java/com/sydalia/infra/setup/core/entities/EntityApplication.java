/*
 * Manages the lifecycle of one environment record, identified only by its name, which every
 * constructor validates before storing. add creates the record or, if one with that name exists,
 * replaces its application type, then optionally notifies listeners and creates tiers; remove and
 * removeCascade delete it, the latter deleting its tiers first. Every operation reloads the
 * DbEnvironment by name rather than caching it, so the instance holds just the name and
 * correlation code. add and remove must run on the main thread, and add also holds a lock shared
 * by all instances.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.applications.core.ApplicationTiersCreator;
import com.sydalia.infra.applications.core.ApplicationsInformer;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApplicationType;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntityApplication {
	
	public static final  String DEFAULT = "Default";	
	/**
	 * Correlation code given to every environment this class creates, since every constructor path
	 * ends by assigning it.
	 */
	public static final  String CORRELATION_CODE_NONE = "NUL";
	/**
	 * Static, so the lookup-then-insert in add is serialised across all EntityApplication objects,
	 * not just per instance.
	 */
	private static volatile Object m_synchObject = new Object();

	private String m_environmentName;
	private String m_correlationCode;


	public EntityApplication(String environmentName) throws PssInternalException {
		
		validateName(environmentName);

		m_environmentName = environmentName;
		m_correlationCode = CORRELATION_CODE_NONE;
		
	}
	
	
	/**
	 * Loads the environment as mandatory, then the delegated constructor validates the stored name
	 * again.
	 */
	public EntityApplication(int environmentId) throws PssInternalException {
		
		this(DbEnvironment.loadById(environmentId, true).getName());
	}

	public EntityApplication(DbEnvironment dbEnvironment) throws PssInternalException {
		
		this(dbEnvironment.getName());
	}

	
	public DbEnvironment add(DbProxy dbProxy, DbApplicationType type, boolean createApptiers, boolean inform) throws PssInternalException{
		MainThread.verifyMainThread();
		
		// A null type falls back to the "New" application type, loaded as mandatory.
		if (type==null){
			// if no type defined then treat as new
			type = DbApplicationType.loadByName("New", true);
		}

		synchronized (m_synchObject) {
			
			// Non-mandatory load: null means no environment with this name exists yet, which
			// chooses insert over update.
			DbEnvironment dbEnvironment = getDbEnvironment(false);
			
			if (dbEnvironment == null){
				dbEnvironment = validateAndAddToDb(dbProxy, type);
			}else{
				// On this path the dbProxy argument is ignored; the existing proxy and correlation
				// code stay as stored.
				dbEnvironment.setApplicationType(type); // just replace details
				dbEnvironment.update();
			}
					
			// Notification and tier creation run inside the lock and after the record is
			// persisted, so both see the saved environment.
			if(inform){
	
				new ApplicationsInformer().informEnvironmentUpdate(dbEnvironment);
			}
			
			if(createApptiers){
				new ApplicationTiersCreator(dbEnvironment, null).createTiers();
				
			}
	
			return dbEnvironment;		
		}

	}

	private DbEnvironment validateAndAddToDb(DbProxy dbProxy, DbApplicationType type) throws PssInternalException {
		
		
		validateName(m_environmentName);
		
		DbEnvironment dbEnvironment = new DbEnvironment();
		// A new environment gets a freshly generated key; an updated one keeps its own.
		dbEnvironment.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
		dbEnvironment.setName(m_environmentName);
		dbEnvironment.setCorrelationCode(m_correlationCode);
		dbEnvironment.setProxy(dbProxy);
		dbEnvironment.setApplicationType(type);
		dbEnvironment.add();
		
		return dbEnvironment;
	}

	
	 
	 
	public void remove() throws PssInternalException {
		
		MainThread.verifyMainThread();
		
		// The roles cache is told about the deletion before the record is loaded and deleted.
		RolesCache.siteMapEnvironmentDeleted(m_environmentName);

		
		DbEnvironment dbEnvironemnt = DbEnvironment.loadByName(m_environmentName, true);
		dbEnvironemnt.delete();
		
	}


	
    /**
     * Numbers only tiers whose technology uses SPR ordering, consecutively from 1 in their
     * existing order; other tiers keep their SPR order. Example: tiers A (SPR), B (not), C (SPR)
     * become A=1, C=2.
     */
    public void setSprOrder() throws PssInternalException {
    	
        //fix app tiers list
        int order = 1;
        LinkedList<DbAppTier> tiers = DbEnvironment.loadByName(m_environmentName, true).getTiersSortedByOrder(); 

        for(DbAppTier dbAppTier : tiers){
              if(dbAppTier.getTechnologyCode().isSprOrdering()){
                    dbAppTier.setSprOrder(order);
                    dbAppTier.update();
                    order++;
              }
        }              
    }    



	public DbEnvironment getDbEnvironment(boolean mandatory) throws PssInternalException {
		return DbEnvironment.loadByName(m_environmentName, mandatory);
	}


	/**
	 * Renumbers every tier 1..n in current order, closing gaps: orders 2, 5, 9 become 1, 2, 3.
	 */
	public void setApptiersOrder() throws PssInternalException {
		

		//fix app tiers list
		int order = 1;
		LinkedList<DbAppTier> tiers = DbEnvironment.loadByName(m_environmentName, true).getTiersSortedByOrder(); 

		for(DbAppTier dbAppTier : tiers){
			dbAppTier.setOrder(order);
			dbAppTier.update();
			order++;
		}
		
	}


	public static void validateName(String environmentName) throws PssInternalException {

		// Any exception from the emptiness, 50-character length or database text checks is
		// rethrown as one InfraException naming the bad value.
		try {		
			
			Parameters parameters = new Parameters();
			parameters.setParameter("environment-name", environmentName);
			parameters.validateNotEmpty("environment-name");
			parameters.validateLength("environment-name", true, 50);
			DbField.isValidDbTextField(environmentName, true);
			
		} catch (Exception e) {
			throw new InfraException(e, "environment name not valid " + environmentName);
		}		

		
		// Checked outside the try, so this error keeps its own number 11143 instead of being
		// wrapped.
		if (environmentName.contains(".")) {
			InfraException e = new InfraException(null, "'.' is not allowed in environment name");
			e.setErrorNumber(11143);
			e.setParameter("environment-name", environmentName);
			throw e;
		}
		
	}


	/**
	 * Returns the environment or throws error 17543 flagged to close the GUI when no record has
	 * this id.
	 */
	public static DbEnvironment verifyEnvironmentExists(int environmentId) throws PssInternalException {
		DbEnvironment dbEnvironment = DbEnvironment.loadById(environmentId, false);
		if (dbEnvironment == null) {
			InfraException e = new InfraException(null,"environment removed");
			e.setErrorNumber(17543);
			e.setCloseGui(true);
			e.setParameter("id", environmentId);
			throw e;
		}
		return dbEnvironment;
	}


	public void removeCascade() throws PssInternalException {
		
		DbEnvironment dbEnvironment = DbEnvironment.loadByName(m_environmentName, true);
		// Each tier is deleted with its dependants before the environment record itself is
		// removed.
		for(DbAppTier dbAppTier : dbEnvironment.getTiersSortedByOrder()){
			new EntityTier(dbAppTier).deleteCascade(false);
		}
		remove();
	}


	public boolean isEmpty() throws PssInternalException {
		
		// returns true if all app tiers are empty
		LinkedList<DbAppTier> apptiers = DbAppTiers.loadByEnvironmentSortedByOrder(DbEnvironment.loadByName(m_environmentName, true));
		// With no tiers the loop never runs and the environment counts as empty.
		for(DbAppTier apptier : apptiers){
			if(!apptier.isEmpty()){
				return false;
			}
		}

		return true;
	}


	public boolean containsInstanceExclusively() throws PssInternalException {
		
		// returns true if any app tier in the environment contains an instance exclusively
		LinkedList<DbAppTier> apptiers = DbEnvironment.loadByName(m_environmentName, true).getTiersSortedByOrder();
		// Returns false when the environment has no tiers.
		for(DbAppTier apptier : apptiers){
			if (apptier.containsInstanceExclusively()){
				return true;				
			}
		}

		return false;
	}
}
