/*
 * Maps an IncludeMethodList object to the include-method-list element of the heatseeker policy
 * namespace for Castor XML binding. Its structure matches the exclude list: one repeating,
 * optional method child whose anonymous handler bridges Castor to getMethod, addMethod and
 * removeAllMethod. On input, each method element becomes a new Method from newInstance that
 * setValue then appends; on output, getValue supplies the entries to write. Class objects for
 * Method and IncludeMethodList are loaded by name on first use and cached in static fields.
 */
package com.sydalia.javaperf.heatseeker.policy.descriptors;

import com.sydalia.javaperf.heatseeker.policy.IncludeMethodList;

public class IncludeMethodListDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    /**
     * No assignment exists for this field, so the prefix getter returns null.
     */
    private java.lang.String nsPrefix;
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    private boolean elementDefinition;
    /**
     * Per-class static caches for the child and bound types, populated lazily by class$.
     */
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$Method;
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$IncludeMethodList;

    public IncludeMethodListDescriptor() {
        nsURI = "http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy";
        xmlName = "include-method-list";
        elementDefinition = true;
        // Declares the content as a sequence; the single repeating method element added below is
        // its only member.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc           = null;
        org.exolab.castor.mapping.FieldHandler        handler        = null;
        org.exolab.castor.xml.FieldValidator          fieldValidator = null;

        // -- _methodList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(class$com$precise$javaperf$heatseeker$policy$Method == null ? (class$com$precise$javaperf$heatseeker$policy$Method = class$("com.sydalia.javaperf.heatseeker.policy.Method")) : class$com$precise$javaperf$heatseeker$policy$Method, "_methodList", "method", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            // Read side of the handler, used when writing XML: returns the methods as getMethod
            // provides them.
            public java.lang.Object getValue( java.lang.Object object )
                    throws java.lang.IllegalStateException
                    {
                        IncludeMethodList target = (IncludeMethodList) object;
                        return target.getMethod();
                    }
                    // Invoked for every method element read; each call adds one entry, so the list
                    // grows in document order. A value that is not a Method fails the cast and is
                    // rethrown as IllegalStateException.
                    public void setValue( java.lang.Object object, java.lang.Object value)
                            throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                            {
                                try {
                                    IncludeMethodList target = (IncludeMethodList) object;
                                    target.addMethod( (com.sydalia.javaperf.heatseeker.policy.Method) value);
                                } catch (java.lang.Exception ex) {
                                    // The cause itself is not chained; only its toString text goes
                                    // into the new exception's message.
                                    throw new java.lang.IllegalStateException(ex.toString());
                                }
                            }
                            // Drops all entries through removeAllMethod so the list can be
                            // rebuilt.
                            public void resetValue( java.lang.Object object )
                                    throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                                    {
                                        try {
                                            IncludeMethodList target = (IncludeMethodList) object;
                                            target.removeAllMethod();
                                        } catch (java.lang.Exception ex) {
                                            throw new java.lang.IllegalStateException(ex.toString());
                                        }
                                    }
                            // Creates the empty Method that the unmarshaller fills before passing
                            // it to setValue; the parent is ignored.
                            public java.lang.Object newInstance( java.lang.Object parent ) {
                                return new com.sydalia.javaperf.heatseeker.policy.Method();
                            }
        };
        desc.setSchemaType("com.sydalia.javaperf.heatseeker.policy.Method");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy");
        // Flags the field as repeating, which routes each occurrence through the appending
        // setValue.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // Placing the descriptor in the sequence, not just the field set, is what admits the
        // method element as ordered child content.
        addSequenceElement(desc);
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- initialize element validators
            // Zero minimum occurrences: an include-method-list without any method child still
            // passes validation.
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    /**
     * First call loads IncludeMethodList by name and stores it; every later call reuses the stored
     * Class.
     */
    public java.lang.Class getJavaClass() {
        return (class$com$precise$javaperf$heatseeker$policy$IncludeMethodList == null ? (class$com$precise$javaperf$heatseeker$policy$IncludeMethodList = class$("com.sydalia.javaperf.heatseeker.policy.IncludeMethodList")) : class$com$precise$javaperf$heatseeker$policy$IncludeMethodList);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * This descriptor itself is returned as the TypeValidator for IncludeMethodList instances.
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
     * Class.forName lookup that rethrows a ClassNotFoundException as an unchecked
     * NoClassDefFoundError, keeping the original as its cause.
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
     * _identity is never assigned in this class, so this returns null.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return _identity;
    }

    private org.exolab.castor.xml.XMLFieldDescriptor _identity;
}
