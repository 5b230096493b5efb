package com.sydalia.javaperf.apl.plugin.java.rules;

import com.sydalia.javaperf.apl.plugin.command.Environment;
import com.sydalia.javaperf.apl.plugin.command.rules.EnvironmentRule;
import com.sydalia.javaperf.apl.plugin.command.rules.OsRule;
import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.java.JavaLauncherDescriptor;
import com.sydalia.javaperf.apl.plugin.java.OptionList;
import com.sydalia.javaperf.apl.plugin.jvm.JVM;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A launcher-matching rule built from optional criteria (mode, os, executable path, environment,
 * JVM options, JVM properties, arguments, main class) together with the launcher descriptor to use
 * when every criterion holds.
 */
public class JavaRule extends Rule implements XMLGenerator
{
    public JavaRule()
    {
    }

    /**
     * Deep copy: each nested rule and the launcher descriptor are copied, so changes to the copy's
     * lists never reach the source rule. The copy is not bound to any context.
     */
    public JavaRule(JavaRule that)
    {
        id = that.id;

        for (Iterator iter = that.modeRules.iterator(); iter.hasNext();)
        {
            ModeRule modeRule = (ModeRule)iter.next();
            modeRules.add(new ModeRule(modeRule));
        }

        executablePath = that.executablePath;

        osRule = new OsRule(that.osRule);

        for (Iterator iter = that.environmentRules.iterator(); iter.hasNext();)
        {
            EnvironmentRule environmentRule = (EnvironmentRule)iter.next();
            environmentRules.add(new EnvironmentRule(environmentRule));
        }

        for (Iterator iter = that.optionRules.iterator(); iter.hasNext();)
        {
            OptionRule optionRule = (OptionRule)iter.next();
            optionRules.add(new OptionRule(optionRule));
        }

        for (Iterator iter = that.jvmPropertyRules.iterator(); iter.hasNext();)
        {
            JVMPropertyRule jvmPropertyRule = (JVMPropertyRule)iter.next();
            jvmPropertyRules.add(new JVMPropertyRule(jvmPropertyRule));
        }

        for (Iterator iter = that.argumentRules.iterator(); iter.hasNext();)
        {
            ArgumentRule argumentRule = (ArgumentRule)iter.next();
            argumentRules.add(new ArgumentRule(argumentRule));
        }

        mainClassName = that.mainClassName;

        javaLauncherDescriptor = new JavaLauncherDescriptor(that.javaLauncherDescriptor);
    }

    public JavaRule(XMLPath path, XPath xpath, Map javaTransformers)
    {
        // Each child rule is given an XMLPath built from its element name and a zero-based offset,
        // so the first and second env elements get offsets 0 and 1. Each element's offset counter
        // is reset before its loop for this reason.
        super(path);

        // The id attribute identifies the rule in human-friendly terms.
        id = StringUtilities.trim(xpath.getString("@id"));

        // The mode element restricts the applicability of the rule to a specific mode.
        int offset = 0;
        for (Iterator iter = xpath.getIterator("mode"); iter.hasNext(); ++offset)
        {
            XPath modeRulePath = (XPath)iter.next();
            modeRules.add(new ModeRule(new XMLPath(path, "mode", offset), modeRulePath));
        }

        // The os child element lilmits the applicability of the rule based on host operating system.
        osRule = new OsRule(path, xpath);

        // The executable-path element limits the applicability of the rule to a specific Java
        // launcher executable.
        executablePath = StringUtilities.trim(xpath.getStringIf("executable-path"));

        // The env element limits the applicability of the rule based on whether or not the launcher applies
        // one or more environment variables.
        offset = 0;
        for (Iterator iter = xpath.getIterator("env"); iter.hasNext(); ++offset)
        {
            XPath environmentRulePath = (XPath)iter.next();
            environmentRules.add(new EnvironmentRule(new XMLPath(path, "env", offset), environmentRulePath));
        }

        // The vm-option element limits the applicability of the rule based on whether or not the launcher passes
        // one or more specified JVM options to the JVM.
        offset = 0;
        for (Iterator iter = xpath.getIterator("vm-option"); iter.hasNext(); ++offset)
        {
            XPath vmOptionRulePath = (XPath)iter.next();
            optionRules.add(new OptionRule(new XMLPath(path, "vm-option", offset), vmOptionRulePath));
        }

        // The jvm-property element limits the applicability of the rule based on whether or
        // not the launched JVM was started with one or more specified system-level properties.
        offset = 0;
        for (Iterator iter = xpath.getIterator("jvm-property"); iter.hasNext(); ++offset)
        {
            XPath jvmPropertyRulePath = (XPath)iter.next();
            jvmPropertyRules.add(new JVMPropertyRule(new XMLPath(path, "jvm-property", offset),
                                                     jvmPropertyRulePath));
        }

        // The argument element limits the applicability of the rule based on whether or not the
        // Java laucnher passes one or more specified command line arguments to the JVM.
        offset = 0;
        for (Iterator iter = xpath.getIterator("argument"); iter.hasNext(); ++offset)
        {
            XPath argumentRulePath = (XPath)iter.next();
            argumentRules.add(new ArgumentRule(new XMLPath(path, "argument", offset), argumentRulePath));
        }

        // The main-class element limits the applicability of the rule based on the name of the
        // the application's main class.
        mainClassName = StringUtilities.trim(xpath.getStringIf("main-class"));

        // The java-launcher element describes the Java launcher.
        javaLauncherDescriptor = new JavaLauncherDescriptor(new XMLPath(path, "java-launcher"),
                                                            xpath.getXPath("java-launcher"),
                                                            javaTransformers);
    }

