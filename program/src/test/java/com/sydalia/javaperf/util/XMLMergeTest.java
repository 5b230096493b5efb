/*
 * Tests XMLMerge's main: the children of each -i file's root and the elements of an -if fragment
 * file are appended after the template root's own children, and the result is written to the -o
 * file.
 */
package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLMergeTest {

	@TempDir
	File dir;

	@Test
	void appendsTheChildrenOfTheInputsAndOfAFragmentToTheTemplate() throws Exception {
		File template = write("template.xml", "<plugins><plugin id=\"a\"/></plugins>");
		File input = write("input.xml", "<plugins><plugin id=\"b\"/><plugin id=\"c\"/></plugins>");
		// The fragment has two elements and no root of its own. The line break between them does
		// not appear in the result.
		File fragment = write("fragment.txt", "<plugin id=\"d\"/>\n<plugin id=\"e\"/>");
		File output = new File(dir, "out.xml");

		XMLMerge.main(new String[] {template.getPath(), "-i", input.getPath(), "-if", fragment.getPath(), "-o", output.getPath()});

		String xml = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// The order in the result is template, then input, then fragment.
		assertTrue(xml.contains("<plugins><plugin id=\"a\"/><plugin id=\"b\"/><plugin id=\"c\"/><plugin id=\"d\"/><plugin id=\"e\"/></plugins>"), xml);
	}

	/**
	 * Writes text as UTF-8 into the temporary directory and returns the file.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
