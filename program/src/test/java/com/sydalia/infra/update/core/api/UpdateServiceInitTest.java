/*
 * Checks that UpdateServiceInit merges a previous service init.xml into the updated one, writing
 * the result over the new file.
 */
package com.sydalia.infra.update.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateServiceInitTest
{
	@TempDir
	Path dir;

	@Test
	void keepsWhatTheUserChangedAndTakesTheRestFromTheUpdate() throws Exception
	{
		File oldFile = dir.resolve("init.xml.prev1").toFile();
		File newFile = dir.resolve("init.xml").toFile();
		Files.write(oldFile.toPath(), ("<service><class-path>custom.jar</class-path>"
				+ "<jvm-options> <option>-Xmx256m</option> </jvm-options></service>").getBytes("UTF-8"));
		Files.write(newFile.toPath(), ("<service><class-path>new.jar</class-path>"
				+ "<jvm-options><option>-Xmx512m</option></jvm-options></service>").getBytes("UTF-8"));

		// The two fragments are the shipped defaults: the old class-path custom.jar differs from
		// its default lib.jar and is kept, while the old jvm-options equal their default apart
		// from whitespace, so the update's -Xmx512m replaces them.
		new UpdateServiceInit(oldFile.getPath(), newFile.getPath(), "<class-path>lib.jar</class-path>",
				"<jvm-options><option>-Xmx256m</option></jvm-options>").update();

		Element merged = new XmlBuilder(newFile.getPath()).getRoot();
		assertEquals("custom.jar", merged.getChildText("class-path"));
		assertEquals("-Xmx512m", merged.getChild("jvm-options").getChildText("option"));
	}
}
