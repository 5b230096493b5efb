/*
 * Maps one installation row to an object and back, and finds installations by server, proxy,
 * product, type or translated id. Rows come in through loadObject, which turns each key column
 * into a linked object (type, product, server, focal installation, proxy) built from that key
 * alone; writes go out through fillObjectProperties as named parameters. The static finders bind
 * search values, then either run a named query from the queries file or ask the PmdbManager, and
 * return an installation that carries just the found id. The add, update and delete overrides run
 * the base operation first and then refresh the shared caches, unless the static m_updateCache
 * flag is off.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * This class is used to define a single Installation (a product installation type on a server).
 */
public class DbInstallation extends DatabaseObjectKeyInteger
{
    // queries file
    private static final String QUERIES_FILE = "in_db_installation_new.xml";

    // columns list
    public static final String ID = "INSTALLATION_ID";
    public static final String TID = "INSTALLATION_TID";
    private static final String TYPE = "INSTALLATION_TYPE_CODE";
    private static final String PRODUCT = "INSTALLATION_PRODUCT_CODE";
    private static final String SERVER = "INSTALLATION_SERVER";
    private static final String VERSION = "INSTALLATION_VERSION";
    private static final String FOCAL = "INSTALLATION_FOCAL_ID";
    private static final String FOCAL_TID = "INSTALLATION_FOCAL_TID";
    public static final String PROXY = "INSTALLATION_PROXY_ID";
    private static final String ENABLED = "INSTALLATION_ENABLED";
    public static final String MONITORED = "INSTALLATION_MONITORED";
    private static final String CREATE_TIME = "INSTALLATION_CREATE_TIME";
    private static final String UPDATE_TIME = "INSTALLATION_UPDATE_TIME";

    /**
     * Global switch shared by every instance: when false, add, update, delete and
     * addIncludingTimes still write but skip the cache refresh in updateCache. Because it is
     * volatile, a change made by one thread is seen by other threads on their next check.
     */
    public static volatile boolean m_updateCache = true;

    // members
    private int m_translatedId;
    /**
     * Translated id of the focal installation. It is written to FOCAL_TID only when m_focal is
     * set, and setFocal(null) leaves it unchanged.
     */
    private int m_focalTranslatedId;
    private DbInstallationType m_type;
    private DbProduct m_product;
    private DbServer m_server;
    private String m_version;
    /**
     * Focal installation; null means this installation is its own focal, which
     * fillObjectProperties writes out as its own id and translated id.
     */
    private DbInstallation m_focal;
    private DbProxy m_proxy;
    private boolean m_enabled;
    private long m_createTime;
    private long m_updateTime;
    private boolean m_monitored;

    /**
     * Constructor for using when the DbInstallation object is built from a row in the installations layer - without explicit
     * line querying
     * 
     * @param row
     *            values of a row in the installations layer (list key/value)
     * @param prefix
     *            prefix passed to the base object and to the server object
     * @throws PssInternalException
     */
    public DbInstallation(final HashMap<String, String> row, final String prefix) throws PssInternalException
    {
        // Only the base fields and the server are built from the row, both using the same prefix;
        // the remaining members stay at their defaults here.
        super(row, prefix);
        this.m_server = new DbServer(row, prefix);
    }

    public DbInstallation() throws PssInternalException
    {
    }

    public DbInstallation(final int id, final boolean addMode)
    {
        super(id, addMode);
    }

    public DbInstallation(final int id, final boolean addMode, final boolean includeDeleted)
    {
        super(id, addMode, includeDeleted);
    }

    protected String getQueriesFile()
    {
        return QUERIES_FILE;
    }

    protected String getIdField()
    {
        return ID;
    }

    protected boolean isUpdatable()
    {
        return true;
    }

    /**
     * Set database parameters for add/update functions
     * 
     * @param properties
     * @param isForDb
     * @throws PssInternalException
     */
    protected void fillObjectProperties(final Parameters properties, final boolean isForDb) throws PssInternalException
    {
        // Type, product, server and proxy are dereferenced below, so all four must be set, by
        // loadObject or by the setters, before a write.
        properties.setParameter(DbInstallation.TID, this.m_translatedId);
        properties.setParameter(DbInstallation.ENABLED, DbField.toIndication(this.m_enabled));
        properties.setParameter(DbInstallation.TYPE, this.m_type.getCode());
        properties.setParameter(DbInstallation.PRODUCT, this.m_product.getCode());
        properties.setParameter(DbInstallation.SERVER, this.m_server.getId());
        properties.setParameter(DbInstallation.VERSION, this.m_version);
        // With no focal, the row points at itself: for id 7 and translated id 3, FOCAL becomes 7
        // and FOCAL_TID becomes 3.
        if (this.m_focal == null)
        {
            properties.setParameter(DbInstallation.FOCAL, getId());
            properties.setParameter(DbInstallation.FOCAL_TID, this.m_translatedId);
        }
        else
        {
            properties.setParameter(DbInstallation.FOCAL, this.m_focal.getId());
            properties.setParameter(DbInstallation.FOCAL_TID, this.m_focalTranslatedId);
        }

        properties.setParameter(DbInstallation.PROXY, this.m_proxy.getId());
        properties.setParameter(DbInstallation.MONITORED, DbField.toIndication(this.m_monitored));
        properties.setParameter(DbInstallation.CREATE_TIME, DbField.toTime(Long.valueOf(this.m_createTime)));
        properties.setParameter(DbInstallation.UPDATE_TIME, DbField.toTime(Long.valueOf(this.m_updateTime)));
    }

