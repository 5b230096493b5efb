package com.sydalia.javaperf.instrument.conf;

/**
 * Exclude filter: the classes it matches collect no exception events, even when the include filter
 * matches them.
 */
public class ExceptionseekerExcludeFilter extends com.sydalia.javaperf.instrument.conf.ExceptionseekerRule implements java.io.Serializable {


      //----------------/
     //- Constructors -/
    //----------------/

    public ExceptionseekerExcludeFilter() {
        super();
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method isValid
     * 
     * 
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        // Any ValidationException from validate() becomes false here; the cause is dropped, so
        // call validate() directly to see why a filter was rejected.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Method unmarshal
     * 
     * 
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.instrument.conf.ExceptionseekerRule unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The object read is always an ExceptionseekerExcludeFilter, returned as its parent
        // ExceptionseekerRule type, so the rule lists inherited from the parent are filled from
        // the XML.
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerRule) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter.class, reader);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerRule unmarshal(java.io.Reader) 

    /**
     * Method validate
     * 
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // Validation runs over the whole object, including the four inherited condition lists, so
        // an invalid condition makes the whole filter invalid.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 

}
