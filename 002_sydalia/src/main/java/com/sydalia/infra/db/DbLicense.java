/*
 * Maps one license row to an object keyed by an integer id, and finds licenses through named
 * queries in one query file. loadObject fills the eight fields from a result row, and
 * fillObjectProperties writes them back under the same column names, converting the two dates
 * between long values and DbField times. Every getter and setter calls the inherited load() before
 * touching its field. The static finders run a query, keep only the first row's id and return a
 * new object in non-insert mode. existsIdentical feeds this object's own values into the detail
 * query.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Database record of a license.
 */
public class DbLicense extends DatabaseObjectKeyInteger
{

    private static final String QUERIES_FILE = "in_db_license.xml";
    /**
     * The same constants are used both for reading and for writing a row, so one edit here changes
     * both directions. LS_ID is also read by loadByQuery.
     */
    private static final String LICENSE_ID = "LS_ID";
    private static final String LICENSE_SERVER_NAME = "LS_SERVER_NAME";
    private static final String LICENSE_PRODUCT = "LS_PRODUCT";
    private static final String LICENSE_INSTALLATION = "LS_INSTALLATION";
    private static final String LICENSE_AGENT_DETAILS_ENCRYPTED = "LS_AGENT_DETAILS_ENCRYPTED";
    private static final String LICENSE_FEATURE = "LS_FEATURE";
    private static final String LICENSE_EXPIRATION_DATE = "LS_EXPIRATION_DATE";
    private static final String LICENSE_FROM_DATE = "LS_FROM_DATE";
    private static final String LICENSE_FEATURE_ENCRYPTED = "LS_FEATURE_ENCRYPTED";

    private String m_server;
    private String m_product;
    private String m_installation;
    private String m_agentDetailsEncrypted;
    private String m_feature;
    private String m_featureEncrypted;
    /**
     * Both dates are held as long values. fillObjectProperties and loadByDetails convert them for
     * the database, and DbField.getTime converts them back.
     */
    private long m_expirationDate;
    private long m_fromDate;

    /**
     * The body sets no field.
     */
    public DbLicense()
            throws PssInternalException
    {

    }

    /**
     * Constructor by license ID.
     * 
     * @param id
     *            License ID.
     * @param addMode
     *            whether the object is created for insertion.
     */
    public DbLicense(int id, boolean addMode)
            throws PssInternalException
    {
        // Hands id and mode to the integer-key superclass. The finders below pass false here for
        // an existing row.
        super(id, addMode);
    }

    /**
     * Constructor from DB query result.
     * 
     * @param dbResult
     *            DB query result.
     * @param prefix
     *            field names prefix.
     */
    public DbLicense(HashMap<String, String> dbResult, String prefix)
            throws PssInternalException
    {
        super(dbResult, prefix);
    }

    /**
     * Returns the license ID field.
     */
    @Override
    protected String getIdField()
    {
        // The id column, also the one loadByQuery reads to build the object it returns.
        return LICENSE_ID;
    }

    /**
     * Returns server name.
     * 
     * @return Server name.
     */
    public String getServer()
            throws PssInternalException
    {
        // Like every accessor here, calls load() before reading the field. Objects returned by the
        // finders are constructed with only an id.
        load();
        return m_server;
    }

    /**
     * Returns product.
     * 
     * @return Product.
     */
    public String getProduct()
            throws PssInternalException
    {
        load();
        return m_product;
    }

    /**
     * Returns installation.
     * 
     * @return Installation.
     */
    public String getInstallation()
            throws PssInternalException
    {
        load();
        return m_installation;
    }

    /**
     * Returns agent details encrypted.
     * 
     * @return Agent details encrypted.
     */
    public String getAgentDetailsEncrypted()
            throws PssInternalException
    {
        load();
        return m_agentDetailsEncrypted;
    }

    /**
     * Returns feature.
     * 
     * @return Feature.
     */
    public String getFeature()
            throws PssInternalException
    {
        load();
        return m_feature;
    }

    /**
     * Returns feature encrypted.
     * 
     * @return Feature encrypted.
     */
    public String getFeatureEncrypted()
            throws PssInternalException
    {
        load();
        return m_featureEncrypted;
    }

    /**
     * Returns expiration date.
     * 
     * @return Expiration date.
     */
    public long getEexpirationDate()
            throws PssInternalException
    {
        // Returns the same long that fillObjectProperties converts with DbField.toTime.
        load();
        return m_expirationDate;
    }

    /**
     * Returns "from date".
     * 
     * @return From date.
     */
    public long getFromDate()
            throws PssInternalException
    {
        load();
        return m_fromDate;
    }

    /**
     * Sets server name.
     * 
     * @param serverName
     *            Server name.
     */
    public void setServer(String serverName)
            throws PssInternalException
    {
        // The assignment comes after load(), so the value passed in is the one left in the field.
        load();
        m_server = serverName;
    }

    /**
     * Sets product.
     * 
     * @param product
     *            Product.
     */
    public void setProduct(String product)
            throws PssInternalException
    {
        load();
        m_product = product;
    }

    /**
     * Sets installation.
     * 
     * @param installation
     *            Installation.
     */
    public void setInstallation(String installation)
            throws PssInternalException
    {
        load();
        m_installation = installation;
    }

    /**
     * Sets agent details encrypted.
     * 
     * @param agentDetailsEncrypted
     *            Agent details encrypted.
     */
    public void setAgentDetailsEncrypted(String agentDetailsEncrypted)
            throws PssInternalException
    {
        load();
        m_agentDetailsEncrypted = agentDetailsEncrypted;
    }

