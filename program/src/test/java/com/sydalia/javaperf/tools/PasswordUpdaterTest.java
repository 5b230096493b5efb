package com.sydalia.javaperf.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.FocalPoint;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The password tool, started in an i3 root whose focal point (played on loopback) keeps the
 * registry: the password goes there encrypted, under the type's key; an unknown type changes nothing.
 */
class PasswordUpdaterTest {

	@TempDir
	File root;

	@Test
	void storesTheEncryptedPasswordOfAKnownTypeOnly() throws Exception {
		// The child JVM gets the same installed home that this test JVM was started with.
		String[] home = {"-Dindepth.j2ee.home=" + System.getProperty("indepth.j2ee.home")};
		try (FocalPoint focalPoint = new FocalPoint(root, (service, request) -> "<response/>")) {
			String output = focalPoint.run(home, PasswordUpdater.class.getName(), "-o", "ldap", "-p", "secret1");
			// An unknown type is refused before any request is sent, so the focal point still has
			// none.
			assertTrue(output.startsWith("Invalid password type specified."), output);
			assertTrue(focalPoint.requests.isEmpty());

			output = focalPoint.run(home, PasswordUpdater.class.getName(), "-o", "db", "-p", "secret1");

			assertTrue(output.startsWith("Password successfully updated."), output);
			// Only the last request is inspected; it must be the set that stores the password.
			String set = focalPoint.requests.get(focalPoint.requests.size() - 1);
			assertTrue(set.contains("<set id=\"543\" path=\"/registry/products/j2ee/j2ee_passwords/dbpassword\" value=\"_EncryptI3_"), set);
			// Only the encrypted value may travel: the plain password appears nowhere in the
			// request.
			assertFalse(set.contains("secret1"));
		}
	}
}
