package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRules;

import org.exolab.castor.mapping.AccessMode;
import org.exolab.castor.mapping.FieldDescriptor;
import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.TypeValidator;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.BooleanValidator;

/**
 * Class ExceptionseekerRulesDescriptor.
 */
public class ExceptionseekerRulesDescriptor extends XMLClassDescriptorImpl {
    /**
     * Castor XML class descriptor for ExceptionseekerRules, read as the "exceptionseeker-rules" element
     * whose children must appear in the order they are added below.
     */
    private boolean _elementDefinition;
    private java.lang.String _nsPrefix;
    private java.lang.String _nsURI;
    /**
     * Element name looked up when mapping this descriptor; renaming it changes which XML element
     * binds to ExceptionseekerRules.
     */
    private java.lang.String _xmlName = "exceptionseeker-rules";
    private XMLFieldDescriptor _identity;
    /**
     * Class handles cached lazily by loadClass on first use; unsynchronized, so two threads may
     * both load, which yields the same Class.
     */
    static Class exceptionseekerIncludeFilterClass;
    static Class exceptionseekerExcludeFilterClass;
    static Class exceptionseekerRulesClass;
    public ExceptionseekerRulesDescriptor() {
        // False here, unlike the methods and servlet-config descriptors, which mark their element
        // as defined in place.
        _elementDefinition = false;
        // Sequence compositor: children are matched in the order addSequenceElement is called, so
        // reordering those calls changes the expected element order.
        setCompositorAsSequence();
        FieldHandler handler = null;
        FieldValidator validator = null;
        XMLFieldDescriptorImpl desc = null; 
        // Primitive boolean field, so presence is tracked separately through
        // hasExceptionseekerFilterEnabled rather than by a null value.
        desc = new XMLFieldDescriptorImpl(		          
		          boolean.class, 
		          "_exceptionseekerFilterEnabled", 
		          "exceptionseeker-filter-enabled", 
		          NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ExceptionseekerRules target = (ExceptionseekerRules) object;
                // When the flag was never set, null is returned so the element is omitted on
                // output instead of writing false.
                if(!target.hasExceptionseekerFilterEnabled()) {
                    return null;
                }
                return target.getExceptionseekerFilterEnabled()?Boolean.TRUE:Boolean.FALSE;
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ExceptionseekerRules target = (ExceptionseekerRules) object;
                    // a null value clears the flag
                    if (value == null) {
                        target.deleteExceptionseekerFilterEnabled();
                        return;
                    }

                    // A value that is not a Boolean throws ClassCastException here, which is
                    // rewrapped as IllegalStateException below.
                    target.setExceptionseekerFilterEnabled( ((Boolean)value).booleanValue());
                } catch (java.lang.Exception ex) {
                    // Only the message text is kept; the original exception is not attached as the
                    // cause.
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // No factory for a primitive field; the unmarshaller supplies the converted
                // Boolean.
                return null;
            }
        } );
        desc.setSchemaType("boolean");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        { //-- initialize type validator
            
            BooleanValidator typeValidator;
            typeValidator = new BooleanValidator();
            validator.setValidator(typeValidator);
        }
        desc.setValidator(validator);
        // The element name binds to a ExceptionseekerIncludeFilter instance created by newInstance; no
        // setRequired, so the element is optional.
        desc = new XMLFieldDescriptorImpl(exceptionseekerIncludeFilterClass == null ? (exceptionseekerIncludeFilterClass = loadClass("com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter")) : exceptionseekerIncludeFilterClass, "_exceptionseekerIncludeFilter", "exceptionseeker-include-filter", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ExceptionseekerRules target = (ExceptionseekerRules) object;
                return target.getExceptionseekerIncludeFilter();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ExceptionseekerRules target = (ExceptionseekerRules) object;
                    // Setting replaces any filter already held; null clears it.
                    target.setExceptionseekerIncludeFilter( (ExceptionseekerIncludeFilter) value );
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new ExceptionseekerIncludeFilter();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        desc.setValidator(validator);
        // Same single, optional pattern as the include filter, placed after it in the sequence.
        desc = new XMLFieldDescriptorImpl(exceptionseekerExcludeFilterClass == null ? (exceptionseekerExcludeFilterClass = loadClass("com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter")) : exceptionseekerExcludeFilterClass, "_exceptionseekerExcludeFilter", "exceptionseeker-exclude-filter", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ExceptionseekerRules target = (ExceptionseekerRules) object;
                return target.getExceptionseekerExcludeFilter();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ExceptionseekerRules target = (ExceptionseekerRules) object;
                    target.setExceptionseekerExcludeFilter( (ExceptionseekerExcludeFilter) value );
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new ExceptionseekerExcludeFilter();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        desc.setValidator(validator);
    }
    
    public AccessMode getAccessMode()
    {
        // Null leaves the access mode to the framework default.
        return null;
    }
    
    public FieldDescriptor getIdentity()
    {
        // Never assigned, so this class has no identity field and returns null.
        return _identity;
    }
    
    public Class getJavaClass()
    {
        return (exceptionseekerRulesClass == null) ? (exceptionseekerRulesClass = loadClass("com.sydalia.javaperf.instrument.conf.ExceptionseekerRules")) : exceptionseekerRulesClass;
    }
    
    public java.lang.String getNameSpacePrefix()
    {
        return _nsPrefix;
    }
    
    public java.lang.String getNameSpaceURI()
    {
        return _nsURI;
    }
    
    public TypeValidator getValidator()
    {
        // The descriptor validates instances itself through the field validators registered above.
        return this;
    }
    
    public java.lang.String getXMLName()
    {
        return _xmlName;
    }
    
    public boolean isElementDefinition()
    {
        return _elementDefinition;
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError with the ClassNotFoundException kept as
     * cause, so callers need no checked handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
}
