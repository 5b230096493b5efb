/*
 * Parses small XML strings with the JDK's DOM parser, runs PartialSerializer with the names
 * "jvm-settings" and "name" into a file, and compares the output text after removing the XML
 * declaration. One test runs serialize on a node with two application servers; the other runs
 * serializeCluster on a cell's server group.
 */
package com.sydalia.javaperf.extensions.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The WebSphere configuration serializer keeps only the named elements: of a server, its direct
 * children; of a cluster, the named elements at every level, whole where they are named by the caller.
 */
class PartialSerializerTest {

	@TempDir
	File dir;

	/**
	 * cluster selects which serializer method runs. Both tests write to the same out.xml in the
	 * temp directory.
	 */
	private String serialize(boolean cluster, String xml) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		File out = new File(dir, "out.xml");
		PartialSerializer serializer = new PartialSerializer(new String[] {"jvm-settings", "name"});
		if (cluster) serializer.serializeCluster(document, out.getPath());
		else serializer.serialize(document, out.getPath());
		// The regex removes the XML declaration and the whitespace after it, so only the element
		// text is compared.
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>\\s*", "");
	}

	@Test
	void keepsTheNamedChildrenOfTheFirstServer() throws Exception {
		// In the first server, name and jvm-settings stay, the latter whole with its <heap/>,
		// while ports and trace are dropped. The second server comes out unchanged with its
		// <ports/>.
		assertEquals("<node><application-server><name>s1</name><jvm-settings><heap/></jvm-settings></application-server>"
			+ "<application-server><ports/></application-server></node>",
			serialize(false, "<node><application-server><name>s1</name><ports/><jvm-settings><heap/></jvm-settings><trace/></application-server>"
				+ "<application-server><ports/></application-server></node>"));
	}

	@Test
	void keepsTheNamedElementsOfTheClusterAtEveryLevel() throws Exception {
		// In the cluster, ports is dropped at the group level and trace at the clone level, while
		// each name and the whole jvm-settings remain.
		assertEquals("<cell><server-group><name>c1</name><clone><name>m1</name><jvm-settings><heap/></jvm-settings></clone></server-group></cell>",
			serialize(true, "<cell><server-group><name>c1</name><ports/><clone><name>m1</name><trace/><jvm-settings><heap/></jvm-settings></clone></server-group></cell>"));
	}
}
