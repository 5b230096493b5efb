/*
 * Builds a file injector from a class name by reflection and returns it only after it has
 * connected, logged in and passed isValid. getInjectorClassName maps the short type keys "ftp",
 * "scp", "sftp", "lbl" and "cpp" to injector class names. createFileInjector loads that class,
 * calls its constructor that takes a Session, and then runs connectAndLogin with the session's
 * connection properties followed by isValid. Class objects are looked up lazily and cached in
 * static fields. Sessions whose class is exactly SSHSessionWindows are refused before any injector
 * is built.
 */
package com.sydalia.autodiscovery.shared.injection;

import com.sydalia.autodiscovery.shared.CopyFileException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.SSHSessionWindows;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FileInjectorFactory
{
	public static final String INJECTOR_TYPE_FTP = "ftp";
	public static final String INJECTOR_TYPE_LBL = "lbl";
	public static final String INJECTOR_TYPE_SFTP = "sftp";
	public static final String INJECTOR_TYPE_SCP = "scp";
	public static final String INJECTOR_TYPE_CPP = "cpp";

	/**
	 * Lazily filled caches; each ends up holding the same Class object that the matching class
	 * literal would give.
	 */
	private static Class unixLineByLineInjectorClass;
	private static Class cppInjectorClass;
	private static Class scpInjectorClass;
	private static Class sftpInjectorClass;
	private static Class sessionInterfaceClass;
	private static Class ftpInjectorClass;
	private static Class sshSessionWindowsClass;

	/**
	 * The injector comes back already connected and validated; a failed validation throws 1005023
	 * with type 9, while errors from connect or login propagate unchanged.
	 */
	public static FileInjector createFileInjector(Session session,
			String injectorClassName) throws SessionException, CopyFileException
	{
		FileInjector returnedInjector = null;

		ConnectionProperties connectionProperties = session
				.getConnectionProperties();

		returnedInjector = createInjectorObject(injectorClassName, session);

		if (!prepareAndValidateInjector(connectionProperties, returnedInjector))
		{
			Object[] resourceArgs = new Object[] { new StringBuffer().append("Validation failed for ").append(injectorClassName).toString(), session };
			ADLogger.sharedlogger.log(Level.CONFIG, "1005023", resourceArgs);
			
			throw new CopyFileException("1005023", resourceArgs,
					9);

		}

		return returnedInjector;
	}

	/**
	 * Returns true only when isValid passes after connecting; connectAndLogin throws rather than
	 * returning on failure.
	 */
	private static boolean prepareAndValidateInjector(
			ConnectionProperties connectionProperties,
			FileInjector fileInjector) throws SessionException,
			CopyFileException
	{
		boolean rc = false;
		fileInjector.connectAndLogin(connectionProperties.getHostName(),
				connectionProperties.getUser(), connectionProperties
						.getPassword());
		if (fileInjector.isValid())
		{
			rc = true;
			ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE,
					new StringBuffer()
							.append(
									"File injector created after connecting, performing login and validating ")
							.append(fileInjector.getClass()).toString(), null);
		}

		return rc;
	}

	/**
	 * The check uses exact class equality, so only sessions whose class is exactly
	 * SSHSessionWindows are refused.
	 */
	private static FileInjector createInjectorObject(String className,
			Session session) throws SessionException,
			CopyFileException
	{
		Class sessionClass = session.getClass();
		Class sshWindowsClass = sshSessionWindowsClass;
		if(sshWindowsClass == null) {
			// The component type of an empty SSHSessionWindows array is SSHSessionWindows.class
			// itself.
			sshWindowsClass = (new SSHSessionWindows[0].getClass()).getComponentType();
			sshSessionWindowsClass = sshWindowsClass;
		}
		if (sessionClass.equals(sshWindowsClass))
		{	
			throw new SessionException("File injection is not supported for SSH session on windows", 9);
		}
	
		// create the file injector
		Class[] paramTypes = new Class[1];
		// The constructor lookup matches declared parameter types exactly, so the Session
		// interface type is used, matching constructors declared as taking Session.
		Class sessionParamClass = sessionInterfaceClass;
		if(sessionParamClass == null) {
			sessionParamClass = (new Session[0].getClass()).getComponentType();
			sessionInterfaceClass = sessionParamClass;
		}
		paramTypes[0] = sessionParamClass;
		Class<?>[] constructorArgsType = paramTypes;
		Object[] constructorArgs = { session };

	    // The cast assumes the named class implements FileInjector; the constructor is looked up
	    // by the interface type, not the session's runtime class.
	    FileInjector injector = (FileInjector) createObject(className, constructorArgsType, constructorArgs);
		return injector;
	}

	/**
	 * Loads the class by name and instantiates it with the given constructor arguments.
	 */
	private static Object createObject(String className,
			Class<?>[] constructorArgsType, Object[] arguments)
			throws SessionException, CopyFileException
	{
		Object object = null;
		Object[] resourceArgs = new Object[] { className };
		try
		{
			// getDeclaredConstructor also finds non-public constructors such as the protected ones
			// of the injectors; they can be invoked here because this class is in the same
			// package.
			Class<?> loadedClass = Class.forName(className);
			
			Constructor<?> constructor = loadedClass.getDeclaredConstructor(constructorArgsType);
			object = createObject(constructor, arguments);
		} catch (ClassNotFoundException e)
		{
			// 1005047 means the named class could not be loaded; the placeholder from
			// getInjectorClassName ends up here.
			throw new CopyFileException("1005047", resourceArgs,
					9, e);
		} catch (NoSuchMethodException e)
		{
			// 1005048 means the class has no constructor taking exactly one Session.
			throw new CopyFileException("1005048", resourceArgs,
					9, e);
		}
		return object;
	}
	
	/**
	 * Create the object
	 * 
	 * @return an instantiated object
	 */
	private static Object createObject(Constructor<?> constructor,
			Object[] arguments) throws SessionException, CopyFileException
	{
		Object object = null;
		
		try
		{
			object = constructor.newInstance(arguments);
		} catch (InstantiationException e)
		{
			throw new CopyFileException("1005046", new Object[] {},
					9, e);
		} catch (IllegalAccessException e)
		{
			throw new CopyFileException("1005046", new Object[] {},
					9, e);
		} catch (IllegalArgumentException e)
		{
			throw new CopyFileException("1005046", new Object[] {},
					9, e);
		} catch (InvocationTargetException e)
		{
			throw new CopyFileException("1005046", new Object[] {},
					9, e);
		}
		return object;
	}

	/**
	 * Keys are compared case-sensitively, so "FTP" matches nothing; an unknown key returns a
	 * placeholder that is not a class name and later fails to load.
	 */
	public static String getInjectorClassName(String injectorType)
	{
		String injectorClass;
		if (injectorType.equals(INJECTOR_TYPE_FTP))
		{
			Class clazz = ftpInjectorClass;
			if(clazz == null) {
				// Example: "ftp" yields the fully qualified name of FTPFileInjector in this
				// package.
				clazz = (new FTPFileInjector[0].getClass()).getComponentType();
				ftpInjectorClass = clazz;
			}
			injectorClass = clazz.getName(); 
		}
		else if (injectorType.equals(INJECTOR_TYPE_SCP))
		{
			Class clazz = scpInjectorClass;
			if(clazz == null) {
				clazz = (new SCPFileInjector[0].getClass()).getComponentType();
				scpInjectorClass = clazz;
			}
			injectorClass =  clazz.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_SFTP))
		{	
			Class clazz = sftpInjectorClass;
			if(clazz == null) {
				clazz = (new SFTPFileInjector[0].getClass()).getComponentType();
				sftpInjectorClass = clazz;
			}
			injectorClass =  clazz.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_LBL))
		{
			Class clazz = unixLineByLineInjectorClass;
			if(clazz == null) {
				clazz =(new UnixLineByLineFileInjector[0].getClass()).getComponentType();
				unixLineByLineInjectorClass = clazz;
			}
			injectorClass =  clazz.getName();
		}
		else if (injectorType.equals(INJECTOR_TYPE_CPP))
		{
			Class clazz = cppInjectorClass;
			if(clazz == null) {
				clazz = (new CPPFileInjector[0].getClass()).getComponentType();
				cppInjectorClass = clazz;
			}
			injectorClass = clazz.getName();
		}
		else
		{
			injectorClass = "UNKNOWN INJECTOR TYPE";
		}
		return injectorClass;
	}
}
