/*
 * Tests a vm-option expression against the JVM options a launcher passes, checking each option in
 * its text form. JavaRule requires every bound OptionRule to match, and writes each one back
 * inside a vm-option element. Instances are built from XML, by copy, or bound to a context through
 * bind.
 */
package com.sydalia.javaperf.apl.plugin.java.rules;

import com.sydalia.javaperf.apl.plugin.java.Option;
import com.sydalia.javaperf.apl.plugin.java.OptionList;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Iterator;

public class OptionRule extends FunctorBasedRule implements XMLGenerator
{
    protected OptionRule()
    {
    }

    // Copy constructor.
    public OptionRule(OptionRule that)
    {
        super(that);
    }

    // Instantiates a new option rule from its XML description.
    public OptionRule(XMLPath path, XPath xpath)
    {
        super(path, xpath);
    }

    private OptionRule(OptionRule that, RuleContext context)
    {
        super(that, context);
    }

    public Rule bind(RuleContext context)
    {
        return new OptionRule(this, context);
    }

    // Determines whether the specified rule applies to the specified list of JVM options.
    public boolean matches(RuleContext context, OptionList optionList)
    {
        // The rule matches when any single option matches, and the loop stops at the first hit. An
        // empty option list yields false, so the rule fails a launcher that passes no options.
        // Example: with two options where only the second matches, the first test returns false,
        // the second sets matched, and the loop ends.
        boolean matched = false;
        for (Iterator iter = optionList.iterator(); !matched && iter.hasNext();)
        {
            Option option = (Option)iter.next();
            matched = matches(context, option.toString());
        }

        return matched;
    }

    // Comparison logic used to sort rule elements by specificity of expression.
    public int compareBySpecificity(OptionRule that)
    {
        // The cast picks the inherited comparison rather than recursing here.
        // JavaRule.compareBySpecificity uses it to compare option rules pairwise.
        return compareBySpecificity((FunctorBasedRule)that);
    }

    public void generateXML(XMLWriter xmlWriter)
        throws XMLWriterException,
               IOException,
               Exception
    {
        // Closed in finally, so a failure while writing the inherited content still ends the
        // vm-option element.
        xmlWriter.start("vm-option");
        try
        {
            super.generateXML(xmlWriter);
        }
        finally
        {
            xmlWriter.end();
        }
    }
}
