/*
 * Writes a two-version versions.xml into a temporary folder. It checks that VersionIdentifier
 * gives the name of the version whose min-build to max-build range holds a build number, with both
 * bounds inclusive. It answers null outside every range and when the file does not exist.
 */
package com.sydalia.javaperf.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionIdentifierTest {

	@Test
	void aBuildNumberFallsInTheVersionWhoseRangeHoldsIt(@TempDir File dir) throws Exception {
		File versions = new File(dir, "versions.xml");
		Files.write(versions.toPath(), ("<version-identification>"
			+ "<version min-build='1' max-build='99'><name>9.5</name></version>"
			+ "<version min-build='100' max-build='199'><name>9.6</name></version>"
			+ "</version-identification>").getBytes(StandardCharsets.UTF_8));
		VersionIdentifier identifier = new VersionIdentifier(versions.getPath());

		assertEquals("9.5", identifier.getVersion(99));
		assertEquals("9.6", identifier.getVersion(100));
		assertEquals("9.6", identifier.getVersion(199));
		// 200 lies past the last max-build, 199, so no range holds it.
		assertNull(identifier.getVersion(200));
		assertNull(new VersionIdentifier(new File(dir, "missing.xml").getPath()).getVersion(100));
	}
}
