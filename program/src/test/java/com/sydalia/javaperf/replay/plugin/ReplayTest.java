/*
 * Runs Replay's main in a JVM of its own, built by replay(), which points the indepth.j2ee system
 * properties at the directory InstalledHome.copy returns for a temporary root and captures the
 * child's merged output in output.txt. The first two tests write a four-line action log with
 * log(), start a main class on it, and judge the run by exit status, by that output and by
 * assertReplayed() reading the saved sample. The headless test feeds the sample's path on standard
 * input, and the window test starts User, which drives Replay's dialogs from its own thread. The
 * third test only builds an Executor on an empty model.
 */
package com.sydalia.javaperf.replay.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.plugin.PlugInLauncher;
import com.sydalia.javaperf.replay.plugin.executor.Executor;
import com.sydalia.javaperf.replay.plugin.model.InMemoryALogModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replay's main, in a JVM of its own: it replays an action log through the log plug-in's
 * aggregator and saves the sample to the file that it is told, on its standard input without its
 * window, or through its window's dialogs.
 */
class ReplayTest {

	@Test
	void anActionLogIsReplayedIntoASample(@TempDir Path root) throws Exception {
		Path sample = root.resolve("replayed.xml");
		// The -nogui run reads the path to save to from standard input, so the sample's path and a
		// newline go into a file that replay() redirects into the child's input.
		Path answer = Files.write(root.resolve("answer.txt"), (sample + "\n").getBytes(StandardCharsets.UTF_8));

		// started in the replay plug-in, which the plug-in manager finds in the installed home
		assertEquals(0, replay(root, answer, PlugInLauncher.class.getName(), "com.sydalia.javaperf.replay", Replay.class.getName(),
			"-nogui", log(root).toString()).waitFor());

		assertReplayed(sample);
	}

	@Test
	void theWindowShowsTheLogsThreadsAndSavesTheReplay(@TempDir Path root) throws Exception {
		// The child opens Swing windows, so where no display exists the test is skipped instead of
		// failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		Path sample = root.resolve("replayed.xml");

		// There is no input file here: User answers the dialogs itself and gets the log and the
		// path to save to as its two arguments.
		Process process = replay(root, null, User.class.getName(), log(root).toString(), sample.toString());

		// The child's whole output is the failure message, so a crash or a dialog that never came
		// shows its stack trace here.
		assertEquals(0, process.waitFor(), new String(Files.readAllBytes(root.resolve("output.txt")), StandardCharsets.UTF_8));
		// The log has calls of thread t1 only, so the tree's root has one child and User prints
		// exactly this line.
		assertTrue(new String(Files.readAllBytes(root.resolve("output.txt")), StandardCharsets.UTF_8).contains("threads 1\n"));
		assertReplayed(sample);
	}

	/** The window's empty model, replayed from the Actions menu before any log is opened. */
	@Test
	void aModelWithoutThreadsIsReadyToReplay(@TempDir Path root) throws Exception {
		Process process = replay(root, null, Empty.class.getName());
		try {
			// With a timeout, waitFor returns false instead of blocking if the Executor never
			// returns, and the finally then kills the child so no JVM is left running.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the executor waits for threads that the model has none of");
			assertEquals(0, process.exitValue());
		} finally {
			process.destroyForcibly();
		}
	}

	public static class Empty {
		public static void main(String[] args) throws Exception {
			// Only construction is tested: it must return on a model with no threads, and
			// System.exit ends the JVM even if threads are still alive.
			new Executor(new InMemoryALogModel());
			System.exit(0);
		}
	}

	/**
	 * The file name carries the JVM id and the start and end times in milliseconds. The
	 * tab-separated lines nest OrderDao.executeQuery inside OrderServlet.doGet on thread t1, and
	 * the eighth field GET:id=7 gives the method and its argument.
	 */
	private static Path log(Path root) throws Exception {
		return Files.write(root.resolve("a_logger_jvm1_1700000000000_1700000060000.log"), Arrays.asList(
			"1000\tHTTP\tt1\tOrderServlet\tBEGIN\tdoGet\t/shop\tGET:id=7\t0.5\t11\tnull",
			"1200\tHTTP\tt1\tOrderDao\tBEGIN\texecuteQuery\t/shop\tGET\t0.5\t11\tselect * from orders",
			"1300\tHTTP\tt1\tOrderDao\tEND\texecuteQuery\t/shop\tGET\t0.5\t11\tselect * from orders",
			"3000\tHTTP\tt1\tOrderServlet\tEND\tdoGet\t/shop\tGET\t0.5\t11\tnull"), StandardCharsets.UTF_8);
	}

