/*
 * Wraps a functor-based expression that is tested against a mode name. JavaRule builds one per
 * mode element, binds and sorts them, and passes the mode check when any one of them matches.
 */
package com.sydalia.javaperf.apl.plugin.java.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;

// Models the expression used to determine whether a rule applies in a given mode.
public class ModeRule extends FunctorBasedRule implements XMLGenerator
{
    protected ModeRule()
    {
    }

    // Copy constructor.
    public ModeRule(ModeRule that)
    {
        super(that);
    }

    // Instantiates a new mode rule from its XML description.
    public ModeRule(XMLPath path, XPath xpath)
    {
        super(path, xpath);
    }

    /**
     * Bound copy, reached only through bind, which returns this new instance.
     */
    private ModeRule(ModeRule that, RuleContext context)
    {
        super(that, context);
    }

    public Rule bind(RuleContext context)
    {
        return new ModeRule(this, context);
    }

    /**
     * The cast selects the inherited FunctorBasedRule comparison, so the call does not recurse
     * into this overload.
     */
    public int compareBySpecificity(ModeRule that)
    {
        return compareBySpecificity((FunctorBasedRule)that);
    }

    /**
     * Hands the mode name straight to the inherited functor test.
     */
    public boolean matches(RuleContext context, String modeName)
    {
        return super.matches(context, modeName);
    }

    public void generateXML(XMLWriter xmlWriter)
        throws XMLWriterException,
               IOException,
               Exception
    {
        // end runs in finally, so the mode element is closed even if the inherited output throws.
        xmlWriter.start("mode");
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
