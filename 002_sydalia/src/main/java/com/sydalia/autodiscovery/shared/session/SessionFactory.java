package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is providing the interface for creating sessions in up level.
 * It is responsible for hiding the configuration of the sessions (e.g. which session to use) 
 * from users.
 * It also create the session based on connection properties.
 * @see Session
 * @see ConnectionProperties
 *
 */
public class SessionFactory  {
	private static Map<String,SessionFactory> m_factoriesConfigMap = new HashMap<String, SessionFactory>();
	private static final String DEFAULT_CONFIG_FILE = "./sessionConfiguration.xml";
	private static final String DEFAULT_REGISTRY_CONFIG_FILE = "/registry/products/auto-discovery/sessionConfiguration.xml";
	private SessionConfig m_sessionConfig;	
	private static Class sessionConfigType;
	private static Class connectionPropertiesType;
	
	private SessionFactory(SessionConfig config) {
		m_sessionConfig = config;
	}
	
	/**
	 * Return factory with configuration loaded from ./sessionConfiguration.xml file
	 * @return
	 */
	public static SessionFactory getInstance() {
		return getFactoryInstance(DEFAULT_CONFIG_FILE,false);
	}
	
	/**
	 * Return factory with configuration loaded from configuration file
	 * @param configurationFileName
	 * @return
	 */
	public static SessionFactory getInstance(String configurationFileName) {
		return getFactoryInstance(configurationFileName,false);
	}

	/**
	 * Return factory with configuration loaded from i3 registry file
	 * @param configRegistryName
	 * @return
	 */
	public static SessionFactory getInstanceByi3RegistryConfig(String configRegistryName) {
		return getFactoryInstance(configRegistryName,true);
	}
	
	/**
	 * Return factory with configuration loaded from i3 registry file
	 * The registry file used is /registry/products/auto-discovery/sessionConfiguration.xml
	 * @return
	 */
	public static SessionFactory getInstanceByi3RegistryConfig() {
		return getInstanceByi3RegistryConfig(DEFAULT_REGISTRY_CONFIG_FILE);
	}
	
	/**
	 * Return factory according to the params provided.
	 * @param path
	 * @param isFromRegistry
	 * @return
	 */
	private static synchronized SessionFactory getFactoryInstance(String path,boolean isFromRegistry) {
		String key ;
		if(isFromRegistry) {
			// The suffix keeps sources apart, e.g. "./sessionConfiguration.xml_File" and
			// "./sessionConfiguration.xml_Registry". The same path read both ways yields two
			// factories.
			key = new StringBuffer().append(path).append("_Registry").toString();
		}
		else {
			key = new StringBuffer().append(path).append("_File").toString();
		}
		
		SessionFactory factory  = m_factoriesConfigMap.get(key);
		if(factory == null) {
			SessionConfig config = new SessionConfig(path,isFromRegistry);
			factory = new SessionFactory(config);
			m_factoriesConfigMap.put(key, factory);
		}
		return factory;
	}
	
	
	/**
	 * Return session configuration.
	 */
	public SessionConfig getSessionConfig() {
		return m_sessionConfig;
	}
	
	/**
	 * Return session based on input parameters.
	 * @param hostName
	 * @param userName
	 * @param password
	 * @return session (never return null. Throws exception if session is not created)
	 */
	public Session getSession(String hostName,String hostOSType,String userName,String password) throws SessionException {
		return getSession(hostName,hostOSType,userName,password,false);
	}
	
	/**
	 * Return session based on input parameters.
	 * @param hostName
	 * @param userName
	 * @param password
	 * @param enforceSecuredSession If true then non-secured session will not be created (e.g. telnet)
	 * @return session (never return null. Throws exception if session is not created)
	 * 
	 */
	public Session getSession(String hostName,String hostOSType,String userName,String password,boolean enforceSecuredSession) throws SessionException {
		return getSession(null,hostName,hostOSType,userName,password,enforceSecuredSession);
	}
	
