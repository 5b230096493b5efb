/*
 * Feeds mibbuilder's static createMibFile rowsets of metric rows built as XML. It then reads back
 * InformForAlertsMib.mib, which is written under products/pulse/userprograms relative to the
 * working directory. The checks cover object identifiers, descriptions, the item tables of list
 * metrics and the closing END. One test gets the rows through getDBEntities instead, and another
 * checks that an error rowset makes createMibFile return false. Before each test the private
 * static rLogger is set by reflection and initTechnologiesHashTB runs. Afterwards the folders the
 * test had to create are removed.
 */
package com.sydalia.pulse.mibbuilder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class mibbuilderTest {

	/** Where the builder writes, below the working directory as in an installation. */
	private final File dir = new File("products/pulse/userprograms");
	/**
	 * The highest folder this test created for dir, or null when dir already existed; cleanUp
	 * deletes up to and including it.
	 */
	private File created;

	@BeforeEach
	void folder() throws Exception {
		// Walks up from dir to the highest ancestor whose parent exists. If dir's parent exists,
		// the walk stops at dir, and an existing dir gives null so cleanUp leaves the tree alone.
		// If only products exists, created ends as products/pulse.
		created = dir.getAbsoluteFile();
		while (!created.getParentFile().exists())
			created = created.getParentFile();
		if (created.exists())
			created = null;
		dir.mkdirs();
		Field logger = mibbuilder.class.getDeclaredField("rLogger");
		logger.setAccessible(true);
		logger.set(null, LogWizard.getLogger("com.sydalia.alerts.mibbuilder", "PF", "FP", true));
		// Fills the technology table used below: OR becomes tech1 with the name Oracle, and JE
		// becomes tech6.
		mibbuilder.initTechnologiesHashTB();
	}

	@AfterEach
	void cleanUp() {
		new File(dir, "InformForAlertsMib.mib").delete();
		// Deletes dir, then each parent up to and including created, stopping at created's parent.
		// A folder that still holds other files is not removed.
		for (File f = dir.getAbsoluteFile(); created != null && !f.equals(created.getParentFile()); f = f.getParentFile())
			f.delete();
	}

	private static Document rows(String rows) throws Exception {
		// Wraps the rows in rowsets/rowset, the shape createMibFile reads.
		return new SAXBuilder().build(new java.io.StringReader("<rowsets><rowset>" + rows + "</rowset></rowsets>"));
	}

	private static String row(String env, String tech, String instance, String metric, String name, String isList) {
		return "<row><ENVIRONMENT_ID>" + env + "</ENVIRONMENT_ID><TECHNOLOGY_ID>" + tech + "</TECHNOLOGY_ID><INSTANCE_ID>" + instance
				+ "</INSTANCE_ID><INDICATOR_ID>" + metric + "</INDICATOR_ID><INDICATOR_NAME>" + name + "</INDICATOR_NAME><IS_LIST>"
				+ isList + "</IS_LIST><INDICATOR_TYPE>REGULAR</INDICATOR_TYPE></row>";
	}

	@Test
	void writesTheMibOfTheMetrics() throws Exception {
		Document entities = rows(row("-3", "OR", "5", "20901", "CPU Usage", "N") + row("-3", "OR", "5", "20902", "Sessions", "Y")
				+ row("-3", "JE", "6", "30001", "Heap", "N"));

		assertTrue(mibbuilder.createMibFile(null, entities));

		String mib = new String(Files.readAllBytes(new File(dir, "InformForAlertsMib.mib").toPath()), "UTF-8");
		// ENVIRONMENT_ID -3 appears as env3 in the node names.
		assertTrue(mib.contains("env3               OBJECT IDENTIFIER ::= { oidversionv8  3 }"), mib);
		assertTrue(mib.contains("env3tech1               OBJECT IDENTIFIER ::= { env3  1 }"));
		assertTrue(mib.contains("env3tech6               OBJECT IDENTIFIER ::= { env3  6 }"));
		// The metric node hangs under the instance node env3instance5 and is numbered by its
		// indicator id.
		assertTrue(mib.contains("env3inst5metric20901                  OBJECT IDENTIFIER ::= { env3instance5   20901}"));
		assertTrue(mib.contains("DESCRIPTION  \"Value of Oracle metric: CPU Usage\""));
		// Only the row with IS_LIST Y (20902) gets an items table.
		assertTrue(mib.contains("env3inst5metric20902ItemsTable"), "a list metric has its items table");
		assertFalse(mib.contains("env3inst5metric20901ItemsTable"));
		assertTrue(mib.trim().endsWith("END"));
	}

	@Test
	void startsAnInstanceNodeInEachEnvironment() throws Exception {
		Document entities = rows(row("-3", "OR", "5", "20901", "CPU Usage", "N") + row("-4", "OR", "5", "20901", "CPU Usage", "N"));

		assertTrue(mibbuilder.createMibFile(null, entities));

		String mib = new String(Files.readAllBytes(new File(dir, "InformForAlertsMib.mib").toPath()), "UTF-8");
		// Instance 5 of OR was already declared under env3, yet env4 declares its own instance
		// node.
		assertTrue(mib.contains("env4instance5                 OBJECT IDENTIFIER ::= { env4tech1  5 }"), mib);
	}

	@Test
	void writesTheMibOfTheMetricsThatItsQueryReads() throws Exception {
		// The flags are set only around the query and reset in finally, so the static state does
		// not carry into other tests. getDBEntities fills m_xmlIn and m_xmlDoc, which
		// createMibFile is then given.
		InstalledRoot.use();
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		try {
			assertTrue(mibbuilder.getDBEntities());
			assertTrue(mibbuilder.createMibFile(mibbuilder.m_xmlIn, mibbuilder.m_xmlDoc));
		} finally {
			CommunicationForI3FP.inI3FP = false;
			CommunicationForI3FP.inMain = false;
		}
		String mib = new String(Files.readAllBytes(new File(dir, "InformForAlertsMib.mib").toPath()), "UTF-8");
		assertTrue(mib.contains("env1inst1metric101 "), mib);
		assertTrue(mib.contains("env2inst2metric801 "));
		assertTrue(mib.contains("DESCRIPTION  \"Value of J2EE metric: Orders backlog\""));
	}

	@Test
	void stopsOnTheErrorOfTheQuery() throws Exception {
		Document error = new SAXBuilder().build(new java.io.StringReader(
				"<rowsets><error><code>-1</code><description>no database</description></error></rowsets>"));
		// An error element in place of a rowset makes createMibFile return false.
		assertFalse(mibbuilder.createMibFile(null, error));
	}
}
