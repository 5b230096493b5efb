/*
 * Tells Castor how the content of a survey rule maps onto a SurveyRule object. That content is an
 * ordered sequence of if-package, if-class, if-implements and if-extends child elements, each
 * repeatable and each optional. The constructor builds one multivalued field descriptor per
 * element kind, with a handler that creates a new item for each element met and appends it to the
 * rule. The same handler reads the current values back or clears them. The include and exclude
 * filter descriptors extend this one, and target classes are loaded by name on first use and
 * cached in static fields.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.IfClass;
import com.sydalia.javaperf.instrument.conf.IfExtends;
import com.sydalia.javaperf.instrument.conf.IfImplements;
import com.sydalia.javaperf.instrument.conf.IfPackage;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

public class SurveyRuleDescriptor extends XMLClassDescriptorImpl
{
    private String _nsPrefix;
    private String _nsURI;
    private boolean _elementDefinition;
    private String _xmlName;
    private XMLFieldDescriptor _identity;
    /**
     * Each cache is filled by loadClass the first time it is needed and reused after that. Two
     * threads racing on first use would both store the Class that Class.forName returns for the
     * same loader.
     */
    static Class ifPackageClass;
    static Class ifClassClass;
    static Class ifImplementsClass;
    static Class ifExtendsClass;
    static Class surveyRuleClass;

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
        return (surveyRuleClass==null)?(surveyRuleClass=loadClass("com.sydalia.javaperf.instrument.conf.SurveyRule")):surveyRuleClass;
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
     * Returning this makes the descriptor its own type validator, so validation runs through the
     * field validators set in the constructor.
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
    public SurveyRuleDescriptor()
    {
        super();
        // No namespace URI is set, so the child elements are matched without a namespace.
        _nsURI = null;
        _xmlName = "survey-rule";
        _elementDefinition = false;
        // A sequence compositor makes element order part of the format: children must follow the
        // order of the addSequenceElement calls below, that is if-package, if-class,
        // if-implements, then if-extends. For example, an if-class followed by an if-package would
        // not match this sequence.
        setCompositorAsSequence();
        // These three locals are reused for all four fields. Each descriptor is registered before
        // the variable is reassigned, so earlier fields are not affected.
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;
        // Maps the _ifPackageList field to if-package child elements of the rule.
        desc = new XMLFieldDescriptorImpl((ifPackageClass==null)?(ifPackageClass=loadClass("com.sydalia.javaperf.instrument.conf.IfPackage")):ifPackageClass, "_ifPackageList", "if-package", org.exolab.castor.xml.NodeType.Element);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                // Returns the rule's current if-package values, which Castor walks when writing
                // the rule back out.
                return target.getIfPackage();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    // Each if-package element read is appended rather than replacing earlier ones;
                    // three such elements produce three calls and three entries.
                    target.addIfPackage((com.sydalia.javaperf.instrument.conf.IfPackage)value);
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    // Empties the rule's if-package values through removeAllIfPackage, the
                    // counterpart to the one-at-a-time appends in setValue.
                    target.removeAllIfPackage();
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent)
            {
                // Castor calls this when it meets an if-package element, fills the new IfPackage
                // from that element, and then passes it to setValue.
                return new IfPackage();
            }

        });
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.IfPackage");
        desc.setHandler(handler);
        // Multivalued lets the element repeat, so the handler works on a collection of IfPackage
        // values rather than a single one.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // This call comes first, which places if-package first in the sequence.
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        // A minimum of zero lets a rule omit if-package entirely; no maximum is set here.
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);
        // Same pattern as if-package, for if-class elements backed by _ifClassList and IfClass
        // objects; it is second in the sequence.
        desc = new XMLFieldDescriptorImpl((ifClassClass==null)?(ifClassClass=loadClass("com.sydalia.javaperf.instrument.conf.IfClass")):ifClassClass, "_ifClassList", "if-class", org.exolab.castor.xml.NodeType.Element);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                return target.getIfClass();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    // Appends one IfClass per element read; a value of another type fails the cast
                    // and is reported as IllegalStateException.
                    target.addIfClass((com.sydalia.javaperf.instrument.conf.IfClass)value);
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    target.removeAllIfClass();
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent)
            {
                return new IfClass();
            }

        });
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.IfClass");
        desc.setHandler(handler);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);
        // Third field in the sequence: if-implements elements, each unmarshalled into a new
        // IfImplements and appended to the rule.
        desc = new XMLFieldDescriptorImpl((ifImplementsClass==null)?(ifImplementsClass=loadClass("com.sydalia.javaperf.instrument.conf.IfImplements")):ifImplementsClass, "_ifImplementsList", "if-implements", org.exolab.castor.xml.NodeType.Element);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                return target.getIfImplements();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    target.addIfImplements((com.sydalia.javaperf.instrument.conf.IfImplements)value);
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    // Empties the rule's if-implements values through removeAllIfImplements.
                    target.removeAllIfImplements();
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent)
            {
                return new IfImplements();
            }

        });
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.IfImplements");
        desc.setHandler(handler);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);
        // Last field in the sequence: if-extends elements held as IfExtends objects, appended one
        // per element.
        desc = new XMLFieldDescriptorImpl((ifExtendsClass==null)?(ifExtendsClass=loadClass("com.sydalia.javaperf.instrument.conf.IfExtends")):ifExtendsClass, "_ifExtendsList", "if-extends", org.exolab.castor.xml.NodeType.Element);
        handler = (new XMLFieldHandler() {

            public Object getValue(Object object)
                throws IllegalStateException
            {
                com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                return target.getIfExtends();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    target.addIfExtends((com.sydalia.javaperf.instrument.conf.IfExtends)value);
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try
                {
                    com.sydalia.javaperf.instrument.conf.SurveyRule target = (com.sydalia.javaperf.instrument.conf.SurveyRule)object;
                    target.removeAllIfExtends();
                }
                catch(Exception ex)
                {
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent)
            {
                return new IfExtends();
            }

        });
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.IfExtends");
        desc.setHandler(handler);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        // Like the other three, if-extends may be absent altogether, so a rule with no child
        // elements still passes this field's check.
        fieldValidator.setMinOccurs(0);
        desc.setValidator(fieldValidator);
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, keeping the original
     * as cause, so the lazy class lookups in field expressions need no try block.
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
