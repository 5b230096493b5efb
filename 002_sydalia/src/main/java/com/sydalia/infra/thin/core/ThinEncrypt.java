package com.sydalia.infra.thin.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the keystore password that a thin deployment hands to its collectors, with an AES key
 * kept in a file of the deployment: the server generates the key and encrypts, the collector
 * decrypts with the same file.
 */
public class ThinEncrypt {

	private static final String ALGORITHM = "AES";
	private File m_keyFile;

	public ThinEncrypt(String keyFile) {
		m_keyFile = new File(keyFile);
	}

	/**
	 * Writes a new key to the key file.
	 */
	public void generateKey() throws PssInternalException {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			// A 128-bit key: the key file holds its 16 raw bytes, with no encoding.
			generator.init(128);
			// Taken as absolute because a bare file name has no parent folder.
			m_keyFile.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(m_keyFile);
			try {
				out.write(generator.generateKey().getEncoded());
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
			throw new InfraException(e, "failed generating key " + m_keyFile);
		}
	}

	/**
	 * The text encrypted, in base 64.
	 */
	public String encrypt(String clearText) throws PssInternalException {
		try {
			// UTF-8 here and in decrypt, so text round-trips whatever the default charset of each
			// side.
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(clearText.getBytes("UTF-8"));
			return java.util.Base64.getEncoder().encodeToString(encrypted);
		}
		catch (PssInternalException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InfraException(e, "failed encrypting with key " + m_keyFile);
		}
	}

	public String decrypt(String encryptedText) throws PssInternalException {
		try {
			// Trimmed so a line break left around the stored text does not fail the base 64
			// decoding.
			byte[] encrypted = java.util.Base64.getDecoder().decode(encryptedText.trim());
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), "UTF-8");
		}
		catch (PssInternalException e) {
			throw e;
		}
		catch (Exception e) {
			throw new InfraException(e, "failed decrypting with key " + m_keyFile);
		}
	}

	private Cipher getCipher(int mode) throws Exception {
		if (!m_keyFile.exists()) {
			throw new InfraException(null, "missing key file " + m_keyFile);
		}
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The key is read on every call, so a regenerated key file takes effect at once and texts
		// encrypted with the old key no longer decrypt.
		cipher.init(mode, new SecretKeySpec(Files.readAllBytes(m_keyFile.toPath()), ALGORITHM));
		return cipher;
	}
}
