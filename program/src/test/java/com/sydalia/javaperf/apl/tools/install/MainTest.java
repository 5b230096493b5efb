/*
 * Runs the install tool twice against the installation home from the bootstrap configuration and
 * checks the one launcher placed there. The second run must not add a second attribute, the
 * original bytes must still open the file, and no apl.exe appears when only apl exists.
 */
package com.sydalia.javaperf.apl.tools.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.file.attributed.AttributedFile;
import com.sydalia.javaperf.lib.io.file.attributed.property.PropertyAttribute;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The install tool stamps apl.home into the launchers found in the installation's bin folder.
 */
class MainTest {

	@Test
	void stampsTheHomeOnceIntoEachLauncherThatExists() throws Exception {
		File home = PlugInManager.getInstance().getBootstrapConfiguration().getIndepthJ2EEHome();
		File bin = new File(home, "bin");
		bin.mkdirs();
		File apl = new File(bin, "apl");
		byte[] program = "#!/bin/sh\necho apl\n".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(apl);
		out.write(program);
		out.close();
		try {
			// Running twice shows that an already stamped launcher is not stamped again.
			Main.main(new String[0]);
			Main.main(new String[0]);

			List attributes = new AttributedFile(new FileHandle(apl)).getAttributes();
			assertEquals(1, attributes.size());
			PropertyAttribute property = (PropertyAttribute) attributes.get(0);
			assertEquals("apl.home", property.getName());
			assertEquals(home.getAbsolutePath(), property.getValue());
			// Reading back exactly the script's length shows the stamped attribute does not go
			// before the program bytes.
			byte[] start = new byte[program.length];
			RandomAccessFile in = new RandomAccessFile(apl, "r");
			in.readFully(start);
			in.close();
			assertArrayEquals(program, start);
			assertFalse(new File(bin, "apl.exe").exists());
		} finally {
			// Only the launcher is removed; the bin folder stays in the shared home.
			apl.delete();
		}
	}
}
