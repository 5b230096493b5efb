package com.sydalia.javaperf.instrument.conf;

/**
 * This class matches classes based on their fully qualified class name.
 */
public class ExceptionseekerIfClass extends com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional implements java.io.Serializable {


      //----------------/
     //- Constructors -/
    //----------------/

    public ExceptionseekerIfClass() {
        super();
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass()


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
        // Validation failure is reported as false rather than thrown, so callers that only need a
        // yes or no never see the ValidationException or its message.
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
    public static com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor builds an ExceptionseekerIfClass from the XML, but the declared return type is
        // the parent class, so callers must cast to reach subclass members.
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass.class, reader);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional unmarshal(java.io.Reader) 

    /**
     * Method validate
     * 
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A fresh Validator is made on every call, so no validation state is shared between calls
        // or threads.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 

}