	/**
	 * Return session based on input parameters.
	 * If serverId is not null it tries to cache the information of this hostName in the serverId level.
	 * @param hostName 
	 * @param userName
	 * @param password
	 * @return
	 */
	public Session getSession(Integer serverId,String hostName,String hostOSType,String userName,String password,boolean enforceSecuredSession) throws SessionException {
		ConnectionProperties connectionProperties = new ConnectionProperties(serverId,hostName,hostOSType,userName,password,enforceSecuredSession);
		
		return getSession(connectionProperties);
	}
	
	/**
	 * Create session according to connectionProperties and factory configuration.
	 * @param connectionProperties
	 * @return Session
	 * @throws SessionException
	 */
	public Session getSession(ConnectionProperties connectionProperties) throws SessionException {
		Session returnedSession = null;
		Throwable lastThrownException = null;

		String osType = connectionProperties.getHostOSType();
		// The OS type selects the candidate session types, so a null type is rejected before any
		// connection attempt.
		if(osType == null) {
			Object[] errorArgs = { connectionProperties.getHostName() };
			ADLogger.sharedlogger.log(Level.SEVERE,"1005060",
					errorArgs);
			throw new SessionException("1005060", errorArgs, 6);
		}
		
		boolean enforceSecuredSession = connectionProperties.getEnforceSecuredSession();
		List<String> sessionsList = m_sessionConfig.getAvailableSessions(connectionProperties.getHostOSType(),connectionProperties.getServerId(),connectionProperties.getHostName(),enforceSecuredSession);
		// Candidates are tried in the order the config returns them. The first one that connects
		// and logs in wins. An empty list goes straight to the "Unable to create session"
		// exception with a null cause.
		for(int i=0 ; i < sessionsList.size() ; i++) {

				ADLogger.sharedlogger.log(Level.FINEST,ADLogger.NO_RESOURCE,
						new StringBuffer().append("Starting to create session: ").append(sessionsList.get(i))
							.append(" on host:").append(connectionProperties.getHostName()).toString(),
						null);
			
			// we are passing new ConnectionProperties because if two sessions created they need to have their 
			// own copy of the connectionProperties
			returnedSession = createSessionObject(sessionsList.get(i),(ConnectionProperties)connectionProperties.clone());
			try {
				returnedSession.connectAndLogin();
				break;
			}
			catch(Throwable sessionException) { 

				lastThrownException = sessionException;
				ADLogger.sharedlogger.log(Level.CONFIG,"1005009",
						new Object[] {returnedSession},sessionException);
				
				// close the returned session
				if(returnedSession != null) {
					returnedSession.close();
				}
				returnedSession = null;
				
				// An unknown host fails the same way for every session type, so no further types
				// are tried. The generic exception below is thrown with it as cause.
				if(sessionException.getCause() instanceof UnknownHostException) {
					break;
				}
				// if one of the sessions failed due to credentials exception stop iterating
				if( (sessionException instanceof SessionException) 
						&& (  ((SessionException)sessionException).getExceptionStatus() == 3) ) {
					// Status 3 is rethrown unwrapped so callers see the credential failure itself.
					throw (SessionException)sessionException;
				}
			}
		}
		
		if(returnedSession == null) {
			
			ADLogger.sharedlogger.log(Level.SEVERE,"1005021",
					new Object[]{connectionProperties.getHostName()});
			throw new SessionException("Unable to create session to remote host:" + connectionProperties.getHostName() + ". Check the trace log file",6,lastThrownException);
		}
		if( ADLogger.finerActive(ADLogger.sharedlogger)) {
			ADLogger.sharedlogger.log(Level.FINER,ADLogger.NO_RESOURCE,
					new StringBuffer().append("SessionFactory has created session:")
					.append(returnedSession.getSessionType()).append(" to host:").append(connectionProperties.getHostName()).toString(),
					null);
		}
		// save the session type for this hostName and serverId for later use.
		HostsTransportCache.setChosenSessionForHost(returnedSession.getConnectionProperties().getServerId(),
				returnedSession.getConnectionProperties().getHostName(), returnedSession.getClass().getName());
		
		return returnedSession;
	}
	
