/*
 * Runs Zipper's command line on a temporary tree and reads back the entry names of the archive it
 * writes.
 */
package mic.detector.utils;

import static mic.detector.DetectorTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipperTest {

	@Test
	void zipsFoldersByRelativeNameAndFilesByName(@TempDir File dir) throws Exception {
		File classes = new File(dir, "classes");
		write(new File(classes, "shop/HelloBean.class"), "bean");
		write(new File(classes, "META-INF/ejb-jar.xml"), "<ejb-jar/>");
		File single = write(new File(dir, "notes/readme.txt"), "read me");

		// The first argument is the archive path without its extension, so beans becomes
		// beans.zip. Files in a folder keep their paths relative to it, a single file is stored by
		// its bare name, and a path that does not exist adds nothing and does not stop the run.
		Zipper.main(new String[] { dir + "/beans", classes.getPath(), single.getPath(), dir + "/missing" });

		ZipFile zip = new ZipFile(new File(dir, "beans.zip"));
		List names = new ArrayList();
		for (Enumeration e = zip.entries(); e.hasMoreElements();)
			names.add(((ZipEntry) e.nextElement()).getName());
		zip.close();
		// Entry order in the archive is not asserted, so the names are sorted before the
		// comparison.
		Collections.sort(names);
		assertEquals("[META-INF/ejb-jar.xml, readme.txt, shop/HelloBean.class]", names.toString());
	}
}