    /**
     * Load current object from database values
     * 
     * @param dbResult
     * @param fromVersion
     * @throws PssInternalException
     */
    protected boolean loadObject(final HashMap<String, String> dbResult, final UpdateVersion fromVersion) throws PssInternalException
    {
        // Each key column is turned into a linked object built from that key alone, in non-add
        // mode. Integer.parseInt throws NumberFormatException if a numeric column is null or not a
        // number, which stops the load part way through.
        RegisteredProducts products = RegisteredProducts.getInstance();

        String value = dbResult.get(DbInstallation.TID);
        this.m_translatedId = Integer.parseInt(value);

        value = dbResult.get(DbInstallation.TYPE);
        this.m_type = new DbInstallationType(products.produceInstallationDynamic(value), false);

        value = dbResult.get(DbInstallation.PRODUCT);
        this.m_product = new DbProduct(products.produceProduct(value), false);

        value = dbResult.get(DbInstallation.SERVER);
        this.m_server = new DbServer(Integer.parseInt(value), false);

        value = dbResult.get(DbInstallation.FOCAL);
        // A focal object is always created here, so after a load m_focal is never null and
        // fillObjectProperties takes its else branch. A row whose focal is itself yields a second
        // object with the same id.
        this.m_focal = new DbInstallation(Integer.parseInt(value), false);

        value = dbResult.get(DbInstallation.FOCAL_TID);
        this.m_focalTranslatedId = Integer.parseInt(value);

        value = dbResult.get(DbInstallation.PROXY);
        this.m_proxy = new DbProxy(Integer.parseInt(value), false);

        value = dbResult.get(DbInstallation.ENABLED);
        this.m_enabled = new DbField(value).getIndication();

        this.m_version = dbResult.get(DbInstallation.VERSION);

        value = dbResult.get(DbInstallation.MONITORED);
        this.m_monitored = new DbField(value).getIndication();

        value = dbResult.get(DbInstallation.CREATE_TIME);
        this.m_createTime = new DbField(value).getTime();

        value = dbResult.get(DbInstallation.UPDATE_TIME);
        this.m_updateTime = new DbField(value).getTime();

        // Always reports success; failures surface only as exceptions.
        return true;
    }

    public void setTranslatedId(final int translatedId) throws PssInternalException
    {
        this.load();
        // load() runs first, so the value assigned here is the last one written to the field;
        // every setter below follows the same order.
        this.m_translatedId = translatedId;
    }

    public int getTranslatedId() throws PssInternalException
    {
        this.load();
        return this.m_translatedId;
    }

    public int getFocalTranslatedId() throws PssInternalException
    {
        this.load();
        return this.m_focalTranslatedId;
    }

    public void setProxy(final DbProxy dbProxy) throws PssInternalException
    {
        this.load();
        this.m_proxy = dbProxy;
    }

    public DbProxy getProxy() throws PssInternalException
    {
        this.load();
        return this.m_proxy;
    }

    public void setEnabled(final boolean enabled) throws PssInternalException
    {
        this.load();
        this.m_enabled = enabled;
    }

    public boolean getEnabled() throws PssInternalException
    {
        this.load();
        return this.m_enabled;
    }

    public void setMonitored(final boolean enabled) throws PssInternalException
    {
        this.load();
        this.m_monitored = enabled;
    }

    public boolean getMonitored() throws PssInternalException
    {
        this.load();
        return this.m_monitored;
    }

    public void setType(final DbInstallationType type) throws PssInternalException
    {
        this.load();
        this.m_type = type;
    }

    public DbInstallationType getType() throws PssInternalException
    {
        this.load();
        return this.m_type;
    }

    public void setProduct(final DbProduct product) throws PssInternalException
    {
        this.load();
        this.m_product = product;
    }

    public DbProduct getProduct() throws PssInternalException
    {
        this.load();
        return this.m_product;
    }

    public void setServer(final DbServer server) throws PssInternalException
    {
        this.load();
        this.m_server = server;
    }

    public DbServer getServer() throws PssInternalException
    {
        this.load();
        return this.m_server;
    }

