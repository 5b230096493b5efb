/*
 * Maps a ServletConfig object to a servlet-config element for Castor XML binding. The constructor
 * registers a client-type String attribute and then, in this order, a logger-config child and a
 * required java-classes child. Each part is backed by an XMLFieldHandler that casts the target to
 * ServletConfig and calls its getter or setter. When the unmarshaller meets a child element, that
 * handler's newInstance creates the child object. Java classes are resolved through loadClass and
 * cached in static fields on first use.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;
import com.sydalia.javaperf.instrument.conf.ServletConfig;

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
import org.exolab.castor.xml.validators.StringValidator;

/**
 * Class ServletConfigDescriptor.
 */
public class ServletConfigDescriptor extends XMLClassDescriptorImpl {
    /**
     * Set to true and reported by isElementDefinition.
     */
    private boolean _elementDefinition;
    private java.lang.String _nsPrefix;
    private java.lang.String _nsURI;
    private java.lang.String _xmlName = "servlet-config";
    private XMLFieldDescriptor _identity;
    /**
     * Each Class field is filled from loadClass the first time it is read as null and then shared
     * by every instance.
     */
    static Class stringClass;
    static Class loggerConfigClass;
    static Class javaClassesClass;
    static Class servletConfigClass;
    
    public ServletConfigDescriptor() {
        _elementDefinition = true;
        // logger-config must come before java-classes in the document, because both are added as
        // sequence elements in that order.
        setCompositorAsSequence();
        FieldHandler handler = null;
        FieldValidator validator = null;
        XMLFieldDescriptorImpl desc = null; 
        
        desc = new XMLFieldDescriptorImpl(		          
		          (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass, 
		          "_clientType", 
		          "client-type", 
		          NodeType.Attribute);
        // Marks the String value as immutable. Castor sets it directly, which is why newInstance
        // below returns null.
        desc.setImmutable(true);
        handler = new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ServletConfig target = (ServletConfig) object;
                return target.getClientType();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ServletConfig target = (ServletConfig) object;
                    // A value that is not a String throws ClassCastException, which is rethrown as
                    // IllegalStateException carrying only its toString text.
                    target.setClientType( (String) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        desc.setSchemaType("string");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        
        validator = new FieldValidator();
        { //-- initialize attribute validator
            
            StringValidator typeValidator = new StringValidator();
            validator.setValidator(typeValidator);
            // The attribute value is kept as written, with no trimming or collapsing of spaces.
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(validator);
        // logger-config is a single child holding one LoggerConfig.
        desc = new XMLFieldDescriptorImpl(loggerConfigClass == null ? (loggerConfigClass = loadClass("com.sydalia.javaperf.instrument.conf.LoggerConfig")) : loggerConfigClass, "_loggerConfig", "logger-config", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ServletConfig target = (ServletConfig) object;
                return target.getLoggerConfig();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ServletConfig target = (ServletConfig) object;
                    target.setLoggerConfig( (LoggerConfig) value );
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // The unmarshaller fills this fresh LoggerConfig from the element and then passes
                // it to setValue.
                return new LoggerConfig();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.LoggerConfig");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        // No minimum is set and setRequired is not called, so logger-config may be left out.
        validator = new FieldValidator();
        desc.setValidator(validator);
        // java-classes is the single child that this element must contain.
        desc = new XMLFieldDescriptorImpl(javaClassesClass == null ? (javaClassesClass = loadClass("com.sydalia.javaperf.instrument.conf.JavaClasses")) : javaClassesClass, "_javaClasses", "java-classes", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                ServletConfig target = (ServletConfig) object;
                return target.getJavaClasses();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ServletConfig target = (ServletConfig) object;
                    target.setJavaClasses( (JavaClasses) value );
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // A fresh JavaClasses object is filled from the java-classes element before
                // setValue stores it.
                return new JavaClasses();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.JavaClasses");
        desc.setHandler(handler);
        // Combined with the minimum of 1 below, this makes a servlet-config without a java-classes
        // child fail validation.
        desc.setRequired(true);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        { //-- local scope
            validator.setMinOccurs(1);
        }
        desc.setValidator(validator);
    }
    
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
        // Resolves ServletConfig on the first call and returns the cached static value afterwards.
        return (servletConfigClass == null) ? (servletConfigClass = loadClass("com.sydalia.javaperf.instrument.conf.ServletConfig")) : servletConfigClass;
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
        // Returns the descriptor itself as the type validator for ServletConfig objects.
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
     * Turns ClassNotFoundException into a NoClassDefFoundError with the original exception as its
     * cause, so callers need no checked-exception handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
}
