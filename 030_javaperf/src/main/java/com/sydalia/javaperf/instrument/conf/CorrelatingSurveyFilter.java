package com.sydalia.javaperf.instrument.conf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Same content as SurveyRules, bound as its own XML type so Castor maps it under this name.
 */
public class CorrelatingSurveyFilter extends SurveyRules
implements java.io.Serializable
{
  /**
   * Class cache for this subclass, separate from the parent's so unmarshal builds this type.
   */
  static Class class$com$precise$javaperf$instrument$conf$CorrelatingSurveyFilter;
  
  public boolean isValid()
  {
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
  
  public void marshal(Writer writer)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
  {
    Marshaller.marshal(this, writer);
  }
  
  public void marshal(org.xml.sax.ContentHandler contentHandler)
    throws IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
  {
    Marshaller.marshal(this, contentHandler);
  }
  
  /**
   * Returns the parent type, but the object built is a CorrelatingSurveyFilter.
   */
  public static SurveyRules unmarshal(Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
  {
    return (SurveyRules)Unmarshaller.unmarshal(class$com$precise$javaperf$instrument$conf$CorrelatingSurveyFilter != null ? class$com$precise$javaperf$instrument$conf$CorrelatingSurveyFilter : (class$com$precise$javaperf$instrument$conf$CorrelatingSurveyFilter = class$("com.sydalia.javaperf.instrument.conf.CorrelatingSurveyFilter")), reader);
  }
  
  /**
   * Validates through Castor against this object's runtime type.
   */
  public void validate()
    throws org.exolab.castor.xml.ValidationException
  {
    Validator validator = new Validator();
    validator.validate(this);
  }
  
  /**
   * Class lookup by name; a missing class becomes NoClassDefFoundError with the cause attached.
   */
  static Class class$(String s)
  {
	    try
	    {
	      try
	      {
	        return Class.forName(s);
	      } 
	      catch (ClassNotFoundException classnotfoundexception)
	      {
	        throw new NoClassDefFoundError().initCause(classnotfoundexception);
	      }
	    }
	    catch(Throwable th)
	    {
	      // Rethrows unchecked so no throws clause is needed.
	      throw rethrow(th);
	    }
  }
  
	// Throws the given throwable without the compiler requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T 
	{
		throw (T)t;
	}  
}
