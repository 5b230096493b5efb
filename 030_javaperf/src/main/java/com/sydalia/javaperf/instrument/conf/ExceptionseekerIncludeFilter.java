package com.sydalia.javaperf.instrument.conf;

/**
 * Include filter allows user to match standard java package names to
 * instrument. In most cases this is not enough.
 * 
 * Here are should put your target classes. If you don't have specific
 * target classes escape from treating this filter as AND conditional
 * with other filters, but rather deal with it as module for targeting
 * ALL underlying packages.
 * 
 * The filter is for explicitly matching in names that you wish to
 * collect exception events.
 * 
 * You can rely on your knowledge for this, to avoid drawbacks we
 * advice you to verify your package naming with
 * 
 * $bash > jar tvf MonitoredJar.jar | awk '{ print $8 }' | xargs
 * -L1 -i basename {} .class | sort | uniq
 */
public class ExceptionseekerIncludeFilter extends com.sydalia.javaperf.instrument.conf.ExceptionseekerRule implements java.io.Serializable {


      //----------------/
     //- Constructors -/
    //----------------/

    public ExceptionseekerIncludeFilter() {
        super();
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter()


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
        // The object read is always an ExceptionseekerIncludeFilter, returned as its parent
        // ExceptionseekerRule type, so the rule lists inherited from the parent are filled from
        // the XML.
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerRule) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter.class, reader);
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
