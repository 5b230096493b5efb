/*
 * Matches a JVM system property, looked up by name in a Properties set, against the functor
 * conditions inherited from FunctorBasedRule. The name comes from the trimmed name attribute. bind
 * makes a copy whose name has gone through the RuleContext, and generateXML writes the rule back
 * out as a jvm-property element.
 */
package com.sydalia.javaperf.apl.plugin.java.rules;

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
import java.util.Properties;

public class JVMPropertyRule extends FunctorBasedRule implements XMLGenerator {
    protected
    JVMPropertyRule() {
    }

    public
    JVMPropertyRule(JVMPropertyRule that) {
        super(that);
        
        // A null source leaves propertyName null after the base copy.
        if (that == null) {
            return;
        }

        this.propertyName = that.propertyName;
    }

    public
    JVMPropertyRule(XMLPath xmlPath, XPath propertyRuleXPath) {
        super(xmlPath, propertyRuleXPath);
        
        this.propertyName = StringUtilities.trim(propertyRuleXPath.getStringIf("@name"));
    }

    private 
    JVMPropertyRule(JVMPropertyRule that, RuleContext ruleContext) {
        super(that, ruleContext);
        
        this.propertyName = ruleContext.expand(that.propertyName); 
    }
    
    public String getPropertyName() {
        return propertyName;
    }

    protected 
    void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public 
    Rule bind(RuleContext ruleContext) {
        return new JVMPropertyRule(this, ruleContext);
    }

    public 
    boolean matches(RuleContext ruleContext, Properties properties) {
        // An absent property makes getProperty return null, and that null is what the inherited
        // matcher receives.
        return matches(ruleContext, properties.getProperty(propertyName));
    }
    
    public 
    int compareBySpecificity(JVMPropertyRule that) {
        // The cast selects the base overload instead of calling this method again.
        return compareBySpecificity((FunctorBasedRule)that);
    }

    public 
    void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
        out.start("jvm-property");
        try {
            out.setAttribute("name", propertyName);

            super.generateXML(out);
        }
        finally {
            // Closing in finally keeps the writer's elements balanced if the base output fails.
            out.end();
        }
    }
    
    private String propertyName;
}