    /**
     * Binding expands the string criteria against the context and binds every child rule. It then
     * sorts each list from most to least specific, so matches() tries the most specific criterion
     * first.
     */
    private JavaRule(JavaRule that, RuleContext context)
    {
        super(that, context);

        id = that.id;

        for (Iterator iter = that.modeRules.iterator(); iter.hasNext();)
        {
            ModeRule modeRule = (ModeRule)iter.next();
            modeRules.add(modeRule.bind(context));
        }
        // The sort also fixes the order that compareBySpecificity walks pairwise, so two bound
        // rules compare their most specific mode rules first.
        Collections.sort(modeRules, COMPARE_BY_SPECIFICITY_DESCENDING);

        osRule = (OsRule)that.osRule.bind(context);

        executablePath = context.expand(that.executablePath);

        for (Iterator iter = that.environmentRules.iterator(); iter.hasNext();)
        {
            EnvironmentRule environmentRule = (EnvironmentRule)iter.next();
            environmentRules.add(environmentRule.bind(context));
        }
        Collections.sort(environmentRules, COMPARE_BY_SPECIFICITY_DESCENDING);

        for (Iterator iter = that.optionRules.iterator(); iter.hasNext();)
        {
            OptionRule optionRule = (OptionRule)iter.next();
            optionRules.add(optionRule.bind(context));
        }
        Collections.sort(optionRules, COMPARE_BY_SPECIFICITY_DESCENDING);

        for (Iterator iter = that.jvmPropertyRules.iterator(); iter.hasNext();)
        {
            JVMPropertyRule jvmPropertyRule = (JVMPropertyRule)iter.next();
            jvmPropertyRules.add(jvmPropertyRule.bind(context));
        }
        Collections.sort(jvmPropertyRules, COMPARE_BY_SPECIFICITY_DESCENDING);

        for (Iterator iter = that.argumentRules.iterator(); iter.hasNext();)
        {
            ArgumentRule argumentRule = (ArgumentRule)iter.next();
            argumentRules.add(argumentRule.bind(context));
        }
        Collections.sort(argumentRules, COMPARE_BY_SPECIFICITY_DESCENDING);

        mainClassName = context.expand(that.mainClassName);

        javaLauncherDescriptor = that.javaLauncherDescriptor.bind(context);
    }

    public String getID()
    {
        return id;
    }

    public List getModeRules()
    {
        return unmodifiableModeRules;
    }

    public String getExecutablePath()
    {
        return executablePath;
    }

    // Sets the supported executable path.
    public void setExecutablePath(String executablePath)
    {
        this.executablePath = executablePath;
    }

    // Gets the supported os.
    public OsRule getOsRule()
    {
        return osRule;
    }

    public List getEnvironmentRules()
    {
        return unmodifiableEnvironmentRules;
    }

    public List getOptionRules()
    {
        return unmodifiableOptionRules;
    }

