package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's dump of the infra tables and its dispatch queue action, run by CliScript in a child JVM
 * from the focal point's root while its listener runs there.
 */
class CliDumpDbAndDispatchQueueTest {

	/**
	 * No extra rows; the tests use the listener's database as it is.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	@TempDir
	Path temp;

	private String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** The main's copies (MN_) add the tables that only the main holds; the proxy's (PS_) are the common ones. */
	@Test
	void dumpDbWritesTheMainsOrTheProxysCopiesOfTheInfraTables() throws Exception {
		Path main = temp.resolve("main.out");
		// The CLI runs from the listener's own root.
		assertEquals(0, listener.cli(listener.root, "-action", "dump-db", "-output-file", main.toString()), listener.output);
		String dump = read(main);
		// endsWith needs the trailing newline after DUMP COMPLETE.
		assertTrue(dump.startsWith("===> DUMP STARTING") && dump.endsWith("===> DUMP COMPLETE\n"), dump);
		assertTrue(dump.contains("===> MN_INPP_APPLICATION_TYPE") && dump.contains("|      1|      main|"), dump);

		Path proxy = temp.resolve("proxy.out");
		// With -main false the dump holds only the proxy's PS_ tables, so no "===> MN_" header
		// appears.
		assertEquals(0, listener.cli(listener.root, "-action", "dump-db", "-main", "false", "-output-file", proxy.toString()), listener.output);
		dump = read(proxy);
		assertTrue(dump.contains("===> PS_INUS_USERS") && dump.endsWith("===> DUMP COMPLETE\n") && !dump.contains("===> MN_"), dump);

		// The misspelt "-mian" is rejected with exit code 1.
		assertEquals(1, listener.cli(listener.root, "-action", "dump-db", "-mian", "false"));
		assertTrue(listener.output.contains("argument (mian) is not valid argument"), listener.output);
	}

	/** The queues that the main keeps for its proxies live in the main's JVM (the listener's), not in the command line's. */
	@Test
	void dispatchQueueChecksTheBackupFileThenNeedsTheMainsJvm() throws Exception {
		// The order matters: the first run fails on the missing file, and only once the empty file
		// exists does the check move on to the main's JVM.
		Path backup = temp.resolve("queue-backup-2-PF-FP");
		String[] dispatchQueue = {"-action", "dispatch-queue", "-queue-backup-file", backup.toString(), "-remove", "false"};
		assertEquals(1, listener.cli(listener.root, dispatchQueue));
		assertTrue(listener.output.contains("Queue file does not exist"), listener.output);
		Files.createFile(backup);
		assertEquals(1, listener.cli(listener.root, dispatchQueue));
		assertTrue(listener.output.contains("can be accessed only from the Main JVM"), listener.output);
	}
}
