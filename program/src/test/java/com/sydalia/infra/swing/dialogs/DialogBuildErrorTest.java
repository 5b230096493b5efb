/*
 * Builds the dialog from a log path and gathers all the text in its component tree to compare with
 * the file. Actions are fed straight to actionPerformed by command name. Ignore leaves the static
 * UiUtilities.m_quit flag false, and Quit sets it.
 */
package com.sydalia.infra.swing.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.swing.UiUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build error dialog's panel: it shows the build's log, and its buttons record whether the
 * user chose to go on or to quit.
 */
class DialogBuildErrorTest {

	/**
	 * Recursively joins the text of every text component under the given one, depth first; other
	 * leaves add nothing. The exact match below therefore requires that the log is the only text
	 * the panel holds.
	 */
	private static String text(Component component) {
		if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		}
		StringBuilder text = new StringBuilder();
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				text.append(text(child));
			}
		}
		return text.toString();
	}

	@Test
	void showsTheLogAndRecordsAQuit(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("build.log");
		Files.write(log, "step 2: cannot find symbol\nBUILD FAILED\n".getBytes("UTF-8"));
		DialogBuildError dialog = new DialogBuildError(log.toString());
		assertEquals("step 2: cannot find symbol\nBUILD FAILED\n", text(dialog));
		try {
			dialog.actionPerformed(new ActionEvent(dialog, 0, "Ignore"));
			assertFalse(UiUtilities.m_quit);
			dialog.actionPerformed(new ActionEvent(dialog, 0, "Quit"));
			assertTrue(UiUtilities.m_quit);
		} finally {
			// m_quit is static and shared between tests, so it is reset even when an assertion
			// above fails.
			UiUtilities.m_quit = false;
		}
	}

	@Test
	void showsWhyAMissingLogCannotBeRead(@TempDir Path dir) {
		// For a log that does not exist, the dialog still builds, and its text names the file.
		assertTrue(text(new DialogBuildError(dir.resolve("none.log").toString())).contains("none.log"));
	}
}