    public List getJVMPropertyRules()
    {
        return unmodifiableJVMPropertyRules;
    }

    public List getArgumentRules()
    {
        return unmodifiableArgumentRules;
    }

    public String getMainClassName()
    {
        return mainClassName;
    }

    public void setMainClassName(String className)
    {
        mainClassName = className;
    }

    public JavaLauncherDescriptor getJavaLauncherDescriptor()
    {
        return javaLauncherDescriptor;
    }

    // Creates a new JavaRule instance bound to the specified rule context.
    public Rule bind(RuleContext context)
    {
        return new JavaRule(this, context);
    }

    // Determines whether this rule is applicable in the specified mode and context.
    public boolean matches(RuleContext context, String mode, JVM jvm, Java java)
    {
        // Criteria are checked in a fixed order and the first one that fails returns false after a
        // DEBUG trace that names the failing element. A rule with no criteria at all matches any
        // launcher.
        Trace trace = Trace.getInstance(getClass());

        // An empty mode list places no limit on mode. Otherwise at least one mode rule must match,
        // because the list is OR-ed and the loop stops at the first hit.
        if (modeRules.size() > 0)
        {
            boolean matched = false;

            for (Iterator iter = modeRules.iterator(); !matched && iter.hasNext();)
            {
                ModeRule modeRule = (ModeRule)iter.next();
                matched = modeRule.matches(context, mode);
            }

            if (!matched)
            {
                trace.log(TraceLevel.DEBUG, "failed", new String[]{"mode", "mode", mode});

                return false;
            }
        }

        // The os rule is tested against the bootstrap properties, not against the launched JVM's
        // properties.
        if (!osRule.matches(context, BootstrapProperties.getInstance().getProperties()))
        {
            trace.log(TraceLevel.DEBUG, "failed", new Object[]{"os", "rule", this});

            return false;
        }

        // A null executable path or main class means that criterion is not checked. A non-null
        // value is treated as a Pattern and not as a literal string.
        if (executablePath != null)
        {
            Pattern executablePattern = new Pattern(executablePath);

            if (!executablePattern.matches(java.getExecutable()))
            {
                trace.log(TraceLevel.DEBUG, "failed", new Object[]{"executable-path", "rule", this});

                return false;
            }
        }

        Environment environment = java.getEnvironment();

        // Environment, vm-option and argument rules are AND-ed: every listed rule must match.
        for (Iterator iter = environmentRules.iterator(); iter.hasNext();)
        {
            EnvironmentRule environmentRule = (EnvironmentRule)iter.next();

            if (!environmentRule.matches(context, environment))
            {
                trace.log(TraceLevel.DEBUG, "failed", new Object[]{"env", "rule", environmentRule});

                return false;
            }
        }

        OptionList optionList = java.getOptionList();

        for (Iterator iter = optionRules.iterator(); iter.hasNext();)
        {
            OptionRule optionRule = (OptionRule)iter.next();

            if (!optionRule.matches(context, optionList))
            {
                trace.log(TraceLevel.DEBUG, "failed", new Object[]{"vm-option", "rule", optionRule});

                return false;
            }
        }

        // When no JVM is given, the jvm-property rules are skipped and count as passed, so the
        // rule can still match before a JVM exists.
        if (jvm != null)
        {
            Properties systemProperties = jvm.getProperties();

            for (Iterator iter = jvmPropertyRules.iterator(); iter.hasNext();)
            {
                JVMPropertyRule jvmPropertyRule = (JVMPropertyRule)iter.next();

                if (!jvmPropertyRule.matches(context, systemProperties))
                {
                    trace.log(TraceLevel.DEBUG, "failed", new Object[]{"jvm-property", "rule", jvmPropertyRule});

                    return false;
                }
            }
        }

        for (Iterator iter = argumentRules.iterator(); iter.hasNext();)
        {
            ArgumentRule argumentRule = (ArgumentRule)iter.next();

            if (!argumentRule.matches(context, java))
            {
                trace.log(TraceLevel.DEBUG, "failed", new Object[]{"argument", "rule", argumentRule});

                return false;
            }
        }

        if (mainClassName != null)
        {
            Pattern      mainClassPattern = new Pattern(mainClassName);
            final String mainClassRef = java.getMainClassName();

            if (!mainClassPattern.matches(mainClassRef))
            {
                trace.log(TraceLevel.DEBUG, "failed", new Object[]{"main-class", "rule", this});

                return false;
            }
        }

        return true;
    }

