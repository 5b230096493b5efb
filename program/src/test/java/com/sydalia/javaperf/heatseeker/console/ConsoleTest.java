/*
 * Starts the console through its main method on an end slice and a begin slice, then checks the
 * shown window, both slice models and the analysis setup dialog. The test is skipped when there is
 * no display. For the run, user.home points at the temporary folder, so the HeatSeeker.ser file
 * lands there. The finally block restores the old user.home and disposes the frame.
 */
package com.sydalia.javaperf.heatseeker.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.SliceFiles;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opens the console's window on the slices given, as heatseeker.Main does; needs a display (Xvfb). */
class ConsoleTest {

	@TempDir
	File dir;

	@Test
	void showsTheEndSliceOverItsBeginSliceAndOpensTheAnalysisSetup() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		SliceFiles.useInstalledLayout();
		File begin = SliceFiles.write(new File(dir, "survey_01_01_2024_10_00_00"), 1);
		// The end slice is written with 3 where the begin slice has 1, yet both models still hold
		// eight classes.
		File end = SliceFiles.write(new File(dir, "survey_01_01_2024_10_05_00"), 3);
		// Kept so that finally can put back the shared property for any later test in this JVM.
		String home = BootstrapProperties.getInstance().getProperty("user.home");
		BootstrapProperties.getInstance().setProperty("user.home", dir.getPath());
		JFrame frame = null;
		try {
			// The end slice comes first in the arguments and the begin slice second, the same
			// order as in the title.
			Console.main(new String[] { end.getPath(), begin.getPath() });
			frame = Console.console_frame;
			// An empty task on the event thread returns only after the events queued by main have
			// run, so the frame is up before the checks.
			SwingUtilities.invokeAndWait(() -> { });

			assertTrue(frame.isShowing());
			assertTrue(frame.getTitle().endsWith(" EndSlice=" + end.getName() + " BeginSlice=" + begin.getName()), frame.getTitle());
			// the four classes of the slices and the four that they extend or call
			assertEquals(8, Console.getCurrentSliceModel().getClassModels().size());
			assertEquals(8, ((Console) frame.getContentPane()).getBeginSliceModel().getClassModels().size());
			assertTrue(new File(dir, "HeatSeeker.ser").isFile());

			Console console = (Console) frame.getContentPane();
			// invokeLater returns at once, so this thread is free to poll for the dialog while the
			// event thread shows it.
			SwingUtilities.invokeLater(console::showAnalysisSetupDialog);
			JDialog setup = null;
			// Polls up to 100 times at 100 ms, about ten seconds. If no dialog shows, setup stays
			// null and the getTitle call below fails the test.
			for (int i = 0; i < 100 && setup == null; i++) {
				Thread.sleep(100);
				for (Window window : Window.getWindows()) {
					if (window instanceof AnalysisSetupDialog && window.isShowing()) {
						setup = (JDialog) window;
					}
				}
			}
			assertEquals("Analysis Setup", setup.getTitle());
			// Hides the dialog so it does not outlive the test.
			setup.setVisible(false);
		} finally {
			BootstrapProperties.getInstance().setProperty("user.home", home);
			if (frame != null) {
				// its listeners end the JVM when the window closes
				for (WindowListener listener : frame.getWindowListeners()) {
					frame.removeWindowListener(listener);
				}
				frame.dispose();
			}
		}
	}
}
