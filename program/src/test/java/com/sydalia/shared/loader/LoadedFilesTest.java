package com.sydalia.shared.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadedFilesTest {

	@TempDir
	Path root;

	/** With the listener running, the main records, updates, lists and deletes loaded files in PW_PWLF_LOADED_FILES; a second add of a file is refused. */
	@Test
	void mainRecordsListsAndDeletesTheLoadedFiles() throws Exception {
		// The main needs the listener; it is stopped in finally so a failed run does not leave it
		// up.
		RunningListener listener = new RunningListener(root);
		String output;
		try {
			output = InstalledRoot.run(root, LoadedFiles.class);
		} finally {
			listener.stop();
		}
		assertTrue(output.contains("<file name=\"fail.xml\" load-status=\"FAIL\"")
				&& output.endsWith("Unit testing for LoadedFiles ended successfuly!"), output);
	}

	/** A product's answer that marks none of the listed files as loaded deletes no row of the loader. */
	@Test
	void anAnswerWithoutLoadedFilesDeletesNothing() throws Exception {
		InstalledRoot.use();
		LoadedFiles lf = new LoadedFiles(10008, "OR", "OR", "srv1");
		lf.addEntry("kept.xml", null);
		lf.updateFileFailed("kept.xml", "TEST ERROR");
		// kept.xml was marked failed, so the list of loaded files is empty and nothing is deleted;
		// the no-argument delete then removes its one row.
		assertEquals(0, lf.deleteFilesLoaded(lf.getFilesLoaded(0)));
		assertEquals(1, lf.deleteFilesLoaded());
	}
}