    public void setVersion(final String version) throws PssInternalException
    {
        this.load();
        this.m_version = version;
    }

    public String getVersion() throws PssInternalException
    {
        this.load();
        return this.m_version;
    }

    public void setFocal(final DbInstallation focal) throws PssInternalException
    {
        this.load();
        this.m_focal = focal;
        if (focal == null)
        {
            return;
        }
        // Reading the focal's translated id makes the focal load itself. With a null focal, the
        // earlier translated id is kept, but fillObjectProperties ignores it.
        this.m_focalTranslatedId = focal.getTranslatedId();
    }

    public DbInstallation getFocal() throws PssInternalException
    {
        this.load();
        return this.m_focal;
    }

    public DbInstanceInstallations getInstallationInstances(final boolean includeUnmonitored) throws PssInternalException
    {
        // Passes this object and the flag straight to DbInstanceInstallations.loadByInstallation
        // without loading this one first.
        return DbInstanceInstallations.loadByInstallation(this, includeUnmonitored);
    }

    public static DbInstallation loadById(final int id, final boolean mandatory) throws PssInternalException
    {
        // Built in non-add mode and then read from the database; loadObjectFromDb handles a
        // missing row according to mandatory, and its result is cast back to this type.
        DbInstallation installation = new DbInstallation(id, false);
        return (DbInstallation) installation.loadObjectFromDb(mandatory);
    }

    protected boolean isBindVariables()
    {
        return true;
    }

    /**
     * Runs the named query with the bound variables and uses only the first row; any later rows
     * are ignored. With no row it throws DatabaseException when mandatory, with the bind values in
     * the message, and otherwise returns null.
     */
    private static DbInstallation loadByQuery(String queryName, QuickBind bind, boolean mandatory) throws PssInternalException
    {
        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
        if (query.skipToNextRow() == false)
        {
            if (mandatory)
                throw new DatabaseException(null, "failed to locate installation by query " + queryName + " parameters:\n" + bind);
            return null;
        }

        Integer id = query.getCurrentRowColumnValueAsInteger(ID);
        // The result carries just the id read from the ID column, in non-add mode; no other column
        // of the row is used here.
        return new DbInstallation(id, false);
    }

    private static DbInstallation loadByQuery(String queryName, QuickBind bind, ProductCode product, InstallationCode type, boolean mandatory) throws PssInternalException
    {
        PmdbManager pmdbManager = PmdbManager.getInstance();
        // When the manager is not ready, the lookup goes to it by product and type codes only, so
        // any server or proxy in the bind plays no part on that path. When it is ready, the named
        // query runs instead.
        if (!pmdbManager.isReady())
        {
            DbInstallation dbInstallation = pmdbManager.getInstallation(product.getCode(), type.getCode());
            if (mandatory && dbInstallation == null)
                throw new DatabaseException(null, "failed to locate installation in PmdbManager product(" + product + ") type(" + type + ")");
            return dbInstallation;
        }
        else
            return loadByQuery(queryName, bind, mandatory);
    }

    public static DbInstallation loadByServerProductAndType(DbServer server, ProductCode productCode, InstallationCode installationCode, boolean includeUnmonitored, boolean mandatory)
            throws PssInternalException
    {
        // Values are added in the order server, installation code, product code, flag. The flag is
        // bound inverted, so includeUnmonitored true binds false.
        QuickBind bind = new QuickBind();
        bind.add(server);
        bind.add(installationCode);
        bind.add(productCode);
        bind.add(!includeUnmonitored);

        return loadByQuery("GetInstallationIdByServerProductAndType", bind, productCode, installationCode, mandatory);
    }

    public static DbInstallation loadByProductAndType(DbProxy dbProxy, ProductCode productCode, InstallationCode installationCode, boolean includeUnmonitored, boolean mandatory)
            throws PssInternalException
    {
        // The order here is installation code, product code, proxy, flag, unlike the server
        // variant, where the server comes first.
        QuickBind bind = new QuickBind();
        bind.add(installationCode);
        bind.add(productCode);
        bind.add(dbProxy);
        bind.add(!includeUnmonitored);

        return loadByQuery("GetInstallationIdByProxyProductAndType", bind, productCode, installationCode, mandatory);
    }

    public static DbInstallation loadByProductAndTypeUnique(ProductCode productCode, InstallationCode installationCode, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        // No server or proxy is bound, so the query is keyed on type and product alone.
        QuickBind bind = new QuickBind();
        bind.add(installationCode);
        bind.add(productCode);
        bind.add(!includeUnmonitored);

        return loadByQuery("GetInstallationIdByProductAndType", bind, productCode, installationCode, mandatory);
    }

