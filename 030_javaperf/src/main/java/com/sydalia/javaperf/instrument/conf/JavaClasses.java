/*
 * Keeps a client type and an ordered list of JavaClass entries, which Castor reads, writes and
 * validates as XML. Callers change the list through append, indexed insert, replace, bulk set and
 * remove methods. Each of these fires a "javaClassList" event carrying the live list as the new
 * value. Events reach listeners only after the first addPropertyChangeListener call has created
 * the PropertyChangeSupport.
 */
package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

public class JavaClasses implements java.io.Serializable {

    private String _clientType = "CONFIGURATION";

    /**
     * Unlike the other fields, this one has no initializer and is assigned only in the
     * constructor.
     */
    private List _javaClassList;

    private PropertyChangeSupport propertyChangeSupport;




    /**
     * setClientType runs before the list exists; this is harmless because no listener can be
     * registered yet, so no event is raised.
     */
    public JavaClasses() {
        super();
        this.setClientType("CONFIGURATION");
        _javaClassList = new ArrayList();
    }




    public void addJavaClass(final JavaClass vJavaClass)
    throws java.lang.IndexOutOfBoundsException {
        _javaClassList.add(vJavaClass);
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
    }

    /**
     * Range checking is left to ArrayList.add: index == size appends, and index > size or index <
     * 0 throws before the event.
     */
    public void addJavaClass(final int index, final JavaClass vJavaClass)
    throws java.lang.IndexOutOfBoundsException {
        _javaClassList.add(index, vJavaClass);
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
    }

    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Backed by the live list, so changing the list during enumeration ends in
     * ConcurrentModificationException.
     */
    public Enumeration enumerateJavaClass() {
        return Collections.enumeration(_javaClassList);
    }

    public String getClientType() {
        return _clientType;
    }

    /**
     * For example, with 2 entries index 2 fails with "Index value '2' not in range [0..1]", and an
     * empty list reports [0..-1].
     */
    public JavaClass getJavaClass(final int index)
    throws java.lang.IndexOutOfBoundsException {
        if ((index < 0) || (index >= _javaClassList.size())) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("getJavaClass: Index value '").append(index).append("' not in range [0..").append((_javaClassList.size() - 1)).append("]").toString());
        }
        
        return (JavaClass) _javaClassList.get(index);
    }

    /**
     * Passing an empty array makes toArray return a new array of the list's size, detached from
     * later list changes.
     */
    public JavaClass[] getJavaClass() {
        JavaClass[] array = new JavaClass[0];
        return (JavaClass[]) _javaClassList.toArray(array);
    }

    public int getJavaClassCount() {
        return _javaClassList.size();
    }

    public boolean isValid() {
        try {
            this.validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public Iterator iterateJavaClass() {
        return _javaClassList.iterator();
    }

    public void marshal(final java.io.Writer out)
    throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(String fieldName,Object oldValue,Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllJavaClass() {
        _javaClassList.clear();
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
    }

    /**
     * Removes only the first entry equal by equals, and it fires the event even when it returns
     * false.
     */
    public boolean removeJavaClass(final JavaClass vJavaClass) {
        boolean removed = _javaClassList.remove(vJavaClass);
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
        return removed;
    }

    /**
     * ArrayList.remove throws on a bad index before the event, so a failed removal notifies no
     * one.
     */
    public JavaClass removeJavaClassAt(final int index) {
        Object obj = _javaClassList.remove(index);
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
        return (JavaClass) obj;
    }

    /**
     * Returns false only while no listener has ever been added; otherwise true, even if this one
     * was not registered.
     */
    public boolean removePropertyChangeListener(
            final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Accepts any string, including null. An equal non-null value replacing the current one fires
     * no event.
     */
    public void setClientType(final String clientType) {
        Object oldClientType = _clientType;
        _clientType = clientType;
        this.notifyPropertyChangeListeners("clientType", oldClientType, _clientType);
    }

    public void setJavaClass(
            final int index,
            final JavaClass vJavaClass)
            throws java.lang.IndexOutOfBoundsException {
        // This check is stricter than the indexed add: index == size is rejected because set only
        // replaces an existing slot.
        if ((index < 0) || (index >= _javaClassList.size())) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("setJavaClass: Index value '").append(index).append("' not in range [0..").append((_javaClassList.size() - 1)).append("]").toString());
        }
        
        _javaClassList.set(index, vJavaClass);
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
    }

    /**
     * Clears first, so a null array throws NullPointerException after the list is already empty
     * and before any event; duplicate and null elements are kept.
     */
    public void setJavaClass(final JavaClass[] vJavaClassArray) {
        _javaClassList.clear();
        for (int i = 0; i < vJavaClassArray.length; i++) {
                _javaClassList.add(vJavaClassArray[i]);
        }
        this.notifyPropertyChangeListeners("javaClassList", null, _javaClassList);
    }

    public static com.sydalia.javaperf.instrument.conf.JavaClasses unmarshal(
        final java.io.Reader reader)
    throws MarshalException, ValidationException {
        // The class is resolved once and cached in a static field.
        return (com.sydalia.javaperf.instrument.conf.JavaClasses) Unmarshaller.unmarshal(javaClassesClass == null ? (javaClassesClass = classForName("com.sydalia.javaperf.instrument.conf.JavaClasses")) : javaClassesClass, reader);
    }

    public void validate()
    throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }




    /**
     * Rethrows a missing class as NoClassDefFoundError with the original exception as its cause.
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
     * Lazily filled by the first unmarshal call and reused after that.
     */
    static Class javaClassesClass;

}
