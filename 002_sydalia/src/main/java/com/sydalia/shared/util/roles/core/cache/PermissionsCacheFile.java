package com.sydalia.shared.util.roles.core.cache;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.requestors.PermissionCheckRequest;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * The <code>PermissionsCacheFile</code> class caches the result of a permission check request in a file.
 * The cached result is validated for tampering by comparing the request data against an encrypted signature
 * that holds the request data and the result. An invalid signature causes an exception, and an expired
 * cache file is removed.<P>
 * 
 * File naming is as follows ('?' is replaced by ANY and '*' by ALL):<P>
 * infra/roles/cache/[permission-type]_[permission-operation]_[resource-type]_[resource-id]_[encrypted-user]_cache.xml<P>
 * 
 * <pre>
 * <b>File Format:</b>
 * 
 * &lt;permission-type'_'permission-operation'_'resource-type'_'resource-id'_'encrypted-user&gt;
 *     &lt;request-data&gt;
 *         &lt;user-id&gt;{encrypted-and-hexidecimal-value}&lt;/user-id&gt;
 *         &lt;permission-type&gt;{permission-type-value}&lt;/permission-type&gt;
 *         &lt;permission-operation&gt;{operation-value}&lt;/permission-operation&gt;
 *         &lt;resource-type&gt;{resource-type-value}&lt;/resource-type&gt;
 *         &lt;resource-id&gt;{resource-id-value}&lt;/resource-id&gt;
 *         &lt;mandatory&gt;{boolean-value}&lt;/mandatory&gt;
 *         &lt;complete&gt;{boolean-value}&lt;/complete&gt;
 *     &lt;/request-data&gt;
 *     &lt;result&gt;{boolean-value(permission-result)}&lt;/result&gt;
 *     &lt;signature&gt;{encrypted-request-data + permission-result}&lt;/signature&gt;
 * &lt;/permission-type'_'permission-operation'_'resource-type'_'resource-id'_'encrypted-user&gt;
 * </pre>
 * 
 * Cache expiration is one day by default, and can be configured by the permissions-cache-expiration value in the settings xml.<P>
 * 
 * <pre>
 *   {@code
 *   <settings>
 *       <permissions-cache-expiration>86400000</permissions-cache-expiration>
 *   </settings>
 *   }
 * </pre>
 * 
 * @see com.sydalia.shared.util.exception.PssInternalException
 */
public class PermissionsCacheFile {

