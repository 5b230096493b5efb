/*
 * Checks which exceptions the handler ignores once initialized from an XML conf. A
 * DataRepositoryException is ignored only when its message contains a listed skippable message.
 * The handler's own main, run in a child JVM, reads its conf and prints either the result or the
 * configuration failure.
 */
package com.sydalia.api.dataloader.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.sharedutil.configuration.ConfFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExceptionsIgnoreHandlerTest {

	@Test
	void failingExceptionIsIgnoredOnlyWithASkippableMessage(@TempDir File dir) throws Exception {
		File conf = new File(dir, "conf.xml");
		Files.write(conf.toPath(), "<conf><skippable-exceptions><message>duplicate key</message></skippable-exceptions></conf>"
				.getBytes("UTF-8"));
		ExceptionsIgnoreHandler handler = new ExceptionsIgnoreHandler();
		handler.init(ConfFactory.createXMLConf(conf.getPath()));

		// "duplicate key" appears inside the message, so containing the listed text is enough.
		assertTrue(handler.shouldIgnore(new DataRepositoryException("Cannot insert duplicate key row in object 'dbo.T'")));
		assertFalse(handler.shouldIgnore(new DataRepositoryException("Cannot insert the value NULL into column 'C'")));
		// Not a DataRepositoryException, and ignored even though its message contains no listed
		// text.
		assertTrue(handler.shouldIgnore(new IllegalStateException("no failing class")));
	}

	/** The main reads a file named D:\tmp\conf.xml from the working folder, so it runs in a JVM of its own in a temp folder. */
	private static String runMain(File dir, String conf) throws Exception {
		// The name is used as given inside the temp folder, where the child JVM is started.
		Files.write(new File(dir, "D:\\tmp\\conf.xml").toPath(), conf.getBytes("UTF-8"));
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ExceptionsIgnoreHandler.class.getName()).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] bytes = new byte[4096];
		// Drained before waitFor so a full output pipe cannot block the child; the exit status is
		// not checked, only the printed text.
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		process.waitFor();
		return buffer.toString();
	}

	@Test
	void mainIgnoresTheDuplicateKeyErrorAndRejectsAnUnknownClass(@TempDir File dir) throws Exception {
		// %s fills the second skippable message; the non-skippable section lists one class by
		// name.
		String sections = "<conf><non_skippable_exceptions><exception>java.lang.IllegalStateException</exception></non_skippable_exceptions>"
				+ "<skippable-exceptions><exception>java.lang.UnsupportedOperationException</exception><message>timeout</message>"
				+ "<message>%s</message></skippable-exceptions></conf>";
		assertEquals("true", runMain(dir, String.format(sections, "duplicate key")).trim());
		// Renaming the listed class to java.lang.NoSuchException, which does not exist, makes the
		// main's output name both ConfigurationException and ClassNotFoundException.
		String printed = runMain(dir, String.format(sections, "duplicate key").replace("IllegalState", "NoSuch"));
		assertTrue(printed.contains("ConfigurationException") && printed.contains("ClassNotFoundException: java.lang.NoSuchException"), printed);
	}
}
