package com.sydalia.javaperf.sql;

import com.sydalia.insight.shared.tacInfra.TacBase64;

import java.io.Serializable;

/**
 * Represents a physical database instance.
 * 
 * An object of this kind is only relevant when we know
 * something about the underlying database. this can be
 * done either by getting the db info through JDBC APIs, or by
 * parsing the JDBC URL in order to identify the underlying
 * database type.
 *
 */
public class SQLDatabase implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * This constant is null, not an empty string.
     */
    public static final String	EMPTY_STRING = null;
    public static final String	DEFAULT_DB_TYPE = SQLDatabaseDefaults.DB_TYPE.toString();
    protected String 			jdbcUrl;
    protected String 			databaseProductName;
    protected String 			databaseProductVersion;
    protected String 			driverName;
    protected String 			userName;
    protected String			productName;
    protected String  			productCode;
    protected String			databaseServer;
    protected String			databaseName;
    private	  String			p4DbInstanceId;
    private	  boolean			isRac;
    private   long				timeStamp;
    
    // Product name fragments of the supported database types
    private static final String SUPPORTED_DB[] = { 
    												"oracle", 
    												"db2", 
    												"sql server", 
    												"sqlserver", 
    												"sybase" 
												};
    
    /**  Default constructor */
    public SQLDatabase()
	{
    	
    }
  
    /**
     * Constructor 
     * 
     * @param jdbcUrl The JDBC URL of this product.
     * @param productName The JDBC Product name
     * @param productVersion The JDBC version string of this product.
     * @param driverName The JDBC driver name.
     * @param userName The user name as fetched through the JDBC API
     * @param p3DbInstanceId if not null - the P4DM Instance Id.
     * 
     */
	public SQLDatabase(String jdbcUrl, String productName, String productCode, String productVersion,
                       String driverName, String userName, String p3DbInstanceId)
	{
		this.jdbcUrl = jdbcUrl;
		this.databaseProductName = productName;
		this.productCode = productCode;
		this.databaseProductVersion = productVersion;
		this.driverName = driverName;
		this.userName = userName;
		this.p4DbInstanceId = p3DbInstanceId;
		
		// default isRac=false
		this.isRac = false;
		
		this.timeStamp = System.currentTimeMillis();
		
		// Runs last so a product name given by the caller is kept when it is already supported.
		updateParameters();
	}
	
	/**
	 * Updates the type, location and name of the DB instance from the
	 * JDBC URL when the product name is not a supported database type.
	 */
	private void updateParameters(){
		// Already a supported database type
		if(validateSupportedDB(getDatabaseProductName()) != null) {
			return;
		}
		// Deduce DB type by JDBC parameters.
		updateParameterByJdbcUrl();
	}
	
	/**
	 * Update the SQLDatabase parameters by the JDBC url
	 */
	private void updateParameterByJdbcUrl(){
		SqlDatabaseType databaseType = JdbcSqlDatabaseFacroty.getType(jdbcUrl);
		if(databaseType == null){
			// An unknown URL leaves the product name as given and the server and name null.
			return;
		}
		setDatabaseProductName(databaseType.getDatabaseProductName());
		setDatabaseServer(databaseType.getDatabaseServer());
		setDatabaseName(databaseType.getDatabaseName());
	}
	
    
	public String getJdbcUrl()
	{
		return jdbcUrl;
	}

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}

	public String getDriverName() {
		return driverName;
	}

	/**
	 * Throws NullPointerException when jdbcUrl is null, for instance on an object made with the
	 * default constructor.
	 */
	public int hashCode()
	{
		return jdbcUrl.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		final SQLDatabase other = (SQLDatabase) obj;
		// Equality uses the JDBC URL only, so two objects with different users or products but the
		// same URL are equal.
		return jdbcUrl.equals(other.jdbcUrl);		
	}
	
	public String getUserName()
	{
		return userName;
	}

	
	public String getDatabaseServer()
	{
		return databaseServer;
	}

	
	public String getDatabaseName()
	{
		return databaseName;
	}

	
	public String getP4DbInstanceId()
	{
		return p4DbInstanceId;
	}

	public void setDatabaseServer(String serverName)
	{
		this.databaseServer = serverName;
	}

	public void setDatabaseName(String databaseName)
	{
		this.databaseName = databaseName;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	/**
	 * @param instanceId The P4DM instance ID.
	 */
	public void setP4DbInstanceId(String instanceId)
	{
		this.p4DbInstanceId = instanceId;
	}

	/**
	 * @return true if the object represented a P4DM DB instance
	 */
	public boolean isP4DbInstance()
	{
		return p4DbInstanceId != null;
	}
	
	/**
	 * Changing the URL after the object is put in a hash set or map changes its hash code.
	 */
	public void setJdbcUrl(String jdbcUrl)
	{
		this.jdbcUrl = jdbcUrl;
	}
	
	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	/** 
	 * Set is this is a RAC instance or not...
	 * @param isRac
	 */
	public void setRac(boolean isRac)
	{
		this.isRac = isRac;
	}

	public boolean isRac()
	{
		return this.isRac;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

    /** Base64 hash of the JDBC URL, used for smart links */
	public String getJdbcUrlSmartlinkHashCode()
	{
    	return TacBase64.TACCalculateBase64Hash(jdbcUrl);
	}

    /** Calculate the hash-code of the JDBC URL */
	public String getJdbcUrlHashCode()
	{
		// Produces the decimal string of the long hash, e.g. 42 becomes "42".
		return new Long(TacBase64.getHashCode(jdbcUrl)).toString();
	}

	/**
	 * Returns the matched fragment, e.g. "Microsoft SQL Server" gives "sql server", or null for
	 * null or unmatched input.
	 */
	public static String validateSupportedDB(String type) {
		String supportedType = null;
		if(type == null){
			return supportedType;
		}
		for(int i =0, z = SUPPORTED_DB.length ; i < z; i++){
			if(type.toLowerCase().indexOf(SUPPORTED_DB[i]) > -1){
				supportedType = SUPPORTED_DB[i];
				break;
			}
		}
		return supportedType;
	}

    /**  {@inheritDoc} */
    public String toString()
    {
        return new StringBuffer().append(jdbcUrl).append("(user:").append(userName).append(")").toString();
    }
    
    public void setDriverName(String driverName)
	{
		this.driverName = driverName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * Set database(record) time stamp.
	 */
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	
	public void setDatabaseProductName(String databaseProductName)
	{
		this.databaseProductName = databaseProductName;
	}

	
	public void setDatabaseProductVersion(String databaseProductVersion)
	{
		this.databaseProductVersion = databaseProductVersion;
	}    
	

}
