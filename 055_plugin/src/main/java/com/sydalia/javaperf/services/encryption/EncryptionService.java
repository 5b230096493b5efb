package com.sydalia.javaperf.services.encryption;

import com.sydalia.javaperf.services.ServiceException;

/**
 * Encrypts data for the configuration files.
 */
public interface EncryptionService
{
	/**
	 * @return the encrypted data, BASE64 encoded
	 */
	public String encryptBASE64(byte[] decryptedData) throws ServiceException;
}
