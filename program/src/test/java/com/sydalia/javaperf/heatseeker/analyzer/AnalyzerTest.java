/*
 * Runs the analyzer end to end on two generated slices and checks the instrumentation XML and the
 * status file it writes. analyze writes a begin slice and an end slice into the temporary folder.
 * It loads the end slice with the begin slice as its base model, then runs the analyzer with its
 * CSV, XML and status outputs all in that folder. The first test copies the policy configuration
 * into the same folder and expects the XML. The second leaves it out and expects an IOException.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.heatseeker.SliceFiles;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.util.io.Path;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzerTest {

	@TempDir
	File dir;

	@BeforeAll
	static void layout() {
		// Runs once before either test, so every slice that analyze writes uses the installed
		// layout.
		SliceFiles.useInstalledLayout();
	}

	/** As Analyzer.main does, without its System.exit. */
	private File analyze() throws Exception {
		// The begin slice's name is passed last to the Analyzer constructor, and the end slice's
		// name just before it.
		File begin = SliceFiles.write(new File(dir, "survey_01_01_2024_10_00_00"), 1);
		File end = SliceFiles.write(new File(dir, "survey_01_01_2024_10_05_00"), 2);
		SliceModel slice = new SliceModelFileStore(new Path(end.getPath())).loadSliceModel(false);
		// The end slice is the model analyzed, and the begin slice becomes its base model.
		slice.setBaseModel(new SliceModelFileStore(new Path(begin.getPath())).loadSliceModel(false));
		// The XML output is named after the end slice, and this File is returned so the test reads
		// what the analyzer wrote.
		File xml = new File(dir, end.getName() + ".Heatseeker.xml");
		new Analyzer(slice.getClassModels(), new Path(dir.getPath(), "analysis.csv"), new Path(xml.getPath()),
			new Path(dir.getPath(), "status.xml"), end.getName(), begin.getName()).run_and_return();
		return xml;
	}

	@Test
	void writesTheInstrumentationForTheSlicesHotspots() throws Exception {
		// The relative path reaches a sibling module's resources, so this test depends on the
		// working directory being the module folder.
		Files.copy(new File("../028_heatseeker/src/main/resources/HeatseekerPolicyConfiguration.xml").toPath(),
			new File(dir, "HeatseekerPolicyConfiguration.xml").toPath());

		String xml = new String(Files.readAllBytes(analyze().toPath()), "UTF-8");

		assertTrue(xml.contains("<instrumenter-config client-type=\"ADAPTIVE\">"), xml);
		// the servlet's request is the top level service request, the worker's run a root context
		assertTrue(xml.matches("(?s).*<servlet-config>.*com\\.example\\.web\\.OrderServlet.*<name>doGet</name>.*</servlet-config>.*"), xml);
		assertTrue(xml.matches("(?s).*<custom-config>.*com\\.example\\.batch\\.Worker.*<name>run</name>.*"), xml);
		// The status file records the analysis reaching its end.
		String status = new String(Files.readAllBytes(new File(dir, "status.xml").toPath()), "UTF-8");
		assertTrue(status.contains("end_analysis"), status);
	}

	@Test
	void stopsWhenNoPolicyConfigurationIsFound() {
		// The policy configuration is absent from the folder, so analyze throws before any XML is
		// checked.
		IOException e = assertThrows(IOException.class, () -> analyze());
		assertTrue(e.getMessage().startsWith("POLICY ERROR Unable to load configuration files"), e.getMessage());
	}
}
