/*
 * Holds a command launcher's class name and its parameters, both read from a launcher XML element,
 * and produces copies bound to a rule context in which both are expanded. bind never changes this
 * descriptor; it returns a new one.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XPath;

/**
 * A command launcher descriptor.
 */
public class CommandLauncherDescriptor {

    /** Constructor. */
    public CommandLauncherDescriptor(
        XMLPath xmlPath,
        XPath commandLauncherXPath) {
        // The class name comes from the element's "class" value, trimmed.
        this.commandLauncherClassName =
            StringUtilities.trim(commandLauncherXPath.getStringIf("class"));
        this.parameters =
            new Parameters(xmlPath, commandLauncherXPath);
    }

    /** Constructor. */
    private CommandLauncherDescriptor(
        CommandLauncherDescriptor that,
        RuleContext ruleContext) {
        // Both the class name and every parameter are expanded through the rule context, and the
        // source descriptor's final fields are left untouched.
        this.commandLauncherClassName =
            ruleContext.expand(that.commandLauncherClassName);
        this.parameters = that.parameters.bind(ruleContext);
    }

    /** Binds this descriptor against the specified rule context. */
    public CommandLauncherDescriptor bind(
        RuleContext ruleContext) {
        return new CommandLauncherDescriptor(this, ruleContext);
    }

    /** Returns the commandLauncherClassName. */
    public String getCommandLauncherClassName() {
        return commandLauncherClassName;
    }

    /** Returns the parameters. */
    public Parameters getParameters() {
        return parameters;
    }

    /** Indicates the commandLauncherClassName. */
    private final String commandLauncherClassName;

    /** Indicates the parameters. */
    private final Parameters parameters;

}
