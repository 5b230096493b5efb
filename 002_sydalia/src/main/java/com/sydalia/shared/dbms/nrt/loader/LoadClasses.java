package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.shared.util.hash.ConsistentHashValue;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.util.HashMap;

/**
 * This class returns an instance of the appropriate loader class that was 
 * generated dynamically during the loader class generation process. 
 * 
 */
public class LoadClasses
{
	public final static String LOADER_PACKAGE = "com.sydalia.shared.dbms.nrt.loader.";
	private static LoadClasses m_lc = null;
	private final HashMap<Long, LoadClassInterface> m_classesMap = new HashMap<Long, LoadClassInterface>(50);
	private static final Logger logger = LogService.loadLogger(LOADER_PACKAGE, null, "PW", "PWFP", null, null, false, null, null);
	
	private LoadClasses()
	{
		logger.fine("LoadClasses() is being initialized");
	}

	/**
 	 * This method is used to load classes from the shared area.
 	 * 	 
	 * @param tableName  The name of the table. 
	 * @param columns   The list of columns that belong to the table.
	 *  
	 * @return an instance of the appropriate loader class for this table. The return value 
	 *         depends on the table type.
 	 */
	public static LoadClassInterface getSharedLoader(String tableName, String[] columns)
	{
		// The unsynchronized null check only skips the call; getInstance() repeats the check under
		// the class lock so a single instance is created.
		if (m_lc == null)
		{
			m_lc = getInstance();
		}
				
		// Creates the string from the tableName and the columns
		StringBuffer sb = new StringBuffer(tableName);
		// The key is the table name followed by each column with a leading comma, e.g. "T1" with
		// columns A,B gives "T1,A,B"; column order changes the key.
		for (String column : columns)
		{
			sb.append(',');
			sb.append(column);
		}
		
		// Calculates the hash value for the input string
		String hashString = sb.toString();
		// The loader is found only by this hash, so two strings with the same hash would share one
		// loader.
		long loaderHV = ConsistentHashValue.getHashValue(hashString);
		
		// Returns the loader from the hash 
		LoadClassInterface lci = m_lc.getLoader(loaderHV);
		if (lci != null)
		{
			// The class was found in the loaded classes hash, so we are done
			return lci;
		}
		
		// The class was not found in the hash, so we try to load it using
		// reflection.
		logger.fine("Load class for "+hashString+" is not loaded yet. "+
				"Will try to load it using reflection ");
		// Throws RuntimeException when the class is missing, so nothing is cached and the next
		// call tries again.
		lci = m_lc.getLoaderByReflection(tableName, loaderHV, hashString);

		// Puts the newly loaded class into the loader hash so we don't need 
		// to reload it every time
		m_lc.putLoader(loaderHV, lci);		
		
		return lci;
	}

	private static synchronized LoadClasses getInstance()
	{
		if (m_lc == null)
		{
			m_lc = new LoadClasses();
		}
		return m_lc;
	}
	
	private synchronized LoadClassInterface getLoader(long loaderHV)
	{
		return m_classesMap.get(loaderHV);
	}

	private synchronized void putLoader(long loaderHV, LoadClassInterface lci)
	{
		m_classesMap.put(loaderHV, lci);
	}

	private LoadClassInterface getLoaderByReflection(String tableName, long loaderHV, String stringToHash)
	{
		// Loads the loader class name using reflection 
		LoadClassInterface lci = null;
		Class<?> loaderClass = null;
		// Requires tableName of at least 5 characters; characters 3 and 4 name the sub-package,
		// e.g. "ABCDEF" maps to package suffix "DE".
		String loaderPackage = LOADER_PACKAGE + tableName.substring(3, 5);
		// The class name ends with "_" and the hash in lower-case hex, so the generated class must
		// use this exact hash of table and columns.
		String className = loaderPackage + "." + tableName +
						"_" + Long.toHexString(loaderHV);
		try
		{
			loaderClass = Class.forName(className);
			// The loader class needs a public no-argument constructor; any failure is rethrown
			// with the hashed string for diagnosis.
			lci = (LoadClassInterface) loaderClass.newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to load class "+className+
						". due to: " + e.getMessage() + 
						". The Hash is calculated for the string: " + stringToHash, e);
		}
		logger.fine("Class "+className+" was successfully Loaded.");
					
		return lci;
	}
}
