package com.sydalia.javaperf.instrument.conf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Same fields as ExceptionseekerRules, bound as a separate XML type so Castor maps it under its
 * own name.
 */
public class ContainerExceptionseekerFilter extends ExceptionseekerRules
implements java.io.Serializable
{
	/**
	 * Cache for this subclass's Class, separate from the parent's so unmarshal builds this type.
	 */
	static Class class$com$precise$javaperf$instrument$conf$ContainerExceptionseekerFilter;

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
	 * Typed as the parent but builds a ContainerExceptionseekerFilter, since the Class passed is this
	 * subclass.
	 */
	public static ExceptionseekerRules unmarshal(Reader reader)
		throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		return (ExceptionseekerRules)Unmarshaller.unmarshal(class$com$precise$javaperf$instrument$conf$ContainerExceptionseekerFilter != null ? class$com$precise$javaperf$instrument$conf$ContainerExceptionseekerFilter : (class$com$precise$javaperf$instrument$conf$ContainerExceptionseekerFilter = class$("com.sydalia.javaperf.instrument.conf.ContainerExceptionseekerFilter")), reader);
	}

	/**
	 * Overridden so validation runs against this object's own runtime type.
	 */
	public void validate()
		throws org.exolab.castor.xml.ValidationException
	{
		Validator validator = new Validator();
		validator.validate(this);
	}

	/**
	 * Looks up a class by name; a missing class becomes NoClassDefFoundError with the cause
	 * attached.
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
			// Rethrows unchecked so the caller needs no throws clause.
			throw rethrow(th);
		}
	}

	// Throws the given throwable without the compiler requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T 
	{
		throw (T)t;
	}

}