    public static DbInstallation loadByServerProductAndType(DbServer server, DbProduct product, DbInstallationType type, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        // The overloads taking DbProduct and DbInstallationType convert them to codes and delegate
        // to the code-based finder of the same scope.
        return loadByServerProductAndType(server, product.getProductCode(), type.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByProductAndType(DbProxy dbProxy, DbProduct product, DbInstallationType type, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        return loadByProductAndType(dbProxy, product.getProductCode(), type.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByProductAndTypeUnique(DbProduct product, DbInstallationType type, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        return loadByProductAndTypeUnique(product.getProductCode(), type.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByComponentInstallationType(DbProxy dbProxy, ComponentInstallationType componentInstallationType, boolean includeUnmonitored, boolean mandatory)
            throws PssInternalException
    {
        // ComponentInstallationType supplies both codes, and the proxy variant delegates to
        // loadByProductAndType.
        return loadByProductAndType(dbProxy, componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByComponentInstallationTypeUnique(ComponentInstallationType componentInstallationType, boolean includeUnmonitored, boolean mandatory)
            throws PssInternalException
    {
        return loadByProductAndTypeUnique(componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByServerAndComponentInstallationType(DbServer server, ComponentInstallationType componentInstallationType, boolean includeUnmonitored, boolean mandatory)
            throws PssInternalException
    {
        return loadByServerProductAndType(server, componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode(), includeUnmonitored, mandatory);
    }

    public static DbInstallation loadByComponentInstallation(ComponentInstallation componentInstallation, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        // The server and both codes all come from the component installation.
        return loadByServerProductAndType(componentInstallation.getServer(), componentInstallation.getComponentInstallationType().getProductCode(), componentInstallation
                .getComponentInstallationType().getInstallationCode(), includeUnmonitored, mandatory);
    }

    public String getNiceDescription() throws PssInternalException
    {
        // Calls several getters, each of which loads first. For example, id 5 on server host1 with
        // version 2.1 gives "installation id(5) product(P) code(T) server(host1) version(2.1)".
        return "installation id(" + getId() + ") product(" + getProduct().getCode() + ") code(" + getType().getCode() + ") server(" + getServer().getName() + ") version(" + getVersion() + ")";
    }

    public static I3DbQuery getDeletedInstallation(DbProxy dbProxy, String product, String installationCode, boolean mandatory) throws PssInternalException
    {
        // Returns the query itself, already moved to its first row, rather than an installation,
        // so the caller reads the row's columns. It returns null only when no row matches and
        // mandatory is false.
        Parameters queryParameters = new Parameters();

        queryParameters.setParameter(PRODUCT, product);
        queryParameters.setParameter(TYPE, installationCode);
        queryParameters.setParameter("PROXY_ID", dbProxy.getId());
        queryParameters.setParameter("", installationCode);

        I3DbQuery query = new I3DbQuery("GetDeletedInstallationByProductAndInstallation", QUERIES_FILE, queryParameters);

        if (query.skipToNextRow() == false)
        {
            if (mandatory)
                throw new DatabaseException(null, "failed locating deleted installation " + product + "-" + installationCode);
            else
                return null;
        }

        return query;
    }

    public static DbInstallation loadProxyAndTranslatedId(final DbProxy proxy, final int translatedId, final boolean mandatory) throws PssInternalException
    {
        // Binds the proxy id, then the translated id, and reuses the query-only lookup, so the
        // PmdbManager is never consulted here.
        QuickBind bind = new QuickBind();
        bind.add(proxy.getId());
        bind.add(translatedId);

        return loadByQuery("GetInstallationByProxyAndTranslation", bind, mandatory);
    }

    public static void cleanDeleted() throws PssInternalException
    {
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    public long getUpdateTime() throws PssInternalException
    {
        load();
        return m_updateTime;
    }

    public void addIncludingTimes() throws PssInternalException
    {
        // Adds through the named AddNewIncludingTimes statement instead of the default one, then
        // refreshes caches as add does.
        super.add("AddNewIncludingTimes");
        updateCache();
    }

    public void deleteNoUpdateCache() throws PssInternalException {
    	// Deletes without calling updateCache, whatever m_updateCache holds.
    	super.delete();
	}
    
    public synchronized void update() throws PssInternalException
    {
        // The base write completes before the refresh, so a write that throws sends no refresh.
        super.update();
        updateCache();
    }

    public void add() throws PssInternalException
    {
        super.add();
        updateCache();
    }

    public void delete() throws PssInternalException
    {
        super.delete();
        updateCache();
    }

    private void updateCache() throws PssInternalException
    {
        if (!m_updateCache)
            return;

        // Each refresh is requested on a new CacheUpdate, in the order communication, tree,
        // agents, update.
        CacheUpdate update = new CacheUpdate();
        update.refreshCommunication();
        update.refreshTree();
        update.refreshAgents();
        update.refreshUpdate();
    }
}
