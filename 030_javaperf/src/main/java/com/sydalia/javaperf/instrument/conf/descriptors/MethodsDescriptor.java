/*
 * Tells Castor how a Methods object maps to a methods element. The element has a client-type
 * attribute plus a sequence of a capture-method element, one or more method elements and zero or
 * more constructor elements. The constructor builds one field descriptor for each part and pairs
 * it with an XMLFieldHandler that casts the target to Methods and calls its accessors. For the two
 * list fields, the handler appends on setValue and clears on resetValue, so unmarshalling builds
 * each list one element at a time. Class objects are resolved through loadClass on first use and
 * cached in static fields.
 */
package com.sydalia.javaperf.instrument.conf.descriptors;

import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;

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
 * Class MethodsDescriptor.
 */
public class MethodsDescriptor extends XMLClassDescriptorImpl {
    /**
     * Set to true and reported by isElementDefinition.
     */
    private boolean _elementDefinition;
    private java.lang.String _nsPrefix;
    private java.lang.String _nsURI;
    private java.lang.String _xmlName = "methods";
    private XMLFieldDescriptor _identity;
    /**
     * Each Class field is filled from loadClass the first time it is read as null and then shared
     * by every instance.
     */
    static Class stringClass;
    static Class captureMethodClass;
    static Class methodClass;
    static Class constructorClass;
    static Class methodsClass;
    public MethodsDescriptor() {
        _elementDefinition = true;
        // Only the descriptors passed to addSequenceElement take part in this ordering. The
        // client-type attribute is not passed, since XML attributes have no position.
        setCompositorAsSequence();
        FieldHandler handler = null;
        FieldValidator validator = null;
        XMLFieldDescriptorImpl desc = null; 
        
        // client-type is read as an XML attribute of type String, not as a child element.
        desc = new XMLFieldDescriptorImpl(		          
		          (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass, 
		          "_clientType", 
		          "client-type", 
		          NodeType.Attribute);
        // Marks the String value as immutable. Castor sets it as a whole value and does not create
        // an instance to fill in.
        desc.setImmutable(true);
        handler = new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Methods target = (Methods) object;
                return target.getClientType();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    target.setClientType( (String) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Strings are set directly, so no instance is created here.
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
            // The attribute value is kept exactly as written; for example, " web " keeps both
            // spaces instead of being trimmed.
            typeValidator.setWhiteSpace("preserve");
        }
        desc.setValidator(validator);
        // capture-method is a single child and comes first in the sequence. No minimum is set for
        // it.
        desc = new XMLFieldDescriptorImpl(captureMethodClass == null ? (captureMethodClass = loadClass("com.sydalia.javaperf.instrument.conf.CaptureMethod")) : captureMethodClass, "_captureMethod", "capture-method", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Methods target = (Methods) object;
                return target.getCaptureMethod();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    target.setCaptureMethod( (CaptureMethod) value );
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // The unmarshaller fills this empty CaptureMethod from the element content and then
            // hands it to setValue.
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new CaptureMethod();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.CaptureMethod");
        desc.setHandler(handler);
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        desc.setValidator(validator);
        // method elements map to the _methodList field, which is described below as multivalued.
        desc = new XMLFieldDescriptorImpl(methodClass == null ? (methodClass = loadClass("com.sydalia.javaperf.instrument.conf.Method")) : methodClass, "_methodList", "method", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Methods target = (Methods) object;
                // Returns the whole list from getMethod; the marshaller writes one method element
                // for each item.
                return target.getMethod();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    // Appends rather than replaces: three method elements cause three setValue
                    // calls, leaving three entries in document order.
                    target.addMethod( (Method) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // Empties the list through removeAllMethod, because setValue can only add to it.
            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    target.removeAllMethod();
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                // Each method element gets a new Method, which is filled and then passed to
                // setValue.
                return new Method();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.Method");
        desc.setHandler(handler);
        // Together with the minimum of 1 below, this makes a methods element with no method child
        // fail validation.
        desc.setRequired(true);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        { //-- local scope
            // At least one method element is needed. No maximum is set here.
            validator.setMinOccurs(1);
        }
        desc.setValidator(validator);
        // constructor elements come last in the sequence and are wired like method elements,
        // appending on set and clearing on reset.
        desc = new XMLFieldDescriptorImpl(constructorClass == null ? (constructorClass = loadClass("com.sydalia.javaperf.instrument.conf.Constructor")) : constructorClass, "_constructorList", "constructor", NodeType.Element);
        handler = (new XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object ) 
                throws IllegalStateException
            {
                Methods target = (Methods) object;
                return target.getConstructor();
            }
            public void setValue( java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    // Each constructor element adds one entry, so two elements give a list of two.
                    target.addConstructor( (Constructor) value);
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Methods target = (Methods) object;
                    // Clears all constructors, the counterpart to the appending setValue.
                    target.removeAllConstructor();
                } catch (java.lang.Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance(java.lang.Object parent) {
                return new Constructor();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.instrument.conf.Constructor");
        desc.setHandler(handler);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        validator = new FieldValidator();
        { //-- local scope
            // A zero minimum and no setRequired call make constructor elements optional.
            validator.setMinOccurs(0);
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
        // Resolves Methods on the first call and returns the cached static value afterwards.
        return (methodsClass == null) ? (methodsClass = loadClass("com.sydalia.javaperf.instrument.conf.Methods")) : methodsClass;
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
        // Returns the descriptor itself as the type validator for Methods objects.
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
     * cause, so the constructor and getJavaClass can call it without declaring checked exceptions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
}
