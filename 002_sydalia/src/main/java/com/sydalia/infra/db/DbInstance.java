/*
 * Persists one database instance record: it maps the row's columns to fields, writes them back
 * through named queries, and finds instances by proxy, server, technology, name, translated id or
 * plain name. Data comes in through loadObject, which turns a column-keyed string map into fields
 * and reference objects. It goes out through fillObjectProperties, which writes those fields back
 * under the same column keys. Every accessor calls the inherited load() before touching a field.
 * The static finders share loadByQuery, which returns an id-only DbInstance whose fields are read
 * later through those accessors.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class DbInstance extends DatabaseObjectKeyInteger{

    /**
     * Builds the server reference from the same row map and id modifier that the superclass
     * receives, so one joined result row yields both objects.
     */
    public DbInstance(HashMap<String, String> queryResults, String idModifier) throws PssInternalException {
        super(queryResults, idModifier);
        m_server = new DbServer(queryResults, idModifier);
    }
	protected String getQueriesFile()
	{
	    return QUERIES_FILE;
	}
    
    public DbInstance() throws PssInternalException {
    	super();
    }
    
    public DbInstance(int id, boolean newObject) {
        super(id, newObject);
    }

    public DbInstance(int id, boolean newObject, boolean loadDeletedObject) {
        super(id, newObject, loadDeletedObject);
    }
    
    protected String getIdField(){
    	return ID;
    }
    
    /**
     * Each field is written under the same key that loadObject reads. m_proxy, m_technology and
     * m_server are dereferenced without a null check, so all three must be set before saving.
     * Nullable text and cluster values go through DbField.wrapNullable with the binded flag, and
     * booleans go through DbField.toIndication rather than being stored as Java booleans.
     */
    protected void fillObjectProperties(Parameters queryParameters, boolean binded)
    throws PssInternalException
    {
        queryParameters.setParameter(TID, m_translatedId);
        queryParameters.setParameter(PROXY, m_proxy.getId());
        queryParameters.setParameter(NAME, m_name);
        queryParameters.setParameter(TECHNOLOGY_CODE, m_technology.getCode());
        queryParameters.setParameter(SERVER_ID, m_server.getId());
        queryParameters.setParameter(VENDOR, DbField.wrapNullable(m_vendor, binded));
        queryParameters.setParameter(ENABLED, DbField.toIndication(m_enabled));
        queryParameters.setParameter(MONITORED, DbField.toIndication(m_monitored));
        queryParameters.setParameter(CLUSTER, DbField.wrapNullable(m_cluster, binded));
        queryParameters.setParameter(CLUSTER_DATA, DbField.wrapNullable(m_clusterData, binded));
        queryParameters.setParameter(APPLICATION, DbField.wrapNullable(m_applicationCode, binded));
        queryParameters.setParameter(DELETED, DbField.toIndication(m_deleted));
        queryParameters.setParameter(CRITICALITY, m_criticalityCode);
        
        // Free texts are set as they are; a new object still carries the "" defaults from the
        // field declarations.
        queryParameters.setParameter(FREE_TEXT1, m_freeText1);
        queryParameters.setParameter(FREE_TEXT2, m_freeText2);
        queryParameters.setParameter(FREE_TEXT3, m_freeText3);
        queryParameters.setParameter(FREE_TEXT4, m_freeText4);
    }

    protected boolean isUpdatable(){
    	return true;
    }

    /**
     * TID, PROXY and SERVER_ID go through Integer.parseInt, so a missing or non-numeric value
     * there throws NumberFormatException. Proxy, server and cluster become references built with
     * (id, false), not fully read objects. The method returns true on every path that does not
     * throw.
     */
    protected boolean loadObject(HashMap<String, String> results, UpdateVersion version) throws PssInternalException{
        String s = null;
        
        //translated id
        s = results.get(TID);
        m_translatedId = Integer.parseInt(s);

        //proxy
        s = results.get(PROXY);
        int id = Integer.parseInt(s);
        m_proxy = new DbProxy(id, false);

        //name
        s = results.get(NAME);
        m_name = s;

        //technology
        s = results.get(TECHNOLOGY_CODE);
        // The technology object comes from the RegisteredProducts registry by its stored code, not
        // from the row alone.
        m_technology = RegisteredProducts.getInstance().produceTechnologyDynamic(s);
        
        //server
        s = results.get(SERVER_ID);
        m_server = new DbServer(Integer.parseInt(s), false);

        //vendor
        s = results.get(VENDOR);
        // Unlike cluster data and application, vendor is copied without a DbField.isDbNull check,
        // so the raw stored string is kept.
        m_vendor = s;

        //enabled
        s = results.get(ENABLED);
        m_enabled = (new DbField(s)).getIndication();

        //cluster
        s = results.get(CLUSTER);
        // A DB-null cluster leaves m_cluster null, and fillObjectProperties then passes that null
        // to wrapNullable when saving.
        if ((new DbField(s)).isDbNull()){
        	m_cluster = null;
        }
        else{
        	m_cluster = new DbCluster(Integer.parseInt(s), false);
        }
        
        //cluster data
        s = results.get(CLUSTER_DATA);
        if ((new DbField(s)).isDbNull()){
        	m_clusterData = null;
        }
        else{
        	m_clusterData = s;
        }
        
        //application
        s = results.get(APPLICATION);
        if ((new DbField(s)).isDbNull()){
        	m_applicationCode = null;
        }
        else{
        	m_applicationCode = s;
        }

        //deleted
        s = results.get(DELETED);
        m_deleted = (new DbField(s)).getIndication();
        
        //monitored
        s = results.get(MONITORED);
        m_monitored = (new DbField(s)).getIndication();
        
        //criticality
        s = results.get(CRITICALITY);
        // Criticality is read as an integer through DbField, replacing the
        // Criticality.CRITICALITY_DEFAULT the field starts with.
        m_criticalityCode = (new DbField(s)).getInteger();
        
        //free text
        m_freeText1 = results.get(FREE_TEXT1);
        m_freeText2 = results.get(FREE_TEXT2);
        m_freeText3 = results.get(FREE_TEXT3);
        m_freeText4 = results.get(FREE_TEXT4);
        
        return true;
    }
    
	/**
	 * Every accessor below calls load() first, so a field is read or assigned only after that call
	 * has run for this object.
	 */
	public void setProxy(DbProxy dbProxy) throws PssInternalException {
		load();
		m_proxy = dbProxy;
	}

	public DbProxy getProxy() throws PssInternalException  {
		load();
		return m_proxy;
	}

	public void setTranslatedId(int translatedId) throws PssInternalException  {
		load();
		m_translatedId = translatedId;
	}

	public int getTranslatedId() throws PssInternalException  {
		load();
		return m_translatedId;
	}
	
	public void setEnabled(boolean enabled)  throws PssInternalException {
		load();
		m_enabled = enabled;
	}

	public boolean getEnabled()  throws PssInternalException {
		load();
		return m_enabled;
	}

	public void setMonitored(boolean enabled)  throws PssInternalException {
		load();
		m_monitored = enabled;
	}

	public boolean getMonitored()  throws PssInternalException {
		load();
		return m_monitored;
	}
	
	public void setName(String name) throws PssInternalException  {
		load();
		m_name = name;
	}

	public String getName() throws PssInternalException  {
		load();
		return m_name;
	}

	public void setClusterData(String clusterData) throws PssInternalException  {
		load();
		m_clusterData = clusterData;
	}

	public String getClusterData() throws PssInternalException  {
		load();
		return m_clusterData;
	}

	public void setCluster(DbCluster cluster)  throws PssInternalException {
		load();
		m_cluster = cluster;
	}

	public DbCluster getCluster() throws PssInternalException  {
		load();
		return m_cluster;
	}

	public void setVendor(String vendor) throws PssInternalException  {
		load();
		m_vendor = vendor;
	}

	public String getVendor() throws PssInternalException  {
		load();
		return m_vendor;
	}

	public void setServer(DbServer server) throws PssInternalException  {
		load();
		m_server = server;
	}

	public DbServer getServer() throws PssInternalException  {
		load();
		return m_server;
	}

	public void setTechnologyCode(TechnologyCode technology) throws PssInternalException  {
		load();
		m_technology = technology;
	}

	public TechnologyCode getTechnologyCode() throws PssInternalException  {
		load();
		return m_technology;
	}

	public void setApplicationCode(String code)  throws PssInternalException {
		load();
		m_applicationCode = code;
	}

	/**
	 * The getter's name differs from its setter's, but both use the same application code field.
	 */
	public String getApplication()  throws PssInternalException {
		load();
		return m_applicationCode;
	}

	public void setCriticality(int criticality)  throws PssInternalException {
		load();
		m_criticalityCode = criticality;
	}

	public int getCriticality()  throws PssInternalException {
		load();
		return m_criticalityCode;
	}
	
	public void setFreeText1(String freeText)  throws PssInternalException {
		load();
		m_freeText1 = freeText;
	}

	public String getFreeText1()  throws PssInternalException {
		load();
		return m_freeText1;
	}

	public void setFreeText2(String freeText)  throws PssInternalException {
		load();
		m_freeText2 = freeText;
	}

	public String getFreeText2()  throws PssInternalException {
		load();
		return m_freeText2;
	}

	public void setFreeText3(String freeText)  throws PssInternalException {
		load();
		m_freeText3 = freeText;
	}

	public String getFreeText3()  throws PssInternalException {
		load();
		return m_freeText3;
	}

	public void setFreeText4(String freeText)  throws PssInternalException {
		load();
		m_freeText4 = freeText;
	}

	public String getFreeText4()  throws PssInternalException {
		load();
		return m_freeText4;
	}
	
	/**
	 * Each of these related-object lookups runs a fresh query against this instance on every call;
	 * nothing is cached here.
	 */
	public DbInstanceInstallations getInstanceInstallations(boolean includeUnmonitored) throws PssInternalException{
	    return DbInstanceInstallations.loadByInstance(this, includeUnmonitored);
	}
	
    public DbDowntimeRules getDowntimeRules() throws PssInternalException{
        return DbDowntimeRules.loadByInstance(this);
    }

	/**
     * @return the DbInstanceDependencies objects in which this instance is the major
     * @throws PssInternalException
     */
    public DbInstanceDependencies getDependentMinorInstances() throws PssInternalException{
        return DbInstanceDependencies.loadByMajorInstance(this);
    }
    
    /**
     * @return the DbInstanceDependencies objects in which this instance is the minor
     * @throws PssInternalException
     */
    public DbInstanceDependencies getDependentMajorInstances() throws PssInternalException{
        return DbInstanceDependencies.loadByMinorInstance(this);
    }
    
    public DbInstanceAppTiers getAppTiers() throws PssInternalException{
        return DbInstanceAppTiers.loadByInstance(this);
    }
    
    public boolean getIsDeleted() throws PssInternalException{
        load();
        return m_deleted;
    }
	
    /**
     * The query runs from QUERIES_FILE with the bound variables, and only its first row is used.
     * With no row, mandatory=true throws InfraException and mandatory=false returns null. With
     * verifyUnique, more than one affected row throws DatabaseException. For example, two rows
     * with one name gives an error from loadByNameUnique but the first row's instance from a
     * non-unique finder. The result holds only the id column, with its fields left to load().
     */
    private static DbInstance loadByQuery(String queryName, QuickBind bind, boolean verifyUnique, boolean mandatory) throws PssInternalException{
        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
        if (!query.skipToNextRow()){
            if (mandatory){
                InfraException ie = new InfraException(null, "instance not found\n" + bind);
                throw ie;
            }
            return null;
        }
        if (verifyUnique && query.getAffectedRows() > 1){
            throw new DatabaseException(null, "instance is not unique\n" + bind);
        }

        int id = query.getCurrentRowColumnValueAsInteger(ID);
        DbInstance dbInstance = new DbInstance(id, false);
        return dbInstance;
    }

    protected boolean isBindVariables() {
        return true;
    }
    
    /**
     * The flag is bound negated: includeUnmonitored=false binds true. Values are added in a fixed
     * order (name, technology, server, flag), and that order changes from finder to finder, so
     * keep each one as it is when editing.
     */
    public static DbInstance loadByServerTechnologyAndName(DbServer server, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(server);
        bind.add(!includeUnmonitored);
        return loadByQuery("GetInstanceByServerTechnologyAndName", bind, false, mandatory);
    }
    
    /**
     * The private overload takes (mandatory, includeUnmonitored, verifyIdUnique), an order that
     * differs from the public wrappers, so check the positions when calling it.
     */
    private static DbInstance loadByTechnologyAndNameGlobal(TechnologyCode technologyCode, String name, boolean mandatory, boolean includeUnmonitored, boolean verifyIdUnique) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(!includeUnmonitored);
        return loadByQuery("GetInstanceByTechnologyAndNameGlobal", bind, verifyIdUnique, mandatory);
    }

    /**
     * This delegates with verifyIdUnique=false, so several matches yield the first row; the Unique
     * variant below passes true and throws on duplicates.
     */
    public static DbInstance loadByProxyTechnologyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByProxyTechnologyAndName(dbProxy, technologyCode, name, includeUnmonitored, false, mandatory);
    }

    public static DbInstance loadByProxyTechnologyAndNameUnique(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByProxyTechnologyAndName(dbProxy, technologyCode, name, includeUnmonitored, true, mandatory);
    }
    
    /**
     * In this finder the negated monitored flag is bound before the proxy, while
     * loadByProxyAndName binds the proxy first.
     */
    public static DbInstance loadByProxyTechnologyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean verifyIdUnique, boolean mandatory) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(!includeUnmonitored);
        bind.add(dbProxy);
        
        return loadByQuery("GetInstanceByProxyTechnologyAndName", bind, verifyIdUnique, mandatory);
    }
    
    /**
     * This private overload takes (mandatory, verifyIdUnique, includeUnmonitored). The public
     * wrappers reorder their arguments into these positions.
     */
    private static DbInstance loadByProxyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean mandatory, boolean verifyIdUnique, boolean includeUnmonitored) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(dbProxy);
        bind.add(!includeUnmonitored);
        return loadByQuery("GetInstanceByProxyAndName", bind, verifyIdUnique, mandatory);
    }

    public static DbInstance loadByProxyAndName(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByProxyAndName(dbProxy, technologyCode, name, mandatory, false, includeUnmonitored);
    }

    public static DbInstance loadByProxyAndNameUnique(DbProxy dbProxy, TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByProxyAndName(dbProxy, technologyCode, name, mandatory, true, includeUnmonitored);
    }
    
    public static DbInstance loadByTechnologyAndNameGlobal(TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByTechnologyAndNameGlobal(technologyCode, name, mandatory, includeUnmonitored, false);
    }

    public static DbInstance loadByTechnologyAndNameGlobalUnique(TechnologyCode technologyCode, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        return loadByTechnologyAndNameGlobal(technologyCode, name, mandatory, includeUnmonitored, true); 
    }
    /**
     * This differs from the query finders: it reads the row for this id through the inherited
     * loadObjectFromDb and casts the result. What it returns when no row is found depends on that
     * inherited call and on mandatory.
     */
    public static DbInstance loadById(int id, boolean mandatory) throws PssInternalException
    {
        DbInstance instance = new DbInstance(id, false);
        return (DbInstance)instance.loadObjectFromDb(mandatory);
    }
    
    /**
     * Fills the same parameters a normal save would, in bound mode, and adds the key as ID. It
     * then runs UpdateByUniqueId, whose name says deleted rows are covered too. Zero affected rows
     * throws DatabaseException with the parameters attached for logging.
     */
    public void updateByIdIncludingDeleted() throws PssInternalException{
        Parameters params = new Parameters();
        fillObjectProperties(params, true);
        params.setParameter(ID, getKey().toString());
        I3DbQuery query = new I3DbQuery("UpdateByUniqueId", getQueriesFile(), params);
        if (query.countAffectedRows() == 0){
            DatabaseException dbex = new DatabaseException(null, "failed updating object. id (" + getKey() + ") not found in INFRA DB");
            dbex.addLogAdditionalParameter(params);
            throw dbex;
        }
    }
    
    /**
     * The proxy id goes under the literal key "PROXY_ID", not one of the class constants. Returns
     * false when no row changed, so callers decide what a miss means.
     */
    public static boolean updateByProxyAndNameIncludingDeleted(DbProxy dbProxy, String name) throws PssInternalException{
        Parameters params = new Parameters();
        params.setParameter(NAME, name);
        params.setParameter("PROXY_ID", dbProxy.getId());
        I3DbQuery query = new I3DbQuery("UpdateByProxyAndUniqueName", QUERIES_FILE, params);
        if (query.countAffectedRows() == 0){
            return false;
        }
        return true;
    }

    /**
     * Picks between the only-deleted and including-deleted query variants by boOnlyDeleted, both
     * bound with name, technology, server name and proxy. It returns the TID column of the first
     * row, or null when none match.
     */
    public static Integer getTranslation(DbProxy dbProxy, String name, String serverName, TechnologyCode technologyCode, boolean boOnlyDeleted) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(serverName);
        bind.add(dbProxy);
        String queryname;
        if (boOnlyDeleted){
            queryname = "GetInstanceTranslationByProxyServerTechnologyAndNameOnlyDeleted";
        }
        else{
            queryname = "GetInstanceTranslationByProxyServerTechnologyAndNameIncludingDeleted";
        }
        I3DbQuery query = new I3DbQuery(queryname, QUERIES_FILE, bind.getVariables());
        if (!query.skipToNextRow()){
            return null;
        }
        return query.getCurrentRowColumnValueAsInteger(TID);
    }

    /**
     * Unlike getTranslation, no server name is bound, so a deleted match on any server of the
     * proxy counts. The first row's TID is returned, or null when there is none.
     */
    public static Integer getDeletedTranslationAllServers(DbProxy dbProxy, String name, TechnologyCode technologyCode) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(technologyCode);
        bind.add(dbProxy);
        I3DbQuery query = new I3DbQuery("GetDeletedInstanceByProxyTechnologyAndName", QUERIES_FILE, bind.getVariables());
        if (!query.skipToNextRow()){
            return null;
        }
        return query.getCurrentRowColumnValueAsInteger(TID);
    }
    
    /**
     * Reverse lookup from a translated id to the main ID of a deleted instance under this proxy,
     * or null when there is none.
     */
    public static Integer getDeletedMainId(DbProxy dbProxy, int translation) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(translation);
        bind.add(dbProxy);
        I3DbQuery query = new I3DbQuery("GetDeletedInstanceMainIdByTranslation", QUERIES_FILE, bind.getVariables());
        if (!query.skipToNextRow()){
            return null;
        }
        return query.getCurrentRowColumnValueAsInteger(ID);
    }
    
    /**
     * True as soon as one row exists for the id, whether or not the row is marked deleted.
     */
    public static boolean existsIncludingDeleted(int id) throws PssInternalException{
        Parameters params = new Parameters();
        params.setParameter(ID, id);
        I3DbQuery query = new I3DbQuery("GetByIdIncludingDeleted", QUERIES_FILE, params);
        if (!query.skipToNextRow()){
            return false;
        }
        return true;
    }

    /**
     * Uniqueness is always checked here, so a name shared by two instances throws
     * DatabaseException instead of picking one.
     */
    public static DbInstance loadByNameUnique(String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(name);
        bind.add(!includeUnmonitored);
        return loadByQuery("GetInstanceByName", bind, true, mandatory);
    }
    
    /**
     * This binds proxy.getId() instead of the proxy object the other finders bind, so the proxy
     * must not be null.
     */
    public static DbInstance loadByProxyAndTranslatedId(DbProxy proxy, int tid, boolean mandatory) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(tid);
        bind.add(proxy.getId());
        return loadByQuery("GetInstanceByProxyAndTranslation", bind, false, mandatory);
    }

    /**
     * Hands this class's queries file to the shared DatabaseObject.cleanDeleted routine.
     */
    public static void cleanDeleted() throws PssInternalException{
        DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

    /**
     * Produces "name(serverName)". An instance "orcl" on server "host1" gives "orcl(host1)". Both
     * parts go through accessors that call load().
     */
    public String getNiceString() throws PssInternalException {
        StringBuffer sb = new StringBuffer();
        sb.append(getName());
        sb.append("(");
        sb.append(getServer().getName());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds one line for logs, for example "instance id(5) translated id(12) server(host1)
     * technology(...) name(orcl) monitored(true)". The technology part comes from TechnologyCode's
     * string form.
     */
    public String getNiceDescription() throws PssInternalException {
        StringBuffer sb = new StringBuffer();
        sb.append("instance id(");
        sb.append(getId());
        sb.append(") translated id(");
        sb.append(getTranslatedId());
        sb.append(") server(");
        sb.append(getServer().getName());
        sb.append(") technology(");
        sb.append(getTechnologyCode());
        sb.append(") name(");
        sb.append(getName());
        sb.append(") monitored(");
        sb.append(getMonitored());
        sb.append(")");
        return sb.toString();        
    }
    
    /**
     * The message carries technology, name and server name as parameters for the UI text to fill
     * in.
     */
    public UiMessage getDescription() throws PssInternalException{
        UiMessage res = new UiMessage(11243, "instance description");
        res.setParameter("technology", getTechnologyCode());
        res.setParameter("name", getName());
        res.setParameter("server", getServer().getName());
        return res;
    }
    
    /**
     * A missing row throws DatabaseException rather than returning a sentinel. CREATE_TIME is
     * turned into a long through DbField.getTime.
     */
    public static long getCreateTime(int id) throws PssInternalException{
        Parameters params = new Parameters();
        params.setParameter(ID, id);
        I3DbQuery query = new I3DbQuery("GetCreateTime", QUERIES_FILE, params); 
        if (!query.skipToNextRow()){
            throw new DatabaseException(null, "instance not found\n" + params);
        }
        String value = query.getCurrentRowColumnValue("CREATE_TIME");
        return (new DbField(value)).getTime();
    }
    
    /**
     * Binds proxy, translatedId and notId, in that order, to the RealDelete query.
     * I3DbQuery.runAndCheck runs it and applies its own result check.
     */
    public static void realDelete(DbProxy proxy, int translatedId, int notId) throws PssInternalException{
        QuickBind bind = new QuickBind();
        bind.add(proxy);
        bind.add(translatedId);
        bind.add(notId);
        I3DbQuery.runAndCheck("RealDelete", QUERIES_FILE, bind.getVariables());
    }
    
    /**
     * Two-step lookup: first the server by proxy and server name, then the instance on that
     * server, passing the same includeUnmonitored and mandatory flags to both. A null server ends
     * the search and returns null without querying instances.
     */
    public static DbInstance loadByProxyServerTechnologyAndName(DbProxy proxy, String serverName, TechnologyCode technologyCode, String instanceName, boolean includeUnmonitored, boolean mandatory) throws PssInternalException{
        DbServer server = DbServer.loadByProxyAndName(proxy, serverName, includeUnmonitored, mandatory);
        if (server == null){
            return null;
        }
        DbInstance instance = loadByServerTechnologyAndName(server, technologyCode, instanceName, includeUnmonitored, mandatory);
        return instance;
    }

    /**
     * Column and parameter keys shared by loadObject, fillObjectProperties and the finders. The
     * public ones are also used outside this class's own methods.
     */
    public static final String ID = "INSTANCE_ID";
	public static final String TID = "INSTANCE_TID";
	public static final String PROXY = "INSTANCE_PROXY";
	public static final String NAME = "INSTANCE_NAME";
	public static final String TECHNOLOGY_CODE = "INSTANCE_TECHNOLOGY_CODE";
	public static final String SERVER_ID = "INSTANCE_SERVER";

	
	private static final String QUERIES_FILE = "in_db_instance_new.xml";
	private static final String VENDOR = "INSTANCE_VENDOR";
	private static final String ENABLED = "INSTANCE_ENABLED";
	public static final String MONITORED = "INSTANCE_MONITORED";
	public static final String CLUSTER = "INSTANCE_CLUSTER";
    private static final String CLUSTER_DATA = "INSTANCE_CLUSTER_DATA";
    private static final String APPLICATION = "INSTANCE_APPLICATION";
    private static final String DELETED = "INSTANCE_DELETED";
    private static final String CRITICALITY = "INSTANCE_CRITICALITY";
    private static final String FREE_TEXT1 = "INSTANCE_FREE_TEXT1";
    private static final String FREE_TEXT2 = "INSTANCE_FREE_TEXT2";
    private static final String FREE_TEXT3 = "INSTANCE_FREE_TEXT3";
    private static final String FREE_TEXT4 = "INSTANCE_FREE_TEXT4";

    
    
	/**
	 * Translated id, read from and written to the TID column, and the value that the translation
	 * finders match on.
	 */
	private int    m_translatedId;
	private DbProxy m_proxy;
	private boolean m_enabled;
	private String m_name;
	private TechnologyCode m_technology;
	private DbServer  m_server;
    private String m_vendor;
    private DbCluster m_cluster;
    private String m_clusterData;
    private String m_applicationCode;
    private boolean m_deleted;
    /**
     * Starting values for an instance not yet read: default criticality and empty free texts,
     * which fillObjectProperties writes as they are.
     */
    private int m_criticalityCode = Criticality.CRITICALITY_DEFAULT;
    private String m_freeText1 = "";
    private String m_freeText2 = "";
    private String m_freeText3 = "";
    private String m_freeText4 = "";
    private boolean m_monitored;
}
