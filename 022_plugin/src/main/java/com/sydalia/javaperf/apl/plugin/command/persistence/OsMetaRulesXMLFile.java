/*
 * Parses the os-rule elements under an os-rules root of one XML file into cached OsMetaRule
 * objects. loadOsMetaRules is package-private for OsMetaRulesDir. It locks, runs the inherited
 * load() step, appends each cached rule (bound when a context is given), and unlocks in finally.
 */
package com.sydalia.javaperf.apl.plugin.command.persistence;

import com.sydalia.javaperf.apl.plugin.command.rules.OsMetaRule;
import com.sydalia.javaperf.apl.plugin.lib.persistence.PersistenceException;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OsMetaRulesXMLFile extends XMLFileBasedPersistentObject {
	public OsMetaRulesXMLFile(FileHandle fileHandle) {
		super(fileHandle);
	}

	public FileHandle getFileHandle() throws PersistenceException {
		return super.getFileHandle();
	}

	protected void load(FileHandle fileHandle, XPath documentXPath) throws IOException {
		// Cleared first so a reparse replaces the cached rules. Each element's 0-based position
		// goes into its XMLPath.
		osMetaRules.clear();

		XMLPath xmlPath = new XMLPath(fileHandle, "os-rules");
		Iterator osMetaRuleXPathIterator = documentXPath.getIterator("os-rules/os-rule");
		int index = 0;

		while (osMetaRuleXPathIterator.hasNext()) {
			XPath osMetaRuleXPath = (XPath) osMetaRuleXPathIterator.next();
			osMetaRules.add(new OsMetaRule(new XMLPath(xmlPath, "os-rule", index), osMetaRuleXPath));
			index++;
		}
	}

	void loadOsMetaRules(List osMetaRules, RuleContext ruleContext) {
		try {
			lock();
			load();

			for (Iterator osMetaRuleIterator = this.osMetaRules.iterator(); osMetaRuleIterator.hasNext();) {
				OsMetaRule osMetaRule = (OsMetaRule) osMetaRuleIterator.next();

				// With a context, the result of bind is added. With null, the cached instance
				// itself goes into the caller's list.
				if (ruleContext != null) {
					osMetaRule = (OsMetaRule) osMetaRule.bind(ruleContext);
				}

				osMetaRules.add(osMetaRule);
			}
		} finally {
			unlock();
		}
	}

	private final List osMetaRules = new LinkedList();
}