	/**
	 * Create session object according to the sessionType and connectionProperties 
	 * @param sessionClassType
	 * @param connectionProperties
	 * @return
	 * @throws SessionException
	 */
	private Session createSessionObject(String sessionClassType,ConnectionProperties connectionProperties) 
	throws SessionException {
		// Class objects for the two parameter types are resolved once and cached in static fields.
		// The component type of an empty array is the element class itself.
		Class<?>[] constructorArgsType = 
				new Class<?>[] { 
			(connectionPropertiesType != null?connectionPropertiesType:(connectionPropertiesType=new ConnectionProperties[0].getClass().getComponentType()))
			, (sessionConfigType != null?sessionConfigType:(sessionConfigType=new SessionConfig[0].getClass().getComponentType()))
		};	   
		Object[] propertiesArgs = { connectionProperties, m_sessionConfig };
		Session session = (Session)createObject(sessionClassType,constructorArgsType,propertiesArgs);
		
	    return session;
	}
	
	public Object createObject(String className,Class<?>[] constructorArgsType,Object[] arguments) throws SessionException {
		Object object = null;
		try {
			Class<?> loadedClass = Class.forName(className);
			// Every session class must declare a constructor taking exactly (ConnectionProperties,
			// SessionConfig). getDeclaredConstructor also finds non-public ones. A missing class
			// or constructor gives status 1.
			Constructor<?> constructor = loadedClass.getDeclaredConstructor(constructorArgsType);
			object = createObject(constructor,arguments);
		} catch (ClassNotFoundException e) {
			throw new SessionException(new StringBuffer()
				.append("Class not found exception trying to load class:").append(className).toString(),1,e);
			
		} catch (NoSuchMethodException e) {
			throw new SessionException(new StringBuffer()
				.append("Constructor method was not found when creating constructor for class:").append(className).toString(),1,e);
		}
		return object;
	}
	
	public Object createObject(Constructor<?> constructor,Object[] arguments) throws SessionException {
		Object object = null;
		try {
			object = constructor.newInstance(arguments);
		} 
		catch (InstantiationException e) {
			throw new SessionException("Unable to instantiate new object",6,e);
		}
		catch (IllegalAccessException e) {
			throw new SessionException("Unable to instantiate new object due to IllegalAccessException",6,e);
		}
		catch (IllegalArgumentException e) {
			throw new SessionException("Unable to instantiate new object due to IllegalArgumentException",6,e);
		}
		catch (InvocationTargetException e) {
			// Any exception thrown by the session constructor itself arrives wrapped in
			// InvocationTargetException and is kept as cause.
			throw new SessionException("Unable to instantiate new object due to InvocationTargetException",6,e);
		}	
		return object;
	}	
	
	/**
	 * Create and connect an SSH session to a Windows host.
	 */
	public SSHSessionWindows getSSHSessionWindows(Integer serverId, String hostName,String userName, String password) 
	throws SessionException {
		// Bypasses the configured session list, the enforce-secured check and the host cache. The
		// returned session is already connected and logged in.
		ConnectionProperties connectionProperties = new ConnectionProperties(serverId,hostName,"windows",userName,password);
		SSHSessionWindows sshSessionWindows = new SSHSessionWindows(connectionProperties,m_sessionConfig);
		sshSessionWindows.connectAndLogin();
		return sshSessionWindows;
	}
	
	/**
	 * Create and connect an SSH session to a Windows host.
	 */
	public SSHSessionWindows getSSHSessionWindows(String hostName,String userName, String password) 
	throws SessionException {
		// Call getSSHSessionWindows with a null server id.
		return getSSHSessionWindows(null,hostName,userName,password);
	}
	
}
