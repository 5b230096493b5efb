/*
 * Applies a FunctorBasedRule test to the value of one named environment variable. matches looks up
 * environmentVariableName in the Environment and passes the value to the inherited matches. bind
 * copies the rule with the name expanded through the RuleContext. generateXML writes an env
 * element with a name attribute around whatever the base rule writes. The protected no-argument
 * constructor and the setter let subclasses set the name later.
 */
package com.sydalia.javaperf.apl.plugin.command.rules;

import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;

public class EnvironmentRule extends FunctorBasedRule implements XMLGenerator {
	protected EnvironmentRule() {
	}

	public EnvironmentRule(EnvironmentRule that) {
		super(that);
		this.environmentVariableName = that.environmentVariableName;
	}

	public EnvironmentRule(XMLPath xmlPath, XPath environmentRuleXPath) {
		super(xmlPath, environmentRuleXPath);
		environmentVariableName = StringUtilities.trim(environmentRuleXPath.getStringIf("@name"));
	}

	/**
	 * Unlike the public copy constructor, this one expands the name through the context.
	 */
	private EnvironmentRule(EnvironmentRule that, RuleContext ruleContext) {
		super(that, ruleContext);
		environmentVariableName = ruleContext.expand(that.environmentVariableName);
	}

	public String getEnvironmentVariableName() {
		return environmentVariableName;
	}

	protected void setEnvironmentVariableName(String environmentVariableName) {
		this.environmentVariableName = environmentVariableName;
	}

	public Rule bind(RuleContext ruleContext) {
		return new EnvironmentRule(this, ruleContext);
	}

	public boolean matches(RuleContext ruleContext, Environment environment) {
		return matches(ruleContext, environment.get(environmentVariableName));
	}

	public int compareBySpecificity(EnvironmentRule that) {
		// The cast selects the FunctorBasedRule overload; without it, this call would resolve to
		// this same method and recurse without end.
		return compareBySpecificity((FunctorBasedRule) that);
	}

	public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
		out.start("env");

		try {
			out.setAttribute("name", environmentVariableName);
			super.generateXML(out);
		} finally {
			// end() runs in finally so the env element is closed even when writing the attribute
			// or the base content throws.
			out.end();
		}
	}

	private String environmentVariableName;
}