    /**
     * Orders rules so that a larger result means this rule is more specific. Criteria are compared
     * in the same order matches() checks them. For each list, more entries win first, then a
     * pairwise comparison. The same instance compares as 0, and any rule ranks above null.
     */
    public int compareBySpecificity(JavaRule that)
    {
        if (that == this)
            return 0;

        if (that == null)
            return 1;

        int thisModeRuleCount = modeRules.size();
        int thatModeRuleCount = that.modeRules.size();

        int result = thisModeRuleCount - thatModeRuleCount;
        if (result != 0)
        {
            return result;
        }

        // The loop checks only thisIter, which is enough because the size check above has already
        // made both lists the same length. The pairwise results rely on both lists being sorted by
        // binding.
        for (Iterator thisIter = modeRules.iterator(), thatIter = that.modeRules.iterator(); thisIter.hasNext();)
        {
            ModeRule thisModeRule = (ModeRule)thisIter.next();
            ModeRule thatModeRule = (ModeRule)thatIter.next();

            result = thisModeRule.compareBySpecificity(thatModeRule);
            if (result != 0)
            {
                return result;
            }
        }

        result = osRule.compareBySpecificity(that.osRule);
        if (result != 0)
        {
            return result;
        }

        result = comparePatternsBySpecificity(executablePath, that.executablePath);
        if (result != 0)
        {
            return result;
        }

        int thisEnvRuleCount = environmentRules.size();
        int thatEnvRuleCount = that.environmentRules.size();

        result = thisEnvRuleCount - thatEnvRuleCount;
        if (result != 0)
        {
            return result;
        }

        for (Iterator thisIter = environmentRules.iterator(), thatIter = that.environmentRules.iterator(); thisIter.hasNext();)
        {
            EnvironmentRule thisEnvRule = (EnvironmentRule)thisIter.next();
            EnvironmentRule thatEnvRule = (EnvironmentRule)thatIter.next();

            result = thisEnvRule.compareBySpecificity(thatEnvRule);
            if (result != 0)
            {
                return result;
            }
        }

        int thisOptionRuleCount = optionRules.size();
        int thatOptionRuleCount = that.optionRules.size();

        result = thisOptionRuleCount - thatOptionRuleCount;
        if (result != 0)
        {
            return result;
        }

        for (Iterator thisIter = optionRules.iterator(), thatIter = that.optionRules.iterator(); thisIter.hasNext();)
        {
            OptionRule thisOptionRule = (OptionRule)thisIter.next();
            OptionRule thatOptionRule = (OptionRule)thatIter.next();

            result = thisOptionRule.compareBySpecificity(thatOptionRule);
            if (result != 0)
            {
                return result;
            }
        }

        int thisJvmPropertyRuleCount = jvmPropertyRules.size();
        int thatJvmPropertyRuleCount = that.jvmPropertyRules.size();

        result = thisJvmPropertyRuleCount - thatJvmPropertyRuleCount;
        if (result != 0)
        {
            return result;
        }

        for (Iterator thisIter = jvmPropertyRules.iterator(),
             thatIter = that.jvmPropertyRules.iterator(); thisIter.hasNext();)
        {
            JVMPropertyRule thisJvmPropertyRule = (JVMPropertyRule)thisIter.next();
            JVMPropertyRule thatJvmPropertyRule = (JVMPropertyRule)thatIter.next();

            result = thisJvmPropertyRule.compareBySpecificity(thatJvmPropertyRule);
            if (result != 0)
            {
                return result;
            }
        }

        int thisArgumentRuleCount = argumentRules.size();
        int thatArgumentRuleCount = that.argumentRules.size();

        result = thisArgumentRuleCount - thatArgumentRuleCount;
        if (result != 0)
        {
            return result;
        }

        for (Iterator thisIter = argumentRules.iterator(), thatIter = that.argumentRules.iterator(); thisIter.hasNext();)
        {
            ArgumentRule thisArgumentRule = (ArgumentRule)thisIter.next();
            ArgumentRule thatArgumentRule = (ArgumentRule)thatIter.next();

            result = thisArgumentRule.compareBySpecificity(thatArgumentRule);
            if (result != 0)
            {
                return result;
            }
        }

        result = comparePatternsBySpecificity(mainClassName, that.mainClassName);
        if (result != 0)
        {
            return result;
        }

        return result;
    }

