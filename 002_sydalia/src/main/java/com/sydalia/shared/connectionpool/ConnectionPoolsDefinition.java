/*
 * Registers JDBC connection pool definitions in a central registry and keeps an in-memory copy of
 * them in static maps. Each full addPool call first reloads the pool definitions, aliases and
 * compare/update item lists from the registry through initPools, then builds a parameter map for
 * the requested pool. It then checks that map against what exists and does one of three things:
 * writes a new pool tree, points the requested name at an existing pool with identical parameters,
 * or rewrites only the changed parameters of the matching pool. Optional JDBC connections are
 * opened to probe the DBMS version and whether string comparison is case sensitive.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * Instance methods read and write static maps, so every caller of getInstance works against the
 * same pool state.
 */
public class ConnectionPoolsDefinition {
   

    /*
     * The struct from the registry
     */
    /** pw parmanent connection pool */
    public static final String PW_POOL = "pw";

    /** pw stand by connection pool */
    public static final String PW_STS_POOL = "pw-sts";

    /** The HSQL connection pool */
    public static final String HSQL_POOL = "hsql";
    
    /** The upgraded pw connection pool */
    public static final String UPGRADED_PW_POOL = "pw-upgraded";
    
    /**
     * Registry path of the JDBC drivers section; no method below reads it.
     */
    public static final String DRIVERS_URL = "registry/connection-pools/jdbc/drivers";

    /**
     * Registry path holding one child element per pool, named after the pool; methods always put a
     * caller prefix and a slash in front of it.
     */
    public static final String POOLS_URL = "registry/connection-pools/jdbc/pools";

    /**
     * Read without any prefix; only the child element names are kept, into compareItems.
     */
    public static final String COMPARE_URL = "registry/connection-pools/jdbc/parameters/compare-items";

    /**
     * Read without any prefix; its child element names become updateItems, which decide the keys
     * updateParameters may rewrite.
     */
    public static final String UPDATE_URL = "registry/connection-pools/jdbc/parameters/update-items";

    public static final String COMPARE_ITEMS = "compare-items";

    public static final String UPDATE_ITEMS = "update-items";

    /**
     * A pool element with a child of this name is an alias, and the child's text names the target;
     * the string is also the type value stored in poolsType for aliases.
     */
    public static final String ALIAS = "alias";

    public static final String LIST = "list";

    /**
     * Type value stored in poolsType for real pools whose parameters live in m_poolsHm.
     */
    public static final String POOL = "pool";

    public static final String POOLS = "pools";

    public static final String TYPE = "type";

    public static final String PROPERTIES = "properties";

    public static final String VERSION = "version";

    public static final String USER = "user";

    public static final String PASSWORD = "password";
    
    public static final String DECRYPTED = "decrypted";

    public static final String HOST = "host";

    public static final String PORT = "port";

    public static final String URL = "url";

    public static final String DB_NAME = "db-name";

    public static final String TIMEOUT = "timeout";

    public static final String LOAD_TYPE = "load-type";
    
    public static final String USE_PARTITIONS = "use-partitions";

    public static final String PRODUCT_TYPE = "product-type";


    /**
     * The parameter name for maximum connections in hash
     */
    public static final String MAX_CONNECTIONS = "max-connections";

    /**
     * The parameter name for login timeout in hash
     */
    public static final String LOGIN_TIMEOUT = "loginTimeout";
    
 
    /**
     * Default login timeout in seconds
     */
    public static final String LOGIN_TIMEOUT_SECONDS = "10";

    /**
     * The parameter name for minimum connections in hash
     */
    public static final String MIN_CONNECTIONS = "min-connections";

  
    /**
     * The parameter name for time to keep connection-pool in hash
     */
    public static final String TIME_TO_KEEP = "time-to-keep-connection";
    
    /**
     * Registry key holding the encrypted concatenation of pool name, host and database name,
     * written by createPool.
     */
    public static final String SIGNATURE = "signature-password";
    
    /**
     * Written as "true" or "false" for mssql pools, both in the parameter map and as a separate
     * registry value.
     */
    public static final String WIN_AUTH = "use_win_authentication";
    
