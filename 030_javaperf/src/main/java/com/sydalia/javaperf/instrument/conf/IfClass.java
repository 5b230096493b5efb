/*
 * Subclasses SurveyRuleConditional with no instance fields of its own and redefines isValid,
 * validate, both marshal overloads and a static unmarshal, so that Castor handles XML for this
 * class. Any inherited state is read and written by the parent's members. Reading XML through
 * IfClass.unmarshal makes Castor build an IfClass, returned under the parent type.
 */
package com.sydalia.javaperf.instrument.conf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class IfClass
extends SurveyRuleConditional
implements java.io.Serializable
{
  static Class class$com$precise$javaperf$instrument$conf$IfClass;
  
  /**
   * Turns a ValidationException from validate into false; validate is redefined below, so the
   * check runs for this class.
   */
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
  
  public static SurveyRuleConditional unmarshal(Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
  {
    // Resolved by name on first use and cached in a static field that belongs to this class alone;
    // later calls skip the lookup.
    return (SurveyRuleConditional)Unmarshaller.unmarshal(class$com$precise$javaperf$instrument$conf$IfClass != null ? class$com$precise$javaperf$instrument$conf$IfClass : (class$com$precise$javaperf$instrument$conf$IfClass = class$("com.sydalia.javaperf.instrument.conf.IfClass")), reader);
  }
  
  public void validate()
    throws org.exolab.castor.xml.ValidationException
  {
    Validator validator = new Validator();
    validator.validate(this);
  }
  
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
	        // initCause yields a plain Throwable, which the outer catch takes and rethrows
	        // unchanged, so callers see the NoClassDefFoundError.
	        throw new NoClassDefFoundError().initCause(classnotfoundexception);
	      }
	    }
	    catch(Throwable th)
	    {
	      throw rethrow(th);
	    }
  }
  
	// Throws the given throwable without the compiler requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T 
	{
		throw (T)t;
	}  
}
