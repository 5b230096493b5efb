/*
 * Manages an inter-point instance that hangs off a database instance as a minor dependency and is
 * identified by a technology code that a subclass supplies. Install creates an installation on a
 * collector server and a new instance, connects the two, records the dependency from the database
 * instance, and can sync the proxy and send an informer request. Uninstall takes the same records
 * down. Static checks allow a database instance only one technology among the kinds listed in
 * getOtherInterpointInstance.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.SyncProxy;

import java.util.LinkedList;

public abstract class InterPointInstance
{
	protected abstract TechnologyCode getTechnologyCode() throws PssInternalException;
	protected abstract ProductCode getInterPointProduct() throws PssInternalException;
	protected abstract InstallationCode getInterPointInstallation() throws PssInternalException;

	/**
	 * The database (major) instance that every operation starts from; set once at construction and
	 * read by subclasses.
	 */
	protected DbInstance m_databaseInstance;

	public InterPointInstance(DbInstance databaseInstance) 
	{
		m_databaseInstance = databaseInstance;
	}

	public boolean isInstalled() throws PssInternalException
	{
		// Counts as installed when at least one dependent minor instance has this subclass's
		// technology code.
		if (m_databaseInstance.getDependentMinorInstances().filterByMinorTechnology(getTechnologyCode()).size() > 0)
			return true;

		return false;
	}

	public void install(boolean inform, DbServer databaseCollectorServer, String interpointInstanceName) throws PssInternalException
	{
		// A second install call finds the existing dependency and creates nothing.
		if (isInstalled())
			return;

		// The check runs before any record is created, so a conflict throws InfraException and
		// this method creates nothing.
		verifyInterpointAllowed(m_databaseInstance, getTechnologyCode());

		DbInstallation interPointInstallation = createInterPointInstallation(databaseCollectorServer);
		DbInstance interPointInstance = createInterPointInstance(interpointInstanceName);

		new DbInstanceInstallation(interPointInstance, interPointInstallation, true).addOrUpdate();
		// isInstalled and uninstall look up this major-to-minor dependency by technology.
		new DbInstanceDependency(m_databaseInstance, interPointInstance, true).addOrUpdate();

		if (inform)
			syncAndinform(interPointInstance, interPointInstallation, "INSTALL");
	}

	public void uninstall() throws PssInternalException
	{
		LinkedList<DbInstanceDependency> depends = m_databaseInstance.getDependentMinorInstances().filterByMinorTechnology(getTechnologyCode());
		if (depends.size() == 0)
			return;

		// Only the first matching dependency is undone; with none, uninstall has already returned.
		DbInstance interPointInstance = depends.getFirst().getMinorInstance();
		LinkedList<DbInstanceInstallation> connections = interPointInstance.getInstanceInstallations(true).filterByProductAndInstallationType(getInterPointProduct(), getInterPointInstallation());

		// When no installation of this product and type is linked, the installation step is
		// skipped, but the dependency and instance are still removed.
		if (connections.size()>0)
		{
			DbInstallation interPointInstallation = connections.getFirst().getInstallation();
			uninstallInstallationAndConnection(interPointInstance, interPointInstallation);
		}

		depends.getFirst().delete();

		new EntityInstance(interPointInstance).remove(false);
	}

	private void uninstallInstallationAndConnection(DbInstance interpointInstance, DbInstallation interpointInstallation) throws PssInternalException
	{
		// A null result just skips the delete.
		DbInstanceInstallation connection = DbInstanceInstallation.load(interpointInstance, interpointInstallation, false);
		if (connection != null)
			connection.delete();

		// The installation is deleted only when no instance is left on it, so an installation
		// shared with other instances stays.
		if (interpointInstallation.getInstallationInstances(true).size()==0)
			interpointInstallation.delete();

		// Uninstall informs only when an installation was found, and it passes that installation
		// even if it was just deleted.
		syncAndinform(interpointInstance, interpointInstallation, "UNINSTALL");
	}

	private DbInstallation createInterPointInstallation(DbServer databaseCollectorServer) throws PssInternalException
	{
		// The new installation takes the version of the first installation already on the
		// collector server.
		String version = databaseCollectorServer.getInstallations(false).getFirst().getVersion();

		EntityInstallation installation = new EntityInstallation(databaseCollectorServer, getInterPointProduct(), getInterPointInstallation());
		return installation.add(version);
	}

	private DbInstance createInterPointInstance(String interpointInstanceName) throws PssInternalException
	{
		// The new instance is placed on the database instance's server, with that instance's first
		// app tier as primary and all of its app tiers added.
		EntityInstance instance = new EntityInstance(interpointInstanceName, getTechnologyCode(), m_databaseInstance.getServer(), m_databaseInstance.getAppTiers().getFirstAppTier());
		instance.setAdditionalAppTiers(m_databaseInstance.getAppTiers().getApptiers());
		return instance.add();
	}

	private void syncAndinform(DbInstance dbInstance, DbInstallation dbInstallation, String mode) throws PssInternalException
	{
		// The proxy is synced first. Then one informer request is built from the installation's
		// product and type and the instance's technology, name, server and proxy id.
		SyncProxy.syncToProxy(dbInstance.getProxy().getId(), true, false, false, false, true);

		InformerParameters informerParameters = new InformerParameters( 
				dbInstallation.getProduct().getCode(), 
				dbInstallation.getType().getCode(), 
				dbInstance.getTechnologyCode().getCode(), 
				dbInstance.getName(),
				dbInstance.getServer().getName(), 
				null, 
				Integer.valueOf(dbInstance.getProxy().getId()), 
				mode);

		addFreeParameters(informerParameters, dbInstance, dbInstallation, mode);

		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(informerParameters);
		requestor.send();
	}

	/**
	 * Hook for subclasses to add informer parameters after the standard ones are set and before
	 * sending; the base adds none.
	 */
	protected void addFreeParameters(InformerParameters informerParameters, DbInstance dbInstance, DbInstallation dbInstallation, String mode) throws PssInternalException 
	{
	}	

	/**
	 * Returns the first dependent minor instance whose technology is one of the four listed kinds
	 * but differs from the given one, or null. Example: with a TECHNOLOGY_SIEBEL dependent, asking
	 * for TECHNOLOGY_PEOPLESOFT returns it, while asking for TECHNOLOGY_SIEBEL skips it.
	 */
	private static DbInstance getOtherInterpointInstance(DbInstance databaseInstance, TechnologyCode currentInterpointTechnology) throws PssInternalException
	{
		for (DbInstance interpointInstance : databaseInstance.getDependentMinorInstances().getMinorInstances())
		{
			TechnologyCode technology = interpointInstance.getTechnologyCode();

			if (technology.equals(currentInterpointTechnology))
				continue;

			if (technology.equals(RegisteredProductOracle.TECHNOLOGY_OA))
				return interpointInstance;

			if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT))
				return interpointInstance;

			if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL))
				return interpointInstance;

			if (technology.equals(RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT))
				return interpointInstance;
		}		

		return null;		
	}	

	/**
	 * True when no other listed kind is attached; an existing instance of the same technology does
	 * not block.
	 */
	public static boolean isInterpointAllowed(DbInstance databaseInstance, TechnologyCode interpointTechnology) throws PssInternalException
	{
		DbInstance interpointInstance = getOtherInterpointInstance(databaseInstance, interpointTechnology);
		if (interpointInstance == null)
			return true;

		return false;		
	}	

	public static void verifyInterpointAllowed(DbInstance databaseInstance, TechnologyCode interpointTechnology) throws PssInternalException
	{
		DbInstance interpointInstance = getOtherInterpointInstance(databaseInstance, interpointTechnology);
		if (interpointInstance == null)
			return;

		// The thrown error carries the instance name and server, plus the existing and the
		// requested technology codes, as parameters.
		InfraException pssInfraException = new InfraException(null, "can have only one type of interpoint");

		pssInfraException.setErrorNumber(17529);
		pssInfraException.setParameter("instance-name", databaseInstance.getName());
		pssInfraException.setParameter("instance-server", databaseInstance.getServer().getName());
		pssInfraException.setParameter("existing-interpoint-technology-code", interpointInstance.getTechnologyCode());
		pssInfraException.setParameter("new-interpoint-technology-code", interpointTechnology);
		throw pssInfraException;
	}	
}
