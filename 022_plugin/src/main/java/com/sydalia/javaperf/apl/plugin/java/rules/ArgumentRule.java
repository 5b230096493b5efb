/*
 * Matches one command-line argument of a Java launch against the functor conditions inherited from
 * FunctorBasedRule. The index attribute is kept as text: "*" tests every argument and succeeds on
 * the first match; any other value is parsed as a zero-based position. bind makes a copy whose
 * index text has gone through the RuleContext, and generateXML writes the rule back out as an
 * argument element.
 */
package com.sydalia.javaperf.apl.plugin.java.rules;

import com.sydalia.javaperf.apl.plugin.java.Java;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;

public class ArgumentRule extends FunctorBasedRule implements XMLGenerator {
    protected
    ArgumentRule() {
    }

    public
    ArgumentRule(ArgumentRule that) {
        super(that);
        
        // A null source leaves argumentIndex null after the base copy.
        if (that == null) {
            return;
        }

        this.argumentIndex = that.argumentIndex;
    }

    public
    ArgumentRule(XMLPath xmlPath, XPath propertyRuleXPath) {
        super(xmlPath, propertyRuleXPath);
        
        this.argumentIndex = propertyRuleXPath.getStringIf("@index");
    }

    private 
    ArgumentRule(ArgumentRule that, RuleContext ruleContext) {
        super(that, ruleContext);
        
        // The bound copy holds the index text as returned by ruleContext.expand, not the raw
        // attribute.
        this.argumentIndex = ruleContext.expand(that.argumentIndex); 
    }

    public String getArgumentIndex() {
        return argumentIndex;
    }

    protected 
    void setArgumentIndex(String argumentIndex) {
        this.argumentIndex = argumentIndex;
    }

    public 
    Rule bind(RuleContext ruleContext) {
        return new ArgumentRule(this, ruleContext);
    }

    public 
    boolean matches(RuleContext ruleContext, Java java) {
        // For example, "*" with three arguments tries positions 0, 1 and 2 and stops at the first
        // match; with no arguments it gives false.
        if ("*".equals(argumentIndex)) {
            int argumentCount = java.getArgumentList().getArgumentCount();
            for (int i = 0; i < argumentCount; i++) {
                if (matches(ruleContext, java.getArgumentList().get(i))) {
                    return true;
                }
            }
            
            return false;
        }
        else {
            int parsedArgumentIndex = parseArgumentIndex();
            // A text such as "abc" parses to -1, and "5" with three arguments is past the end;
            // both give false instead of an exception.
            if (parsedArgumentIndex < 0 || parsedArgumentIndex >= java.getArgumentList().getArgumentCount()) {
                return false;
            }
            else {
                return matches(ruleContext, java.getArgumentList().get(parsedArgumentIndex));
            }
        }
    }

    private 
    int parseArgumentIndex() {
        int value = -1;
        try {
            value = Integer.parseInt(argumentIndex);
        } 
        catch (Throwable cause) {
            // not a number: stays -1
        }
        
        return value;
    }
    
    public 
    int compareBySpecificity(ArgumentRule that) {
        // The cast picks the FunctorBasedRule overload; without it, this call would resolve to
        // this same method and recurse.
        return compareBySpecificity((FunctorBasedRule)that);
    }

    public 
    void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
        out.start("argument");
        try {
            out.setAttribute("index", argumentIndex);

            super.generateXML(out);
        }
        finally {
            // end() sits in finally so the argument element is closed even if the base output
            // throws.
            out.end();
        }
    }
    
    private String argumentIndex;
}
