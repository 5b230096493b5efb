/*
 * Maps one installation type, keyed by its string code, to a database row and back. loadObject
 * reads the per-instance, agent, technology and deleted columns into fields, and
 * fillObjectProperties writes those fields out as named parameters. Static helpers load one type
 * by code, load every type returned by GetAllInstallationTypes, or purge deleted rows through the
 * shared DatabaseObject.cleanDeleted.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * This class is used to define Installation Types.
 */
public class DbInstallationType extends DatabaseObjectKeyString
{
    private static final String QUERIES_FILE = "in_db_installation_type.xml";

    private static final String ID = "IT_ID";
    private static final String PER_INSTANCE = "IT_PER_INSTANCE";
    private static final String IS_AGENT = "IT_HAS_PROCESS";
    private static final String TECHNOLOGY = "IT_TECHNOLOGY_CODE";
    private static final String DELETED = "IT_DELETED";

    // members
    private String m_id;
    private boolean m_perInstance;
    private boolean m_isAgent;
    /**
     * Null when the technology column holds a database null; in that case it is written back as a
     * wrapped null.
     */
    private TechnologyCode m_technology;
    private boolean m_deleted;

    public DbInstallationType(final InstallationCode installationCode, final boolean addMode)
    {
        super(installationCode.getCode(), addMode);
        m_id = installationCode.getCode();
    }

    public DbInstallationType(final String code, final boolean addMode)
    {
        super(code, addMode);
        m_id = code;
    }

    public DbInstallationType(final HashMap<String, String> row) throws PssInternalException
    {
        // Builds from a query row with an empty prefix; this constructor does not assign m_id.
        super(row, "");
    }

    protected boolean isUpdatable()
    {
        return true;
    }

    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    protected void fillObjectProperties(final Parameters properties, final boolean isForDb) throws PssInternalException
    {
        properties.setParameter(DbInstallationType.ID, m_id);
        properties.setParameter(DbInstallationType.PER_INSTANCE, DbField.toIndication(m_perInstance));
        properties.setParameter(DbInstallationType.IS_AGENT, DbField.toIndication(m_isAgent));

        // A null technology becomes a null code, which wrapNullable converts according to isForDb
        // before it is set as a parameter.
        String technology = null;
        if (m_technology != null)
            technology = m_technology.getCode();
        properties.setParameter(DbInstallationType.TECHNOLOGY, DbField.wrapNullable(technology, isForDb));

        properties.setParameter(DbInstallationType.DELETED, DbField.toIndication(m_deleted));
    }

    protected boolean loadObject(final HashMap<String, String> dbResult, final UpdateVersion fromVersion) throws PssInternalException
    {
        m_id = dbResult.get(DbInstallationType.ID);
        // setKey keeps the base object's key equal to the ID column just read, so the key follows
        // the row rather than the code given to the constructor.
        setKey(m_id);

        String value = dbResult.get(DbInstallationType.PER_INSTANCE);
        m_perInstance = new DbField(value).getIndication();

        value = dbResult.get(DbInstallationType.IS_AGENT);
        m_isAgent = new DbField(value).getIndication();

        value = dbResult.get(DbInstallationType.TECHNOLOGY);
        // A null column leaves the technology null instead of asking RegisteredProducts to produce
        // one.
        if (new DbField(value).isDbNull())
            m_technology = null;
        else
            m_technology = RegisteredProducts.getInstance().produceTechnologyDynamic(value);

        value = dbResult.get(DbInstallationType.DELETED);
        m_deleted = new DbField(value).getIndication();

        return true;
    }

    public boolean getIsDeleted() throws PssInternalException
    {
        load();
        return m_deleted;
    }

    public InstallationCode getInstallationCode() throws PssInternalException
    {
        // Converts the code from getCode() into an InstallationCode through RegisteredProducts,
        // without calling load().
        return RegisteredProducts.getInstance().produceInstallationDynamic(getCode());
    }

    public String getId() throws PssInternalException
    {
        load();
        return m_id;
    }

    public void setId(final String id) throws PssInternalException
    {
        load();
        // Changes only m_id; setKey is not called, so the base key set by the constructor or by
        // loadObject stays as it was.
        m_id = id;
    }

    public boolean getPerInstance() throws PssInternalException
    {
        load();
        return m_perInstance;
    }

    public void setPerInstance(final boolean perInstance) throws PssInternalException
    {
        load();
        m_perInstance = perInstance;
    }

    public boolean getIsAgent() throws PssInternalException
    {
        load();
        return m_isAgent;
    }

    public void setIsAgent(final boolean isAgent) throws PssInternalException
    {
        load();
        m_isAgent = isAgent;
    }

    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        load();
        return m_technology;
    }

    public void setTechnology(final TechnologyCode technology) throws PssInternalException
    {
        load();
        m_technology = technology;
    }

    public static DbInstallationType loadByCode(final InstallationCode installationCode, final boolean mandatory) throws PssInternalException
    {
        // Built in non-add mode from the code, then read; mandatory governs the missing-row case
        // inside loadObjectFromDb.
        DbInstallationType installationType = new DbInstallationType(installationCode, false);
        return (DbInstallationType) installationType.loadObjectFromDb(mandatory);
    }

    public static void cleanDeleted() throws PssInternalException
    {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    /**
     * @return the installation types not deleted
     */
    public static LinkedList<DbInstallationType> loadAll() throws PssInternalException
    {
        LinkedList<DbInstallationType> types = new LinkedList<DbInstallationType>();
        // Each row becomes an object through the row constructor, in query order; an empty result
        // gives an empty list, never null.
        I3DbQuery query = new I3DbQuery("GetAllInstallationTypes", QUERIES_FILE);
        while (query.skipToNextRow())
        {
            types.add(new DbInstallationType(query.getCurrentRowValues()));
        }
        return types;
    }
}