     /**
      * Registry key set to "YES" or "NO" by createPool unless the install is manual.
      */
     public static final String CASE_SENSITIVE = "case-sensitive";
    
    public static final String ISOLATION_LEVEL = "isolation-level";
    
    public static final String READ_UNCOMMITED = "1";
    
    /**
     * The isolation level that createHashMapPool puts into every mssql pool.
     */
    public static final String READ_COMMITED  = "2";
 

    /**
     * The parameter name for check connection-pool in hash
     */
    public static final String CHECK_CONNECTION = "check-connection";
    
  


    /**
     * The parameter name for keep-alive connection-pool in hash
     */
    public static final String KEEP_ALIVE = "keep-alive";
    
    public static final String TRACE_MODE = "trace-mode";

    public static final String TRACE_FILE = "trace-file";

    public static final String INITIALIZE_PARAMS = "initialize-params";
    
    public static final String PARAMETER = "parameter";
    
    public static final String PARAMETER_NAME = "name";
    
    public static final String VALUE = "value";

    /**
     * Lazily created single instance; set only inside the synchronized getInstance.
     */
    private static ConnectionPoolsDefinition cpd = null;
    
    /**
     * Pool name to its parameter map (child element name to text), for real pools only, never
     * aliases.
     */
    private static HashMap<String,HashMap<String,String>> m_poolsHm = null;
    /**
     * Alias name to the name it points at, which may itself be another alias.
     */
    private static HashMap<String,String> aliasProperties = null;
    /**
     * Every known name mapped to ALIAS or POOL; getOriginalPool and doesPoolExist use it to choose
     * which of the two maps above to consult.
     */
    private static HashMap<String,String> poolsType = null;
    
    /**
     * Names of the parameters that updateParameters compares and rewrites, filled by initList from
     * the update-items registry section.
     */
    private static List<String> updateItems = new ArrayList<String>();
    private static List<String> compareItems= new ArrayList<String>();    
    
    protected Logger log = LogService.loadLogger("com.sydalia.shared.connectionpool",
    null,
    "IN",
    "INBA",
    null,
    null,
    false,
    null);
 

 
   
    /**
     * Private, so the only way to obtain an instance is getInstance.
     */
    private ConnectionPoolsDefinition() {
       

   }

    /**
     * Synchronized so concurrent first calls cannot create two instances; it loads nothing, as the
     * registry is read at the start of each full addPool call.
     */
    public static synchronized ConnectionPoolsDefinition getInstance() throws ConnectionPoolException {
        if (cpd == null) {
            cpd = new ConnectionPoolsDefinition();
        }
        return cpd;
    }
   
  
    
    /**
     * Initializing the lists from the focal's registry
     * @throws ConnectionPoolException
     */
    private void initPools(String prefix) throws ConnectionPoolException {
        // Each call replaces all three maps with new empty ones before reading, so the in-memory
        // state matches the registry at the time of this addPool call.
        log.fine("Initialzing lists");
        aliasProperties = new HashMap<String,String>();
        m_poolsHm = new HashMap<String,HashMap<String,String>>();
        poolsType = new HashMap<String,String>();
        
        try {
            // One batched registry request; the numbers passed to addGet are the ids that
            // getResponse uses below to pick each answer.
            RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
            
            // Only the pools path gets the caller's prefix; the compare and update paths are read
            // as absolute.
            rrb.addGet(2, new StringBuffer().append(prefix).append("/").append(POOLS_URL).toString());
            rrb.addGet(3, COMPARE_URL);
            rrb.addGet(4, UPDATE_URL);
            RegistryResponseHandler rrh = rrb.sendRequestToFocal();             
            Element e = rrh.getResponse(2);
            Element pools = e.getChild(POOLS);
            // Each child of the pools element is one pool or alias definition.
            handlePools(XmlUtility.getChildren(pools));                     
            e = rrh.getResponse(3);
            initList(compareItems,e.getChild(COMPARE_ITEMS));
            e = rrh.getResponse(4);
            initList(updateItems,e.getChild(UPDATE_ITEMS));
           
        } catch (PssInternalException re) {
            System.out.println("+FAIL");
            System.out.println("+17310:Unable to retrieve pool information from the registry because: %reason%");
            System.out.println("+PARAM reason=" + StringUtil.findAndReplace(re.getMessage(),"\n"," "));
        }
   }
    
