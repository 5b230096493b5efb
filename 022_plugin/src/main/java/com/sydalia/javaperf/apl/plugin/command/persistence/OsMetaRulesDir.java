/*
 * Caches one OsMetaRulesXMLFile for each file named os-rules-*.xml in a directory and gathers
 * their rules into one list. getOsMetaRules locks, runs the inherited load() step, collects from
 * each cached file in registration order, sorts by Rule.COMPARE_BY_SPECIFICITY_DESCENDING, and
 * unlocks in finally. A file that fails to open or read is logged as a warning and skipped.
 */
package com.sydalia.javaperf.apl.plugin.command.persistence;

import com.sydalia.javaperf.apl.plugin.lib.persistence.DirBasedPersistentObject;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OsMetaRulesDir extends DirBasedPersistentObject {
	public OsMetaRulesDir(FileHandle dir) {
		this.dir = dir;
	}

	protected FileHandle getDir() {
		return dir;
	}

	protected void load(FileHandle dir, String file) throws IOException {
		// A name that is already registered is skipped, so repeated loads keep one object per
		// file.
		if (osMetaRulesXMLFileByName.containsKey(file)) {
			return;
		}

		if (file.startsWith("os-rules-") && file.endsWith(".xml")) {
			try {
				OsMetaRulesXMLFile osMetaRulesXMLFile = new OsMetaRulesXMLFile(new FileHandle(dir, file));
				osMetaRulesXMLFiles.add(osMetaRulesXMLFile);
				osMetaRulesXMLFileByName.put(file, osMetaRulesXMLFile);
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

	public List getOsMetaRules() {
		// A null context makes each file add its cached rules unbound.
		return getOsMetaRules(null);
	}

	public List getOsMetaRules(RuleContext ruleContext) {
		List osMetaRules = new LinkedList();

		try {
			lock();
			load();

			for (Iterator osMetaRulesXMLFileIterator = osMetaRulesXMLFiles.iterator();
					osMetaRulesXMLFileIterator.hasNext();) {
				OsMetaRulesXMLFile osMetaRulesXMLFile =
					(OsMetaRulesXMLFile) osMetaRulesXMLFileIterator.next();

				try {
					osMetaRulesXMLFile.loadOsMetaRules(osMetaRules, ruleContext);
				} catch (Throwable cause) {
					Trace
						.getInstance(getClass())
							.log(
								TraceLevel.WARNING,
								this,
								"Could not load file.",
								cause,
								new Object[] {
									osMetaRulesXMLFile.getFileHandle()});
				}
			}

			// Collections.sort is stable, so rules of equal specificity keep their file order and,
			// within a file, their element order; the most specific rule ends up first.
			Collections.sort(osMetaRules, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);
		} finally {
			unlock();
		}

		return osMetaRules;
	}

	private final FileHandle dir;
	private final List osMetaRulesXMLFiles = new LinkedList();
	private final Map osMetaRulesXMLFileByName = new HashMap();
}
