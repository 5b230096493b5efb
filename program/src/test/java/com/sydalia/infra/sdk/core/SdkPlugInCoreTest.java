package com.sydalia.infra.sdk.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The command line's in-sdk-plug-in on the main: the installation package named by the descriptor
 * in distribution/ (a zip holding etd.xml, which gives the technology's code, title range and
 * agent type, and titles-en.xml) is extracted under products/i3fp/sdk/ by the root's unzip tool,
 * its files go to the registry under external/CODE, and the technology, its installation type and
 * its English titles (shifted by the range) are added. A package whose installation type is known
 * already is refused. The plug-out (in-sdk-plug-out) takes the technology away again.
 */
class SdkPlugInCoreTest {

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Each entry is closed before the next is started, and its text is written as UTF-8.
	 */
	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	@Test
	void addsTheTechnologyOfTheInstallationPackage() throws Exception {
		Path root = listener.root;
		// The zip stream closes before the file stream, so the zip's directory is written before
		// the CLI reads the package.
		try (OutputStream out = Files.newOutputStream(root.resolve("distribution/shop.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
			entry(zip, "etd.xml", "<etd><application id=\"XA\" range=\"5000\"><integration agent-type=\"file\" network=\"no\"/></application></etd>");
			// The <t> without an id is the technology's title. Ids shift by the range, so with
			// range 5000, id 1 becomes t5001 and id 2 becomes t5002.
			entry(zip, "titles-en.xml", "<titles-en><t>Shop application</t><t id=\"1\">Orders</t><t id=\"2\">Payments</t></titles-en>");
		}
		// The descriptor names shop.zip as the package to set; the CLI reads it from
		// distribution/.
		Files.write(root.resolve("distribution/shop.xml"), ("<sdk-package><apptier-name>Shop</apptier-name><package-files>"
				+ "<file package-to-set=\"true\">shop.zip</file></package-files></sdk-package>").getBytes(StandardCharsets.UTF_8));

		// listener.output holds the CLI's output and is shown when the exit code differs.
		assertEquals(0, listener.cli(root, "-action", "in-sdk-plug-in", "-parameter", "installation-package=shop.xml"), listener.output);
		String titles = new String(Files.readAllBytes(root.resolve("products/gui/website/webapps/i3/Admin/language/en/resSDKXA.xml")),
				StandardCharsets.UTF_8);
		assertTrue(titles.contains("<tTECH_XA>Shop application</tTECH_XA>") && titles.contains("<t5001>Orders</t5001>")
				&& titles.contains("<t5002>Payments</t5002>"), titles);
		assertTrue(Files.exists(root.resolve("products/i3fp/registry/external/XA/etd.xml")));
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("t", "select TECHNOLOGY_TYPE_CODE, IT_HAS_PROCESS from IN_TECHNOLOGIES, IN_INSTALLATION_TYPES"
				+ " where TECHNOLOGY_ID = 'XA' and IT_TECHNOLOGY_CODE = TECHNOLOGY_ID", null);
		Element row = query.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row");
		assertEquals("AP F", row.getChildText("TECHNOLOGY_TYPE_CODE") + " " + row.getChildText("IT_HAS_PROCESS"));

		// The same package a second time is refused with exit 1, because its installation type is
		// known already.
		assertEquals(1, listener.cli(root, "-action", "in-sdk-plug-in", "-parameter", "installation-package=shop.xml"), listener.output);
		assertTrue(listener.output.contains("An installation package with the current GUID already exists."), listener.output);

		// the plug-out marks the technology and its installation type deleted and drops its titles
		assertEquals(0, listener.cli(root, "-action", "in-sdk-plug-out", "-parameter", "sdk-technology-code=XA"), listener.output);
		// A new builder holds the second query, so it does not rerun the first.
		query = new QueriesBuilder("main", true);
		query.addFreeQuery("t", "select TECHNOLOGY_DELETED, IT_DELETED from IN_TECHNOLOGIES, IN_INSTALLATION_TYPES"
				+ " where TECHNOLOGY_ID = 'XA' and IT_TECHNOLOGY_CODE = TECHNOLOGY_ID", null);
		row = query.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row");
		// The records stay and are marked T (deleted) rather than removed, so the join still finds
		// one row.
		assertEquals("T T", row.getChildText("TECHNOLOGY_DELETED") + " " + row.getChildText("IT_DELETED"));
		assertTrue(!Files.exists(root.resolve("products/gui/website/webapps/i3/Admin/language/en/resSDKXA.xml")));
	}
}
