package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotHandlerTest {

	@TempDir
	Path root;

	/** The main starts the warehouse's server, reads its snapshot tables from the DDML files and commits on the "pw" pool. */
	@Test
	void mainEndsWell() throws Exception {
		// A free port, so the warehouse server that main starts does not clash with one already
		// running.
		InstalledRoot.copy(root, InstalledRoot.freePort());
		InstalledRoot.run(root, SnapshotHandler.class);
	}
}
