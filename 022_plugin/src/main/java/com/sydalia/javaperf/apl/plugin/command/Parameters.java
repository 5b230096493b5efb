/*
 * Keeps named string parameters, read from "parameter" XML elements, in a HashMap keyed by name. A
 * later element with the same name replaces an earlier one, and iteration order, including the
 * order of the written XML, is unspecified. Copies hold new Parameter objects, and bind builds a
 * copy whose names and values are expanded through a rule context, leaving the original unchanged.
 * get, set and remove work by exact name, and generateXML writes each parameter back as a
 * parameter element with name and value children.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A set of parameters.
 */
public class Parameters
    implements XMLGenerator {

    /** Constructor. */
    public Parameters() {
    }

    /** Constructor. */
    public Parameters(Parameters that) {
        for (Iterator iparameter =
            that.parameterByName.values().iterator();
             iparameter.hasNext();
            ) {
            Parameter parameter = (Parameter) iparameter.next();
            // Each Parameter is duplicated, so setValue on the copy leaves the source's values
            // alone.
            Parameter nparameter = new Parameter(parameter);
            this.parameterByName.put(nparameter.getName(), nparameter);
        }
    }

    /** Constructor. */
    public Parameters(
        XMLPath xmlPath,
        XPath parentXPath) {
        XPath parameterXPath;
        Parameter parameter;
        for (Iterator iparameterXPath =
            parentXPath.getIterator("parameter");
             iparameterXPath.hasNext();
            ) {
            parameterXPath = (XPath) iparameterXPath.next();
            parameter = new Parameter(parameterXPath);
            // Entries are keyed by the trimmed name, and a duplicate name overwrites the earlier
            // entry.
            this.parameterByName.put(parameter.getName(), parameter);
        }
    }

    /** Constructor. */
    private Parameters(Parameters that, RuleContext ruleContext) {
        Parameter parameter;
        for (Iterator iparameter =
            that.parameterByName.values().iterator();
             iparameter.hasNext();
            ) {
            // Names are expanded too, so two parameters whose names expand to the same text
            // collapse into one, and which survives depends on map iteration order.
            parameter =
                ((Parameter) iparameter.next()).bind(ruleContext);
            this.parameterByName.put(
                parameter.getName(),
                parameter);
        }
    }

    /** Returns the value of the specified parameter. */
    public String get(String name) {
        // Returns null both when the parameter is absent and when it exists without a value.
        String value = null;
        Parameter parameter = (Parameter) this.parameterByName.get(name);
        if (parameter != null) {
            value = parameter.getValue();
        }
        return value;
    }

    /** Sets the value of the specified parameter. */
    public void set(
        String name,
        String value) {
        Parameter parameter =
            (Parameter) this.parameterByName.get(name);
        // An unknown name creates a parameter first, so set always leaves an entry holding the
        // given value, even when that value is null.
        if (parameter == null) {
            parameter = new Parameter(name);
            this.parameterByName.put(
                name,
                parameter);
        }
        parameter.setValue(value);
    }

    /** Removes the specified parameter and returns its value. */
    public String remove(String name) {
        String value = null;
        // The entry is taken out of the map, and its value, or null, is returned.
        Parameter parameter =
            (Parameter) this.parameterByName.remove(name);
        if (parameter != null) {
            value = parameter.getValue();
        }
        return value;
    }

    /** Binds these parameters against the specified rule context. */
    public Parameters bind(RuleContext ruleContext) {
        return new Parameters(this, ruleContext);
    }

    /** Generates XML representing this object to the specified XML writer. */
    public void generateXML(XMLWriter out)
        throws XMLWriterException, IOException, Exception {
        // Parameters are written in HashMap order, not in the order they were read.
        for (Iterator iparameter =
            this.parameterByName.values().iterator();
             iparameter.hasNext();
            ) {
            Parameter parameter = (Parameter) iparameter.next();
            parameter.generateXML(out);
        }
    }

    /** Indicates the parameters by name. */
    private final Map parameterByName = new HashMap();

    /**
     * Represents a parameter in a set of parameters.
     */
    private static final class Parameter
        implements XMLGenerator {

        /** Constructor. */
        Parameter(Parameter that) {
            this.name = that.name;
            this.value = that.value;
        }

        /** Constructor. */
        Parameter(String name) {
            // The value stays null until setValue is called.
            this.name = name;
        }

        /** Constructor. */
        Parameter(XPath parameterXPath) {
            // The name is trimmed while the value keeps its surrounding whitespace.
            this.name = StringUtilities.trim(parameterXPath.getString("name"));
            this.value =
                parameterXPath.getStringIf("value");
        }

        /** Constructor. */
        Parameter(Parameter that, RuleContext ruleContext) {
            // Both fields are expanded into a new Parameter; this one is not modified.
            this.name = ruleContext.expand(that.name);
            this.value = ruleContext.expand(that.value);
        }

        /** Binds this parameter against the specified rule context. */
        public Parameter bind(RuleContext ruleContext) {
            return new Parameter(this, ruleContext);
        }

        /** Returns the name. */
        public String getName() {
            return name;
        }

        /** Returns the value. */
        public String getValue() {
            return value;
        }

        /** Sets the specified value. */
        public void setValue(String value) {
            this.value = value;
        }

        /** Generates XML representing this object to the specified XML writer. */
        public void generateXML(XMLWriter out)
            throws XMLWriterException, IOException, Exception {
            out.start("parameter");
            // A null name or value omits that child element, so a parameter without a value is
            // written with only a name child.
            if (this.name != null) {
                out.start("name");
                out.print(this.name);
                out.end();
            }
            if (this.value != null) {
                out.start("value");
                out.print(this.value);
                out.end();
            }
            out.end();
        }

        /** Indicates the name. */
        private final String name;

        /** Indicates the value, if any. */
        private String value;
    }
}
