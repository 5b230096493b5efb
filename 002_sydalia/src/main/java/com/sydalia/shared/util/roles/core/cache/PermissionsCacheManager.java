package com.sydalia.shared.util.roles.core.cache;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

/**
 * The <code>PermissionsCacheManager</code> class stores and retrieves permission check results in cache files.
 */
public class PermissionsCacheManager {

	/**
	 * A relative path; cache and settings paths both hang off this directory.
	 */
	public static final String LOCAL_ROLES_DIRECTORY = "infra/roles/";
	public static final String PERMISSIONS_CACHE_DIRECTORY = LOCAL_ROLES_DIRECTORY + "cache";
	
	/**
	 * Save the results of a permission check.
	 * @param userId User to check permission for.
	 * @param resourceType Resource type to check permission for.
	 * @param resourceId Resource id to check permission for.
	 * @param permissionType Permission type.
	 * @param permissionOperation Permission operation.
	 * @param mandatory Whether the permission check is mandatory.
	 * @param complete Whether a complete permission check was requested.
	 * @param result The results of an authorization request.
	 * @param proxyId Proxy id of the request, may be <code>null</code>.
	 * @throws PssInternalException
	 */
	public static void saveResult(int userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete, boolean result, Integer proxyId) throws PssInternalException {
		
		createCacheDirectory();
		PermissionsCacheFile cacheFile = new PermissionsCacheFile(userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, result, proxyId);
		cacheFile.save();
	}
	
	private static void createCacheDirectory() throws PssInternalException {
		
		File cacheDirectory = new File(PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY);
		// An existing plain file with this name is not a directory, so mkdirs fails and an
		// exception is thrown.
		if (cacheDirectory.exists()){
			if (cacheDirectory.isDirectory()){return;}
		}
		
		// mkdirs also creates the parent roles directory when it is missing.
		if (!cacheDirectory.mkdirs()){ throw new InfraException(null, "failed creating permissions cache directory");}
	}
	
	/**
	 * Load the authorization result from a file.
	 * 
	 * @param userId User to check permission for.
	 * @param resourceType Resource type to check permission for.
	 * @param resourceId Resource id to check permission for.
	 * @param permissionType Permission type.
	 * @param permissionOperation Permission operation.
	 * @param mandatory If <code> true</code>, and the cached result is not permitted an exception will be thrown.
	 * @param complete Whether a complete permission check was requested.
	 * @param originalException The exception to throw if no valid result is found for the permission check request.
	 * @param proxyId Proxy id of the request, may be <code>null</code>.
	 * @return The authorization's result from the cache.
	 * @throws PssInternalException
	 */
	public static boolean getResult(int userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete, PssInternalException originalException, Integer proxyId) throws PssInternalException {
		
		// The result is null here; it is filled only from the file on load.
		PermissionsCacheFile cacheFile = new PermissionsCacheFile(userId, resourceType, resourceId, permissionType, permissionOperation, mandatory, complete, null, proxyId);
		boolean permitted = cacheFile.loadResult(originalException);
		// A cached denial on a mandatory check is turned into an error. A non-mandatory check just
		// returns false.
		if (mandatory && !permitted){ 
			
			InfraException e = new InfraException(null, "you do not have permission to perform this operation."); 
			// This fixed error number identifies a permission denial to callers.
			e.setErrorNumber(17859);
			throw e;
		}
		return permitted;
	}
}
