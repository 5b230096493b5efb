/*
 * Runs the heat-seeker command line on slice files that SliceFiles writes. "-export" takes the end
 * slice, the begin slice and a CSV path. "-export-xml" takes one slice and an XML path. A missing
 * slice must raise FileNotFoundException. @BeforeAll sets the home property once for the class.
 */
package com.sydalia.javaperf.heatseeker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@TempDir
	File dir;

	@BeforeAll
	static void layout() {
		SliceFiles.useInstalledLayout();
	}

	@Test
	void exportsTheChangeBetweenTwoSlicesAsCsv() throws Exception {
		// Scale 1 here and 3 for the later slice, so each difference is twice the base value: 100
		// calls become 300, a difference of 200.
		File begin = SliceFiles.write(new File(dir, "survey_01_01_2024_10_00_00"), 1);
		File end = SliceFiles.write(new File(dir, "survey_01_01_2024_10_05_00"), 3);
		File csv = new File(dir, "export.csv");

		// The end slice comes before the begin slice in the arguments.
		Main.main(new String[] { "-export", end.getPath(), begin.getPath(), csv.getPath() });

		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(text.contains("begin slice") && text.contains("end slice"));
		// the servlet's call to the DAO: 300 - 100 calls and 18000 - 6000 of time
		assertTrue(text.contains("com.example.web.OrderServlet,doGet(Ljavax/servlet/http/HttpServletRequest;"
			+ "Ljavax/servlet/http/HttpServletResponse;)V,VIRTUAL,com.example.dao.OrderDao,findOrders(I)Ljava/util/List;,,,,200,"), text);
		assertTrue(text.contains(",12000,"), text);
	}

	@Test
	void exportsTheCallsThatLogOnTheCallerSideAsXml() throws Exception {
		// Every call to a method named "render" is flagged for caller-side logging.
		File slice = SliceFiles.write(new File(dir, "survey_01_01_2024_10_00_00"), 1, "render");
		File xml = new File(dir, "export.xml");

		Main.main(new String[] { "-export-xml", slice.getPath(), xml.getPath() });

		String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(text.contains("<class-name>com.example.web.OrderServlet</class-name>"), text);
		assertTrue(text.contains("com.example.util.Format.render("), text);
		// doGet also calls findOrders, but that call is not flagged and so must not appear.
		assertFalse(text.contains("com.example.dao.OrderDao.findOrders("), text);
	}

	@Test
	void exportOfAMissingSliceFails() {
		assertThrows(FileNotFoundException.class, () -> Main.main(new String[] { "-export",
			new File(dir, "none").getPath(), new File(dir, "out.csv").getPath() }));
	}
}
