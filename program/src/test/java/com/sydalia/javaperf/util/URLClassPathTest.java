/*
 * Tests URLClassPath over a class directory and a jar, both built in a temporary directory. A
 * resource is found in whichever entry holds it, and it reports its bytes, the URL of that entry
 * as its code source, and the jar's manifest when it comes from a jar.
 */
package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLClassPathTest {

	@TempDir
	File dir;

	@Test
	void findsResourcesInDirectoriesAndJarsWithTheirCodeSource() throws Exception {
		File classes = new File(dir, "classes");
		new File(classes, "a").mkdirs();
		// Two known bytes, so the resource content can be compared exactly.
		FileOutputStream file = new FileOutputStream(new File(classes, "a/one.txt"));
		file.write(new byte[] { 1, 2 });
		file.close();
		File jar = new File(dir, "lib.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The Sealed attribute gives the manifest a value the test can look for.
		manifest.getMainAttributes().put(Attributes.Name.SEALED, "true");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		out.putNextEntry(new JarEntry("b/two.txt"));
		out.write(new byte[] { 3 });
		out.close();
		URL classesURL = classes.toURI().toURL();
		URL jarURL = jar.toURI().toURL();
		URLClassPath classPath = new URLClassPath(new URL[] { classesURL, jarURL });

		URLClassPath.Resource one = classPath.getResource("a/one.txt", false);
		assertArrayEquals(new byte[] { 1, 2 }, one.getBytes());
		assertEquals(classesURL, one.getCodeSourceURL());
		// A resource from a directory entry carries no manifest.
		assertNull(one.getManifest());
		URLClassPath.Resource two = classPath.getResource("b/two.txt", false);
		assertArrayEquals(new byte[] { 3 }, two.getBytes());
		assertEquals(jarURL, two.getCodeSourceURL());
		assertNotNull(two.getManifest().getMainAttributes().getValue(Attributes.Name.SEALED));
		// Only the two given entries are searched, so a platform class is not found and the result
		// is null.
		assertNull(classPath.getResource("java/lang/String.class", false));
	}
}
