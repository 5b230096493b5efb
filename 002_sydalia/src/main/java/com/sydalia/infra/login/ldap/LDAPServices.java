/*
 * Reads LDAP connection and schema settings from the registry into one lazily created shared
 * instance, and uses it to read entries, search subtrees and check user passwords. The instance
 * holds a lookup context for reads and, when bind credentials are configured, the same object as
 * the modifiable directory context. Static getters expose the settings through getInstance(false),
 * which skips the connection probe. Searches go through listObjects, which picks paged or unpaged
 * retrieval by the configured paging size and turns each hit into a map of attribute ID to value
 * list plus a "DN" entry. clearCache drops the instance so the next call rereads the registry.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class LDAPServices {
	
	static public final String OBJECTCLASS = "objectClass";
	
	/**
	 * Registry paths read by getLdapConfigParamsFromRegistry; the domain, root-method, max-users
	 * and max-roles keys are not read anywhere in this class.
	 */
	public static final String REGISTRY_LDAP_AUTH_IS_USED = "/registry/products/infrastructure/login/ldap/use-ldap-authentication";
	public static final String REGISTRY_LDAP_MANAGMENT_IS_USED = "/registry/products/infrastructure/login/ldap/use-ldap-managment";
    public static final String REGISTRY_LDAP_DOMAINS		 = "/registry/products/infrastructure/login/ldap/domains";
    public static final String REGISTRY_LDAP_DOMAIN_NAME	 = "domain-name";
    public static final String REGISTRY_LDAP_DOMAIN_USERS_ROOT	 = "users-root";
    public static final String REGISTRY_LDAP_DOMAIN_GROUPS_ROOT	 = "groups-root";
    public static final String REGISTRY_LDAP_DOMAIN_ROOT_GROUP	 = "root-group";
    public static final String REGISTRY_LDAP_DOMAIN_ROOT_METHOD	 = "/registry/products/infrastructure/login/ldap/domain-root-method";
    
    public static final String REGISTRY_LDAP_MAX_USERS		 = "/registry/products/infrastructure/login/ldap/max-users";
    public static final String REGISTRY_LDAP_MAX_ROLES		 = "/registry/products/infrastructure/login/ldap/max-roles";
    
    
    public static final String REGISTRY_LDAP_DOMAINS_USE_IN_LOGIN	 = "/registry/products/infrastructure/login/ldap/use-domain-in-login";
	public static final String REGISTRY_LDAP_HOST				 = "/registry/products/infrastructure/login/ldap/host";
	public static final String REGISTRY_LDAP_USE_CASE_SENSITIVE  = "/registry/products/infrastructure/login/ldap/use-case-sensitive";
	public static final String REGISTRY_LDAP_PORT				 = "/registry/products/infrastructure/login/ldap/port";
	public static final String REGISTRY_LDAP_BIND_USER			 = "/registry/products/infrastructure/login/ldap/bind-user";
	public static final String REGISTRY_LDAP_BIND_PASSWORD		 = "/registry/products/infrastructure/login/ldap/bind-password";
	
	public static final String REGISTRY_LDAP_USERS_ROOT			 = "/registry/products/infrastructure/login/ldap/users-root";
	public static final String REGISTRY_LDAP_GROUPS_ROOT		 = "/registry/products/infrastructure/login/ldap/groups-root";
	
	public static final String REGISTRY_LDAP_USER_OBJECT_CLASS	 = "/registry/products/infrastructure/login/ldap/user-object-class";
	public static final String REGISTRY_LDAP_USER_NAME_ATTR		 = "/registry/products/infrastructure/login/ldap/user-name-attribute";
	public static final String REGISTRY_LDAP_USER_DN_ATTR 	 	 = "/registry/products/infrastructure/login/ldap/user-dn-attribute";
	public static final String REGISTRY_LDAP_USER_LOGIN_ATTR 	 = "/registry/products/infrastructure/login/ldap/user-login-attribute";
	
	
	public static final String REGISTRY_LDAP_GROUP_OBJECT_CLASS	 = "/registry/products/infrastructure/login/ldap/group-object-class";
	public static final String REGISTRY_LDAP_GROUP_MEMNER_ATTR	 = "/registry/products/infrastructure/login/ldap/group-members-attribute";
	public static final String REGISTRY_LDAP_GROUP_NAME_ATTR	 = "/registry/products/infrastructure/login/ldap/group-name-attribute";
	
	public static final String REGISTRY_LDAP_PAGIN_SIZE = "/registry/products/infrastructure/login/ldap/paging-size";


	

	private boolean   m_isUsingLdapAuthentication;
	private boolean   m_isUsingLdapManagment;
	private boolean	  m_useCaseSensitiv;
	private String 	  m_ldapHost;
	private String	  m_ldapPort;
	/**
	 * Page size for searches; 0 selects the unpaged search in listObjects.
	 */
	private Integer	  m_ldapPagingSize;
	private String    m_ldapBindUser;
	private String    m_ldapBindPwd;
	private String	  m_ldapUsersObjectClass;
	private String	  m_ldapGroupsObjectClass;
	private String	  m_ldapGroupsMembersAttribute;
	private String    m_ldapUsersNameAttribute;
	/**
	 * Fixed key under which collectResult stores each entry's full name, so every search result
	 * carries it regardless of which attributes were requested.
	 */
	private final String	  m_ldapUsersDnAttribute = "DN";
	private String 	  m_ldapGroupsNameAttribute;
	private String	  m_ldapUserLoginAttribute;
	/**
	 * Set only when both bind user and password are configured, and then it is the same object as
	 * m_lookupContext; validateDirContext depends on it being null otherwise.
	 */
	private LdapContext m_dirContext;
	/**
	 * Used for all reads; not created when LDAP management is off, because initialize returns
	 * before opening any context.
	 */
	private LdapContext m_lookupContext;
	private boolean m_useClientAuthentication;
	
	/**
	 * Shared instance; creation and replacement happen only in the synchronized static methods.
	 */
	private static volatile LDAPServices m_instance;
	
	/**
	 * The next getInstance call builds a new instance, rereading every registry setting and
	 * reconnecting.
	 */
	public synchronized static void clearCache(){
		m_instance = null;
	}
	
	/**
	 * Same as getInstance(true): probes the connection before returning.
	 */
	public static synchronized LDAPServices getInstance() throws PssInternalException{
		return getInstance(true);	
	} 
	
	/**
	 * Creates the instance on first use. With testConnection set and a lookup context present, it
	 * reads the root entry as a probe. A failure whose message contains "connection closed", or
	 * "connection reset" in any letter case, re-runs initialize on the same instance; any other
	 * failure is wrapped in InfraException. With management off the lookup context is null and no
	 * probe happens.
	 */
	public static synchronized LDAPServices getInstance(boolean testConnection) throws PssInternalException{
		if (m_instance == null) {
			m_instance = new LDAPServices();
		}
		try {
			if(testConnection && m_instance.m_lookupContext != null){
				m_instance.m_lookupContext.getAttributes("");
			}
		} catch(Exception e) {
			//If connection's closed 
			if(e.getMessage() != null && (e.getMessage().contains("connection closed") || EnhancedString.lower(e.getMessage()).contains("connection reset"))){
				m_instance.initialize();
			} else {
				throw new InfraException(e, "Error testing the connection to LDAP");
			}
		}
		return m_instance;
	}
	
	/**
	 * Like the other static getters, reads through getInstance(false): no probe, but the first
	 * call still builds the instance and may connect.
	 */
	public static boolean isUsingLDAPAuthentication() throws PssInternalException{
		return getInstance(false).m_isUsingLdapAuthentication;
	}
	
	public static boolean isUsingLDAPManagment() throws PssInternalException{
		return getInstance(false).m_isUsingLdapManagment;
	}
	
	public static String getLdapHost() throws PssInternalException{
		return getInstance(false).m_ldapHost;
	}
	
	/**
	 * Parses the stored port text; a missing or non-numeric value makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static Integer getLdapPort() throws PssInternalException{
		return Integer.valueOf(getInstance(false).m_ldapPort);
	}
		
	private LDAPServices() throws PssInternalException {
		initialize();
	}
		
	/**
	 * Reloads settings first, so the management flag and credentials used below are current. With
	 * both bind user and password non-empty, one authenticated context serves as lookup and
	 * directory context; otherwise a read context is opened under a fixed principal without
	 * credentials and the directory context is cleared, which makes validateDirContext reject
	 * later authenticate calls. A NamingException while connecting is logged and rethrown as
	 * InfraException.
	 */
	public synchronized void initialize() throws PssInternalException {
		getLdapConfigParamsFromRegistry();
		
		if ( !m_isUsingLdapManagment )  {
			LdapLogger.getLogger().fine("no need to initialized directory context.");
			return;
		}
		try {
			if ( !new EnhancedString(m_ldapBindUser).isEmptyOrNull() && !new EnhancedString(m_ldapBindPwd).isEmptyOrNull()) {
				LdapLogger.getLogger().fine("admin: " + m_ldapBindUser);
				Hashtable<String, String> env = getDirContextEnv(m_ldapBindUser, m_ldapBindPwd);
				this.m_lookupContext = m_dirContext  = new InitialLdapContext(env, null);
			} else {
				// initialize a default 'readonly' context
				this.m_lookupContext = new InitialLdapContext(getDirContextEnv("uid=foo", ""), null);
				this.m_dirContext = null;
			}
		} catch (NamingException e) {
			LdapLogger.getLogger().fine(e.getMessage(),e);
			throw new InfraException(e,e.getMessage());
		}
		LdapLogger.getLogger().fine("successfully initialized directory context.");
	}
	
	private Hashtable<String, String> getDirContextEnv(String uid, String pwd){
		Hashtable<String, String> env = new Hashtable<String, String>();
		String initialContextFactory = "com.sun.jndi.ldap.LdapCtxFactory"; 
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
				
		String wholeHost = "ldap://"+m_ldapHost+":"+m_ldapPort+"/";
		LdapLogger.getLogger().fine("WholeHost = "+wholeHost);
		env.put(Context.PROVIDER_URL, wholeHost);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, uid);
		if(!new EnhancedString(pwd).isEmptyOrNull()){
			env.put(Context.SECURITY_CREDENTIALS, pwd);
		}
		
		return env;
	}
	
	/**
	 * Any NamingException, including a missing entry, yields null rather than an exception.
	 */
	private Attributes fetchLdapObject(String distinguishedName) { 
		try {
			return this.m_lookupContext.getAttributes(distinguishedName);
		}
		catch (NamingException e) { 
			return null;
		} 
	}
	
	/**
	 * Reads every attribute of one entry through the probed shared instance; naming errors from
	 * the lookup are wrapped in InfraException.
	 */
	public static Map<String, List<Object>> getAttributesMap(String distinguishedName) throws PssInternalException {
		try {
			return convertToAttributesMap(getInstance().m_lookupContext.getAttributes(distinguishedName));
		} catch (NamingException e) {
			throw new InfraException(e,"Error converting to map");
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, List<Object>> convertToAttributesMap (Attributes attrs) {
		try {
			Map<String, List<Object>> attsMap = new HashMap<String, List<Object>>();
			NamingEnumeration<? extends Attribute> elements = attrs.getAll();
			while (elements.hasMoreElements()) {
				Attribute e = elements.nextElement();
				List<Object> values = new ArrayList<Object>();
				NamingEnumeration vals = e.getAll();
				while(vals.hasMoreElements()){
					values.add(vals.next());
				}
			    attsMap.put(e.getID(), values);
			}
			return attsMap;
		}
		catch (NamingException e) { 
			return null;
		}
	}
	

    
	/**
	 * True when the lookup context can read the entry; any read failure counts as absent.
	 */
	public boolean objectExists(String dn) {
		return fetchLdapObject(dn) != null;
	}
	
	
	/**
	 * Checks a password by opening and immediately closing a fresh context bound as userDN: a
	 * successful bind returns true, and any NamingException, such as rejected credentials or an
	 * unreachable server, returns false. validateDirContext runs first and throws when management
	 * is on but no bind credentials were configured.
	 */
	public boolean authenticate(String userDN, String password) throws PssInternalException {
		validateDirContext();
		LdapLogger.getLogger().fine("username: " + userDN);
		
		try {
			// create a connection to the dir with the user/password
			Hashtable<String, String> env = getDirContextEnv(userDN, password);
			new InitialDirContext(env).close();
			LdapLogger.getLogger().fine("successfully got a context");
			return true;
		} catch (NamingException e) {
			LdapLogger.getLogger().fine(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Searches the whole subtree below the base and returns only the named attributes; per JNDI, a
	 * null array returns all attributes.
	 */
	private static SearchControls buildSearchControls(String[] attributes) {
		SearchControls sc = new SearchControls();
		
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attributes);
		return sc;
	}
	
	/**
	 * Finds entries under parentDN whose criteriaAttr equals criteriaValue. The value is passed as
	 * filter argument {0}, so JNDI escapes filter special characters in it: the value "a*b"
	 * matches literally rather than as a wildcard. Any failure is logged and rethrown as
	 * InfraException.
	 */
	public static List<Map<String, List<Object>>> listObjects(String parentDN,
			String[] attributes, String criteriaAttr, String criteriaValue) throws PssInternalException{
		LdapLogger.getLogger().finer("Listing objects on "+parentDN);
		List<Map<String, List<Object>>> vreturn = new Vector<Map<String,List<Object>>>();
		try{
			
			LdapContext ctx = getInstance().m_lookupContext;
			
			SearchControls sc = buildSearchControls(attributes);
			// Unboxes the paging size: 0 disables paging, any other value is the page size.
			if(getInstance().m_ldapPagingSize == 0){
				LdapLogger.getLogger().finer("Not using paging");
				listObjectsNoPaging(parentDN, attributes, criteriaAttr,	criteriaValue, ctx, sc, vreturn);
			} else {
				LdapLogger.getLogger().finer("Using paging");
				listObjectsWithPaging(parentDN, attributes, criteriaAttr,
						criteriaValue, ctx, sc, vreturn);
			}
		}
		catch(Exception e){
			LdapLogger.getLogger().severe("1001349", e); 
			throw new InfraException(e,e.getMessage());
		}
		LdapLogger.getLogger().finer("Result amount of listing objects on "+parentDN+" is "+vreturn.size());
		return vreturn;
	}

	private static void listObjectsWithPaging(String parentDN,
			String[] attributes, String criteriaAttr, String criteriaValue,
			LdapContext ctx, SearchControls sc, List<Map<String, List<Object>>> vreturn)
			throws IOException, NamingException, PssInternalException {
		byte[] cookie = null;
		// Works on a copy of the shared lookup context so the paging request controls set below do
		// not stay on the shared context; the copy is closed in finally.
		ctx = ctx.newInstance(null);
		try {
		
		// Marked critical, so a server without paged-results support rejects the search instead of
		// returning unpaged data.
		Control[] ctls = new Control[] { new PagedResultsControl(getInstance().m_ldapPagingSize, Control.CRITICAL) };
		ctx.setRequestControls(ctls);
		do {
		    NamingEnumeration<SearchResult> results = ctx.search(parentDN, "("+criteriaAttr+"={0})", new Object[] { criteriaValue }, sc);
		    
		    while (results != null && results.hasMoreElements()) {
		    	collectResult(results, vreturn);
		        
		    }
		
		    // Examine the paged results control response
		    cookie = parseControls(ctx.getResponseControls());
		    // The next search repeats the same filter with the cookie attached, so the server
		    // continues from the last page instead of restarting.
		    ctx.setRequestControls(new Control[] { new PagedResultsControl(
		    		getInstance().m_ldapPagingSize, cookie, Control.CRITICAL) });
		    // use the returned cookie and vector of controls in a subsequent request
		} while ((cookie != null) && (cookie.length != 0));
		} finally {
			ctx.close();
		}
	}

	private static void listObjectsNoPaging(String parentDN,
			String[] attributes, String criteriaAttr, String criteriaValue,
			LdapContext ctx, SearchControls sc, List<Map<String, List<Object>>> vreturn)
			throws IOException, NamingException, PssInternalException {
		
		// Runs on the shared lookup context and reads every result from one enumeration.
		NamingEnumeration<SearchResult> e = getInstance().m_lookupContext.search(parentDN, "("+criteriaAttr+"={0})",
																  new Object[] { criteriaValue }, sc);
		while (e.hasMore()) {
			collectResult(e, vreturn);
		}
	}

	@SuppressWarnings("unchecked")
	private static void collectResult(
			NamingEnumeration<SearchResult> results,
			List<Map<String, List<Object>>> vreturn) throws NamingException, PssInternalException {
		SearchResult entry = results.next();
		Attributes atts = entry.getAttributes();
		Map<String, List<Object>> attsMap = new HashMap<String, List<Object>>();
		NamingEnumeration<? extends Attribute> elements = atts.getAll();
		while(elements.hasMoreElements()){
			Attribute el = elements.nextElement();
		    List<Object> values = new ArrayList<Object>();
			NamingEnumeration vals = el.getAll();
			while(vals.hasMoreElements()){
				values.add(vals.next());
			}
		    attsMap.put(el.getID(), values);
		}
		List<Object> dn = new ArrayList<Object>();
		dn.add(entry.getNameInNamespace());
		attsMap.put(getLdapUsersDnAttribute(), dn);
		
		if ( LdapLogger.getLogger().isLoggerLevelEnabled(Level.FINE)) {
			LdapLogger.getLogger().finer("Adding " + attsMap + " to result");
		}
		vreturn.add(attsMap);
	}
	
	/**
	 * Takes the cookie from the last paged-results response control in the array. Returns an empty
	 * array, never null, when there is none, so the loop test in listObjectsWithPaging can stop on
	 * length 0.
	 */
	static byte[] parseControls(Control[] controls)throws NamingException {    
        byte[] cookie = null;  
        if (controls != null) {    
            for (int i = 0; i < controls.length; i++) {     
                if (controls[i] instanceof PagedResultsResponseControl) {  
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];  
                    cookie = prrc.getCookie();   
                }   
            }   
        }  
        return (cookie == null) ? new byte[0] : cookie;  
    } 
	

	/**
	 * Throws only when management is on and no directory context exists, which happens when bind
	 * user or password was empty at initialization.
	 */
	private void validateDirContext() throws PssInternalException {
		if ( this.m_dirContext == null && isUsingLDAPManagment()) {
			throw new InfraException(null, "The LDAP Directory is not modifiable without supplying a valid Directory Manager Admin user and password");
		}
	}
	
	public static String getStringAtttribute(Map<String, List<Object>> values, String attributeName) throws PssInternalException {
		return getStringAtttribute(values, attributeName, true);
	}
	
	/**
	 * Returns the first value as text. A missing attribute throws when mandatory and returns null
	 * otherwise; a present attribute with no values returns null either way.
	 */
	public static String getStringAtttribute(Map<String, List<Object>> values, String attributeName, boolean mandatory) throws PssInternalException {
		List<Object> attrVals = values.get(attributeName);
		if ( attrVals == null) {
			if ( mandatory ) {
				throw new InfraException(null,"Attribute name '" + attributeName + "' was not found");
			} else {
				return null;
			}
		}
    	if ( attrVals.size() > 0 ) {
    		return attrVals.get(0).toString();
    	} else {
    		return null;
    	}
	}
	
	/**
	 * Returns the stored list itself when it has values, and a new empty list when the attribute
	 * exists with none; a missing attribute throws when mandatory and returns null otherwise.
	 */
	public static List<Object> getListAtttribute(Map<String, List<Object>> values, String attributeName, boolean mandatory) throws PssInternalException {
		List<Object> attrVals = values.get(attributeName);
		if ( attrVals == null) {
			if ( mandatory ) {
				throw new InfraException(null,"Attribute name '" + attributeName + "' was not found");
			} else {
				return null;
			}
		}
    	if ( attrVals.size() > 0 ) {
    		return attrVals;
    	} else {
    		return new ArrayList<Object>();
    	}
	}


    /**
     * Fills every setting from the registry, decrypting the stored bind password. Fields are
     * overwritten in place, so each initialize run picks up registry changes.
     */
    private void getLdapConfigParamsFromRegistry() throws PssInternalException {
        m_ldapHost		= QuickRegistry.getValue(REGISTRY_LDAP_HOST);
        m_ldapPort		= QuickRegistry.getValue(REGISTRY_LDAP_PORT);
    	
        m_ldapBindUser	= QuickRegistry.getValue(REGISTRY_LDAP_BIND_USER);
        m_ldapBindPwd = new I3Encrypt().decrypt(QuickRegistry.getValue(REGISTRY_LDAP_BIND_PASSWORD));
        
        m_ldapUsersObjectClass 		= QuickRegistry.getValue(REGISTRY_LDAP_USER_OBJECT_CLASS);
        
        m_ldapUsersNameAttribute 	= QuickRegistry.getValue(REGISTRY_LDAP_USER_NAME_ATTR);
        
        
        m_ldapGroupsObjectClass 		= QuickRegistry.getValue(REGISTRY_LDAP_GROUP_OBJECT_CLASS);
        
        m_ldapGroupsMembersAttribute 	= QuickRegistry.getValue(REGISTRY_LDAP_GROUP_MEMNER_ATTR);
        m_ldapGroupsNameAttribute 		= QuickRegistry.getValue(REGISTRY_LDAP_GROUP_NAME_ATTR);

        m_ldapUserLoginAttribute 		= QuickRegistry.getValue(REGISTRY_LDAP_USER_LOGIN_ATTR);
        
        m_ldapPagingSize 				= Integer.valueOf(QuickRegistry.getValueInt(REGISTRY_LDAP_PAGIN_SIZE));
        
        m_useCaseSensitiv 				= QuickRegistry.getValueBoolean(REGISTRY_LDAP_USE_CASE_SENSITIVE);
        
        m_useClientAuthentication 		= QuickRegistry.getValueBoolean("/registry/products/infrastructure/login/settings/use-client-authentication");
        
        // Only the text "true", in any letter case, turns authentication on; null or any other
        // text turns it off.
        String use = QuickRegistry.getValue(REGISTRY_LDAP_AUTH_IS_USED);
		if ( use != null && EnhancedString.lower(use).equals("true")) {
			m_isUsingLdapAuthentication = true;
		} else {
			m_isUsingLdapAuthentication = false;
		}
		
		use = QuickRegistry.getValue(REGISTRY_LDAP_MANAGMENT_IS_USED);
		if ( use != null && EnhancedString.lower(use).equals("true")) {
			// Management also requires authentication: with management "true" and authentication
			// "false", management ends up false.
			m_isUsingLdapManagment = m_isUsingLdapAuthentication;
		} else {
			m_isUsingLdapManagment = false;
		}
        
    }
    
    public static String getLdapGroupsMembersAttribute() throws PssInternalException {
		return getInstance(false).m_ldapGroupsMembersAttribute;
	}
    
    public static String getLdapGroupsNameAttribute() throws PssInternalException{
		return getInstance(false).m_ldapGroupsNameAttribute;
	}
    
    public static String getLdapGroupsObjectClass() throws PssInternalException{
		return getInstance(false).m_ldapGroupsObjectClass;
	}
    
    public static String getLdapUserLoginAttribute() throws PssInternalException{
		return getInstance(false).m_ldapUserLoginAttribute;
	}
    
    public static String getLdapUsersNameAttribute() throws PssInternalException{
		return getInstance(false).m_ldapUsersNameAttribute;
	}
    
    public static String getLdapUsersObjectClass() throws PssInternalException{
		return getInstance(false).m_ldapUsersObjectClass;
	}
    
    /**
     * Always the fixed "DN" key, whatever the registry holds.
     */
    public static String getLdapUsersDnAttribute() throws PssInternalException{
		return getInstance(false).m_ldapUsersDnAttribute;
	}
    
    public static boolean isUseCaseSensitive() throws PssInternalException {
    	return getInstance(false).m_useCaseSensitiv;
    }
    
    public static boolean isUseClientAuthentication() throws PssInternalException {
    	return getInstance(false).m_useClientAuthentication;
    }
        
}
