package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Jvms.
 */
public class Jvms implements java.io.Serializable {

    // ----------------/
    // - Vars ----------/
    // ----------------/

    /**
     * Field _jvmList.
     */
    private java.util.List _jvmList = new ArrayList<Jvm>();

    /**
     * Created lazily on the first listener add, as in the single-element class.
     */
    private PropertyChangeSupport propertyChangeSupport;

    // ----------------/
    // - Constructors --/
    // ----------------/

    public Jvms() {
        // The list starts empty and non-null, so count, iterate and toArray work before any add.
        super();
    } // -- com.sydalia.javaperf.xml.objects.Jvms()

    // -----------/
    // - Methods --/
    // -----------/

    /**
     * 
     * 
     * @param vJvm
     * @throws java.lang.IndexOutOfBoundsException if the index
     * is out of bounds
     */
    public void addJvm(Jvm vJvm) throws java.lang.IndexOutOfBoundsException {
        // Duplicates and null elements are accepted; the list does no checking.
        _jvmList.add(vJvm);

        // The old value is always null, so this event fires on every change. Listeners receive the
        // live list itself, not a snapshot.
        notifyPropertyChangeListeners("jvmList", null, _jvmList);
    } // -- void addJvm(Jvm)

    /**
     * 
     * 
     * @param index
     * @param vJvm
     * @throws java.lang.IndexOutOfBoundsException if the index
     * is out of bounds
     */
    public void addJvm(int index, Jvm vJvm) throws java.lang.IndexOutOfBoundsException {
        // The index may equal the current size, which appends. Anything beyond that makes the list
        // throw IndexOutOfBoundsException.
        _jvmList.add(index, vJvm);

        notifyPropertyChangeListeners("jvmList", null, _jvmList);
    } // -- void addJvm(int, Jvm)

    /**
     * The support object is created on the first add and reused afterwards.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }

        propertyChangeSupport.addPropertyChangeListener(pcl);

    }

    /**
     * Method enumerateJvm.
     * 
     * @return an Enumeration over all possible elements of this
     * collection
     */
    public java.util.Enumeration enumerateJvm() {
        // A view over the live list. Changing the list while enumerating is not isolated from the
        // enumeration.
        return java.util.Collections.enumeration(_jvmList);
    } // -- java.util.Enumeration enumerateJvm()

    /**
     * Method getJvm.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * is out of bounds
     * @return the value of the Jvm at the given index
     */
    public Jvm getJvm(int index) throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= _jvmList.size()) {
            // On an empty list the message reads "not in range [0..-1]", because size() - 1 is -1.
            throw new IndexOutOfBoundsException("getJvm: Index value '" + index + "' not in range [0.."
                    + (_jvmList.size() - 1) + "]");
        }

        // The cast is needed because the field is declared as a raw List.
        return (Jvm) _jvmList.get(index);
    } // -- Jvm getJvm(int)

    /**
     * Method getJvm.Returns the contents of the collection in an
     * Array.
     * 
     * @return this collection as an Array
     */
    public Jvm[] getJvm() {
        // A zero-length array lets toArray size a fresh Jvm[] itself. For an empty list the result
        // is an empty array, never null.
        Jvm[] array = new Jvm[0];
        return (Jvm[]) this._jvmList.toArray(array);
    } // -- Jvm[] getJvm()

    /**
     * Method getJvmCount.
     * 
     * @return the size of this collection
     */
    public int getJvmCount() {
        // Counts all entries, including duplicates and nulls.
        return this._jvmList.size();
    } // -- int getJvmCount()

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Any ValidationException is turned into false here.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } // -- boolean isValid()

    /**
     * Method iterateJvm.
     * 
     * @return an Iterator over all possible elements in this
     * collection
     */
    public java.util.Iterator iterateJvm() {
        // Iterates the live backing list. Adding or removing through this object during iteration
        // can make the iterator fail.
        return _jvmList.iterator();
    } // -- java.util.Iterator iterateJvm()

    /**
     * Method marshal.
     * 
     * @param out
     * 
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    } // -- void marshal(java.io.Writer)

    /**
     * Method marshal.
     * 
     * @param handler
     * 
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    } // -- void marshal(org.xml.sax.ContentHandler)

    /**
     * Notifies the subscribers of this object
     * 
     * @param left
     * @param right
     */
    protected void notifyPropertyChangeListeners(String beanName, Object left, Object right) {
        // No listener has ever been added, so there is nothing to fire.
        if (propertyChangeSupport == null) {
            return;
        } else {
            propertyChangeSupport.firePropertyChange(beanName, left, right);
        }
    }

    /**
     * Fires even when the list was already empty, because the old value passed is null.
     */
    public void removeAllJvm() {
        _jvmList.clear();

        notifyPropertyChangeListeners("jvmList", null, _jvmList);
    } // -- void removeAllJvm()

    /**
     * Method removeJvm.
     * 
     * @param vJvm
     * @return true if the object was removed from the collection.
     */
    public boolean removeJvm(Jvm vJvm) {
        // Removes only the first equal element. The event fires even when nothing was removed.
        boolean removed = _jvmList.remove(vJvm);
        notifyPropertyChangeListeners("jvmList", null, _jvmList);

        return removed;
    } // -- boolean removeJvm(Jvm)

    /**
     * Method removeJvmAt.
     * 
     * @param index
     * @return the element removed from the collection
     */
    public Jvm removeJvmAt(int index) {
        // An out-of-range index throws from the list before any event is fired.
        java.lang.Object obj = _jvmList.remove(index);
        notifyPropertyChangeListeners("jvmList", null, _jvmList);
        return (Jvm) obj;
    } // -- Jvm removeJvmAt(int)

    /**
     * Returns true once any listener has ever been added, whether or not pcl was among them.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        } else {
            propertyChangeSupport.removePropertyChangeListener(pcl);
            return true;
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vJvm
     * @throws java.lang.IndexOutOfBoundsException if the index
     * is out of bounds
     */
    public void setJvm(int index, Jvm vJvm) throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= _jvmList.size()) {
            throw new IndexOutOfBoundsException("setJvm: Index value '" + index + "' not in range [0.."
                    + (_jvmList.size() - 1) + "]");
        }

        // Unlike addJvm(int, Jvm), index == size() is rejected above, because set replaces an
        // element and cannot append.
        _jvmList.set(index, vJvm);

        notifyPropertyChangeListeners("jvmList", null, _jvmList);
    } // -- void setJvm(int, Jvm)

    /**
     * 
     * 
     * @param vJvmArray
     */
    public void setJvm(Jvm[] vJvmArray) {
        // -- copy array
        _jvmList.clear();

        // The elements are copied in array order into the cleared list. Later changes to the array
        // do not affect the list.
        for (int i = 0; i < vJvmArray.length; i++) {
            this._jvmList.add(vJvmArray[i]);
        }

        // A single event fires for the whole replacement, not one per element.
        notifyPropertyChangeListeners("jvmList", null, _jvmList);
    } // -- void setJvm(Jvm[])

    /**
     * Method unmarshal.
     * 
     * @param reader
     * 
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled
     * com.sydalia.javaperf.xml.objects.Jvms
     */
    public static Jvms unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Returns a new Jvms instance; any listeners registered on other instances are not carried
        // over.
        return (Jvms) Unmarshaller
                .unmarshal(com.sydalia.javaperf.xml.objects.Jvms.class, reader);
    } // -- com.sydalia.javaperf.xml.objects.Jvms unmarshal(java.io.Reader)

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is built per call; nothing is cached.
        Validator validator = new Validator();
        validator.validate(this);
    } // -- void validate()

}