	/**
	 * Starts mainClass with the running JVM's java binary and the test classpath, taking
	 * surefire's classpath when it is set. The child works in root, reads the given file as input
	 * when one is passed, and writes stdout and stderr together to root/output.txt. The caller
	 * waits for the returned process and checks it.
	 */
	private static Process replay(Path root, Path input, String mainClass, String... arguments) throws Exception {
		// Only the jvm1 folder is made; server.xml inside it is passed as a path and is not
		// written here.
		File jvm = root.resolve("products/j2ee/config/jvm1").toFile();
		jvm.mkdirs();
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dindepth.j2ee.useNative=false",
			"-Dindepth.j2ee.home=" + InstalledHome.copy(root.toFile()), "-Dindepth.j2ee.server=" + new File(jvm, "server.xml"), mainClass));
		command.addAll(Arrays.asList(arguments));
		ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile());
		// Without an input file, the child's standard input stays as ProcessBuilder's default
		// pipe, and nothing here writes to it.
		if (input != null) builder.redirectInput(input.toFile());
		return builder.redirectErrorStream(true).redirectOutput(root.resolve("output.txt").toFile()).start();
	}

	/**
	 * Looks in the saved sample for the doGet invocation element and for the query's SQL in a
	 * CDATA section. The failure message is the whole file, and a missing file fails with an
	 * exception from readAllBytes.
	 */
	private static void assertReplayed(Path sample) throws Exception {
		String replayed = new String(Files.readAllBytes(sample), StandardCharsets.UTF_8);
		assertTrue(replayed.contains("<invocation type=\"HTTP\" name=\"OrderServlet.doGet\"")
			&& replayed.contains("<sql><![CDATA[select * from orders]]></sql>"), replayed);
	}

	/**
	 * The user of Replay's window: dismisses the load messages, reads the thread tree, replays from
	 * the Actions menu and saves the replay to the file of the second argument.
	 */
	public static class User {
		public static void main(String[] args) throws Exception {
			// Replay.main runs on its own thread so that this one can wait for and answer the
			// dialogs Replay shows. An exception there is printed into the captured output.
			new Thread(() -> {
				try {
					Replay.main(new String[] {args[0]});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// Two Info messages come up while the log loads, and each one is acknowledged in turn
			// before the frame is looked at.
			answer("Info", JOptionPane.OK_OPTION);
			answer("Info", JOptionPane.OK_OPTION);
			JFrame frame = (JFrame) find(JFrame.class);
			// This relies on the frame's layout: the content pane's first component is a scroll
			// pane whose view is the thread tree. Any other layout fails here with a
			// ClassCastException.
			JTree tree = (JTree) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
			// Each child of the tree's root is one thread, so the printed count is the log's
			// thread count.
			System.out.println("threads " + tree.getModel().getChildCount(tree.getModel().getRoot()));
			// Menu 1, item 0 is the Actions menu's replay item. The click is queued with
			// invokeLater, so this thread stays free to wait for the dialog it brings up.
			SwingUtilities.invokeLater(frame.getJMenuBar().getMenu(1).getItem(0)::doClick);
			// Answering yes to the completion dialog is what opens the file chooser looked for
			// next.
			answer("Execution completed", JOptionPane.YES_OPTION);
			JFileChooser chooser = (JFileChooser) find(JFileChooser.class);
			// Selecting and approving run on the event thread, and invokeAndWait returns only
			// after both are done.
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(new File(args[1]));
				chooser.approveSelection();
			});
			// Saving may finish after approval, so this polls every 100 ms, for up to 60 s, until
			// the file has content; length is 0 while the file does not exist. The exit follows
			// either way, and assertReplayed in the parent test catches a missing sample.
			for (int i = 0; i < 600 && new File(args[1]).length() == 0; i++) Thread.sleep(100);
			System.exit(0);
		}

		private static void answer(String title, int option) throws Exception {
			// Polls the window list every 100 ms, for up to 600 passes or about 60 s, for a
			// showing JDialog whose title equals title exactly. It then sets the option on that
			// dialog's JOptionPane from the event thread. The sleep runs only after a pass that
			// found nothing, and when no such dialog appears it throws.
			for (int i = 0; i < 600; i++, Thread.sleep(100)) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
						JOptionPane pane = (JOptionPane) find(window, JOptionPane.class);
						SwingUtilities.invokeAndWait(() -> pane.setValue(option));
						return;
					}
				}
			}
			throw new IllegalStateException("no dialog " + title);
		}

		/** The first showing window of that type, or the first component of that type in a showing window. */
		private static Component find(Class<?> type) throws Exception {
			// Uses the same polling as answer(), up to 600 passes 100 ms apart. Windows that are
			// not showing are skipped, so a hidden frame or an old chooser is never returned.
			for (int i = 0; i < 600; i++, Thread.sleep(100)) {
				for (Window window : Window.getWindows()) {
					Component found = window.isShowing() ? find(window, type) : null;
					if (found != null) return found;
				}
			}
			throw new IllegalStateException("no " + type.getSimpleName());
		}

		/**
		 * A depth-first search that tests a component before its children, so the outermost match
		 * wins; it returns null when the tree holds none.
		 */
		private static Component find(Component component, Class<?> type) {
			if (type.isInstance(component)) return component;
			if (component instanceof Container) {
				for (Component child : ((Container) component).getComponents()) {
					Component found = find(child, type);
					if (found != null) return found;
				}
			}
			return null;
		}
	}
}
