/*
 * Tells Castor how to read and write a SurveyRuleConditional: the element's text becomes its
 * content string, and an optional extend-to-package attribute becomes a boolean. The constructor
 * builds one field descriptor per piece and gives each an anonymous handler that calls the
 * target's accessors. It registers each descriptor, then attaches a validator to it. Because
 * _elementDefinition is false, the type is described as a type rather than as a named element of
 * its own.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.BooleanValidator;
import org.exolab.castor.xml.validators.StringValidator;

public class SurveyRuleConditionalDescriptor extends XMLClassDescriptorImpl
{
    private String _nsPrefix;
    private String _nsURI;
    private boolean _elementDefinition;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    static Class stringClass;
    static Class surveyRuleConditionalClass;

    public AccessMode getAccessMode()
    {
        return null;
    }
    public FieldDescriptor getIdentity()
    {
        return _identity;
    }
    public Class getJavaClass()
    {
        return (surveyRuleConditionalClass==null)?(surveyRuleConditionalClass=loadClass("com.sydalia.javaperf.instrument.conf.SurveyRuleConditional")):surveyRuleConditionalClass;
    }
    public String getNameSpacePrefix()
    {
        return _nsPrefix;
    }
    public String getNameSpaceURI()
    {
        return _nsURI;
    }
    /**
     * The descriptor doubles as the type validator, checking instances against the field
     * validators attached in the constructor.
     */
    public TypeValidator getValidator()
    {
        return this;
    }
    public String getXMLName()
    {
        return _xmlName;
    }
    public boolean isElementDefinition()
    {
        return _elementDefinition;
    }
    public SurveyRuleConditionalDescriptor()
    {
        super();
        _nsURI = null;
        _xmlName = "survey-rule-conditional";
        _elementDefinition = false;
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;
        // The element's text maps to _content. PCDATA with NodeType.Text means the value comes
        // from character data, not from an attribute or child element.
        desc = new XMLFieldDescriptorImpl((stringClass==null)?(stringClass=loadClass("java.lang.String")):stringClass, "_content", "PCDATA", org.exolab.castor.xml.NodeType.Text);
        desc.setImmutable(true);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRuleConditional target = (com.sydalia.javaperf.instrument.conf.SurveyRuleConditional)object;
                return target.getContent();
            }

            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRuleConditional target = (com.sydalia.javaperf.instrument.conf.SurveyRuleConditional)object;
                    target.setContent((String)value);
                }
                catch(Exception ex)
                {
                    // Any failure, such as a value that is not a String, surfaces as
                    // IllegalStateException carrying only the original exception's toString text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            // No object is created here; setValue receives the String value directly.
            public Object newInstance(Object parent)
            {
                return null;
            }

        });
        desc.setSchemaType("string");
        desc.setHandler(handler);
        addFieldDescriptor(desc);
        fieldValidator = new FieldValidator();
        StringValidator stringValidator = new StringValidator();
        fieldValidator.setValidator(stringValidator);
        // The preserve setting keeps leading, trailing and inner whitespace of the text as
        // written.
        stringValidator.setWhiteSpace("preserve");
        // Setting the validator after addFieldDescriptor still takes effect, since the registered
        // descriptor is this same object.
        desc.setValidator(fieldValidator);
        desc = new XMLFieldDescriptorImpl(Boolean.TYPE, "_extendToPackage", "extend-to-package", org.exolab.castor.xml.NodeType.Attribute);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRuleConditional target = (com.sydalia.javaperf.instrument.conf.SurveyRuleConditional)object;
                // An unset attribute yields null, so it is left out on output. For example, a
                // target whose hasExtendToPackage is false writes no extend-to-package attribute,
                // while one set to true returns Boolean.TRUE.
                if(!target.hasExtendToPackage())
                {
                    return null;
                }
                return target.getExtendToPackage()?Boolean.TRUE:Boolean.FALSE;
            }

            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRuleConditional target = (com.sydalia.javaperf.instrument.conf.SurveyRuleConditional)object;
                    // A null value clears the flag through deleteExtendToPackage, so a later
                    // hasExtendToPackage reports false instead of keeping an earlier true or
                    // false.
                    if(value==null)
                    {
                        target.deleteExtendToPackage();
                        return;
                    } else
                    {
                        // Unboxing assumes a Boolean; any other type raises ClassCastException,
                        // which the catch below turns into IllegalStateException.
                        target.setExtendToPackage(((Boolean)value).booleanValue());
                        return;
                    }
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent)
            {
                return null;
            }

        });
        desc.setSchemaType("boolean");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        fieldValidator = new FieldValidator();
        BooleanValidator booleanValidator = new BooleanValidator();
        fieldValidator.setValidator(booleanValidator);
        desc.setValidator(fieldValidator);
    }

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, with the original as its
     * cause, so the lazy lookups used inside expressions need no checked exception handling.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
