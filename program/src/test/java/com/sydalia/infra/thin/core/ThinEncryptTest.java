/*
 * Checks that a key file written by one ThinEncrypt lets a second instance reading the same path
 * decrypt what the first encrypted, and that decrypting when no key file exists raises
 * PssInternalException.
 */
package com.sydalia.infra.thin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ThinEncryptTest {

	@Test
	void theDeploymentEncryptsThePasswordThatTheCollectorDecryptsWithTheSameKeyFile() throws Exception {
		File folder = Files.createTempDirectory("thin").toFile();
		String keyFile = new File(folder, "etc/key.aes").getPath();
		ThinEncrypt server = new ThinEncrypt(keyFile);
		server.generateKey();
		String encrypted = server.encrypt("store password");

		assertNotEquals("store password", encrypted);
		// The second instance shares only the key file path with the one that encrypted, and the
		// appended newline shows that decrypt accepts text with a trailing line end, as read back
		// from a file.
		assertEquals("store password", new ThinEncrypt(keyFile).decrypt(encrypted + "\n"));
	}

	@Test
	void decryptingWithoutTheKeyFileFails() {
		ThinEncrypt collector = new ThinEncrypt(new File("missing", "key.aes").getPath());
		assertThrows(PssInternalException.class, () -> collector.decrypt("AAAA"));
	}
}
