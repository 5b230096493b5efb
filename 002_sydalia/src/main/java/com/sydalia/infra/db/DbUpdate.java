/*
 * Records one update per server, holding an update id, the server, a completed flag and create and
 * update times, keyed as "serverId-updateId". The keyed constructor and the static load build that
 * key, while the row constructor rebuilds it after the superclass constructor runs.
 * fillObjectProperties converts the flag with DbField.toIndication and the times with
 * DbField.toTime. loadObject reverses both conversions and recreates the server as a non-add
 * DbServer from its numeric id. addFieldsForComplexId reuses fillObjectProperties to supply the
 * key columns, and isUniqueKey returns false here.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Database update.
 */
public class DbUpdate extends DatabaseObjectKeyString
{

	private static final String QUERIES_FILE = "in_db_update.xml";

	/** the field name of the update code */
	public static final String UPDATE_CODE = "UPDATE_CODE";

	/** the field name of the server */
	public static final String SERVER = "UPDATE_SERVER";

	/**
	 * Public like UPDATE_CODE and SERVER, so other code can name the completed column.
	 */
	public static final String COMPLETED = "UPDATE_COMPLETED";

	private static final String CREATE_TIME = "UPDATE_CREATE_TIME";
	private static final String UPDATE_TIME = "UPDATE_UPDATE_TIME";

	private UpdateId m_updateId;
	private DbServer m_server;
	private boolean m_completed;
	private long m_createTime;
	private long m_updateTime;

	public DbUpdate(String id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbUpdate(HashMap<String, String> row, String prefix)
		throws PssInternalException
	{
		super(row, prefix);

		// Resets the key in the same "serverId-updateId" form: server id 4 gives "4-" followed by
		// the update id's string form. It reads m_server and m_updateId, so both must be set by
		// this point.
		setKey(m_server.getId() + "-" + m_updateId);
	}

	public DbUpdate(DbServer dbServer, UpdateId updateId, boolean addMode)
		throws PssInternalException
	{
		// The concatenation uses the update id's toString, the same text that is written to
		// UPDATE_CODE.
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
		// Supplies the update code and server id for key lookups; the completed flag and times go
		// in as well because the whole property set is reused.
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
		properties.setParameter(COMPLETED, DbField.toIndication(m_completed));

		properties.setParameter(CREATE_TIME, DbField.toTime(m_createTime));
		properties.setParameter(UPDATE_TIME, DbField.toTime(m_updateTime));
	}

	/**
	 * @see DatabaseObject#loadObject(HashMap, UpdateVersion)
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
		throws PssInternalException
	{
		m_updateId = new UpdateId(dbResult.get(UPDATE_CODE));

		String server = dbResult.get(SERVER);
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric server column.
		m_server = new DbServer(Integer.parseInt(server), false);

		m_completed = new DbField(dbResult.get(COMPLETED)).getIndication();

		m_createTime = new DbField(dbResult.get(CREATE_TIME)).getTime();
		m_updateTime = new DbField(dbResult.get(UPDATE_TIME)).getTime();

		return true;
	}

	public UpdateId getUpdateId()
		throws PssInternalException
	{
		load();
		return m_updateId;
	}

	public void setCompleted(boolean completed) throws PssInternalException
	{
		load();
		m_completed = completed;
	}

	public boolean getCompleted() throws PssInternalException
	{
		load();
		return m_completed;
	}

	public DbServer getServer()
		throws PssInternalException
	{
		load();
		return m_server;
	}

	public long getUpdateTime()
		throws PssInternalException
	{
		load();
		return m_updateTime;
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

	/**
	 * add the object to the database including times
	 * @throws PssInternalException
	 */
	public void addIncludingTimes()
		throws PssInternalException
	{
		super.add("AddNewIncludingTimes");
	}

	public static void cleanDeleted()
		throws PssInternalException
	{
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

	public static DbUpdate load(UpdateId updateId, DbServer dbServer, boolean mandatory)
		throws PssInternalException
	{
		DbUpdate dbUpdate = new DbUpdate(dbServer, updateId, false);
		// Built in non-add mode from the server and update id so that the lookup has its key
		// columns; mandatory is passed straight to loadObjectFromDb.
		return (DbUpdate)dbUpdate.loadObjectFromDb(mandatory);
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
				m_updateId + ") server (" + m_server.getId() + ":" + m_server.getName() + ") completed (" + m_completed + ")";
	}

}
