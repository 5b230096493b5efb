/*
 * Caches one CommandRulesXMLFile for each file named command-rules-*.xml in a directory and merges
 * their rules on request. getCommandRules locks, runs the inherited load() step, then asks each
 * cached file for its rules in registration order, and unlocks in finally. load(dir, file)
 * registers the matching files. A file that cannot be opened or read is logged as a warning and
 * skipped, so the others still contribute.
 */
package com.sydalia.javaperf.apl.plugin.command.persistence;

import com.sydalia.javaperf.apl.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommandRulesDir extends DirBasedPersistentObject {
	public CommandRulesDir(FileHandle dir) {
		this.dir = dir;
	}

	protected FileHandle getDir() {
		return dir;
	}

	protected void load(FileHandle dir, String file) throws IOException {
		// A name that is already registered is skipped, so repeated loads keep one object per
		// file; nothing in this class removes an entry.
		if (rulesXMLFileByName.containsKey(file)) {
			return;
		}

		if (file.startsWith("command-rules-") && file.endsWith(".xml")) {
			try {
				CommandRulesXMLFile rulesXMLFile = new CommandRulesXMLFile(new FileHandle(dir, file));
				rulesXMLFiles.add(rulesXMLFile);
				rulesXMLFileByName.put(file, rulesXMLFile);
			} catch (Throwable cause) {
				Trace
					.getInstance(getClass())
						.log(
							TraceLevel.WARNING,
							this,
							"Could not load file.",
							cause,
							new Object[] {
								new FileHandle(dir, file)});
			}
		}
	}

	public List getCommandRules() {
		List commandRules = new LinkedList();

		try {
			lock();
			load();

			for (Iterator rulesXMLFileIterator = rulesXMLFiles.iterator(); rulesXMLFileIterator.hasNext();) {
				CommandRulesXMLFile rulesXMLFile = (CommandRulesXMLFile) rulesXMLFileIterator.next();

				try {
					rulesXMLFile.loadCommandRules(commandRules);
				} catch (Throwable cause) {
					Trace
						.getInstance(getClass())
							.log(
								TraceLevel.WARNING,
								this,
								"Could not load file.",
								cause,
								new Object[] {
									rulesXMLFile.getFileHandle()});
				}
			}
		} finally {
			unlock();
		}

		return commandRules;
	}

	private final FileHandle dir;
	/**
	 * Kept in registration order; getCommandRules walks it in this order, which sets the order of
	 * the returned rules.
	 */
	private final List rulesXMLFiles = new LinkedList();
	private final Map rulesXMLFileByName = new HashMap();
}
