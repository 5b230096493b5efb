package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

import java.util.Iterator;
import java.util.LinkedList;

/*
 This class handles the connection between a rep-server instance and sybase instances:
 - Connect the rep-server to every environment the given sybase instances are connected to.
 - Remove rep-server connections to environments that none of the given sybase instances is connected to.
 */
public class ReplicationServerConnections
{

	/**
	 * Null or empty list returns with no change, so existing rep-server connections are not
	 * removed in that case.
	 */
	public static void updateConnections(DbProxy dbProxy, Integer replicationServerId, LinkedList<Integer> sybaseInstancesIds) throws PssInternalException
	{
		// no related sybase instances to that rep-server instance
		if( sybaseInstancesIds == null || sybaseInstancesIds.isEmpty() )
			return;

		// get all connections the replication server already has.
		DbInstance dbInstanceReplicationServer = DbInstance.loadById(replicationServerId, true);
		// Captured before any connection is added, so connections created in this call are never
		// candidates for removal.
		DbInstanceAppTiers currentConnections = DbInstanceAppTiers.loadByInstance(dbInstanceReplicationServer);

		LinkedList<Integer>commonConnections = new LinkedList<Integer>();

		// connect the replication server to all environments related to the sybase instances.
		for (Integer sybaseInstanceId : sybaseInstancesIds)
		{
			DbInstance dbInstanceSybase = DbInstance.loadById(sybaseInstanceId, true);
			handleConnection(dbProxy, dbInstanceReplicationServer, dbInstanceSybase, commonConnections);
		}

		// Only app tiers that were already connected and still match some sybase environment are
		// kept; the rest are removed.
		removeOldConnections(dbProxy, currentConnections, commonConnections);
	}

	/**
	 * Remove replication server connections to environments that are no longer related to the sybase instances.
	 * @param dbProxy
	 * @param currentDbInstanceAppTiers - a list of connection for the replication server before the connection to instances.
	 * @param commonConnections - ids of app tiers that are still needed and should not be removed.
	 * @throws PssInternalException
	 */
	private static void removeOldConnections(DbProxy dbProxy, LinkedList<DbInstanceAppTier> currentDbInstanceAppTiers, LinkedList<Integer>commonConnections) throws PssInternalException 
	{
		for (DbInstanceAppTier dbInstanceApptier : currentDbInstanceAppTiers) 
		{
			if( commonConnections.contains(dbInstanceApptier.getAppTier().getId() ) == false)
					new EntityInstanceTier(dbInstanceApptier).remove(true, true);
		}
	}

	/**
	 * check if the replication server is connected to each environment of the given sybase instance and connect if required.
	 * @param dbProxy
	 * @param dbInstanceReplicationServer
	 * @param dbInstanceSybase
	 * @param commonConnections
	 * @throws PssInternalException
	 */
	private static void handleConnection(DbProxy dbProxy, DbInstance dbInstanceReplicationServer, DbInstance dbInstanceSybase, LinkedList<Integer>commonConnections) throws PssInternalException
	{

		DbInstanceAppTiers dbInstanceAppTiers = DbInstanceAppTiers.loadByInstance(dbInstanceSybase); 
		for (DbInstanceAppTier dbInstanceApptier : dbInstanceAppTiers)
		{
			DbEnvironment environment = dbInstanceApptier.getAppTier().getEnvironment();
			// Loads every instance-tier of the environment per call, so cost grows with
			// environment size times sybase tiers.
			DbInstanceAppTier  instanceApptierReplicationServer = getIfConnectedToEnvironment(environment, dbInstanceReplicationServer);

			if( instanceApptierReplicationServer == null )
			{
				DbAppTier dbAppTier = getApptier(environment, dbInstanceReplicationServer);
				// Newly added tiers are not put in commonConnections; that is harmless because
				// removal only scans the earlier list.
				new EntityInstanceTier(dbInstanceReplicationServer, dbAppTier).add(true);
			}
			else
			{
				commonConnections.add(instanceApptierReplicationServer.getAppTier().getId());
			}
				
		}
			
	}

	private static DbInstanceAppTier getIfConnectedToEnvironment(DbEnvironment environment, DbInstance dbInstance) throws PssInternalException
	{
		DbInstanceAppTiers instanceApptiers =  DbInstanceAppTiers.loadByEnvironment(environment);

		for (DbInstanceAppTier instanceApptier : instanceApptiers)
		{
			if( instanceApptier.getInstance().equals(dbInstance))
				return instanceApptier;
		}
		return null;
	}

	private static DbAppTier getApptier(DbEnvironment environment, DbInstance dbInstanceReplicationServer) throws PssInternalException
	{
		// The list is filtered in place by its iterator; getTiersSortedByOrder is taken to return
		// a list safe to modify.
		LinkedList<DbAppTier> apptiers = environment.getTiersSortedByOrder();
		// remove all apptiers not with same technology-code as the replication server.
		for (Iterator<DbAppTier> apptiersIterator = apptiers.iterator(); apptiersIterator.hasNext();)
		{
			DbAppTier apptier = apptiersIterator.next();
			if( apptier.getTechnologyCode().equals(dbInstanceReplicationServer.getTechnologyCode() )==false )
				apptiersIterator.remove();
		}
			
		// if there are apptiers with the same technology then take the first.
		if ( apptiers.isEmpty() == false)
			return apptiers.getFirst();
		
		// else attach to the env with default name and tech code.
		String defaultApptierName = new TechnologyCodeSybaseReplicationServer().getResourceText();
		// Creates a new tier named from the rep-server technology's resource text when the
		// environment has none of that technology.
		return new EntityTier(defaultApptierName, environment, dbInstanceReplicationServer.getTechnologyCode()).add(true);
			
	}

}
