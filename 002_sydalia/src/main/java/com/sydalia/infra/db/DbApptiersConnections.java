/*
 * Loads links from a consumer tier to a producer tier by environment, by producer or by consumer,
 * and deletes all links of a tier. load builds each connection from just the two ids in a row,
 * wrapping each id in a DbAppTier created with false.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of connections from a consumer tier to a producer tier, loaded from the queries in in_db_apptiers_connections.xml.
 */
public class DbApptiersConnections extends LinkedList<DbApptiersConnection> {
	private static final String QUERIES_FILE = "in_db_apptiers_connections.xml";

	private static DbApptiersConnections load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbApptiersConnections list = new DbApptiersConnections();
		while (query.skipToNextRow()) {
			java.util.HashMap<String, String> row = query.getCurrentRowValues();
			// Only the consumer and producer id columns are read; a missing or non-numeric id
			// makes Integer.parseInt throw NumberFormatException, which ends the load.
			list.add(new DbApptiersConnection(new DbAppTier(Integer.parseInt(row.get(DbApptiersConnection.CONSUMER_ID)), false),
					new DbAppTier(Integer.parseInt(row.get(DbApptiersConnection.PRODUCER_ID)), false), false));
		}
		return list;
	}

	public static DbApptiersConnections loadByEnvironment(DbEnvironment environment) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(environment);
		return load("GetConnectionsByEnvironment", bind);
	}

	public static DbApptiersConnections loadByProducer(DbAppTier producer) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(producer);
		return load("GetConnectionsByProducer", bind);
	}

	public static DbApptiersConnections loadByConsumer(DbAppTier consumer) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(consumer);
		return load("GetConnectionsByConsumer", bind);
	}

	/**
	 * Deletes every connection in which the tier is the consumer or the producer.
	 */
	public static void deleteAllByApptier(DbAppTier appTier) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(appTier);
		// The tier is bound twice so the delete can match it both as consumer and as producer.
		bind.add(appTier);
		// runAndCheck runs the delete directly, with no rows read back.
		I3DbQuery.runAndCheck("DeleteConnectionsByApptier", QUERIES_FILE, bind.getVariables());
	}
}