    /**
     * Converts each pool element into a map of its child names to their text; a later child with
     * the same name overwrites an earlier one. For example, an element pw-sts holding only
     * alias=pw ends up as poolsType{pw-sts=alias} and aliasProperties{pw-sts=pw}, and nothing for
     * it is put into m_poolsHm.
     */
    private void handlePools(List<Element> pools){
        for(int counter =0 ; counter < pools.size() ; counter++){
            HashMap<String,String> ht = new HashMap<String,String>();
            Element e = pools.get(counter);
            String name = e.getName();
            List<Element> params = XmlUtility.getChildren(e);
            for(int paramCounter=0;paramCounter<params.size();paramCounter++){
                Element param = params.get(paramCounter);
                ht.put(param.getName(),param.getText());
            }
            if(ht.containsKey(ALIAS)){
                poolsType.put(name,ALIAS);
                aliasProperties.put(name,ht.get(ALIAS));
                log.fine("adding alias " + name +  "to alias list");
            }
            else{
                poolsType.put(name,POOL);
                m_poolsHm.put(name,ht);
                log.fine("adding pool " + name + "to pools list");
            }
        }
    }
    
    /**
     * Appends the name of each child element of the given section to the list; the children's text
     * is ignored.
     */
    private static void initList(List<String> listToUpdate,Element compare)throws ConnectionPoolException{
      List<Element> values = XmlUtility.getChildren(compare);
      for(int i=0;i<values.size();i++){
          listToUpdate.add(values.get(i).getName());
      }
    }
      
    
  
    /**
     * Shorthand for the full addPool with an empty prefix, so registry paths start with "/". It
     * also means not a manual install, no Windows authentication, and connections to the DBMS
     * allowed.
     */
    public synchronized void addPool 
    (String newPool,
     DBTypes type, 
     String version ,
     String user ,
     String password ,
     String host ,
     int port ,
     String DBMSName ,
     int maxConnections ,
     int timeout ,
     int minConnections,
     boolean decrypted,
     boolean usePartitions,
     String instanceName,
     String srvName) throws ConnectionPoolException{
        	
        addPool(newPool,type,version,user,password,host,port,DBMSName,maxConnections,timeout,minConnections,decrypted,usePartitions,instanceName,srvName,"",false,false,true);
    }	
    
    
    /**
     * Same defaults as the overload above, but with the caller's registry prefix.
     */
    public synchronized void addPool 
    (String newPool,
     DBTypes type, 
     String version ,
     String user ,
     String password ,
     String host ,
     int port ,
     String DBMSName ,
     int maxConnections ,
     int timeout ,
     int minConnections,
     boolean decrypted,
     boolean usePartitions,
     String instanceName,
     String srvName,
     String prefix) throws ConnectionPoolException{
        	
        addPool(newPool,type,version,user,password,host,port,DBMSName,maxConnections,timeout,minConnections,decrypted,usePartitions,instanceName,srvName,prefix,false,false,true);
    }

    /**
     * Like the prefixed addPool, but with needConnection false, so no version probe runs and the
     * case-sensitivity query is skipped; createPool then writes "YES".
     */
    public synchronized void addPoolWithOutConnection
    (String newPool,
     DBTypes type, 
     String version ,
     String user ,
     String password ,
     String host ,
     int port ,
     String DBMSName ,
     int maxConnections ,
     int timeout ,
     int minConnections,
     boolean decrypted,
     boolean usePartitions,
     String instanceName,
     String srvName,
     String prefix) throws ConnectionPoolException{
        	
        addPool(newPool,type,version,user,password,host,port,DBMSName,maxConnections,timeout,minConnections,decrypted,usePartitions,instanceName,srvName,prefix,false,false,false);
    }	    

