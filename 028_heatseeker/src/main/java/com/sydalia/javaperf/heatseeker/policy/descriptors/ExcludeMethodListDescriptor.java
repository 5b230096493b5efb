/*
 * Maps an ExcludeMethodList object to the exclude-method-list element of the heatseeker policy
 * namespace for Castor's XML marshalling and unmarshalling. The constructor builds the only field
 * descriptor, a repeating method child, and an anonymous handler that bridges Castor to the list's
 * getMethod, addMethod and removeAllMethod calls. While parsing, each method element gets a new
 * Method from newInstance and is then appended through setValue. While writing, the entries come
 * back out of getValue. The Method and ExcludeMethodList classes are looked up by name once and
 * cached in static fields.
 */
package com.sydalia.javaperf.heatseeker.policy.descriptors;

import com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList;

public class ExcludeMethodListDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    /**
     * Not set anywhere in this class, so getNameSpacePrefix yields null.
     */
    private java.lang.String nsPrefix;
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    private boolean elementDefinition;
    /**
     * Static Class caches filled on first use through class$; null until then.
     */
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$Method;
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$ExcludeMethodList;

    public ExcludeMethodListDescriptor() {
        nsURI = "http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy";
        xmlName = "exclude-method-list";
        elementDefinition = true;
        // The element's children form a sequence; its only member is the method element added
        // below.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc           = null;
        org.exolab.castor.mapping.FieldHandler        handler        = null;
        org.exolab.castor.xml.FieldValidator          fieldValidator = null;

        // -- _methodList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(class$com$precise$javaperf$heatseeker$policy$Method == null ? (class$com$precise$javaperf$heatseeker$policy$Method = class$("com.sydalia.javaperf.heatseeker.policy.Method")) : class$com$precise$javaperf$heatseeker$policy$Method, "_methodList", "method", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            // Marshalling path: returns the list's methods as getMethod exposes them.
            public java.lang.Object getValue( java.lang.Object object )
                    throws java.lang.IllegalStateException
                    {
                        ExcludeMethodList target = (ExcludeMethodList) object;
                        return target.getMethod();
                    }
                    // Each method element parsed triggers one call, which appends to the list; two
                    // method children therefore leave two entries. A non-Method value fails the
                    // cast and is reported as an IllegalStateException.
                    public void setValue( java.lang.Object object, java.lang.Object value)
                            throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                            {
                                try {
                                    ExcludeMethodList target = (ExcludeMethodList) object;
                                    target.addMethod( (com.sydalia.javaperf.heatseeker.policy.Method) value);
                                } catch (java.lang.Exception ex) {
                                    // The wrapped exception keeps only the cause's toString text,
                                    // not the cause itself.
                                    throw new java.lang.IllegalStateException(ex.toString());
                                }
                            }
                            // Empties the list through removeAllMethod, letting the field be
                            // filled from nothing again.
                            public void resetValue( java.lang.Object object )
                                    throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                                    {
                                        try {
                                            ExcludeMethodList target = (ExcludeMethodList) object;
                                            target.removeAllMethod();
                                        } catch (java.lang.Exception ex) {
                                            throw new java.lang.IllegalStateException(ex.toString());
                                        }
                                    }
                            // Gives the unmarshaller a new, empty Method to populate; the parent
                            // object plays no part.
                            public java.lang.Object newInstance( java.lang.Object parent ) {
                                return new com.sydalia.javaperf.heatseeker.policy.Method();
                            }
        };
        desc.setSchemaType("com.sydalia.javaperf.heatseeker.policy.Method");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy");
        // A multivalued field means setValue is called per occurrence and adds, rather than
        // setting a single value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // Adding the descriptor to the sequence as well as to the field set is what places the
        // method element inside this element's ordered content.
        addSequenceElement(desc);
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- initialize element validators
            // Minimum of zero: an exclude-method-list with no method children still validates.
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    /**
     * Loads ExcludeMethodList by name the first time and caches it; afterwards the cached Class is
     * returned directly.
     */
    public java.lang.Class getJavaClass() {
        return (class$com$precise$javaperf$heatseeker$policy$ExcludeMethodList == null ? (class$com$precise$javaperf$heatseeker$policy$ExcludeMethodList = class$("com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList")) : class$com$precise$javaperf$heatseeker$policy$ExcludeMethodList);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor doubles as the TypeValidator for ExcludeMethodList instances.
     */
    public org.exolab.castor.xml.TypeValidator getValidator() {
        return this;
    }

    public java.lang.String getXMLName() {
        return xmlName;
    }

    public boolean isElementDefinition() {
        return elementDefinition;
    }

    /**
     * Looks up a class with Class.forName and turns a ClassNotFoundException into an unchecked
     * NoClassDefFoundError that carries the original as its cause.
     */
    static java.lang.Class class$(java.lang.String className) {
        java.lang.Class result = null;
        try {
            result = java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException ex) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
        }
        return result;
    }

    /**
     * Returns _identity, which this class never assigns, so the result is null.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return _identity;
    }

    private org.exolab.castor.xml.XMLFieldDescriptor _identity;
}
