/*
 * Binds a concrete subclass of `LeakseekerRule` to Castor XML and declares no instance fields of
 * its own. Marshalling writes this object through Castor, while unmarshalling builds an instance
 * of this class but returns it as the base type. Validation delegates to Castor's `Validator`, and
 * `isValid` reduces its outcome to a boolean.
 */
package com.sydalia.javaperf.instrument.conf;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

public class LeakseekerIncludeFilter extends com.sydalia.javaperf.instrument.conf.LeakseekerRule implements Serializable {


    /**
     * False only when `validate` throws `ValidationException`; other exceptions propagate.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }


    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }


    public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }


    /**
     * Castor builds a `LeakseekerIncludeFilter`, but it is returned typed as `LeakseekerRule`;
     * callers needing the subclass must cast. The class is looked up on the first call and then
     * cached.
     */
    public static com.sydalia.javaperf.instrument.conf.LeakseekerRule unmarshal(Reader reader) throws MarshalException, ValidationException {
        return (com.sydalia.javaperf.instrument.conf.LeakseekerRule) Unmarshaller.unmarshal((leakseekerIncludeFilterClass == null ? (leakseekerIncludeFilterClass = loadClass("com.sydalia.javaperf.instrument.conf.LeakseekerIncludeFilter")) : leakseekerIncludeFilterClass), reader);
    }


    public void validate() throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

    /**
     * Null until the first `unmarshal` call caches the class.
     */
    static Class leakseekerIncludeFilterClass;


    // Looks up a class by name, turning a missing class into a NoClassDefFoundError
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The cast is needed because `initCause` returns `Throwable`; the lookup failure is
            // kept as the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
