package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

import org.jdom.Element;

/**
 * represents the "getBranch" service request. the "getBranch" service gets branches from the registry.
 */
public class RegGetEncryptedBranchRequestType extends RegGetRequestType {
	/**
	 * constructor. receives the requestID and the path, and create the registry reqest.
	 * 
	 * @param _requestID
	 *            the ID of the requested service.
	 * @param _path
	 *            the path in the registry that should be retrieved.
	 */
	public RegGetEncryptedBranchRequestType(String _requestID, String _path) {
		super(_requestID, _path);
	}

	/**
	 * executes the getBranch operation in registry. also, decrypts the password and encrypts it by I3Internal Encrypt
	 * thats mean if the registry sees branch like:
	 * <setup>
	 * <userName>Administrator</userName>
	 * <domainName>EXAMPLEDOMAIN</domainName>
	 * <password>{ENCRYPTED_PASSWORD}</password>
	 * </setup>
	 * 
	 * The execute operation will return:
	 * <setup>
	 * <userName>Administrator</userName>
	 * <domainName>EXAMPLEDOMAIN</domainName>
	 * <password>{I3INTERNAL_ENCRYPTED_PASSWORD}</password>
	 * </setup>
	 * where the password is the same but encryted by I3Internal Encrypt. The path from root can be resolved from EVERY
	 * CHILD in the registry.
	 * 
	 * @throws PssInternalException
	 *             returns an element in registry format that represents the results of the getBranch operation.
	 * @see com.sydalia.infra.registry.core.RegGetRequestType#execute()
	 */
	public Element execute() throws PssInternalException {
		Element res = null;
		RegistryGet registryGet = new RegistryGet(this, getVersion());
		res = registryGet.execute();
		if (res == null) {
			throw new InfraException(null, "Registry data not found.");
		}
		String path = getPath();
		try {
			updatePasswords(res, path);
		} catch (PssInternalException e) {
			return ExceptionHandler.logAndReturnXmlError(e, RegistryLogger.getLogger());
		}
		return res;
	}

	/**
	 * re-encrypts every non-empty leaf element whose name contains "password", recursively.
	 * 
	 * @param current
	 *            the element to process.
	 * @param path
	 *            the registry path of current, used in error messages.
	 * @return true if any password was updated.
	 * @throws PssInternalException
	 */
	private boolean updatePasswords(Element current, String path) throws PssInternalException {
		if (current.getChildren().size() == 0 && EnhancedString.lower(current.getName()).indexOf("password") != -1) {
			String password = current.getText();
			if (password != null && password.length() > 0) {
				String oldEncrypt = updatePassword(password, path);
				current.setText(oldEncrypt);
				return true;
			}
		} else {
			boolean updated = false;
			for (Iterator<?> childrens = current.getChildren().iterator(); childrens.hasNext();) {
				Element child = (Element) childrens.next();
				// The path grows by one element name per level, such as "a/setup/password", so an
				// error names the failing leaf.
				String xpath = path + "/" + child.getName();
				if (updatePasswords(child, xpath))
					updated = true;
			}
			return updated;
		}
		return false;
	}

	/**
	 * @param password
	 * @param path
	 * @return updated enc
	 * @throws PssInternalException
	 */
	private String updatePassword(String password, String path) throws PssInternalException {
		try {
			String clear = (new I3Encrypt()).decrypt(password);
			String oldEncrypt = (new I3Encrypt()).encryptI3Internal(clear);
			return oldEncrypt;
		} catch (InfraException e) {
			throw new InfraException(e, "Unable to decrypt password at " + path + "");
		}
	}
}
