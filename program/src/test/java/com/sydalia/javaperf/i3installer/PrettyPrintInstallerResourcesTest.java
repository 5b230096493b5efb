/*
 * Runs PrettyPrintInstallerResources.main in the same JVM on a small resources file and checks the
 * HTML it writes. Each section becomes an upper-case h2 heading over a list, and each item an h3
 * heading with an ordered list. The ~-separated parts of an item's text become list entries, and
 * the empty part between "~~" is dropped. A flag given without its value leaves no output file.
 */
package com.sydalia.javaperf.i3installer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrettyPrintInstallerResourcesTest {

	@TempDir
	File temp;

	@Test
	void writesEachSectionAndItemAsHtml() throws Exception {
		File in = new File(temp, "res.xml");
		File out = new File(temp, "res.html");
		Files.write(in.toPath(), ("<resources>\n<errors>\n<t4114>Bad value~Check the input~~Try again</t4114>\n"
			+ "<t4131>Missing key</t4131>\n</errors>\n<upgrade>\n<t5001>Stop first</t5001>\n</upgrade>\n</resources>\n")
			.getBytes(StandardCharsets.UTF_8));

		PrettyPrintInstallerResources.main(new String[] {"-infile", in.getPath(), "-outfile", out.getPath()});

		String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("<h2>ERRORS</h2> <ul> \n<h3>t4114</h3>\n<ol>\n<li>Bad value<li>Check the input<li>Try again</li>"), html);
		assertTrue(html.contains("<h3>t4131</h3>\n<ol>\n<li>Missing key</li>\n</ol>\n</ul>\n<h2>UPGRADE</h2>"), html);
		assertTrue(html.contains("<h3>t5001</h3>"), html);
	}

	@Test
	void aFlagWithoutItsValueWritesNothing() throws Exception {
		File out = new File(temp, "none.html");
		// -infile comes last with nothing after it, so its value is missing even though -outfile
		// has one.
		PrettyPrintInstallerResources.main(new String[] {"-outfile", out.getPath(), "-infile"});
		assertFalse(out.exists());
	}
}
