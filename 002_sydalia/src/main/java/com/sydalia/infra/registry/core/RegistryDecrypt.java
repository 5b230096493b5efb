/*
 * Reads the value at "registry/" plus the path through QuickRegistry and returns it decrypted with
 * I3Encrypt.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.registry.QuickRegistry;

/*
 * reads a field (encrypted) from the registry and decrpyts it
 */
public class RegistryDecrypt {

	String answer = null;
	String decAnswer = null;
	String path = null;

	public RegistryDecrypt(String _path) {
		path = _path;
	}

	/**
	 * Any failure is printed to standard output and rethrown unchanged.
	 */
	public String perform() throws Exception {
		try {
			answer = QuickRegistry.getValue("registry/" + path);
			decAnswer = new I3Encrypt().decrypt(answer);
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			throw e;
		}

		return decAnswer;
	}
}
