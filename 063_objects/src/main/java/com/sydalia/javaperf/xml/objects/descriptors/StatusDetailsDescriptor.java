/*
 * Describes to Castor how a StatusDetails object maps to a "status-details" XML element that holds
 * a sequence of zero or more "status-detail" child elements. The constructor builds a single
 * multivalued field descriptor. Its handler reads the list, appends each unmarshalled child,
 * creates new StatusDetail instances and empties the list on reset. The getters report the element
 * name, the namespace fields and the target class. Both class references are loaded by name on
 * first use and cached in static fields shared by every instance.
 */
package com.sydalia.javaperf.xml.objects.descriptors;

import com.sydalia.javaperf.xml.objects.StatusDetails;

import org.exolab.castor.xml.XMLFieldDescriptor;

public class StatusDetailsDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    private String _xmlName;
    private boolean _elementDefinition;
    private String _nsPrefix;
    private String _nsURI;
    private XMLFieldDescriptor _identity;

    public StatusDetailsDescriptor() {
        _xmlName = "status-details";
        _elementDefinition = true;

        // Children are matched in order, so the field built below is registered both as a field
        // and as a sequence element.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl fieldDescriptor = null;
        org.exolab.castor.mapping.FieldHandler fieldHandler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;

        fieldDescriptor = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl
                (statusDetailClass == null ?
                        (statusDetailClass = loadClass("com.sydalia.javaperf.xml.objects.StatusDetail")) :
                        statusDetailClass,
                        "_statusDetailList",
                        "status-detail",
                        org.exolab.castor.xml.NodeType.Element);
        // setValue runs once per child element, so children accumulate in the list rather than
        // replacing each other.
        fieldHandler = new org.exolab.castor.xml.XMLFieldHandler() {
            public Object getValue(Object object)
                    throws IllegalStateException {
                StatusDetails target = (StatusDetails) object;
                return target.getStatusDetail();
            }

            public void setValue(Object object, Object value)
                    throws IllegalStateException, IllegalArgumentException {
                try {
                    StatusDetails target = (StatusDetails) object;
                    target.addStatusDetail((com.sydalia.javaperf.xml.objects.StatusDetail) value);
                } catch (Exception ex) {
                    // Any failure, including a ClassCastException from a wrong target or value
                    // type, is rethrown as IllegalStateException carrying only the original
                    // exception's text.
                    throw new IllegalStateException(ex.toString());
                }
            }

            public Object newInstance(Object parent) {
                return new com.sydalia.javaperf.xml.objects.StatusDetail();
            }

            public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException {
                try {
                    StatusDetails target = (StatusDetails) object;
                    // Clears every entry at once, not a single one.
                    target.removeAllStatusDetail();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
        };
        fieldDescriptor.setSchemaType("com.sydalia.javaperf.xml.objects.StatusDetail");
        fieldDescriptor.setHandler(fieldHandler);
        fieldDescriptor.setMultivalued(true);
        addFieldDescriptor(fieldDescriptor);
        addSequenceElement(fieldDescriptor);

        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // A minimum of zero makes an element with no children valid, and no maximum is set.
        fieldValidator.setMinOccurs(0);
        fieldDescriptor.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        // Nothing in this class assigns _identity, so this returns null.
        return _identity;
    }

    public Class getJavaClass() {
        return statusDetailsClass == null ?
                (statusDetailsClass = loadClass("com.sydalia.javaperf.xml.objects.StatusDetails")) :
                statusDetailsClass;
    }

    public String getNameSpacePrefix() {
        // The prefix and URI are never assigned here, so both getters return null.
        return _nsPrefix;
    }

    public String getNameSpaceURI() {
        return _nsURI;
    }

    public org.exolab.castor.xml.TypeValidator getValidator() {
        // The descriptor serves as its own type validator.
        return this;
    }

    public String getXMLName() {
        return _xmlName;
    }

    public boolean isElementDefinition() {
        return _elementDefinition;
    }

    // Lazily resolved class references
    static Class statusDetailClass;

    static Class statusDetailsClass;

    /**
     * A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its cause,
     * an unchecked error, so callers need no throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
