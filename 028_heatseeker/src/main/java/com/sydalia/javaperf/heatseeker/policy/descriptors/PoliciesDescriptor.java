/*
 * Describes to Castor how a Policies object maps to the policies root element of the heatseeker
 * policy namespace. The constructor registers a single repeating policy child through an anonymous
 * handler over getPolicy, addPolicy and removeAllPolicy. Unlike the method list descriptors, this
 * field is required and must occur at least once. During unmarshalling each policy element becomes
 * a new Policy from newInstance and is appended through setValue, and during marshalling getValue
 * supplies the policies. The Policy and Policies classes are resolved by name once and cached in
 * static fields.
 */
package com.sydalia.javaperf.heatseeker.policy.descriptors;

import com.sydalia.javaperf.heatseeker.policy.Policies;

public class PoliciesDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    /**
     * Left unassigned, so getNameSpacePrefix reports null.
     */
    private java.lang.String nsPrefix;
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    private boolean elementDefinition;
    /**
     * Static Class caches for Policy and Policies, set on first use by class$.
     */
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$Policy;
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$Policies;

    public PoliciesDescriptor() {
        nsURI = "http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy";
        xmlName = "policies";
        elementDefinition = true;
        // Child content is a sequence whose only member is the repeating policy element.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc           = null;
        org.exolab.castor.mapping.FieldHandler        handler        = null;
        org.exolab.castor.xml.FieldValidator          fieldValidator = null;

        // -- _policyList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(class$com$precise$javaperf$heatseeker$policy$Policy == null ? (class$com$precise$javaperf$heatseeker$policy$Policy = class$("com.sydalia.javaperf.heatseeker.policy.Policy")) : class$com$precise$javaperf$heatseeker$policy$Policy, "_policyList", "policy", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            // Used for output: returns the policies in the form getPolicy exposes them.
            public java.lang.Object getValue( java.lang.Object object )
                    throws java.lang.IllegalStateException
                    {
                        Policies target = (Policies) object;
                        return target.getPolicy();
                    }
                    // One call per policy element read; each appends, so a document with four
                    // policy elements yields four entries. A value that is not a Policy fails the
                    // cast and is rethrown as IllegalStateException.
                    public void setValue( java.lang.Object object, java.lang.Object value)
                            throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                            {
                                try {
                                    Policies target = (Policies) object;
                                    target.addPolicy( (com.sydalia.javaperf.heatseeker.policy.Policy) value);
                                } catch (java.lang.Exception ex) {
                                    // The new exception carries only the cause's toString text,
                                    // not the cause itself.
                                    throw new java.lang.IllegalStateException(ex.toString());
                                }
                            }
                            // Removes every policy so the collection can be rebuilt from empty.
                            public void resetValue( java.lang.Object object )
                                    throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                                    {
                                        try {
                                            Policies target = (Policies) object;
                                            target.removeAllPolicy();
                                        } catch (java.lang.Exception ex) {
                                            throw new java.lang.IllegalStateException(ex.toString());
                                        }
                                    }
                            // Hands the unmarshaller a fresh Policy to populate; the parent
                            // argument is unused.
                            public java.lang.Object newInstance( java.lang.Object parent ) {
                                return new com.sydalia.javaperf.heatseeker.policy.Policy();
                            }
        };
        desc.setSchemaType("com.sydalia.javaperf.heatseeker.policy.Policy");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/indepth/j2ee/HeatseekerPolicy");
        // Required plus the minimum of one set below means a policies element with no policy child
        // fails validation.
        desc.setRequired(true);
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // Adding to the sequence is what places policy elements inside the ordered content
        // declared above.
        addSequenceElement(desc);
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- initialize element validators
            // At least one occurrence is demanded, in contrast to the zero minimum on the method
            // and survey calibration lists.
            fieldValidator.setMinOccurs(1);
        }
        desc.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    /**
     * Resolves Policies by name on the first call and caches it; later calls skip the lookup.
     */
    public java.lang.Class getJavaClass() {
        return (class$com$precise$javaperf$heatseeker$policy$Policies == null ? (class$com$precise$javaperf$heatseeker$policy$Policies = class$("com.sydalia.javaperf.heatseeker.policy.Policies")) : class$com$precise$javaperf$heatseeker$policy$Policies);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The descriptor itself is returned as the TypeValidator used for Policies instances.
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
     * Wraps Class.forName and converts a ClassNotFoundException into an unchecked
     * NoClassDefFoundError, attaching the original as its cause.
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
     * Nothing in this class sets _identity, so the value returned is null.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return _identity;
    }

    private org.exolab.castor.xml.XMLFieldDescriptor _identity;
}
