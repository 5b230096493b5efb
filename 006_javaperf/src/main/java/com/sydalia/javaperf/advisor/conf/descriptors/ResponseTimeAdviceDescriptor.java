/*
 * Describes for Castor XML how a ResponseTimeAdvice object maps to the response-time-advice
 * element. The constructor registers one non-multivalued resource child element. Its handler gets
 * and sets the value through getResource and setResource and creates a new Resource for each
 * element read. Unlike the other single-resource descriptors in this package, it sets no required
 * flag and no minimum occurrence on that field. The getters return the element name, namespace and
 * lazily loaded class.
 */
package com.sydalia.javaperf.advisor.conf.descriptors;

import com.sydalia.javaperf.advisor.conf.Resource;
import com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice;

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

public class ResponseTimeAdviceDescriptor extends XMLClassDescriptorImpl {
    private boolean _elementDefinition;

    private String _nsPrefix;

    private String _nsURI;

    private String _xmlName;

    private XMLFieldDescriptor _identity;

    /**
     * Static, so every instance shares the Resource class once the first constructor call has
     * loaded it.
     */
    static Class resourceClass;

    static Class responseTimeAdviceClass;

    public ResponseTimeAdviceDescriptor() {
        super();
        _nsURI = "http://www.vendor.example/indepth/j2ee/SmarTuneConfigurator";
        _xmlName = "response-time-advice";
        _elementDefinition = true;
        // -- set grouping compositor
        setCompositorAsSequence();
        XMLFieldDescriptorImpl desc = null;
        FieldHandler handler = null;
        FieldValidator fieldValidator = null;
        // -- initialize element descriptors

        // -- _resource
        desc = new XMLFieldDescriptorImpl(
            resourceClass == null? (resourceClass = classForName("com.sydalia.javaperf.advisor.conf.Resource"))
                                 : resourceClass,
            "_resource",
            "resource",
            NodeType.Element);
        // Connects generic framework calls to ResponseTimeAdvice's accessors. getValue casts
        // without protection, so a wrong object type throws ClassCastException.
        handler = (new XMLFieldHandler() {
            public Object getValue(Object object)
                    throws IllegalStateException
            {
                ResponseTimeAdvice target = (ResponseTimeAdvice) object;
                return target.getResource();
            }
            public void setValue(Object object, Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    ResponseTimeAdvice target = (ResponseTimeAdvice) object;
                    target.setResource( (Resource) value);
                } catch (Exception ex) {
                    // Failures from the cast or setter become IllegalStateException carrying just
                    // the original exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }
            public Object newInstance(Object parent) {
                // Supplies the blank Resource that the nested resource element is read into during
                // unmarshalling.
                return new Resource();
            }
        } );
        desc.setSchemaType("com.sydalia.javaperf.advisor.conf.Resource");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.vendor.example/indepth/j2ee/SmarTuneConfigurator");
        // No setRequired call precedes this, unlike the descriptors for the other advice and
        // description types.
        desc.setMultivalued(false);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        fieldValidator = new FieldValidator();
        // A validator is attached, but no occurrence bounds are set on it.
        desc.setValidator(fieldValidator);
    } //-- com.sydalia.javaperf.advisor.conf.descriptors.ResponseTimeAdviceDescriptor()

    public AccessMode getAccessMode() {
        return null;
    } //-- org.exolab.castor.mapping.AccessMode getAccessMode() 

    public FieldDescriptor getIdentity() {
        // _identity is never assigned, so this returns null.
        return _identity;
    } //-- org.exolab.castor.mapping.FieldDescriptor getIdentity()

    public Class getJavaClass() {
        // Loads ResponseTimeAdvice by name on the first call and caches it. A missing class raises
        // NoClassDefFoundError.
        return responseTimeAdviceClass == null? (responseTimeAdviceClass = classForName("com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice")):
                responseTimeAdviceClass;
    } //-- java.lang.Class getJavaClass()

    public String getNameSpacePrefix() {
        return _nsPrefix;
    } //-- java.lang.String getNameSpacePrefix()

    public String getNameSpaceURI() {
        return _nsURI;
    } //-- java.lang.String getNameSpaceURI()

    public TypeValidator getValidator() {
        // Acts as its own validator, applying the field validator attached in the constructor.
        return this;
    } //-- org.exolab.castor.xml.TypeValidator getValidator()

    public String getXMLName() {
        return _xmlName;
    } //-- java.lang.String getXMLName()

    public boolean isElementDefinition() {
        return _elementDefinition;
    } //-- boolean isElementDefinition()

     static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // Wraps ClassNotFoundException as the cause of an unchecked error, so the constructor and
         // getJavaClass can call this without a throws clause.
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
     }
}
