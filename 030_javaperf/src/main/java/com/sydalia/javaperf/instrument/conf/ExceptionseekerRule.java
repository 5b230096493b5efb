/*
 * Holds one include rule as four ordered, independent lists of condition entries (package, class,
 * implements and extends), each reached through the same family of methods: append or insert,
 * indexed get and set with explicit bounds checks, bulk replace from an array, removal by value or
 * position, clear, count, array copy, and live iteration. Every mutator finishes by calling
 * notifyPropertyChangeListeners with the list's property name, a null old value and the live list
 * as the new value. Those calls reach listeners only after addPropertyChangeListener has lazily
 * created the PropertyChangeSupport. Reading and writing XML and validation go to Castor's
 * Unmarshaller, Marshaller and Validator, and isValid turns a validation failure into false.
 */
package com.sydalia.javaperf.instrument.conf;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Rule defines filter for include configuration file.
 * A Rule contains 1..n number of conditional filters used
 * to filter-in classes by following the given filter.
 * 
 * Conditional are seen as AND statement.
 */
public class ExceptionseekerRule implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _exceptionseekerIfPackageList
     */
    private java.util.List _exceptionseekerIfPackageList;

    /**
     * Field _exceptionseekerIfClassList
     */
    private java.util.List _exceptionseekerIfClassList;

    /**
     * Field _exceptionseekerIfImplementsList
     */
    private java.util.List _exceptionseekerIfImplementsList;

    /**
     * Field _exceptionseekerIfExtendsList
     */
    private java.util.List _exceptionseekerIfExtendsList;

    /**
     * Field propertyChangeSupport, created when the first listener is added
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

      //----------------/
     //- Constructors -/
    //----------------/

    public ExceptionseekerRule() {
        // The four lists are created empty here, so the accessors below can use them without null
        // checks, while the listener support stays null until addPropertyChangeListener runs.
        super();
        this._exceptionseekerIfPackageList = new ArrayList();
        this._exceptionseekerIfClassList = new ArrayList();
        this._exceptionseekerIfImplementsList = new ArrayList();
        this._exceptionseekerIfExtendsList = new ArrayList();
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerRule()


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addExceptionseekerIfClass
     * 
     * 
     * 
     * @param vExceptionseekerIfClass
     */
    public void addExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass vExceptionseekerIfClass)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end; nothing checks the argument, so null and duplicate entries are
        // stored like any other.
        _exceptionseekerIfClassList.add(vExceptionseekerIfClass);
        // With a null old value PropertyChangeSupport fires every time, because it suppresses only
        // equal, non-null pairs; the new value is the live list itself, so listeners see the list
        // after the change rather than a copy.
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
    } //-- void addExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) 

    /**
     * Method addExceptionseekerIfClass
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfClass
     */
    public void addExceptionseekerIfClass(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass vExceptionseekerIfClass)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add(index, e) accepts 0 to size inclusive: with 3 entries, index 3 appends and
        // index 4 throws IndexOutOfBoundsException, and in that case the notification below is
        // never reached.
        _exceptionseekerIfClassList.add(index, vExceptionseekerIfClass);
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
    } //-- void addExceptionseekerIfClass(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) 

    /**
     * Method addExceptionseekerIfExtends
     * 
     * 
     * 
     * @param vExceptionseekerIfExtends
     */
    public void addExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends vExceptionseekerIfExtends)
        throws java.lang.IndexOutOfBoundsException
    {
        // Same contract as addExceptionseekerIfClass, but on the extends list, which is held and
        // reported separately under its own property name.
        _exceptionseekerIfExtendsList.add(vExceptionseekerIfExtends);
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
    } //-- void addExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) 

    /**
     * Method addExceptionseekerIfExtends
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfExtends
     */
    public void addExceptionseekerIfExtends(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends vExceptionseekerIfExtends)
        throws java.lang.IndexOutOfBoundsException
    {
        // Inserting shifts later entries up by one, so an element that was at index 1 sits at
        // index 2 after inserting at 1.
        _exceptionseekerIfExtendsList.add(index, vExceptionseekerIfExtends);
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
    } //-- void addExceptionseekerIfExtends(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) 

    /**
     * Method addExceptionseekerIfImplements
     * 
     * 
     * 
     * @param vExceptionseekerIfImplements
     */
    public void addExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements vExceptionseekerIfImplements)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends to the implements list; each list is independent, so adding here leaves the
        // counts of the other three unchanged.
        _exceptionseekerIfImplementsList.add(vExceptionseekerIfImplements);
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
    } //-- void addExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) 

    /**
     * Method addExceptionseekerIfImplements
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfImplements
     */
    public void addExceptionseekerIfImplements(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements vExceptionseekerIfImplements)
        throws java.lang.IndexOutOfBoundsException
    {
        // Valid indices run from 0 to getExceptionseekerIfImplementsCount() inclusive; outside
        // that range the list throws before any listener hears of it.
        _exceptionseekerIfImplementsList.add(index, vExceptionseekerIfImplements);
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
    } //-- void addExceptionseekerIfImplements(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) 

    /**
     * Method addExceptionseekerIfPackage
     * 
     * 
     * 
     * @param vExceptionseekerIfPackage
     */
    public void addExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage vExceptionseekerIfPackage)
        throws java.lang.IndexOutOfBoundsException
    {
        // Package entries are kept in insertion order, which is the order the getters, iterators
        // and array copy return them in.
        _exceptionseekerIfPackageList.add(vExceptionseekerIfPackage);
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
    } //-- void addExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) 

    /**
     * Method addExceptionseekerIfPackage
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfPackage
     */
    public void addExceptionseekerIfPackage(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage vExceptionseekerIfPackage)
        throws java.lang.IndexOutOfBoundsException
    {
        // Like the other indexed inserts, this leaves bounds checking to ArrayList instead of the
        // explicit check used by the indexed getters and setters.
        _exceptionseekerIfPackageList.add(index, vExceptionseekerIfPackage);
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
    } //-- void addExceptionseekerIfPackage(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) 

    /**
     * Method addPropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Creation waits for the first listener, so until then notifyPropertyChangeListeners
        // returns at once and list changes cost only that null check.
        if (this.propertyChangeSupport == null) {
            // The support object names this rule as the source of every event it fires.
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        // PropertyChangeSupport accepts the same listener more than once, and it is then called
        // once per registration.
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Method enumerateExceptionseekerIfClass
     */
    public java.util.Enumeration enumerateExceptionseekerIfClass()
    {
        // Collections.enumeration takes an iterator over the live list when called, so the
        // enumeration reflects the list as it stands and fails with
        // ConcurrentModificationException if the list is changed structurally before it is
        // finished.
        return Collections.enumeration(_exceptionseekerIfClassList);
    } //-- java.util.Enumeration enumerateExceptionseekerIfClass() 

    /**
     * Method enumerateExceptionseekerIfExtends
     */
    public java.util.Enumeration enumerateExceptionseekerIfExtends()
    {
        // Same live view as enumerateExceptionseekerIfClass, over the extends list.
        return Collections.enumeration(_exceptionseekerIfExtendsList);
    } //-- java.util.Enumeration enumerateExceptionseekerIfExtends() 

    /**
     * Method enumerateExceptionseekerIfImplements
     */
    public java.util.Enumeration enumerateExceptionseekerIfImplements()
    {
        // Live view over the implements list, with the same rule against changing the list while
        // it is in use.
        return Collections.enumeration(_exceptionseekerIfImplementsList);
    } //-- java.util.Enumeration enumerateExceptionseekerIfImplements() 

    /**
     * Method enumerateExceptionseekerIfPackage
     */
    public java.util.Enumeration enumerateExceptionseekerIfPackage()
    {
        // Live view over the package list; take the array copy instead if the list may change
        // during the walk.
        return Collections.enumeration(_exceptionseekerIfPackageList);
    } //-- java.util.Enumeration enumerateExceptionseekerIfPackage() 

    /**
     * Method getExceptionseekerIfClass
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass getExceptionseekerIfClass(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfClassList.size()) {
            // With an empty list the message reads range [0..-1], because size() - 1 is computed
            // directly; with 3 entries, index 3 or -1 is rejected with range [0..2].
            throw new IndexOutOfBoundsException("getExceptionseekerIfClass: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfClassList.size() - 1) + "]");
        }
        
        // The list is raw, so this cast is checked only at run time; it holds for entries put in
        // through this class's typed methods.
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) _exceptionseekerIfClassList.get(index);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass getExceptionseekerIfClass(int) 

    /**
     * Method getExceptionseekerIfClass
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[] getExceptionseekerIfClass()
    {
        // Builds a fresh array on each call: the array is independent of the list, but its
        // elements are the stored objects themselves, so changing one changes the stored entry.
        int size = _exceptionseekerIfClassList.size();
        // A size of 0 gives an empty array, never null.
        com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[] mArray = new com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) _exceptionseekerIfClassList.get(index);
        }
        return mArray;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[] getExceptionseekerIfClass() 

    /**
     * Method getExceptionseekerIfClassCount
     */
    public int getExceptionseekerIfClassCount()
    {
        // The current size, which is also one past the largest index accepted by
        // getExceptionseekerIfClass and setExceptionseekerIfClass.
        return _exceptionseekerIfClassList.size();
    } //-- int getExceptionseekerIfClassCount() 

    /**
     * Method getExceptionseekerIfExtends
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends getExceptionseekerIfExtends(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfExtendsList.size()) {
            // Checking here makes the error name this method and the extends list's range, for
            // example [0..4] with five entries.
            throw new IndexOutOfBoundsException("getExceptionseekerIfExtends: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfExtendsList.size() - 1) + "]");
        }
        
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) _exceptionseekerIfExtendsList.get(index);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends getExceptionseekerIfExtends(int) 

    /**
     * Method getExceptionseekerIfExtends
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[] getExceptionseekerIfExtends()
    {
        // The size is read once up front, and the loop then copies each entry by position into an
        // array of exactly that length.
        int size = _exceptionseekerIfExtendsList.size();
        com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[] mArray = new com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) _exceptionseekerIfExtendsList.get(index);
        }
        return mArray;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[] getExceptionseekerIfExtends() 

    /**
     * Method getExceptionseekerIfExtendsCount
     */
    public int getExceptionseekerIfExtendsCount()
    {
        // Size of the extends list alone; the other lists are counted by their own methods.
        return _exceptionseekerIfExtendsList.size();
    } //-- int getExceptionseekerIfExtendsCount() 

    /**
     * Method getExceptionseekerIfImplements
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements getExceptionseekerIfImplements(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfImplementsList.size()) {
            // The first test rejects negative indices and the second rejects index == size, the
            // first slot past the end.
            throw new IndexOutOfBoundsException("getExceptionseekerIfImplements: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfImplementsList.size() - 1) + "]");
        }
        
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) _exceptionseekerIfImplementsList.get(index);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements getExceptionseekerIfImplements(int) 

    /**
     * Method getExceptionseekerIfImplements
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[] getExceptionseekerIfImplements()
    {
        // Same copying as the other array getters: a new array holding the same element objects.
        int size = _exceptionseekerIfImplementsList.size();
        com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[] mArray = new com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) _exceptionseekerIfImplementsList.get(index);
        }
        return mArray;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[] getExceptionseekerIfImplements() 

    /**
     * Method getExceptionseekerIfImplementsCount
     */
    public int getExceptionseekerIfImplementsCount()
    {
        // Size of the implements list, which is also the index at which an indexed add appends.
        return _exceptionseekerIfImplementsList.size();
    } //-- int getExceptionseekerIfImplementsCount() 

    /**
     * Method getExceptionseekerIfPackage
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage getExceptionseekerIfPackage(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfPackageList.size()) {
            // The explicit check replaces ArrayList's own exception with a message naming this
            // getter, so index 7 on two entries reports range [0..1].
            throw new IndexOutOfBoundsException("getExceptionseekerIfPackage: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfPackageList.size() - 1) + "]");
        }
        
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) _exceptionseekerIfPackageList.get(index);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage getExceptionseekerIfPackage(int) 

    /**
     * Method getExceptionseekerIfPackage
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[] getExceptionseekerIfPackage()
    {
        // Returns a snapshot, so later adds or removes on the package list do not change an array
        // already handed out.
        int size = _exceptionseekerIfPackageList.size();
        com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[] mArray = new com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) _exceptionseekerIfPackageList.get(index);
        }
        return mArray;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[] getExceptionseekerIfPackage() 

    /**
     * Method getExceptionseekerIfPackageCount
     */
    public int getExceptionseekerIfPackageCount()
    {
        // Size of the package list, one past its last valid index.
        return _exceptionseekerIfPackageList.size();
    } //-- int getExceptionseekerIfPackageCount() 

    /**
     * Method isValid
     * 
     * 
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        // validate reports problems by throwing; here only ValidationException becomes false, and
        // other exceptions still reach the caller.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method iterateExceptionseekerIfClass
     */
    public java.util.Iterator iterateExceptionseekerIfClass()
    {
        // The iterator works directly on the internal list: its remove() deletes entries without
        // notifying listeners, and a change made through this class during iteration makes its
        // next call throw ConcurrentModificationException.
        return _exceptionseekerIfClassList.iterator();
    } //-- java.util.Iterator iterateExceptionseekerIfClass() 

    /**
     * Method iterateExceptionseekerIfExtends
     */
    public java.util.Iterator iterateExceptionseekerIfExtends()
    {
        // Same direct iterator as iterateExceptionseekerIfClass, over the extends list.
        return _exceptionseekerIfExtendsList.iterator();
    } //-- java.util.Iterator iterateExceptionseekerIfExtends() 

    /**
     * Method iterateExceptionseekerIfImplements
     */
    public java.util.Iterator iterateExceptionseekerIfImplements()
    {
        // Direct iterator over the implements list; removals through it bypass the listener
        // notification.
        return _exceptionseekerIfImplementsList.iterator();
    } //-- java.util.Iterator iterateExceptionseekerIfImplements() 

    /**
     * Method iterateExceptionseekerIfPackage
     */
    public java.util.Iterator iterateExceptionseekerIfPackage()
    {
        // Direct iterator over the package list, under the same rules as the other iterate
        // methods.
        return _exceptionseekerIfPackageList.iterator();
    } //-- java.util.Iterator iterateExceptionseekerIfPackage() 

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
        // Castor's Marshaller writes this rule as XML to the Writer, and the ContentHandler
        // overload below produces the same content as SAX events.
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
        // Same output delivered to a SAX ContentHandler, which adds IOException to the declared
        // exceptions.
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Method notifyPropertyChangeListeners
     * 
     * 
     * 
     * @param fieldName
     * @param oldObject
     * @param newObject
     */
    protected void notifyPropertyChangeListeners(final java.lang.String fieldName, final java.lang.Object oldObject, final java.lang.Object newObject)
    {
        //-- only notify if change listeners exist
        if (this.propertyChangeSupport == null) {
            // Returning here when no listener was ever added spares mutations the event work; once
            // the support object exists it stays for the rest of this rule's life, even after
            // every listener is removed.
            return;
        }
        // Listeners run in the calling thread, so an exception thrown by one propagates out of the
        // mutating method that called this, after the list has already changed.
        this.propertyChangeSupport.firePropertyChange(fieldName, oldObject, newObject);
    } //-- void notifyPropertyChangeListeners(java.lang.String, java.lang.Object, java.lang.Object) 

    /**
     * Method removeAllExceptionseekerIfClass
     */
    public void removeAllExceptionseekerIfClass()
    {
        // Clearing a list that is already empty still notifies listeners.
        _exceptionseekerIfClassList.clear();
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
    } //-- void removeAllExceptionseekerIfClass() 

    /**
     * Method removeAllExceptionseekerIfExtends
     */
    public void removeAllExceptionseekerIfExtends()
    {
        // Empties only the extends list; the other three keep their entries.
        _exceptionseekerIfExtendsList.clear();
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
    } //-- void removeAllExceptionseekerIfExtends() 

    /**
     * Method removeAllExceptionseekerIfImplements
     */
    public void removeAllExceptionseekerIfImplements()
    {
        // Empties the implements list and reports it under that list's property name.
        _exceptionseekerIfImplementsList.clear();
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
    } //-- void removeAllExceptionseekerIfImplements() 

    /**
     * Method removeAllExceptionseekerIfPackage
     */
    public void removeAllExceptionseekerIfPackage()
    {
        // Empties the package list, after which getExceptionseekerIfPackage() returns an empty
        // array.
        _exceptionseekerIfPackageList.clear();
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
    } //-- void removeAllExceptionseekerIfPackage() 

    /**
     * Method removeExceptionseekerIfClass
     * 
     * 
     * 
     * @param vExceptionseekerIfClass
     */
    public boolean removeExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass vExceptionseekerIfClass)
    {
        // List.remove(Object) finds the first entry equal to the argument and removes only that
        // one, so an entry added twice needs two calls.
        boolean removed = _exceptionseekerIfClassList.remove(vExceptionseekerIfClass);
        // Listeners are notified even when removed is false and the list did not change.
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
        return removed;
    } //-- boolean removeExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) 

    /**
     * Method removeExceptionseekerIfClassAt
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass removeExceptionseekerIfClassAt(int index)
    {
        // ArrayList.remove(int) throws IndexOutOfBoundsException for an index outside 0 to size -
        // 1 before any notification, and entries after the removed one shift down by one.
        java.lang.Object obj = _exceptionseekerIfClassList.remove(index);
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) obj;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass removeExceptionseekerIfClassAt(int) 

    /**
     * Method removeExceptionseekerIfExtends
     * 
     * 
     * 
     * @param vExceptionseekerIfExtends
     */
    public boolean removeExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends vExceptionseekerIfExtends)
    {
        // Same first-match removal by equals as removeExceptionseekerIfClass, on the extends list.
        boolean removed = _exceptionseekerIfExtendsList.remove(vExceptionseekerIfExtends);
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
        return removed;
    } //-- boolean removeExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) 

    /**
     * Method removeExceptionseekerIfExtendsAt
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends removeExceptionseekerIfExtendsAt(int index)
    {
        // Unlike getExceptionseekerIfExtends, no explicit check comes first, so a bad index yields
        // ArrayList's own exception message.
        java.lang.Object obj = _exceptionseekerIfExtendsList.remove(index);
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) obj;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends removeExceptionseekerIfExtendsAt(int) 

    /**
     * Method removeExceptionseekerIfImplements
     * 
     * 
     * 
     * @param vExceptionseekerIfImplements
     */
    public boolean removeExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements vExceptionseekerIfImplements)
    {
        // Removes the first equal implements entry and notifies listeners whether or not one was
        // found.
        boolean removed = _exceptionseekerIfImplementsList.remove(vExceptionseekerIfImplements);
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
        return removed;
    } //-- boolean removeExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) 

    /**
     * Method removeExceptionseekerIfImplementsAt
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements removeExceptionseekerIfImplementsAt(int index)
    {
        // Returns the removed implements entry, and the index check is left to ArrayList.
        java.lang.Object obj = _exceptionseekerIfImplementsList.remove(index);
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) obj;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements removeExceptionseekerIfImplementsAt(int) 

    /**
     * Method removeExceptionseekerIfPackage
     * 
     * 
     * 
     * @param vExceptionseekerIfPackage
     */
    public boolean removeExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage vExceptionseekerIfPackage)
    {
        // The boolean result is the only way to tell whether the package entry was present, since
        // listeners are notified either way.
        boolean removed = _exceptionseekerIfPackageList.remove(vExceptionseekerIfPackage);
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
        return removed;
    } //-- boolean removeExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) 

    /**
     * Method removeExceptionseekerIfPackageAt
     * 
     * 
     * 
     * @param index
     */
    public com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage removeExceptionseekerIfPackageAt(int index)
    {
        // With entries A, B, C, removing at 1 returns B and leaves A, C, so C's index drops from 2
        // to 1.
        java.lang.Object obj = _exceptionseekerIfPackageList.remove(index);
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) obj;
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage removeExceptionseekerIfPackageAt(int) 

    /**
     * Method removePropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Without a support object no listener can have been registered, so false is returned.
        if (this.propertyChangeSupport == null) {
            return false;
        }
        // true only means the support object exists: PropertyChangeSupport ignores a listener that
        // was never added, and this still returns true.
        this.propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Method setExceptionseekerIfClass
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfClass
     */
    public void setExceptionseekerIfClass(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass vExceptionseekerIfClass)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfClassList.size()) {
            // set only replaces an existing slot, so index == size is rejected here even though
            // addExceptionseekerIfClass(int, ...) would accept it.
            throw new IndexOutOfBoundsException("setExceptionseekerIfClass: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfClassList.size() - 1) + "]");
        }
        
        // Replaces in place, so the list size and the positions of the other entries stay the
        // same.
        _exceptionseekerIfClassList.set(index, vExceptionseekerIfClass);
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
    } //-- void setExceptionseekerIfClass(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass) 

    /**
     * Method setExceptionseekerIfClass
     * 
     * 
     * 
     * @param vExceptionseekerIfClassArray
     */
    public void setExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[] vExceptionseekerIfClassArray)
    {
        //-- copy array
        _exceptionseekerIfClassList.clear();
        // The list is cleared before the array is read, so a null array throws
        // NullPointerException here with the list already empty and no listener notified.
        for (int i = 0; i < vExceptionseekerIfClassArray.length; i++) {
                // Entries are copied one by one, so later changes to the caller's array do not
                // reach this list, though the element objects are shared.
                _exceptionseekerIfClassList.add(vExceptionseekerIfClassArray[i]);
        }
        // A single notification covers the whole replacement rather than one per element.
        notifyPropertyChangeListeners("exceptionseekerIfClassList",null,_exceptionseekerIfClassList);
    } //-- void setExceptionseekerIfClass(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass[]) 

    /**
     * Method setExceptionseekerIfExtends
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfExtends
     */
    public void setExceptionseekerIfExtends(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends vExceptionseekerIfExtends)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfExtendsList.size()) {
            // Same range as getExceptionseekerIfExtends: 0 to size - 1.
            throw new IndexOutOfBoundsException("setExceptionseekerIfExtends: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfExtendsList.size() - 1) + "]");
        }
        
        // The entry previously at this index is dropped and not returned.
        _exceptionseekerIfExtendsList.set(index, vExceptionseekerIfExtends);
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
    } //-- void setExceptionseekerIfExtends(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends) 

    /**
     * Method setExceptionseekerIfExtends
     * 
     * 
     * 
     * @param vExceptionseekerIfExtendsArray
     */
    public void setExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[] vExceptionseekerIfExtendsArray)
    {
        //-- copy array
        _exceptionseekerIfExtendsList.clear();
        // Replacing with an empty array leaves the extends list empty, the same end state as
        // removeAllExceptionseekerIfExtends.
        for (int i = 0; i < vExceptionseekerIfExtendsArray.length; i++) {
                _exceptionseekerIfExtendsList.add(vExceptionseekerIfExtendsArray[i]);
        }
        notifyPropertyChangeListeners("exceptionseekerIfExtendsList",null,_exceptionseekerIfExtendsList);
    } //-- void setExceptionseekerIfExtends(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends[]) 

    /**
     * Method setExceptionseekerIfImplements
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfImplements
     */
    public void setExceptionseekerIfImplements(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements vExceptionseekerIfImplements)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfImplementsList.size()) {
            // Rejects out-of-range indices with a message naming this setter.
            throw new IndexOutOfBoundsException("setExceptionseekerIfImplements: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfImplementsList.size() - 1) + "]");
        }
        
        _exceptionseekerIfImplementsList.set(index, vExceptionseekerIfImplements);
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
    } //-- void setExceptionseekerIfImplements(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements) 

    /**
     * Method setExceptionseekerIfImplements
     * 
     * 
     * 
     * @param vExceptionseekerIfImplementsArray
     */
    public void setExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[] vExceptionseekerIfImplementsArray)
    {
        //-- copy array
        _exceptionseekerIfImplementsList.clear();
        // Copies in array order, so index i of the array becomes index i of the implements list.
        for (int i = 0; i < vExceptionseekerIfImplementsArray.length; i++) {
                _exceptionseekerIfImplementsList.add(vExceptionseekerIfImplementsArray[i]);
        }
        notifyPropertyChangeListeners("exceptionseekerIfImplementsList",null,_exceptionseekerIfImplementsList);
    } //-- void setExceptionseekerIfImplements(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements[]) 

    /**
     * Method setExceptionseekerIfPackage
     * 
     * 
     * 
     * @param index
     * @param vExceptionseekerIfPackage
     */
    public void setExceptionseekerIfPackage(int index, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage vExceptionseekerIfPackage)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _exceptionseekerIfPackageList.size()) {
            // For two package entries only 0 and 1 pass; appending a third needs
            // addExceptionseekerIfPackage.
            throw new IndexOutOfBoundsException("setExceptionseekerIfPackage: Index value '" + index + "' not in range [0.." + (_exceptionseekerIfPackageList.size() - 1) + "]");
        }
        
        _exceptionseekerIfPackageList.set(index, vExceptionseekerIfPackage);
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
    } //-- void setExceptionseekerIfPackage(int, com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage) 

    /**
     * Method setExceptionseekerIfPackage
     * 
     * 
     * 
     * @param vExceptionseekerIfPackageArray
     */
    public void setExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[] vExceptionseekerIfPackageArray)
    {
        //-- copy array
        _exceptionseekerIfPackageList.clear();
        // Passing the array returned by getExceptionseekerIfPackage() restores the same entries,
        // because that array is a separate copy and is not emptied by the clear above.
        for (int i = 0; i < vExceptionseekerIfPackageArray.length; i++) {
                _exceptionseekerIfPackageList.add(vExceptionseekerIfPackageArray[i]);
        }
        notifyPropertyChangeListeners("exceptionseekerIfPackageList",null,_exceptionseekerIfPackageList);
    } //-- void setExceptionseekerIfPackage(com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage[]) 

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
        // Passing ExceptionseekerRule.class makes Castor build a base rule rather than an
        // ExceptionseekerIncludeFilter, which has its own unmarshal for that.
        return (com.sydalia.javaperf.instrument.conf.ExceptionseekerRule) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.ExceptionseekerRule.class, reader);
    } //-- com.sydalia.javaperf.instrument.conf.ExceptionseekerRule unmarshal(java.io.Reader) 

    /**
     * Method validate
     * 
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator on each call keeps no state between validations, and validate(this)
        // throws ValidationException when this object breaks a constraint.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 

}
