/*
 * Marks an update as required on a server, storing only the update id and the server, keyed as
 * "serverId-updateId". It follows the same scheme as the per-server update record, without the
 * flag and times. fillObjectProperties writes the update code and server id, and
 * addFieldsForComplexId reuses it for key lookups. loadObject parses both back and recreates the
 * server as a non-add DbServer. The getters and setServer call load() first, and isUniqueKey
 * returns false.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database required update.
 */
public class DbUpdateRequired extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_update_required.xml";

	/** the field name of the update code */
	public static final String UPDATE_CODE = "UPDATE_CODE";

	/** the field name of the server */
	public static final String SERVER = "UPDATE_SERVER";

	private UpdateId m_updateId;
	private DbServer m_server;

	public DbUpdateRequired(String id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbUpdateRequired(HashMap<String, String> row, String prefix)
		throws PssInternalException
	{
		super(row, prefix);

		// Rebuilds the key from the fields taken out of the row, so it matches the keyed
		// constructor: server id 4 gives "4-" plus the update id text.
		setKey(m_server.getId() + "-" + m_updateId);
	}

	public DbUpdateRequired(DbServer dbServer, UpdateId updateId, boolean addMode)
		throws PssInternalException
	{
		super(dbServer.getId() + "-" + updateId, addMode);

		m_server = dbServer;
		m_updateId = updateId;
	}

	/**
	 * @see DatabaseObject#getQueriesFile()
	 */
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	/**
	 * @see DatabaseObject#isUpdatable()
	 */
	protected boolean isUpdatable()
	{
		return true;
	}

	/**
	 * overriding DatabaseObject.addFieldsForComplexId for the case the id is not
	 * a single number
	 */
	protected void addFieldsForComplexId(Parameters queryParameters)
		throws PssInternalException
	{
		// The key is a composite string, so both of its parts are passed as separate parameters.
		fillObjectProperties(queryParameters, true);
	}

	/**
	 * @see DatabaseObject#fillObjectProperties(Parameters, boolean)
	 */
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
      throws PssInternalException
	{
		properties.setParameter(UPDATE_CODE, m_updateId.toString());
		properties.setParameter(SERVER, m_server.getId());
	}

	/**
	 * @see DatabaseObject#loadObject(HashMap, UpdateVersion)
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		m_updateId = new UpdateId(dbResult.get(UPDATE_CODE));

		String server = dbResult.get(SERVER);
		// A non-add DbServer holding only the parsed id; a missing or non-numeric column makes
		// Integer.parseInt throw NumberFormatException.
		m_server = new DbServer(Integer.parseInt(server), false);

		return true;
	}

	public UpdateId getUpdateId()
		throws PssInternalException
	{
		load();
		return m_updateId;
	}

	public DbServer getServer()
		throws PssInternalException
	{
		load();
		return m_server;
	}

	public void setServer(DbServer dbServer)
	      throws PssInternalException
	{
		load();
		m_server = dbServer;
	}

	protected boolean isUniqueKey()
	{
		return false;
	}

	public static void cleanDeleted()
		throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	public static DbUpdateRequired load(UpdateId updateId, DbServer dbServer,
                                               boolean mandatory)
		throws PssInternalException
	{
		// A non-add instance keyed by server and update id; mandatory is passed on, and the
		// loadObjectFromDb result is cast back to this type.
		DbUpdateRequired dbUpdateRequired = new DbUpdateRequired(dbServer, updateId, false);
		return (DbUpdateRequired)dbUpdateRequired.loadObjectFromDb(mandatory);
	}

	/**
	 * Get a nice description of the object (used in messages).
	 *
	 * @return the object description
	 * @throws PssInternalException 
	 */
	public String getNiceDescription()
		throws PssInternalException
	{
		return super.getNiceDescription() + " update id (" +
				m_updateId + ") server (" + m_server.getId() + ":" + m_server.getName() + ")";
	}

}
