/*
 * Tells the Castor XML binding how a DisableConfig object maps to a disable-config element in the
 * survey calibration namespace. The constructor registers one repeating child field,
 * survey-calibration-method, and gives it an anonymous handler that reads, appends, clears and
 * creates SurveyCalibrationMethod objects. When unmarshalling, Castor uses newInstance to get an
 * empty child, fills it, then hands it to setValue, which appends it to the parent. Marshalling
 * reads the children back through getValue. Class objects are loaded by name on first use through
 * class$ and kept in static fields, so later lookups reuse them.
 */
package com.sydalia.javaperf.heatseeker.policy.descriptors;

import com.sydalia.javaperf.heatseeker.policy.DisableConfig;

public class DisableConfigDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    /**
     * Never assigned in this class, so getNameSpacePrefix returns null.
     */
    private java.lang.String nsPrefix;
    private java.lang.String nsURI;
    private java.lang.String xmlName;
    private boolean elementDefinition;
    /**
     * Lazy caches for the Class objects of the child type and the bound type; each stays null
     * until class$ first loads it.
     */
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$SurveyCalibrationMethod;
    static java.lang.Class class$com$precise$javaperf$heatseeker$policy$DisableConfig;

    public DisableConfigDescriptor() {
        nsURI = "http://www.sydalia.com/indepth/j2ee/SurveyCalibration";
        xmlName = "disable-config";
        elementDefinition = true;
        // Sequence compositor: child elements are taken in the order they are registered through
        // addSequenceElement, which here is a single repeating element.
        setCompositorAsSequence();
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl  desc           = null;
        org.exolab.castor.mapping.FieldHandler        handler        = null;
        org.exolab.castor.xml.FieldValidator          fieldValidator = null;

        // -- _surveyCalibrationMethodList
        desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(class$com$precise$javaperf$heatseeker$policy$SurveyCalibrationMethod == null ? (class$com$precise$javaperf$heatseeker$policy$SurveyCalibrationMethod = class$("com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod")) : class$com$precise$javaperf$heatseeker$policy$SurveyCalibrationMethod, "_surveyCalibrationMethodList", "survey-calibration-method", org.exolab.castor.xml.NodeType.Element);
        handler = new org.exolab.castor.xml.XMLFieldHandler() {
            // Used when marshalling: returns the parent's current survey calibration methods in
            // the form its getter exposes them.
            public java.lang.Object getValue( java.lang.Object object )
                    throws java.lang.IllegalStateException
                    {
                        DisableConfig target = (DisableConfig) object;
                        return target.getSurveyCalibrationMethod();
                    }
                    // Called once per parsed child element, and each call appends rather than
                    // replaces, so three survey-calibration-method elements give three entries. A
                    // value of the wrong type fails the cast inside the try and surfaces as an
                    // IllegalStateException.
                    public void setValue( java.lang.Object object, java.lang.Object value)
                            throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                            {
                                try {
                                    DisableConfig target = (DisableConfig) object;
                                    target.addSurveyCalibrationMethod( (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) value);
                                } catch (java.lang.Exception ex) {
                                    // Only the cause's toString text is carried over, not the
                                    // exception object, so its stack trace is not attached.
                                    throw new java.lang.IllegalStateException(ex.toString());
                                }
                            }
                            // Clears every entry so the field can be filled again from an empty
                            // list.
                            public void resetValue( java.lang.Object object )
                                    throws java.lang.IllegalStateException, java.lang.IllegalArgumentException
                                    {
                                        try {
                                            DisableConfig target = (DisableConfig) object;
                                            target.removeAllSurveyCalibrationMethod();
                                        } catch (java.lang.Exception ex) {
                                            throw new java.lang.IllegalStateException(ex.toString());
                                        }
                                    }
                            // Supplies a fresh, empty child for the unmarshaller to fill before it
                            // reaches setValue; the parent argument is not consulted.
                            public java.lang.Object newInstance( java.lang.Object parent ) {
                                return new com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod();
                            }
        };
        desc.setSchemaType("com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.sydalia.com/indepth/j2ee/SurveyCalibration");
        // Marks the field as a collection, so each occurrence goes through the add-style setValue
        // instead of overwriting one value.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        // The field is registered both as a field and as a sequence member; the second call is
        // what places it inside the sequence set up above.
        addSequenceElement(desc);
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        { //-- initialize element validators
            // A minimum of zero makes the child optional: a disable-config element with no
            // survey-calibration-method children still validates.
            fieldValidator.setMinOccurs(0);
        }
        desc.setValidator(fieldValidator);
    }

    public org.exolab.castor.mapping.AccessMode getAccessMode() {
        return null;
    }

    /**
     * On the first call DisableConfig is loaded by name and stored in the static cache; later
     * calls return the cached Class.
     */
    public java.lang.Class getJavaClass() {
        return (class$com$precise$javaperf$heatseeker$policy$DisableConfig == null ? (class$com$precise$javaperf$heatseeker$policy$DisableConfig = class$("com.sydalia.javaperf.heatseeker.policy.DisableConfig")) : class$com$precise$javaperf$heatseeker$policy$DisableConfig);
    }

    public java.lang.String getNameSpacePrefix() {
        return nsPrefix;
    }

    public java.lang.String getNameSpaceURI() {
        return nsURI;
    }

    /**
     * The class descriptor itself acts as the type validator for DisableConfig instances.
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
     * Resolves a class by fully qualified name with Class.forName. A missing class becomes a
     * NoClassDefFoundError whose cause is the ClassNotFoundException, so callers need no
     * checked-exception handling.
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
     * _identity is never assigned here, so this returns null.
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
        return _identity;
    }

    private org.exolab.castor.xml.XMLFieldDescriptor _identity;
}
