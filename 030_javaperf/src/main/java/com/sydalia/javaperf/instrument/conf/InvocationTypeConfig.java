/*
 * Holds one invocation-type setting: a type string, an optional JavaClasses group, an
 * AllCallsToMethod value and an ordered list of InvocationRelationship entries. Castor reads it
 * from XML through unmarshal, writes it through marshal and checks it through validate. Each
 * mutator first changes the field or list and then reports the change to a PropertyChangeSupport.
 * That support is created only when the first listener is added, so changes made before then raise
 * no events.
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

public class InvocationTypeConfig implements java.io.Serializable {

    private String _invocationType;

    private JavaClasses _javaClasses;

    /**
     * Set at declaration and never reassigned here, so the list methods never see a null list; the
     * list keeps insertion order and accepts duplicates and nulls.
     */
    private List _invocationRelationshipList = new ArrayList();

    private AllCallsToMethod _allCallsToMethod;

    /**
     * Stays null until addPropertyChangeListener runs; notifyPropertyChangeListeners and
     * removePropertyChangeListener check for that.
     */
    private PropertyChangeSupport propertyChangeSupport;




    public InvocationTypeConfig() {
        super();
    }




    /**
     * The event passes null as the old value and the live list as the new one, so
     * PropertyChangeSupport fires even though the list reference never changes.
     */
    public void addInvocationRelationship(
        final InvocationRelationship vInvocationRelationship)
    throws java.lang.IndexOutOfBoundsException {
        _invocationRelationshipList.add(vInvocationRelationship);
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    /**
     * There is no explicit range check: ArrayList.add throws IndexOutOfBoundsException for index <
     * 0 or index > size, before any event. With 2 entries, index 2 appends and index 3 throws.
     */
    public void addInvocationRelationship(
        final int index,
        final InvocationRelationship vInvocationRelationship)
    throws java.lang.IndexOutOfBoundsException {
        _invocationRelationshipList.add(index, vInvocationRelationship);
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * The Enumeration wraps an iterator over the live list, so changing the list while enumerating
     * leads to ConcurrentModificationException.
     */
    public Enumeration enumerateInvocationRelationship() {
        return Collections.enumeration(_invocationRelationshipList);
    }

    public AllCallsToMethod getAllCallsToMethod() {
        return _allCallsToMethod;
    }

    public InvocationRelationship getInvocationRelationship(final int index)
    throws java.lang.IndexOutOfBoundsException {
        // With 3 entries, index 5 fails with "Index value '5' not in range [0..2]". An empty list
        // reports the range as [0..-1].
        if ((index < 0) || (index >= _invocationRelationshipList.size())) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("getInvocationRelationship: Index value '").append(index).append("' not in range [0..").append((_invocationRelationshipList.size() - 1)).append("]").toString());
        }
        
        return (InvocationRelationship) _invocationRelationshipList.get(index);
    }

    public InvocationRelationship[] getInvocationRelationship() {
        // A zero-length array makes toArray allocate a new array of the list's size, so the caller
        // gets a snapshot that later list changes do not touch.
        InvocationRelationship[] array = new InvocationRelationship[0];
        return (InvocationRelationship[]) _invocationRelationshipList.toArray(array);
    }

    public int getInvocationRelationshipCount() {
        return _invocationRelationshipList.size();
    }

    public String getInvocationType() {
        return _invocationType;
    }

    public JavaClasses getJavaClasses() {
        return _javaClasses;
    }

    /**
     * Only ValidationException becomes false; any other exception from validate still propagates.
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

    public Iterator iterateInvocationRelationship() {
        return _invocationRelationshipList.iterator();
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
     * Events raised before any listener was registered are dropped, not queued.
     */
    protected void notifyPropertyChangeListeners(String fieldName,Object oldValue,Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllInvocationRelationship() {
        _invocationRelationshipList.clear();
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    public boolean removeInvocationRelationship(
        final InvocationRelationship vInvocationRelationship) {
        // List.remove deletes only the first entry equal by equals, and the event fires even when
        // nothing was removed.
        boolean removed = _invocationRelationshipList.remove(vInvocationRelationship);
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
        return removed;
    }

    public InvocationRelationship removeInvocationRelationshipAt(
        final int index) {
        // An out-of-range index throws from ArrayList.remove before the event, with the list's own
        // message rather than the one used by the get and set methods.
        Object obj = _invocationRelationshipList.remove(index);
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
        return (InvocationRelationship) obj;
    }

    /**
     * Returns true whenever support exists, even if this listener was never registered. It returns
     * false only before the first listener was added.
     */
    public boolean removePropertyChangeListener(
            final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setAllCallsToMethod(
        final AllCallsToMethod allCallsToMethod) {
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
        // Setting null over null still fires.
        Object oldAllCallsToMethod = _allCallsToMethod;
        _allCallsToMethod = allCallsToMethod;
        this.notifyPropertyChangeListeners("allCallsToMethod", oldAllCallsToMethod, _allCallsToMethod);
    }

    public void setInvocationRelationship(
            final int index,
            final InvocationRelationship vInvocationRelationship)
            throws java.lang.IndexOutOfBoundsException {
        // Unlike the indexed add, index == size is rejected here, so only an existing slot can be
        // replaced.
        if ((index < 0) || (index >= _invocationRelationshipList.size())) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("setInvocationRelationship: Index value '").append(index).append("' not in range [0..").append((_invocationRelationshipList.size() - 1)).append("]").toString());
        }
        
        _invocationRelationshipList.set(index, vInvocationRelationship);
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    public void setInvocationRelationship(
        final InvocationRelationship[] vInvocationRelationshipArray) {
        // The list is cleared before the array is read, so a null array throws
        // NullPointerException with the list already empty and no event fired. Null elements are
        // copied as they are.
        _invocationRelationshipList.clear();
        for (int i = 0; i < vInvocationRelationshipArray.length; i++) {
                _invocationRelationshipList.add(vInvocationRelationshipArray[i]);
        }
        this.notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    public void setInvocationType(final String invocationType) {
        Object oldInvocationType = _invocationType;
        _invocationType = invocationType;
        this.notifyPropertyChangeListeners("invocationType", oldInvocationType, _invocationType);
    }

    public void setJavaClasses(
        final JavaClasses javaClasses) {
        Object oldJavaClasses = _javaClasses;
        _javaClasses = javaClasses;
        this.notifyPropertyChangeListeners("javaClasses", oldJavaClasses, _javaClasses);
    }

    public static com.sydalia.javaperf.instrument.conf.InvocationTypeConfig unmarshal(
        final java.io.Reader reader)
    throws MarshalException, ValidationException {
        // The class is resolved once and cached in a static field.
        return (com.sydalia.javaperf.instrument.conf.InvocationTypeConfig) Unmarshaller.unmarshal(invocationTypeConfigClass == null ? (invocationTypeConfigClass = classForName("com.sydalia.javaperf.instrument.conf.InvocationTypeConfig")) : invocationTypeConfigClass, reader);
    }

    public void validate()
    throws ValidationException {
        Validator validator = new Validator();
        // Castor checks the object against its class descriptor and throws ValidationException on
        // the first rule it breaks.
        validator.validate(this);
    }




    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError and keeps the cause, so
     * unmarshal declares only Castor's exceptions.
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
     * Null until the first unmarshal call, which fills it.
     */
    static Class invocationTypeConfigClass;

}
