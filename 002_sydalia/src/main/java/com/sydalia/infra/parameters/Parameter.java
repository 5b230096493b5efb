/*
 * Holds one named string setting, built from typed Java values or from a JDOM element, and writes
 * it back as XML in a chosen syntax or as text. Every constructor ends in init, which normalizes
 * the name through ServerParameters and stores the value. Init then optionally rejects a null
 * value and re-encrypts the value when the name contains -encrypted-password. Password-like names
 * are masked in toString unless debug output is requested.
 */
package com.sydalia.infra.parameters;

import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;
import java.io.Serializable;

import org.jdom.Element;

public class Parameter implements Cloneable,Serializable {
    static final long serialVersionUID = 3299612042176491220L;

    public Parameter(String name, Code code) throws PssInternalException {
        // Typed constructors store the textual form: for example, 3 becomes "3", true becomes
        // "true" and 1.5 becomes "1.5".
        this(name, code.getCode());
    }

    public Parameter(String name, int value) throws PssInternalException {
        this(name, Integer.toString(value));
    }

    public Parameter(String name, double value) throws PssInternalException {
        this(name, Double.toString(value));
    }

    public Parameter(String name, long value) throws PssInternalException {
        this(name, Long.toString(value));
    }

    public Parameter(String name, boolean value) throws PssInternalException {
        this(name, Boolean.toString(value));
    }

    public Parameter(String name, String value) throws PssInternalException {
        init(name, value, true);
    }

    private void validate() throws PssInternalException {
        if (m_value == null) {
            throw new InfraException(null,"invalid null value for parameter "+m_name);
        }
    }

    public Parameter(Element parameter) throws PssInternalException {
        this(parameter, true);
    }

    /**
     * The name comes from the name attribute first, then from the text of a name child element;
     * the validate flag lets subclasses accept a missing value.
     */
    protected Parameter(Element parameter, boolean validate) throws PssInternalException {
        String name = parameter.getAttributeValue("name");
        if (name==null) {
            name = parameter.getChildText("name");
        }
        if (name == null) {
            throw new InfraException(null,"missing name attribute for parameter " + parameter.getName());
        }
        String value = getValue(parameter);
        init(name, value, validate);
    }

    /**
     * Takes the name from the caller instead of from the element, and reads only the value from
     * the element.
     */
    protected Parameter(String name, Element parameter, boolean validate) throws PssInternalException {
        String value = getValue(parameter);
        init(name, value, validate);
    }

    private String getValue(Element parameter) {
        String value = parameter.getAttributeValue("value");
        if (value==null) {
            value = parameter.getChildText("value");
        }
        return value;
    }

    private void init(String name, String value, boolean validate) throws PssInternalException {
        if (name == null)  {
            throw new InfraException(null, "invalid null parameter ");
        }
        // The name is normalized before the password check below, so that check sees the
        // normalized form.
        m_name = ServerParameters.fixServerParameterName(name);
        m_value = value;
        if(validate) validate();
        // A value under an encrypted-password name is decrypted and then encrypted again with the
        // internal scheme, so the stored form is the internal one; the clear text is kept only in
        // a local variable.
        if (m_name.indexOf("-encrypted-password")!=-1) {
        	String clear = (new I3Encrypt()).decrypt(m_value);
        	m_value = (new I3Encrypt()).encryptI3Internal(clear);
        }
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public Element toXml(XmlSyntax xmlSyntax) throws InfraException {
        return toXml(xmlSyntax,getRootName());
    }

    protected String getRootName() {
        return "parameter";
    }

    /**
     * @return the parameter as the GUI reads it, with name and value attributes
     */
    public Element toUiXmlFormat() throws PssInternalException {
        return toXml(XmlSyntax.PARAMETERS);
    }

    /**
     * @return the parameter as the registry holds it, an element named after it with its value
     */
    public Element toRegistryXmlFormat() throws PssInternalException {
        return toXml(XmlSyntax.ROWSET);
    }

    /**
     * Any failure of the syntax conversion, checked or unchecked, is rethrown as InfraException
     * naming this parameter through toString, which masks passwords.
     */
    protected Element toXml(XmlSyntax xmlSyntax, String rootName) throws InfraException {
        try {
            return xmlSyntax.toXml(getName(), getValue(), rootName);
        } catch (Exception exc) {
            throw new InfraException(exc, "error converting " + this + " to xml");
        }
    }

    public String toString() {
        return toString(false);
    }

    public String toString(boolean debugMode) {
        String value = getValue();
	
        // Both clear and encrypted password names are hidden, for example (db-clear-password,***
        // password ***).
        if (!debugMode && ((m_name.indexOf("-clear-password")!=-1) || (m_name.indexOf("-encrypted-password")!=-1))) {
            value = "*** password ***";
        }
		
        return "(" + m_name + "," + value + ")";
    }

    public void print(PrintStream out) {
        out.println("+PARAM " + m_name + "=" + m_value);
    }      

    public void printXml(PrintStream out, boolean cdata) {
        XmlStreamWriter.printXmlElement(out, m_name, m_value, null, cdata);
    }

    public Parameter deepClone() throws PssInternalException {
        try {
            // Object.clone gives a field-by-field copy of the runtime class, subclass fields
            // included; because the class is Cloneable, the catch only wraps exceptions clone does
            // not normally throw.
            Parameter cloned = (Parameter)clone();
            return cloned;
        } catch(Exception exc) {
            throw new InfraException(exc,"internal error - we should not get here");
        }
    }

    public void setValue(String value) throws PssInternalException {
        // Unlike the constructors, setValue always validates and skips the password re-encryption
        // done in init, so the value is stored as given.
        m_value = value;
        validate();
    }	

    protected String m_name;
    protected String m_value;
}