	/**
	 * Tag name of the cached permission result; the signature check compares against this
	 * element's text.
	 */
	private static final String RESULT = "result";
	private static final String SIGNATURE = "signature";
	/**
	 * Separates the signed fields and the trailing result. Validation splits at the last
	 * occurrence, so the result must not contain it, though other fields may.
	 */
	private static final String SIGNATURE_DELIMITER = ";";
	private static final String FILE_NAME_DELIMITER = "_";
	public static final String LOCAL_ROLES_SETTINGS = PermissionsCacheManager.LOCAL_ROLES_DIRECTORY + "settings.xml";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000). Used when the settings file is missing or
	 * unreadable, or its value does not parse as a long.
	 */
	private static final long DEFAULT_CACHE_FILE_EXPIRATION = 86400000L;
	
	private int m_userId;
	private String m_resourceType;
	private String m_resourceId;
	private String m_permissionType;
	private String m_permissionOperation;
	private boolean m_mandatory;
	private boolean m_complete;
	private Integer m_proxyId;
	/**
	 * Null on the read path; getResult writes it as "false", so a null result is never saved as
	 * "null".
	 */
	private Boolean m_result;
	
	/**
	 * Creates a new <code>PermissionsCacheFile</code> object.
	 *  
	 * @param userId User to check permission for.
	 * @param resourceType Resource type to check permission for.
	 * @param resourceId Resource id to check permission for.
	 * @param permissionType Permission type.
	 * @param permissionOperation Permission operation.
	 * @param mandatory Whether the permission check is mandatory.
	 * @param complete Whether a complete permission check was requested.
	 * @param result The results of an authorization request.
	 * @param proxyId Proxy id of the request, may be <code>null</code>.
	 */
	public PermissionsCacheFile(int userId, String resourceType, String resourceId, String permissionType, String permissionOperation, boolean mandatory, boolean complete, Boolean result, Integer proxyId){
		
		m_userId = userId;
		m_resourceType = resourceType;
		m_resourceId = resourceId;
		m_permissionType = permissionType;
		m_permissionOperation = permissionOperation;
		m_mandatory = mandatory;
		m_complete = complete;
		m_result = result;
		m_proxyId = proxyId;
	}
	
	/**
	 * Save this object to a file.
	 * @throws PssInternalException
	 */
	public void save() throws PssInternalException {

		// The user id goes out encrypted and hex encoded, so the plain id never appears in the
		// file.
		Element data = PermissionCheckRequest.getRequestData(getUserEncryptedAsHex(), m_resourceType, m_resourceId, m_permissionType, m_permissionOperation, m_mandatory, m_complete, m_proxyId);
		Element result = new Element(RESULT).setText(getResult());
		// The root element is named after the file id, so the file id must be a valid XML name;
		// '?' and '*' are swapped out in getFileId for this reason.
		Element propertiesFile = new Element(getFileId());
		
		propertiesFile.addContent(data);
		propertiesFile.addContent(result);
		// The signature is built from the fields again, not from the data element, so both must be
		// built from the same fields.
		propertiesFile.addContent(getSignature());
		
		new XmlPrinter(propertiesFile).print(getFileName());
	}

	private Element getSignature() throws PssInternalException { 
		
		return new Element(SIGNATURE).setText(getEncryptedSignatureData()); 
	}
	
	private String getEncryptedSignatureData() throws PssInternalException {
		
		//permission-type + permission-operation + resource-type + resource-id + encrypted-user + result value.
		return new I3Encrypt().encrypt(new StringBuffer().append(concatenateData(SIGNATURE_DELIMITER)).append(SIGNATURE_DELIMITER).append(getResult()).toString()); 
	}
	
	private String getResult(){
		
		// A missing result is stored and signed as "false", so an unknown outcome is treated as a
		// denial.
		if (m_result == null) { return Boolean.toString(false); }
		return m_result.toString();
	}
	
	private String getUserEncryptedAsHex() throws PssInternalException {
		
		// Called once for the request data and again in concatenateData. Save and load rely on
		// this giving the same text each time for the same id; otherwise file names and signatures
		// would not match.
		String userEncrypted = new I3Encrypt().encrypt(Integer.toString(m_userId));
		return new EnhancedString(userEncrypted).toHexString();
	}
	
	private String getFileId() throws PssInternalException {
		
		String value = concatenateData(FILE_NAME_DELIMITER);
		// Wildcards become words here and only here: the signature uses the raw '?' and '*'
		// values, while the file name and root tag use ANY and ALL.
		if (value.contains("?")){ value = new EnhancedString(value).replaceAll("?", "ANY"); }
		if (value.contains("*")){ value = new EnhancedString(value).replaceAll("*", "ALL"); }
		
		return value;
	}
	
	private String concatenateData(String delimiter) throws PssInternalException {
		
		// Field order is fixed: type, operation, resource type, resource id, user. The file name
		// and the signature both depend on it, so changing the order invalidates every cache file
		// already on disk.
		StringBuffer buffer = new StringBuffer().append(m_permissionType).append(delimiter);
		buffer.append(m_permissionOperation).append(delimiter);
		buffer.append(m_resourceType).append(delimiter);
		buffer.append(m_resourceId).append(delimiter);
		buffer.append(getUserEncryptedAsHex());
		return buffer.toString(); 	
	}
	
	private String getFileName() throws PssInternalException {
		
		StringBuffer fileName = new StringBuffer();
		// A relative path, resolved against the process working directory.
		fileName.append(PermissionsCacheManager.PERMISSIONS_CACHE_DIRECTORY).append("/").append(getFileId());
		fileName.append(FILE_NAME_DELIMITER).append("cache");
		fileName.append(".xml");
		return fileName.toString();
	}
	
	/**
	 * Load the authorization result from a file.
	 * 
	 * @param originalException The exception to throw if no valid result is found for the permission check request.
	 * @return The authorization's result from the cache.
	 * 
	 * @throws PssInternalException
	 */
	public boolean loadResult(PssInternalException originalException) throws PssInternalException {
		
		File resultsFile = new File(getFileName());
		// A missing or expired entry rethrows the caller's exception, so a cache miss looks like
		// the failure it stands in for.
		if (!resultsFile.exists()) { throw originalException; }
		
		if (expired(resultsFile)) { 
			
			// The return value of delete is ignored; if removal fails, the file is still treated
			// as expired on every read.
			resultsFile.delete();
			throw originalException; 
		}
		
		Element permissionCheck = new XmlBuilder(resultsFile).getRoot();
		// Validation must run before the result is read, so a tampered file throws instead of
		// returning a value.
		validateData(permissionCheck);
		return getCachedResult(permissionCheck);
	}
	
	private boolean getCachedResult(Element permissionCheck){
		
		return Boolean.parseBoolean(permissionCheck.getChildText(RESULT));
	}
	
	private void validateData(Element permissionCheck) throws PssInternalException {
		
		//permission-type + permission-operation + resource-type + resource-id + encrypted-user, of
		//the request that named the file: a file signed for another request is rejected below.
		String signatureConcatenateDataNoResult = concatenateData(SIGNATURE_DELIMITER);
		Element requestData = permissionCheck.getChild(PermissionCheckRequest.REQUEST_DATA);
		String userIdEncryptedHex = requestData.getChildText("user-id");
		m_userId = Integer.parseInt(decryptHex(userIdEncryptedHex));
		
		m_permissionType = requestData.getChildText("permission-type");
		m_permissionOperation = requestData.getChildText("permission-operation");
		m_resourceType = requestData.getChildText("resource-type");
		m_resourceId = requestData.getChildText("resource-id");
		m_mandatory = Boolean.parseBoolean(requestData.getChildText("mandatory"));
		m_complete = Boolean.parseBoolean(requestData.getChildText("complete"));
		
		String cachedSignatureData = new I3Encrypt().decrypt(permissionCheck.getChildText(SIGNATURE));
		// The split uses the last delimiter, for example "a;b;c;d;u;true" gives "a;b;c;d;u" and
		// "true". A decrypted value with no delimiter makes lastIndexOf return -1 and substring
		// throw.
		String cachedSignatureDataNoResult = cachedSignatureData.substring(0, cachedSignatureData.lastIndexOf(SIGNATURE_DELIMITER));
		boolean cachedSingedResult = Boolean.parseBoolean(cachedSignatureData.substring(cachedSignatureData.lastIndexOf(SIGNATURE_DELIMITER) + 1, cachedSignatureData.length()));
		
		// Both the signed request fields and the signed result must match the plain result
		// element, or the whole file is rejected.
		if (!signatureConcatenateDataNoResult.equals(cachedSignatureDataNoResult) || (cachedSingedResult != getCachedResult(permissionCheck))){ throw new InfraException(null, "invalid cache file signature"); }
	}
		
	private String decryptHex(String encryptedHexData) throws PssInternalException {
		
		String userEncryptedHex = EnhancedString.fromHexString(encryptedHexData);
		return new I3Encrypt().decrypt(userEncryptedHex);
	}
	
	private boolean expired(File file) throws PssInternalException {
		
		long expirationLimit = getExpirationLimit();
		// Age is taken from the file's last modification time, so rewriting the file restarts its
		// lifetime. Equal to the limit still counts as valid.
		return (System.currentTimeMillis() - file.lastModified()) > expirationLimit;
	}
	
	private long getExpirationLimit() throws PssInternalException {
		
		try {
			
			// The settings file is read again on every load; a change takes effect without a
			// restart.
			Element settings = new XmlBuilder(LOCAL_ROLES_SETTINGS).getRoot();
			String expirationLimit = settings.getChildText("permissions-cache-expiration");
			return Long.parseLong(expirationLimit);
		}
		catch (Exception e) { return DEFAULT_CACHE_FILE_EXPIRATION; }
	}
}
