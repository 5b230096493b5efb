package com.sydalia.javaperf.version.ext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade's file operations. */
class FileUtilitiesImplTest {

	/** A recursive delete removes a link in the tree, not the folder that it points to. */
	@Test
	void deletesATreeButNotWhatItsLinksPointTo(@TempDir File dir) throws Exception {
		File kept = new File(dir, "kept/file.txt");
		kept.getParentFile().mkdirs();
		kept.createNewFile();
		File tree = new File(dir, "tree");
		tree.mkdir();
		// The link inside the tree points at kept's folder, so a delete that followed links would
		// remove file.txt. Creating symbolic links can need extra rights on some systems.
		Files.createSymbolicLink(new File(tree, "link").toPath(), kept.getParentFile().toPath());

		// true asks for a recursive delete.
		new FileUtilitiesImpl().delete(tree.getPath(), true);

		assertFalse(tree.exists());
		assertTrue(kept.exists());
	}
}