    /**
     * Main entry: synchronized because it reloads and then mutates the shared static maps. It
     * throws ConnectionPoolException when a pool with the same name exists with different
     * parameters, or when decryption, the DBMS probe or the registry write fails.
     */
    public synchronized void addPool
    (String newPool,
     DBTypes type, 
     String version ,
     String user ,
     String password ,
     String host ,
     int port ,
     String DBMSName ,
     int maxConnections ,
     int timeout ,
     int minConnections,
     boolean decrypted,
     boolean usePartitions,
     String instanceName,
     String srvName,
     String prefix,
     boolean isManualInstall,
     boolean isWinAuth,
     boolean needConnection) throws ConnectionPoolException {
    	
    	log.fine("request to add pool " + newPool);
        // Reloads the registry state on every call; the existence checks below rely on these
        // freshly loaded maps.
        initPools(prefix);
        String url =null;
        String stsurl=null;
        // The type string is compared against "oracle" and "mssql" below, so those branches depend
        // on what DBTypes.toString returns.
        String typeStr = type.toString();
        try{
            // When decrypted is false the caller passed the stored encrypted form, so pwd holds
            // the plain text used for the URL and version probe, while the map below keeps the
            // password in its encrypted form.
            String pwd = password;
            if(!decrypted){
                try{
                    pwd = new I3Encrypt().decrypt(password);
                }catch (PssInternalException exp){
                    throw new ConnectionPoolException(exp.getMessage(),exp);
                }
            }
            // The value kept in the map and registry is always the encrypted form: it is already
            // encrypted when decrypted is false, and encrypted here when it is true.
            String storedPassword = password;
            if(decrypted){
                storedPassword = new I3Encrypt().encrypt(password);
            }
            String useWin = "false";
            if (isWinAuth)
                useWin = "true";
            
            // The URL is built with the plain password, and useWin is passed as the text "true" or
            // "false".
            url = JdbcUrlBuilder.getJdbcUrl(type,host,port,DBMSName,null,null,instanceName,user, pwd, srvName, useWin);
            log.fine("The url is " + url);
            // The version is probed only when the caller gave none, a connection is allowed, and
            // the type is oracle or mssql; the probed value replaces the null.
            if (needConnection && version == null && (typeStr.equals("oracle") || typeStr.equals("mssql")))
            {
                version = getDbmsVersion(typeStr,url,user,pwd, isWinAuth);
                log.fine("after get DBMS version, version = " + version);
            }
            // For manual installs, a release name is reduced to a major version number, e.g.
            // oracle "11g" becomes "11" and mssql "2005" becomes "9"; any other value is kept as
            // given.
            if (isManualInstall && version != null)
            {
                if (typeStr.equals("oracle"))
                {
                    if (version.equals("8i"))
                        version="8";
                    else if (version.equals("9i"))
                        version="9";
                    else if (version.equals("10g"))
                        version="10";
                    else if (version.equals("11g"))
                        version="11";
                    else if (version.equals("12c"))
                        version="12";
                }
                else if (typeStr.equals("mssql"))
                {
                    if (version.equals("2000"))
                        version="8";
                    else if (version.equals("2005"))
                        version="9";
                    else if (version.equals("2008"))
                        version="10";
                }                
            }
            // Passing null as installationType means no product-type entry is added; the exact key
            // set of this map matters to comparePoolParameters.
            HashMap<String, String> hm = createHashMapPool(newPool,typeStr,version,user,storedPassword,host,port,DBMSName,url,maxConnections,timeout,minConnections, usePartitions , isWinAuth , instanceName , null);
            // The result is null for a new pool, the same name when it exists with matching
            // parameters, or another pool's name when that pool holds identical parameters.
            String oldPool = doesPoolExist(newPool, hm);
            log.fine("After does pool exists, oldPool= " + oldPool);
            if (null == oldPool) {
                log.fine("Creating new pool");
                // decrypted is false because the map already holds the encrypted password; the
                // returned YES/NO is kept so the standby pool can reuse it.
                String sensetive = createPool(newPool, typeStr, hm, false,prefix,isManualInstall,null,isWinAuth,needConnection);
                HashMap<String, String> stshm = null;
                // Adding the main pw pool also defines the pw-sts standby. For mssql this is a
                // separate pool with its own standby URL, which reuses the case-sensitivity answer
                // instead of connecting a second time. For other types pw-sts becomes an alias of
                // pw.
                if(newPool.equals(PW_POOL)){
                    if(typeStr.equals("mssql")){
                        stsurl = JdbcUrlBuilder.getSqlSTSJdbcUrl(host,DBMSName,instanceName);
                        // Built with pool name pw rather than pw-sts, so, as for pw, no
                        // use-partitions entry is added.
                        stshm = createHashMapPool(newPool,typeStr,version,user,storedPassword,host,port,DBMSName,stsurl,maxConnections,timeout,minConnections, usePartitions , isWinAuth, instanceName , null);
                        createPool(PW_STS_POOL,typeStr,stshm,false,prefix,isManualInstall,sensetive,isWinAuth,needConnection);
                    }
                    else{
                        createAlias(PW_STS_POOL,PW_POOL,prefix);
                    }
                }
                }
            else if (!oldPool.equals(newPool)){
                    log.fine("Pools names are not the same, creating alias from newPool(" + newPool +"), oldPool(" + oldPool + ")");
                    createAlias(newPool,oldPool,prefix);
                    log.fine("Updating oldPool(" + oldPool +") parameters");
                    // The parameters already match, so this only rewrites update-item keys whose
                    // values differ.
                    updateParameters(oldPool,hm,prefix);
                }
            else if (oldPool.equals(newPool)){
                    log.fine("Pools are the same, just updating pool(" + oldPool +") parameters");
                    updateParameters(newPool, hm,prefix);
                }
        }catch (InvalidDbmsTypeException e) {
            // The message names the database name rather than the type that was rejected.
            throw new ConnectionPoolException("Received invalid dbms type " + DBMSName, e);
        }catch (PssInternalException e) {
            throw new ConnectionPoolException(e.getMessage(), e);
        }    
         
  }
    
    
    
