/*
 * Holds string settings for one class entry plus an optional nested Methods object, and Castor can
 * read, write and validate it as XML. Each setter saves the old value, assigns the new one and
 * fires a property event named after the field. The event reaches listeners only after the
 * PropertyChangeSupport has been created by the first addPropertyChangeListener call.
 */
package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

public class JavaClass implements java.io.Serializable {

    private String _annotationName;

    private String _className;

    /**
     * Defaults to "CONFIGURATION", and the constructor assigns the same value again, so a new
     * instance carries it even when XML leaves it out.
     */
    private String _clientType = "CONFIGURATION";

    private String _interfaceName;

    private String _invocationType;

    private String _methodLookupRule;

    private Methods _methods;

    private String _notAssignableTo;

    private PropertyChangeSupport propertyChangeSupport;




    /**
     * No listener can exist yet during construction, so this setter call fires no event.
     */
    public JavaClass() {
        super();
        this.setClientType("CONFIGURATION");
    }




    /**
     * Creates the support lazily, with this object as the event source.
     */
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public String getAnnotationName() {
        return _annotationName;
    }

    public String getClassName() {
        return _className;
    }

    public String getClientType() {
        return _clientType;
    }

    public String getInterfaceName() {
        return _interfaceName;
    }

    public String getInvocationType() {
        return _invocationType;
    }

    public String getMethodLookupRule() {
        return _methodLookupRule;
    }

    public Methods getMethods() {
        return _methods;
    }

    public String getNotAssignableTo() {
        return _notAssignableTo;
    }

    /**
     * Maps only ValidationException to false; other exceptions from validate are not caught.
     */
    public boolean isValid() {
        try {
            this.validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public void marshal(final java.io.Writer out)
    throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * When no listener was ever added, the change is silently not reported.
     */
    protected void notifyPropertyChangeListeners(String fieldName,Object oldValue,Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Returns true once any listener has ever been added, whether or not this one was registered.
     */
    public boolean removePropertyChangeListener(
            final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setAnnotationName(final String annotationName) {
        Object oldAnnotationName = _annotationName;
        _annotationName = annotationName;
        this.notifyPropertyChangeListeners("annotationName", oldAnnotationName, _annotationName);
    }

    public void setClassName(final String className) {
        Object oldClassName = _className;
        _className = className;
        this.notifyPropertyChangeListeners("className", oldClassName, _className);
    }

    /**
     * Accepts any string, including null, with no check against a fixed set of values. Assigning
     * an equal non-null value fires no event.
     */
    public void setClientType(final String clientType) {
        Object oldClientType = _clientType;
        _clientType = clientType;
        this.notifyPropertyChangeListeners("clientType", oldClientType, _clientType);
    }

    public void setInterfaceName(final String interfaceName) {
        Object oldInterfaceName = _interfaceName;
        _interfaceName = interfaceName;
        this.notifyPropertyChangeListeners("interfaceName", oldInterfaceName, _interfaceName);
    }

    public void setInvocationType(final String invocationType) {
        Object oldInvocationType = _invocationType;
        _invocationType = invocationType;
        this.notifyPropertyChangeListeners("invocationType", oldInvocationType, _invocationType);
    }

    public void setMethodLookupRule(final String methodLookupRule) {
        Object oldMethodLookupRule = _methodLookupRule;
        _methodLookupRule = methodLookupRule;
        this.notifyPropertyChangeListeners("methodLookupRule", oldMethodLookupRule, _methodLookupRule);
    }

    public void setMethods(final Methods methods) {
        Object oldMethods = _methods;
        _methods = methods;
        this.notifyPropertyChangeListeners("methods", oldMethods, _methods);
    }

    /**
     * As with the other setters, the event carries the replaced value as oldValue, so listeners
     * can compare before and after.
     */
    public void setNotAssignableTo(final String notAssignableTo) {
        Object oldNotAssignableTo = _notAssignableTo;
        _notAssignableTo = notAssignableTo;
        this.notifyPropertyChangeListeners("notAssignableTo", oldNotAssignableTo, _notAssignableTo);
    }

    public static com.sydalia.javaperf.instrument.conf.JavaClass unmarshal(
        final java.io.Reader reader)
    throws MarshalException, ValidationException {
        // The class is resolved once and cached in a static field.
        return (com.sydalia.javaperf.instrument.conf.JavaClass) Unmarshaller.unmarshal(javaClassClass == null ? (javaClassClass = classForName("com.sydalia.javaperf.instrument.conf.JavaClass")) : javaClassClass, reader);
    }

    /**
     * Castor validates against the descriptor for this class and throws ValidationException on the
     * first violation.
     */
    public void validate()
    throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }




    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached, so the static
     * unmarshal path stays free of that checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Null until the first unmarshal call stores the resolved Class.
     */
    static Class javaClassClass;

}
