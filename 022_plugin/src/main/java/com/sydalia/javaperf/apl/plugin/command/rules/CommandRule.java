/*
 * Models one command rule read from XML: an id, an OsRule, an optional executable-path pattern,
 * any number of env rules, and a CommandLauncherDescriptor. bind returns a copy with the path
 * expanded by the RuleContext and each part bound to it. matches checks, in order, the os rule,
 * the executable pattern and every env rule, and stops at the first failure with a DEBUG trace
 * entry. compareBySpecificity ranks rules by these parts in the same order.
 */
package com.sydalia.javaperf.apl.plugin.command.rules;

import com.sydalia.javaperf.apl.plugin.command.Command;
import com.sydalia.javaperf.apl.plugin.command.CommandLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CommandRule extends Rule {
	public CommandRule(XMLPath xmlPath, XPath commandRuleXPath) {
		super(xmlPath);
		id = StringUtilities.trim(commandRuleXPath.getString("@id"));
		// The os rule is read from this same element and XMLPath as the command rule itself.
		osRule = new OsRule(xmlPath, commandRuleXPath);
		// A null executablePath leaves the executable unconstrained in matches, and it is passed
		// as is to comparePatternsBySpecificity.
		executablePath = StringUtilities.trim(commandRuleXPath.getStringIf("executable-path"));

		Iterator envXPathIterator = commandRuleXPath.getIterator("env");
		int index = 0;

		while (envXPathIterator.hasNext()) {
			XPath envXPath = (XPath) envXPathIterator.next();
			// Each env element's 0-based position goes into its XMLPath. Rules stay in document
			// order here; only a bound copy sorts them.
			environmentRules.add(new EnvironmentRule(new XMLPath(xmlPath, "env", index), envXPath));
			index++;
		}

		commandLauncherDescriptor = new CommandLauncherDescriptor(xmlPath, commandRuleXPath.getXPath("command-launcher"));
	}

	protected CommandRule(CommandRule that, RuleContext ruleContext) {
		super(that, ruleContext);
		id = that.id;
		osRule = (OsRule) that.osRule.bind(ruleContext);
		// Only the executable path is expanded; the id is copied unchanged.
		executablePath = ruleContext.expand(that.executablePath);

		for (Iterator environmentRuleIterator = that.environmentRules.iterator(); environmentRuleIterator.hasNext();) {
			EnvironmentRule environmentRule = (EnvironmentRule) environmentRuleIterator.next();
			environmentRules.add(environmentRule.bind(ruleContext));
		}

		// Once sorted, matches tries the env rules in this order and compareBySpecificity pairs
		// them in it.
		Collections.sort(environmentRules, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);
		commandLauncherDescriptor = that.commandLauncherDescriptor.bind(ruleContext);
	}

	public String getID() {
		return id;
	}

	public Rule bind(RuleContext ruleContext) {
		return new CommandRule(this, ruleContext);
	}

	public boolean matches(RuleContext ruleContext, Command command) {
		Trace trace = Trace.getInstance(getClass());

		// The os rule is checked against the process-wide bootstrap properties, not against
		// anything taken from the command.
		if (!osRule.matches(ruleContext, BootstrapProperties.getInstance().getProperties())) {
			trace.log(TraceLevel.DEBUG, "failed", new Object[] {"os", "rule", this});

			return false;
		}

		if (executablePath != null) {
			if (!new Pattern(executablePath).matches(command.getExecutable())) {
				trace.log(TraceLevel.DEBUG, "failed", new Object[] {"executable-path", "rule", this});

				return false;
			}
		}

		Environment environment = command.getEnvironment();

		// Every env rule must match. The first one that fails ends the check, and its DEBUG entry
		// names that env rule rather than this command rule.
		for (Iterator environmentRuleIterator = environmentRules.iterator(); environmentRuleIterator.hasNext();) {
			EnvironmentRule environmentRule = (EnvironmentRule) environmentRuleIterator.next();

			if (!environmentRule.matches(ruleContext, environment)) {
				trace.log(TraceLevel.DEBUG, "failed", new Object[] {"env", "rule", environmentRule});

				return false;
			}
		}

		return true;
	}

	public CommandLauncherDescriptor getCommandLauncherDescriptor() {
		return commandLauncherDescriptor;
	}

	/**
	 * Positive means this rule is more specific, as in the pattern comparisons, so the descending
	 * comparator puts the most specific first. Null counts as less specific.
	 */
	public int compareBySpecificity(CommandRule that) {
		if (that == this) {
			return 0;
		}

		if (that == null) {
			return 1;
		}

		// A tie falls through to the next part: the os rule, then the executable pattern, then the
		// env rule count, then the env rules pair by pair.
		int difference = this.osRule.compareBySpecificity(that.osRule);

		if (difference != 0) {
			return difference;
		}

		difference = comparePatternsBySpecificity(this.executablePath, that.executablePath);

		if (difference != 0) {
			return difference;
		}

		// More environment rules means more specific; 3 against 1 gives 2, so this rule sorts
		// first.
		difference = this.environmentRules.size() - that.environmentRules.size();

		if (difference != 0) {
			return difference;
		}

		// The counts are equal at this point, so both iterators run out together. The first pair
		// that differs decides the result, and if every pair ties, the result is 0.
		for (Iterator environmentRuleIterator = environmentRules.iterator(), environmentRuleInThatIterator = that.environmentRules.iterator();
				environmentRuleIterator.hasNext();) {
			EnvironmentRule environmentRule = (EnvironmentRule) environmentRuleIterator.next();
			EnvironmentRule environmentRuleInThat = (EnvironmentRule) environmentRuleInThatIterator.next();
			difference = environmentRule.compareBySpecificity(environmentRuleInThat);

			if (difference != 0) {
				return difference;
			}
		}

		return difference;
	}

	private final String id;
	private final OsRule osRule;
	private final String executablePath;
	private final List environmentRules = new LinkedList();
	private final CommandLauncherDescriptor commandLauncherDescriptor;
}