    /**
     * Loading the driver class by name lets the driver register itself with DriverManager, which
     * then picks the driver that accepts the URL. Credentials are sent only without Windows
     * authentication. For oracle, the text after "Release " is cut at the next dot, so "...
     * Release 11.2.0.1.0 ..." gives "11". For mssql the product version is returned unchanged.
     * addPool calls this only for oracle and mssql. Any failure is wrapped in
     * ConnectionPoolException, and the connection is always closed with close errors ignored.
     */
    private String getDbmsVersion(String type, String url,String user, String pwd, boolean isWinAuth) throws ConnectionPoolException
    {
        Connection con = null;
        Properties properties = new Properties();
        try
        {
            Class.forName(JdbcUrlBuilder.getDriverClassName(type));
            Driver driver = DriverManager.getDriver(url); 
            if (!isWinAuth)
            {
                properties.put("user",user);
                properties.put("password",pwd);
            }
        
            con = driver.connect(url,properties);
            DatabaseMetaData dbData = con.getMetaData();
            String version = dbData.getDatabaseProductVersion();
            if (type.equals("oracle"))
            {
                // The offset 8 skips the seven letters of "Release" plus the following space.
                int index = version.indexOf("Release")+8;
                version = version.substring(index,version.indexOf(".", index)); 
            }
            else if (type.equals("udb")){
                //version look like 09060601
                version=version.substring(0,2)+"."+version.substring(2,4)+"."+version.substring(4,5); 
            }
            return version;
            } catch (Exception e) {
                throw new ConnectionPoolException("Unable to get DBMS version ", e);
            } 
        finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ex) {
                }
            }
        }
   }
    
    /**
     * Same parsing as the private probe, but on a connection the caller supplies and still owns;
     * this method does not close it.
     */
    public String getDbmsVersion(Connection con, String dbmsType)
    throws ConnectionPoolException
    {
        try {            
            DatabaseMetaData dbData = con.getMetaData();
            String version = dbData.getDatabaseProductVersion(); 
            if (dbmsType.equals("oracle"))
        {
            int index = version.indexOf("Release") + 8;
            version = version.substring(index,version.indexOf(".", index)); 
        }
            else if (dbmsType.equals("udb")){
                //version look like 09060601
                if(version.startsWith("SQL")){
                    version = version.substring(3);
                }
            version = version.substring(0,2)+"."+version.substring(2,4)+"."+version.substring(4,5);                 
            }
        return version;
    } catch (Exception e) {
        throw new ConnectionPoolException("Unable to get DBMS version ", e);
    }
  } 
   
    /**
     * Builds the parameter map that createPool writes to the registry and doesPoolExist compares.
     * Every pool gets the base keys plus check-connection=4 and keep-alive=1. A pool not named pw
     * whose usePartitions is false gets use-partitions=false. mssql pools also get
     * isolation-level, loginTimeout (equal to timeout) and the Windows authentication flag. A null
     * version is stored as a null value.
     */
    private HashMap<String,String> createHashMapPool(String poolName,String type, 
                                                     String version ,
                                                     String user ,
                                                     String password ,
                                                     String host ,
                                                     int port ,
                                                     String DBMSName,
                                                     String url,
                                                     int maxConnections ,
                                                     int timeout ,
                                                     int minConnections ,
                                                     boolean usePartitions ,
                                                     boolean useWin , 
                                                     String instanceName,
                                                     String installationType){
        HashMap<String,String> hm = new HashMap<String,String>();
        hm.put(TYPE,type);
        hm.put(VERSION,version);
        hm.put(USER,user);
        hm.put(PASSWORD,password);
        hm.put(HOST,host);
        hm.put(PORT,Integer.toString(port));
        hm.put(DB_NAME,DBMSName);
        hm.put(URL,url);
        hm.put(MAX_CONNECTIONS,Integer.toString(maxConnections));
        hm.put(MIN_CONNECTIONS,Integer.toString(minConnections));
        hm.put(TIMEOUT,Integer.toString(timeout));        
        hm.put(CHECK_CONNECTION,"4");
        hm.put(KEEP_ALIVE,"1");
        if (installationType != null)
            hm.put(PRODUCT_TYPE,installationType);
       if(!poolName.equals(PW_POOL) && !usePartitions){
           hm.put(USE_PARTITIONS,"false");
       }
        if(type.equals("mssql")){
            hm.put(ISOLATION_LEVEL,READ_COMMITED);
            hm.put(LOGIN_TIMEOUT,Integer.toString(timeout));
            if (useWin)
                hm.put(WIN_AUTH,"true");
            else
                hm.put(WIN_AUTH,"false");
        }
        return hm;
    }
    
    
    
    /**
     * Returns the pool name if the pool exists with the same parameters.
     * Throws an exception if the pool exists with different parameters.
     * Returns the name of another pool with the same parameters, if any.
     * Returns null if no matching pool exists.
     * @param poolName
     * @param newPool
     * @return The name of the matching existing pool, or null.
     * @throws ConnectionPoolException
     */
    private String doesPoolExist(String poolName, HashMap<String,String> newPool) throws ConnectionPoolException{
        String result = null;
        String type=null;
        String oldPoolName=null;
        // A name already known is resolved through any alias chain and must match its target
        // exactly; otherwise an exception is thrown.
        if((type=poolsType.get(poolName))!=null){
            if(type.equals(ALIAS)){
                oldPoolName = getOriginalPool(poolName);
            }
            else{
                oldPoolName = poolName;
            }
            HashMap<String,String> oldPool = m_poolsHm.get(oldPoolName);
            // The target has no stored parameters, so the name is treated as new.
            if(oldPool==null){
		return null;		
	    }
            if(comparePoolParameters(newPool,oldPool)){
                result = poolName;
            }
            else{
                throw new ConnectionPoolException("ERROR connection pool " + poolName + " exists with different parameters");
            }            
        }
        else{
            // An unknown name is checked against every real pool, aliases excluded, and the first
            // match in HashMap order wins when several match.
            HashMap<String,String> values;
            for(String oldName:m_poolsHm.keySet()){
                values = m_poolsHm.get(oldName);
                if(comparePoolParameters(newPool,values)){
                    result = oldName;
                    break;
                }
            }
            
        }

       return result;
       
   }
 
    /**
     * Follows alias links until it reaches a name whose type is not ALIAS; e.g. with a pointing to
     * b and b pointing to pw, it returns pw. The starting name and every hop must be present in
     * poolsType.
     */
    private String getOriginalPool(String poolName){
      String type = poolsType.get(poolName);
      String name = poolName;
      while(type.equals(ALIAS)){
          name=aliasProperties.get(name);
          type = poolsType.get(name);
      }
      return name;
  }
  
  
  /**
   * Pools match only if both maps have the same number of keys and each key of the old map has an
   * equal value in the new one, as decided by EnhancedString.equalsIgnoreNull. A key the new map
   * lacks is compared as null.
   */
  private boolean comparePoolParameters(HashMap<String,String> newParams,HashMap<String,String> oldParams){
      if(oldParams == null){
	  return false;
      }
      if(oldParams.size()!= newParams.size()){
          return false;
      }
      String oldValue, newValue;
      for(String key:oldParams.keySet()){
          oldValue = oldParams.get(key);
          newValue = newParams.get(key);
          if(!new EnhancedString(oldValue).equalsIgnoreNull(newValue)){
	      return false;
          }
      }
      return true;
  }
  
    
       
  /**
   * Writes <prefix>/<pools path>/<newPool>/alias = oldPool, and updates the in-memory maps only
   * after that write succeeds.
   */
  private void createAlias(String newPool, String oldPool, String prefix) throws ConnectionPoolException{
      try{
          QuickRegistry.setValue(new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(newPool).append("/alias").toString(),oldPool);
          aliasProperties.put(newPool,oldPool); 
          poolsType.put(newPool,ALIAS);
      }catch(PssInternalException re){
          throw new ConnectionPoolException("ERROR creating the pool in registry",re);      
      }
  }
  
    /**
     * Writes an element named after the pool with one child per map entry, so the registry tree
     * mirrors the map. It then writes case sensitivity, the signature and, for mssql, the Windows
     * authentication flag. Both callers here pass decrypted false, so the password is written
     * exactly as it appears in the map.
     */
    private String createPool(String newPool, String typeStr, HashMap<String, String> newParams, boolean decrypted, String prefix, boolean isManualInstall, String caseSensetive, boolean isWinAuth, boolean needConnection) throws PssInternalException
    {   
        String host = null;
        String dbName = null;
        String sensetive = "YES";
        Element root = new RegistryElement(newPool);
        for (String key : newParams.keySet())
        {
            String value = newParams.get(key);
            if (key.equalsIgnoreCase(PASSWORD)&&(decrypted))//the password is in plain text, store it encrypted
                value = new I3Encrypt().encrypt(value);
            if (key.equals(DB_NAME))
                dbName = value;
            else if (key.equals(HOST))
                host = value;
            root.addContent(new Element(key).setText(value));
        }
        QuickRegistry.setTree(new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").toString(), root);
        
        // Manual installs get no case-sensitive value; otherwise a value passed by the caller
        // wins, then a live query if connections are allowed, then the default "YES".
        if(!isManualInstall){
        	if (caseSensetive == null && needConnection){
        		sensetive = isCaseSensetive(newParams, decrypted, isWinAuth);
        	}else if (caseSensetive != null){
        		sensetive = caseSensetive;
        	}
        	QuickRegistry.setValue(new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(newPool).append("/").append(CASE_SENSITIVE).toString(), sensetive);
        }       
        
        // If the map has no host or db-name entry, StringBuffer appends the text "null" in its
        // place.
        String value = new I3Encrypt().encrypt(new StringBuffer(newPool).append(host).append(dbName).toString());
        QuickRegistry.setValue(new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(newPool).append("/").append(SIGNATURE).toString(), value);
        if (typeStr.equals("mssql"))
        {
            String useWin = "false";
            if (isWinAuth)
                useWin = "true";
            QuickRegistry.setValue(new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(newPool).append("/").append(WIN_AUTH).toString(), useWin);
        }
        // The memory maps are updated only after the registry writes; if an earlier write throws,
        // the pool is not recorded here.
        m_poolsHm.put(newPool,newParams); 
        poolsType.put(newPool,POOL);
        return sensetive;
    }

    /**
     * The map holds the encrypted password, so it is decrypted before connecting. The probe SQL is
     * passed through SyntaxParser so the dual-table clause fits the pool's type and version. It
     * returns "YES" when no row comes back, meaning 'a' and 'A' differ. On any failure the
     * statement and connection are closed quietly and the error is rethrown as
     * ConnectionPoolException.
     */
    private String isCaseSensetive(HashMap<String, String> newParams, boolean decrypted, boolean isWinAuth) throws ConnectionPoolException
    {
        Statement stmt = null;
        Connection con = null;
        try
        {
            String url = newParams.get(URL);
            String user = newParams.get(USER);
            String pass = newParams.get(PASSWORD);
            pass = new I3Encrypt().decrypt(pass);
            String poolType = newParams.get(TYPE);
            String poolVersion = newParams.get(VERSION);
            log.fine("URL: " + url);
            Driver driver = (Driver) Class.forName(JdbcUrlBuilder.getDriverClassName(poolType)).newInstance();
            SyntaxParser parser = new SyntaxParser();
            DriverManager.registerDriver(driver);
            if (!isWinAuth)
                con = DriverManager.getConnection(url, user, pass);
            else
                con = DriverManager.getConnection(url);
            stmt = con.createStatement();
            // a row comes back only if the database compares strings case-insensitively
            ResultSet rs = stmt.executeQuery(parser.substitutePresCommands("select 1 as a {pss from_dual()} " + 
            "where 'a' = 'A'", poolType, poolVersion));
            boolean res = rs.next();
            rs.close();
            stmt.close();
            con.close();
            return !res?"YES":"NO";
        }
        catch (Exception e)
        {
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch (SQLException e1)
                {
                    ;
                }
            if (con != null)
                try
                {
                    con.close();
                }
                catch (SQLException e1)
                {
                    ;
                }
            throw new ConnectionPoolException(e.getMessage(), e);
        }
    }
  
  
  /**
   * Uses decrypted false, so a changed password is written exactly as it appears in the map, which
   * addPool has already encrypted.
   */
  private void updateParameters(String newPool,HashMap<String,String> newParams, String prefix) throws ConnectionPoolException { 
      updateParameters(newPool,newParams,false, prefix);
  }
  
  /**
   * Only keys listed in updateItems are considered, and only those whose new value differs from
   * the stored one are batched into a single request. Each one targets the underlying pool that
   * the name resolves to through getOriginalPool. The in-memory parameter map is updated to the
   * new values as well.
   */
  private void updateParameters(String newPool,HashMap<String,String> newParams, boolean decrypted, String prefix) throws ConnectionPoolException { 
        RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
        String oldPool = getOriginalPool(newPool);
        HashMap<String,String> oldParams = m_poolsHm.get(oldPool);
        int id=0;
        String key,oldParam,newParam;
        for(int counter=0;counter < updateItems.size();counter++){
            key = updateItems.get(counter);
            try{
            newParam = newParams.get(key);
            oldParam = oldParams.get(key);
            if(!newParam.equals(oldParam)){
                if (key.equalsIgnoreCase(PASSWORD)&&(decrypted))
                {
                    try
                    {
                        rrb.addSet(id++,new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(oldPool).append("/").append(key).toString(),new I3Encrypt().encrypt(newParam));
                    }
                    catch (PssInternalException exp)
                    {
                        throw new ConnectionPoolException(exp.getMessage(),exp);
                    }
                }
                else
                    rrb.addSet(id++,new StringBuffer().append(prefix).append("/").append(POOLS_URL).append("/").append(oldPool).append("/").append(key).toString(),newParam);
                oldParams.remove(key);
                oldParams.put(key,newParam);
            }
        }catch(NumberFormatException nfe){}
        } 
        try{
        // id counts the queued sets, so nothing is sent to the registry when no listed parameter
        // changed.
        if(id>0){
            rrb.sendRequestToFocal();
        }
        } catch(PssInternalException re){
          throw new ConnectionPoolException("ERROR creating the pool in registry",re);
        
    }
    }
}
