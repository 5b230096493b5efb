package com.sydalia.javaperf.instrument.conf;

/**
 * Include variant of SurveyRule that adds no fields of its own; it differs from
 * SurveyExcludeFilter only in class identity and the XML mapping tied to it.
 */
public class SurveyIncludeFilter
    extends com.sydalia.javaperf.instrument.conf.SurveyRule
    implements java.io.Serializable
{


    // ----------------/
    // - Constructors -/
    // ----------------/

    public SurveyIncludeFilter()
    {
        super();
    }


    // -----------/
    // - Methods -/
    // -----------/

    /**
     * Method isValid
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        // Only ValidationException maps to false; other runtime failures propagate.
        try
        {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex)
        {
            return false;
        }
        return true;
    }

    /**
     * Method marshal
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     */
    public void marshal( java.io.Writer out )
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {

        // Castor resolves the mapping from the runtime class, so the element written is the
        // include form, not the base rule.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     *             marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     */
    public void marshal( org.xml.sax.ContentHandler handler )
        throws java.io.IOException,
            org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {

        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     * @return the unmarshaled
     *         com.sydalia.javaperf.instrument.conf.SurveyRule
     */
    public static com.sydalia.javaperf.instrument.conf.SurveyRule unmarshal( java.io.Reader reader )
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {
        // Declared to return the base SurveyRule, yet the object built is always a
        // SurveyIncludeFilter; callers may downcast safely.
        return (com.sydalia.javaperf.instrument.conf.SurveyRule) org.exolab.castor.xml.Unmarshaller.unmarshal(
                com.sydalia.javaperf.instrument.conf.SurveyIncludeFilter.class, reader);
    }

    /**
     * Method validate
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException
    {
        // Validates the inherited SurveyRule state, since this class defines none of its own.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
