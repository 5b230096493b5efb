/*
 * Runs the two XSLT command-line tools on files in a temp directory. The tiny stylesheets print
 * the type and version parameters the tools pass in, which shows that the tools take both from the
 * two directories above the input file. The tests also check where each tool writes its output and
 * that a missing input writes nothing.
 */
package com.sydalia.javaperf.metrics.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformersTest {

	/**
	 * Plain text output plus the two parameters, type and version, that the stylesheets below
	 * print.
	 */
	private static final String XSL_HEAD = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"text\"/><xsl:param name=\"type\"/><xsl:param name=\"version\"/>";

	private static String write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		// Returns the path as a string so it can go straight onto a tool's command line.
		return file.toString();
	}

	private static String read(Path file) throws IOException {
		// The trim drops surrounding whitespace, such as a trailing newline, before the
		// comparison.
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
	}

	@Test
	void measurementsAreWrittenBesideTheCollectorFileWithItsTypeAndVersion(@TempDir Path dir) throws IOException {
		// The path ends in TYPE/VERSION/metrics-collector.xml, here tomcat and 6.0.
		String xml = write(dir.resolve("metrics/tomcat/6.0/metrics-collector.xml"), "<collector><metric><name>busy</name></metric><metric><name>max</name></metric></collector>");
		String xsl = write(dir.resolve("measurements.xsl"), XSL_HEAD
				+ "<xsl:template match=\"/collector\"><xsl:value-of select=\"$type\"/>/<xsl:value-of select=\"$version\"/>"
				+ "<xsl:for-each select=\"metric\">:<xsl:value-of select=\"name\"/></xsl:for-each></xsl:template></xsl:stylesheet>");
		// The stylesheet is passed as a file URI, not as a plain path.
		MeasurementsTransformer.main(new String[] {xml, new File(xsl).toURI().toString()});
		// The output lands beside the input as measurements.xml, holding the type, the version and
		// then each metric name.
		assertEquals("tomcat/6.0:busy:max", read(dir.resolve("metrics/tomcat/6.0/measurements.xml")));
	}

	@Test
	void propertiesFileIsNamedAfterTheLowerCaseTypeAndVersion(@TempDir Path dir) throws IOException {
		String xml = write(dir.resolve("metrics/WEBLOGIC/10.3/measurements.xml"), "<measurements><group><name>jdbc</name></group></measurements>");
		String xsl = write(dir.resolve("properties.xsl"), XSL_HEAD
				+ "<xsl:template match=\"/measurements\">group=<xsl:value-of select=\"group/name\"/></xsl:template></xsl:stylesheet>");
		Path out = Files.createDirectories(dir.resolve("out"));
		// The third argument names the output directory.
		PropertiesTransformer.main(new String[] {xml, new File(xsl).toURI().toString(), out.toString()});
		// The file name is the lower-cased type, the version and "metrics.properties", so
		// WEBLOGIC/10.3 becomes weblogic_10.3_metrics.properties.
		assertEquals("group=jdbc", read(out.resolve("weblogic_10.3_metrics.properties")));
	}

	@Test
	void missingInputWritesNothing(@TempDir Path dir) throws IOException {
		String xsl = write(dir.resolve("measurements.xsl"), XSL_HEAD + "</xsl:stylesheet>");
		// Neither the input file nor its directory exists; the call must return without creating
		// measurements.xml.
		MeasurementsTransformer.main(new String[] {dir.resolve("a/b/metrics-collector.xml").toString(), new File(xsl).toURI().toString()});
		assertFalse(Files.exists(dir.resolve("a/b/measurements.xml")));
	}
}