    /**
     * Writes the java-rule element. The finally block closes it even when a child throws, so the
     * writer's nesting stays balanced. Mode rules and the id are not written, so they do not
     * survive a round trip through this XML.
     */
    public void generateXML(XMLWriter xmlWriter)
        throws XMLWriterException,
               IOException,
               Exception
    {
        xmlWriter.start("java-rule");
        try
        {
            // The executable-path element limits the applicability of the rule to a specific Java
            // launcher executable.
            if (executablePath != null)
            {
                xmlWriter.start("executable-path");
                xmlWriter.print(executablePath);
                xmlWriter.end();
            }

            // The os child element lilmits the applicability of the rule based on host operating system.
            if (osRule != null)
            {
                osRule.generateXML(xmlWriter);
            }

            // The env element limits the applicability of the rule based on whether or not the launcher applies
            // one or more environment variables.
            for (Iterator iter = environmentRules.iterator(); iter.hasNext();)
            {
                EnvironmentRule environmentRule = (EnvironmentRule)iter.next();
                environmentRule.generateXML(xmlWriter);
            }

            // The vm-option element limits the applicability of the rule based on whether or not the launcher passes
            // one or more specified JVM options to the JVM.
            for (Iterator iter = optionRules.iterator(); iter.hasNext();)
            {
                OptionRule optionRule = (OptionRule)iter.next();
                optionRule.generateXML(xmlWriter);
            }

            // The jvm-property element limits the applicability of the rule based on whether
            // or not the launched JVM was started with one or more specified system-level properties.
            for (Iterator iter = jvmPropertyRules.iterator(); iter.hasNext();)
            {
                JVMPropertyRule jvmPropertyRule = (JVMPropertyRule)iter.next();
                jvmPropertyRule.generateXML(xmlWriter);
            }

            // The argument element limits the applicability of the rule based on whether or not the
            // Java laucnher passes one or more specified command line arguments to the JVM.
            for (Iterator iter = argumentRules.iterator(); iter.hasNext();)
            {
                ArgumentRule argumentRule = (ArgumentRule)iter.next();
                argumentRule.generateXML(xmlWriter);
            }

            // The main-class element limits the applicability of the rule based on the name of the
            // the application's main class.
            if (mainClassName != null)
            {
                xmlWriter.start("main-class");
                xmlWriter.print(mainClassName);
                xmlWriter.end();
            }

            if (javaLauncherDescriptor != null)
            {
                javaLauncherDescriptor.generateXML(xmlWriter);
            }
        }
        finally
        {
            xmlWriter.end();
        }
    }

    // The mode rules; the rule applies if any one of them matches the current mode.
    private final List modeRules = new LinkedList();

    /**
     * The getters return read-only views over the live lists, so callers see later changes but
     * cannot add or remove entries.
     */
    private final List unmodifiableModeRules = Collections.unmodifiableList(modeRules);

    // The human-readable name assigned to the rule.
    private String id;

    // The pattern the executable path of the launched Java process must match, if set.
    private String executablePath;

    // The os rule used to determine the target host operating system.
    private OsRule osRule;

    // The list of environment rules used to compare the actual process environment to profile expectations.
    private final List environmentRules = new LinkedList();

    private final List unmodifiableEnvironmentRules = Collections.unmodifiableList(environmentRules);

    // The list of JVM option rules used to compare the actual JVM options to profile expectations.
    private final List optionRules = new LinkedList();

    private final List unmodifiableOptionRules = Collections.unmodifiableList(optionRules);

    // The list of system property rules used to compare the actual system properties to profile expectations.
    private final List jvmPropertyRules = new LinkedList();

    private final List unmodifiableJVMPropertyRules = Collections.unmodifiableList(jvmPropertyRules);

    // The list of command line argument rules used to compare the actual application command line arguments
    // to profile expectations.
    private final List argumentRules = new LinkedList();

    private final List unmodifiableArgumentRules = Collections.unmodifiableList(argumentRules);

    // The optional JVM main class name.
    private String mainClassName;

    // The Java launcher descriptor.
    private JavaLauncherDescriptor javaLauncherDescriptor;
}
