/*
 * Checks how the handler counts failed loads of a token file in a .state file beside it, and
 * removes the token, its data file and the state file on the fourth failure. The test first writes
 * a minimal Focal Point configuration whose pw-data-load file-type points at the temp load folder.
 * It then initializes the logger and FocalPointConfig before it creates the files and the handler.
 */
package com.sydalia.api.pwdataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadedFilesHandlerTest {

	@Test
	void failedFileIsRetriedThreeTimesThenDeleted(@TempDir File productDir) throws Exception {
		File loadDir = new File(productDir, "load");
		loadDir.mkdirs();
		File configDir = new File(productDir, "focalpoint" + File.separator + "config");
		configDir.mkdirs();
		// The configuration names the load folder by its full temp path, so the folder in dir-path
		// is the one where the test creates db1_1 files.
		Files.write(new File(configDir, "focalpoint-config.xml").toPath(), ("<focalpoint><pw-data-load>"
				+ "<file-type><dir-path>" + loadDir.getPath() + "</dir-path></file-type>"
				+ "</pw-data-load></focalpoint>").getBytes("UTF-8"));
		Logger.setJUNITMode();
		Logger.init();
		FocalPointConfig.initialize(productDir.getPath());

		File tok = new File(loadDir, "db1_1.tok");
		File data = new File(loadDir, "db1_1.xml");
		File state = new File(loadDir, "db1_1.state");
		tok.createNewFile();
		data.createNewFile();
		LoadedFilesHandler handler = new LoadedFilesHandler();

		// A file of no known type is reported as handled and left alone.
		assertTrue(handler.handleFailLoad("db1_1.unknown"));
		assertFalse(state.exists());

		// Each failure overwrites db1_1.state with the running count as its whole content: "1",
		// then "2", then "3".
		for (int failure = 1; failure <= 3; failure++) {
			assertTrue(handler.handleFailLoad(tok.getName()));
			assertEquals(String.valueOf(failure), new String(Files.readAllBytes(state.toPath()), "UTF-8"));
		}
		// With the count already at 3, a fourth failure removes the token, the matching db1_1.xml
		// data file and the state file, and still returns true.
		assertTrue(handler.handleFailLoad(tok.getName()));
		assertFalse(tok.exists());
		assertFalse(data.exists());
		assertFalse(state.exists());
	}
}
