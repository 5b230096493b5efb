/*
 * Parses the command-rule elements under a command-rules root of one XML file into cached
 * CommandRule objects. loadCommandRules locks, runs the inherited load() step, appends the cached
 * rules to the caller's list, and unlocks in finally.
 */
package com.sydalia.javaperf.apl.plugin.command.persistence;

import com.sydalia.javaperf.apl.plugin.command.rules.CommandRule;
import com.sydalia.javaperf.apl.plugin.lib.persistence.PersistenceException;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandRulesXMLFile extends XMLFileBasedPersistentObject {
	public CommandRulesXMLFile(FileHandle fileHandle) {
		super(fileHandle);
	}

	/**
	 * Made public here; CommandRulesDir uses it to name a failing file in its warning.
	 */
	public FileHandle getFileHandle() throws PersistenceException {
		return super.getFileHandle();
	}

	protected void load(FileHandle fileHandle, XPath documentXPath) throws IOException {
		// Cleared first so that a reparse replaces the cached rules instead of adding to them.
		commandRules.clear();

		XMLPath xmlPath = new XMLPath(fileHandle, "command-rules");
		Iterator commandRuleXPathIterator = documentXPath.getIterator(
			"command-rules/command-rule");
		// Each element's 0-based position goes into its XMLPath, so the first rule is command-rule
		// at index 0 under command-rules.
		int index = 0;

		while (commandRuleXPathIterator.hasNext()) {
			XPath commandRuleXPath = (XPath) commandRuleXPathIterator.next();
			commandRules.add(
				new CommandRule(
					new XMLPath(xmlPath, "command-rule", index),
					commandRuleXPath));
			index++;
		}
	}

	public void loadCommandRules(List commandRules) {
		try {
			lock();
			load();
			commandRules.addAll(this.commandRules);
		} finally {
			unlock();
		}
	}

	private final List commandRules = new LinkedList();
}
