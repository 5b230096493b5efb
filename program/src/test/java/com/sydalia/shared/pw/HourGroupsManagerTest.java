package com.sydalia.shared.pw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HourGroupsManagerTest {

	@TempDir
	Path root;

	@Test
	void theWeekMapsToTheEnabledHourGroupsOnly() throws Exception {
		// In the first check (?s) lets .* span lines, and [1-9] leaves group 0 out.
		InstalledRoot.copy(root);
		// as shipped, only the "Disabled" group is enabled
		assertFalse(InstalledRoot.run(root, HourGroupsManager.class).matches("(?s).*hg: [1-9].*"));

		// A literal replace: if the shipped rows read otherwise nothing changes and the assertions
		// below fail.
		Path script = root.resolve("products/dbms/db/i3.script");
		Files.write(script, new String(Files.readAllBytes(script), StandardCharsets.UTF_8)
				.replace("VALUES(1,'Day','F')", "VALUES(1,'Day','T')").replace("VALUES(3,'Weekend','F')", "VALUES(3,'Weekend','T')")
				.getBytes(StandardCharsets.UTF_8));
		// Each run starts a JVM of its own, which reads the edited script afresh.
		String output = InstalledRoot.run(root, HourGroupsManager.class);
		assertTrue(output.contains("hg: 1") && output.contains("hg: 3") && output.contains("hg: 0"), output);
		assertFalse(output.contains("hg: 2"), output);
	}
}