    /**
     * Sets feature.
     * 
     * @param feature
     *            Feature.
     */
    public void setFeature(String feature)
            throws PssInternalException
    {
        load();
        m_feature = feature;
    }

    /**
     * Sets feature encrypted.
     * 
     * @param featureEncrypted
     *            Feature encrypted.
     */
    public void setFeatureEncrypted(String featureEncrypted)
            throws PssInternalException
    {
        load();
        m_featureEncrypted = featureEncrypted;
    }

    /**
     * Sets expiration date.
     * 
     * @param expirationDate
     *            Expiration date.
     */
    public void setExpirationDate(long expirationDate)
            throws PssInternalException
    {
        load();
        m_expirationDate = expirationDate;
    }

    /**
     * Sets from date.
     * 
     * @param fromdDate
     *            From date.
     */
    public void setFromDate(long fromdDate)
            throws PssInternalException
    {
        load();
        m_fromDate = fromdDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fillObjectProperties(Parameters properties, boolean forDb)
            throws PssInternalException
    {
        // Writes the eight fields under the column names that loadObject reads, with both dates
        // converted by DbField.toTime.
        properties.setParameter(LICENSE_SERVER_NAME, m_server);
        properties.setParameter(LICENSE_PRODUCT, m_product);
        properties.setParameter(LICENSE_INSTALLATION, m_installation);
        properties.setParameter(LICENSE_AGENT_DETAILS_ENCRYPTED,
                                m_agentDetailsEncrypted);
        properties.setParameter(LICENSE_FEATURE, m_feature);
        properties.setParameter(LICENSE_FEATURE_ENCRYPTED, m_featureEncrypted);
        properties.setParameter(LICENSE_EXPIRATION_DATE,
                                DbField.toTime(m_expirationDate));
        properties.setParameter(LICENSE_FROM_DATE, DbField.toTime(m_fromDate));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    @Override
    protected boolean isUpdatable()
    {
        // Reports license rows as updatable to the superclass.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean loadObject(HashMap<String, String> dbResult,
        UpdateVersion version)
            throws PssInternalException
    {
        // Copies each string column straight from the map, so a missing key leaves that field
        // null. The two dates are parsed through DbField.getTime. Returns true in every case.
        m_server = dbResult.get(LICENSE_SERVER_NAME);
        m_product = dbResult.get(LICENSE_PRODUCT);
        m_installation = dbResult.get(LICENSE_INSTALLATION);
        m_agentDetailsEncrypted = dbResult.get(LICENSE_AGENT_DETAILS_ENCRYPTED);
        m_feature = dbResult.get(LICENSE_FEATURE);
        m_featureEncrypted = dbResult.get(LICENSE_FEATURE_ENCRYPTED);
        m_expirationDate = new DbField(dbResult.get(LICENSE_EXPIRATION_DATE)).getTime();
        m_fromDate = new DbField(dbResult.get(LICENSE_FROM_DATE)).getTime();
        return true;
    }

    public static void cleanDeleted()
            throws PssInternalException
    {
        // Delegates to the shared cleanup, passing this class's query file.
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    private static DbLicense loadByQuery(String queryName, QuickBind bind,
        boolean isMandatory)
            throws PssInternalException
    {
        // Only the first row is used and any further match is ignored. With no row, a mandatory
        // lookup throws a DatabaseException naming the query and its bound values; otherwise it
        // returns null.
        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE,
                bind.getVariables());

        if (!query.skipToNextRow())
        {
            if (isMandatory)
                throw new DatabaseException(null,
                        "failed to locate license by query " + queryName
                                + " parameters:\n" + bind);
            else
                return null;
        }

        // The result is a fresh object in non-insert mode built from the row's id alone.
        int licenseId = query.getCurrentRowColumnValueAsInteger(LICENSE_ID);
        return new DbLicense(licenseId, false);
    }

    public boolean existsIdentical() throws PssInternalException
    {
        // Each getter runs load() before its value is bound. The lookup is non-mandatory, so no
        // match gives null rather than an exception.
        DbLicense idenicalLicense = loadByDetails(getServer(), getProduct(), getInstallation(), getAgentDetailsEncrypted(), getFeature(),
                getFeatureEncrypted(), getEexpirationDate(), getFromDate(), false);

        if (idenicalLicense == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    
    public static DbLicense loadByDetails(String server, String product,
                                          String installation,
                                          String agentDetailsEncrypted,
                                          String feature,
                                          String featureEncruypted,
                                          long expirationDate, long fromDate,boolean isMandatory)
            throws PssInternalException
    {
        // Binds the six strings in parameter order, then the two dates through addTime, for
        // GetByDetails.
        QuickBind bind = new QuickBind();
        bind.add(server);
        bind.add(product);
        bind.add(installation);
        bind.add(agentDetailsEncrypted);
        bind.add(feature);
        bind.add(featureEncruypted);
        bind.addTime(expirationDate);
        bind.addTime(fromDate);
        return loadByQuery("GetByDetails", bind, isMandatory);
    }

    /**
     * @return every license
     */
    public static LinkedList<DbLicense> loadAll()
            throws PssInternalException
    {
        // Builds each license from the full row with an empty prefix, whereas the finders keep
        // only the id. No rows give an empty list.
        LinkedList<DbLicense> licenses = new LinkedList<DbLicense>();
        I3DbQuery query = new I3DbQuery("GetAllLicenses", QUERIES_FILE);
        while (query.skipToNextRow())
        {
            licenses.add(new DbLicense(query.getCurrentRowValues(), ""));
        }
        return licenses;
    }
}
