package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Rules in which leakseeker itself has to be defined to analyze it.
 */
public class LeakseekerRule implements java.io.Serializable {
    
    
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/
    
    /**
     * Use LeakseekerIfPackage in seeker package to enable leakseeker
     */
    private List _leakseekerIfPackageList;
    
    /**
     * Use LeakseekerIfClass in package to enable leakseeker
     */
    private List _leakseekerIfClassList;
    
    /**
     * Use LeakseekerIfImplements in package to enable leakseeker
     */
    private List _leakseekerIfImplementsList;
    
    /**
     * Use LeakseekerIfExtends in package to enable leakseeker
     */
    private List _leakseekerIfExtendsList;
    
    /**
     * Created on the first added listener.
     */
    private PropertyChangeSupport propertyChangeSupport;
    
    //----------------/
    //- Constructors -/
    //----------------/
    
    public LeakseekerRule() {
        
        // All four lists start empty, never null, so the count, array and iterator accessors work
        // before anything is added or unmarshalled.
        _leakseekerIfPackageList = new ArrayList();
        _leakseekerIfClassList = new ArrayList();
        _leakseekerIfImplementsList = new ArrayList();
        _leakseekerIfExtendsList = new ArrayList();
    }
    
    
    //-----------/
    //- Methods -/
    //-----------/
    
    public void addLeakseekerIfClass(LeakseekerIfClass vLeakseekerIfClass) 
    throws IndexOutOfBoundsException {
        // The List.add used here appends, so this overload does not itself check an index;
        // listeners then receive the live list as the new value.
        _leakseekerIfClassList.add(vLeakseekerIfClass);
        // The old value is always null and the new value is the live list object, so
        // PropertyChangeSupport never drops the event as "unchanged", but listeners cannot tell
        // what changed and see any later edits through that same reference.
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
    } //-- void addLeakseekerIfClass(LeakseekerIfClass) 
    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfClass
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addLeakseekerIfClass(int index, LeakseekerIfClass vLeakseekerIfClass) 
    throws IndexOutOfBoundsException {
        // Index may equal the current size, which appends; anything below zero or above size makes
        // the ArrayList throw IndexOutOfBoundsException before listeners are notified.
        _leakseekerIfClassList.add(index, vLeakseekerIfClass);
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
    } //-- void addLeakseekerIfClass(int, LeakseekerIfClass) 
    /**
     * Appends to the extends list and notifies with a null old value and the live list as the new
     * value.
     */
    public void addLeakseekerIfExtends(LeakseekerIfExtends vLeakseekerIfExtends) 
    throws IndexOutOfBoundsException {
        _leakseekerIfExtendsList.add(vLeakseekerIfExtends);
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
    } //-- void addLeakseekerIfExtends(LeakseekerIfExtends) 
    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfExtends
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addLeakseekerIfExtends(int index, LeakseekerIfExtends vLeakseekerIfExtends) 
    throws IndexOutOfBoundsException {
        // Accepts indexes 0..size inclusive, one wider than the get and set accessors allow; for a
        // list of 2, index 2 is a valid insert position but not a valid get index.
        _leakseekerIfExtendsList.add(index, vLeakseekerIfExtends);
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
    } //-- void addLeakseekerIfExtends(int, LeakseekerIfExtends) 
    /**
     * Appends to the implements list; duplicates and null entries are kept as given, since no
     * check is made here.
     */
    public void addLeakseekerIfImplements(LeakseekerIfImplements vLeakseekerIfImplements) 
    throws IndexOutOfBoundsException {
        _leakseekerIfImplementsList.add(vLeakseekerIfImplements);
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
    } //-- void addLeakseekerIfImplements(LeakseekerIfImplements) 
    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfImplements
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addLeakseekerIfImplements(int index, LeakseekerIfImplements vLeakseekerIfImplements) 
    throws IndexOutOfBoundsException {
        // Inserting at an index shifts the entry there and all later ones up by one; for example,
        // inserting at 0 into a list of 3 moves the old entries to 1..3.
        _leakseekerIfImplementsList.add(index, vLeakseekerIfImplements);
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
    } //-- void addLeakseekerIfImplements(int, LeakseekerIfImplements) 
    /**
     * Appends to the package list; as with the other adders, the event carries null as the old
     * value.
     */
    public void addLeakseekerIfPackage(LeakseekerIfPackage vLeakseekerIfPackage) 
    throws IndexOutOfBoundsException {
        _leakseekerIfPackageList.add(vLeakseekerIfPackage);
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
    } //-- void addLeakseekerIfPackage(LeakseekerIfPackage) 
    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfPackage
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addLeakseekerIfPackage(int index, LeakseekerIfPackage vLeakseekerIfPackage) 
    throws IndexOutOfBoundsException {
        // An out-of-range index throws from the list before the notification, so no event fires
        // for a failed insert.
        _leakseekerIfPackageList.add(index, vLeakseekerIfPackage);
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
    } //-- void addLeakseekerIfPackage(int, LeakseekerIfPackage) 
    /**
     * The support object is created lazily, so an instance that never gets a listener carries
     * none, and every notify call before then does nothing.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(PropertyChangeListener)

    /**
     * Method enumerateLeakseekerIfClass
     */
    public java.util.Enumeration enumerateLeakseekerIfClass(
    ) {
        // The enumeration wraps an iterator over the live list, so changing the list while
        // enumerating makes the next access throw ConcurrentModificationException.
        return Collections.enumeration(_leakseekerIfClassList);
    } //-- java.util.Enumeration enumerateLeakseekerIfClass() 

    /**
     * Method enumerateLeakseekerIfExtends
     */
    public java.util.Enumeration enumerateLeakseekerIfExtends(
    ) {
        return Collections.enumeration(_leakseekerIfExtendsList);
    } //-- java.util.Enumeration enumerateLeakseekerIfExtends() 

    /**
     * Method enumerateLeakseekerIfImplements
     */
    public java.util.Enumeration enumerateLeakseekerIfImplements(
    ) {
        return Collections.enumeration(_leakseekerIfImplementsList);
    } //-- java.util.Enumeration enumerateLeakseekerIfImplements() 

    /**
     * Method enumerateLeakseekerIfPackage
     */
    public java.util.Enumeration enumerateLeakseekerIfPackage(
    ) {
        return Collections.enumeration(_leakseekerIfPackageList);
    } //-- java.util.Enumeration enumerateLeakseekerIfPackage() 

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public LeakseekerIfClass getLeakseekerIfClass(int index)
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfClassList.size()) {
            // For an empty list the message shows the range as [0..-1].
            throw new IndexOutOfBoundsException("getLeakseekerIfClass: Index value '" + index + "' not in range [0.." + (_leakseekerIfClassList.size() - 1) + "]");
        }
        
        // The cast assumes only LeakseekerIfClass entries were stored; the raw List does not
        // enforce that.
        return (LeakseekerIfClass) _leakseekerIfClassList.get(index);
    } //-- LeakseekerIfClass getLeakseekerIfClass(int) 

    /**
     * Method getLeakseekerIfClass
     */
    public LeakseekerIfClass[] getLeakseekerIfClass(
    ) {
        // A zero-length typed array makes toArray allocate a correctly typed array of the list's
        // size, and it is a new array, so changing it does not change the list.
        LeakseekerIfClass[] array = new LeakseekerIfClass[0];
        return (LeakseekerIfClass[]) this._leakseekerIfClassList.toArray(array);
    } //-- LeakseekerIfClass[] getLeakseekerIfClass() 

    /**
     * Method getLeakseekerIfClassCount
     */
    public int getLeakseekerIfClassCount(
    ) {
        // This equals the number of entries, including any nulls added.
        return this._leakseekerIfClassList.size();
    } //-- int getLeakseekerIfClassCount() 

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public LeakseekerIfExtends getLeakseekerIfExtends(int index)
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfExtendsList.size()) {
            // The bounds check here is strictly below size, unlike the indexed add, which also
            // allows size.
            throw new IndexOutOfBoundsException("getLeakseekerIfExtends: Index value '" + index + "' not in range [0.." + (_leakseekerIfExtendsList.size() - 1) + "]");
        }
        
        // The cast can fail with ClassCastException if a foreign object was put into the raw list.
        return (LeakseekerIfExtends) _leakseekerIfExtendsList.get(index);
    } //-- LeakseekerIfExtends getLeakseekerIfExtends(int) 

    /**
     * Method getLeakseekerIfExtends
     */
    public LeakseekerIfExtends[] getLeakseekerIfExtends(
    ) {
        // Returns a snapshot; an empty list gives an empty array, never null.
        LeakseekerIfExtends[] array = new LeakseekerIfExtends[0];
        return (LeakseekerIfExtends[]) this._leakseekerIfExtendsList.toArray(array);
    } //-- LeakseekerIfExtends[] getLeakseekerIfExtends() 

    /**
     * Method getLeakseekerIfExtendsCount
     */
    public int getLeakseekerIfExtendsCount(
    ) {
        return this._leakseekerIfExtendsList.size();
    } //-- int getLeakseekerIfExtendsCount() 

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public LeakseekerIfImplements getLeakseekerIfImplements(int index)
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfImplementsList.size()) {
            // Negative indexes are rejected here with a descriptive message instead of the list's
            // own exception.
            throw new IndexOutOfBoundsException("getLeakseekerIfImplements: Index value '" + index + "' not in range [0.." + (_leakseekerIfImplementsList.size() - 1) + "]");
        }
        
        return (LeakseekerIfImplements) _leakseekerIfImplementsList.get(index);
    } //-- LeakseekerIfImplements getLeakseekerIfImplements(int) 

    /**
     * Method getLeakseekerIfImplements
     */
    public LeakseekerIfImplements[] getLeakseekerIfImplements(
    ) {
        // The zero-length array only carries the element type for toArray.
        LeakseekerIfImplements[] array = new LeakseekerIfImplements[0];
        return (LeakseekerIfImplements[]) this._leakseekerIfImplementsList.toArray(array);
    } //-- LeakseekerIfImplements[] getLeakseekerIfImplements() 

    /**
     * Method getLeakseekerIfImplementsCount
     */
    public int getLeakseekerIfImplementsCount(
    ) {
        return this._leakseekerIfImplementsList.size();
    } //-- int getLeakseekerIfImplementsCount() 

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public LeakseekerIfPackage getLeakseekerIfPackage(int index)
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfPackageList.size()) {
            // The message reports the valid range as size minus one, e.g. [0..4] for five entries.
            throw new IndexOutOfBoundsException("getLeakseekerIfPackage: Index value '" + index + "' not in range [0.." + (_leakseekerIfPackageList.size() - 1) + "]");
        }
        
        return (LeakseekerIfPackage) _leakseekerIfPackageList.get(index);
    } //-- LeakseekerIfPackage getLeakseekerIfPackage(int) 

    /**
     * Method getLeakseekerIfPackage
     */
    public LeakseekerIfPackage[] getLeakseekerIfPackage(
    ) {
        // Returns a new array each call, detached from later list changes.
        LeakseekerIfPackage[] array = new LeakseekerIfPackage[0];
        return (LeakseekerIfPackage[]) this._leakseekerIfPackageList.toArray(array);
    } //-- LeakseekerIfPackage[] getLeakseekerIfPackage() 

    /**
     * Method getLeakseekerIfPackageCount
     */
    public int getLeakseekerIfPackageCount(
    ) {
        return this._leakseekerIfPackageList.size();
    } //-- int getLeakseekerIfPackageCount() 

    /**
     * Returns true if this object is valid according to the schema
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        // Validation failure is turned into false; any other runtime exception from the validator
        // still propagates.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method iterateLeakseekerIfClass
     */
    public java.util.Iterator iterateLeakseekerIfClass(
    ) {
        // This returns the list's own iterator, so Iterator.remove edits the rule directly and
        // fires no property change event.
        return _leakseekerIfClassList.iterator();
    } //-- java.util.Iterator iterateLeakseekerIfClass() 

    /**
     * Method iterateLeakseekerIfExtends
     */
    public java.util.Iterator iterateLeakseekerIfExtends(
    ) {
        return _leakseekerIfExtendsList.iterator();
    } //-- java.util.Iterator iterateLeakseekerIfExtends() 

    /**
     * Method iterateLeakseekerIfImplements
     */
    public java.util.Iterator iterateLeakseekerIfImplements(
    ) {
        return _leakseekerIfImplementsList.iterator();
    } //-- java.util.Iterator iterateLeakseekerIfImplements() 

    /**
     * Method iterateLeakseekerIfPackage
     */
    public java.util.Iterator iterateLeakseekerIfPackage(
    ) {
        // Changes made through this iterator bypass listener notification.
        return _leakseekerIfPackageList.iterator();
    } //-- java.util.Iterator iterateLeakseekerIfPackage() 

    public void marshal(
            java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor marshals this object and may throw ValidationException if the content does not
        // satisfy the schema.
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    public void marshal(
            org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Supports PropertyChangeListeners.
     * 
     * @param name
     */
    protected void notifyPropertyChangeListeners(String name, Object oldValue, Object newValue) {
        // With no listener ever added there is nothing to notify; this check is what keeps
        // mutators working before addPropertyChangeListener.
        if (propertyChangeSupport == null)
            return;
        // Old and new values here can be null or the same list, so delivery relies on
        // PropertyChangeSupport firing when either value is null.
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    } //-- void notifyPropertyChangeListeners(String, Object, Object) 

    /**
     * Method removeAllLeakseekerIfClass
     */
    public void removeAllLeakseekerIfClass(
    ) {
        // Clearing an already empty list still fires an event.
        _leakseekerIfClassList.clear();
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
    } //-- void removeAllLeakseekerIfClass() 

    /**
     * Method removeAllLeakseekerIfExtends
     */
    public void removeAllLeakseekerIfExtends(
    ) {
        _leakseekerIfExtendsList.clear();
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
    } //-- void removeAllLeakseekerIfExtends() 

    /**
     * Method removeAllLeakseekerIfImplements
     */
    public void removeAllLeakseekerIfImplements(
    ) {
        _leakseekerIfImplementsList.clear();
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
    } //-- void removeAllLeakseekerIfImplements() 

    /**
     * Method removeAllLeakseekerIfPackage
     */
    public void removeAllLeakseekerIfPackage(
    ) {
        _leakseekerIfPackageList.clear();
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
    } //-- void removeAllLeakseekerIfPackage() 

    /**
     * Method removeLeakseekerIfClass
     * 
     * @param vLeakseekerIfClass
     */
    public boolean removeLeakseekerIfClass(LeakseekerIfClass vLeakseekerIfClass) {
        // Removal uses equals and drops only the first match; the event fires even when nothing
        // was removed.
        boolean removed = _leakseekerIfClassList.remove(vLeakseekerIfClass);
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
        return removed;
    } //-- boolean removeLeakseekerIfClass(LeakseekerIfClass) 

    /**
     * Method removeLeakseekerIfClassAt
     * 
     * @param index
     */
    public LeakseekerIfClass removeLeakseekerIfClassAt(int index) {
        // Unlike the indexed getters, this index is not pre-checked, so a bad index throws the
        // list's own IndexOutOfBoundsException and no event fires.
        Object obj = _leakseekerIfClassList.remove(index);
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
        return (LeakseekerIfClass) obj;
    } //-- LeakseekerIfClass removeLeakseekerIfClassAt(int) 

    /**
     * Method removeLeakseekerIfExtends
     * 
     * @param vLeakseekerIfExtends
     */
    public boolean removeLeakseekerIfExtends(LeakseekerIfExtends vLeakseekerIfExtends) {
        // Returns false when no equal entry exists, but listeners are still notified.
        boolean removed = _leakseekerIfExtendsList.remove(vLeakseekerIfExtends);
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
        return removed;
    } //-- boolean removeLeakseekerIfExtends(LeakseekerIfExtends) 

    /**
     * Method removeLeakseekerIfExtendsAt
     * 
     * @param index
     */
    public LeakseekerIfExtends removeLeakseekerIfExtendsAt(int index) {
        // Later entries shift down by one after removal.
        Object obj = _leakseekerIfExtendsList.remove(index);
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
        return (LeakseekerIfExtends) obj;
    } //-- LeakseekerIfExtends removeLeakseekerIfExtendsAt(int) 

    /**
     * Method removeLeakseekerIfImplements
     * 
     * @param vLeakseekerIfImplements
     */
    public boolean removeLeakseekerIfImplements(LeakseekerIfImplements vLeakseekerIfImplements) {
        // Only the first equal entry is removed; duplicates remain.
        boolean removed = _leakseekerIfImplementsList.remove(vLeakseekerIfImplements);
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
        return removed;
    } //-- boolean removeLeakseekerIfImplements(LeakseekerIfImplements) 

    /**
     * Method removeLeakseekerIfImplementsAt
     * 
     * @param index
     */
    public LeakseekerIfImplements removeLeakseekerIfImplementsAt(int index) {
        // A failed removal throws before the notification line is reached.
        Object obj = _leakseekerIfImplementsList.remove(index);
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
        return (LeakseekerIfImplements) obj;
    } //-- LeakseekerIfImplements removeLeakseekerIfImplementsAt(int) 

    /**
     * Method removeLeakseekerIfPackage
     * 
     * @param vLeakseekerIfPackage
     */
    public boolean removeLeakseekerIfPackage(LeakseekerIfPackage vLeakseekerIfPackage) {
        // Notifies regardless of the outcome of the removal.
        boolean removed = _leakseekerIfPackageList.remove(vLeakseekerIfPackage);
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
        return removed;
    } //-- boolean removeLeakseekerIfPackage(LeakseekerIfPackage) 

    /**
     * Method removeLeakseekerIfPackageAt
     * 
     * @param index
     */
    public LeakseekerIfPackage removeLeakseekerIfPackageAt(int index) {
        // Returns the removed entry, cast to its element type.
        Object obj = _leakseekerIfPackageList.remove(index);
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
        return (LeakseekerIfPackage) obj;
    } //-- LeakseekerIfPackage removeLeakseekerIfPackageAt(int) 

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        // False means no listener was ever registered; true does not confirm that this particular
        // listener was present.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(PropertyChangeListener) 

    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfClass
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setLeakseekerIfClass(int index, LeakseekerIfClass vLeakseekerIfClass) 
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfClassList.size()) {
            // Only existing slots can be replaced; use the indexed add to grow the list.
            throw new IndexOutOfBoundsException("setLeakseekerIfClass: Index value '" + index + "' not in range [0.." + (_leakseekerIfClassList.size() - 1) + "]");
        }
        
        _leakseekerIfClassList.set(index, vLeakseekerIfClass);
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
    } //-- void setLeakseekerIfClass(int, LeakseekerIfClass) 

    /**
     * The list is cleared before copying, so a null array throws NullPointerException after the
     * old entries are already gone.
     */
    public void setLeakseekerIfClass(LeakseekerIfClass[] vLeakseekerIfClassArray) {
        //-- copy array
        _leakseekerIfClassList.clear();
        
        // Entries are copied one by one; the list keeps references to the array's elements, not
        // copies, and a single event fires after the whole copy.
        for (int i = 0; i < vLeakseekerIfClassArray.length; i++) {
                this._leakseekerIfClassList.add(vLeakseekerIfClassArray[i]);
        }
        notifyPropertyChangeListeners("leakseekerIfClassList",null,_leakseekerIfClassList);
    } //-- void setLeakseekerIfClass(LeakseekerIfClass[]) 

    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfExtends
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setLeakseekerIfExtends(int index, LeakseekerIfExtends vLeakseekerIfExtends) 
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfExtendsList.size()) {
            throw new IndexOutOfBoundsException("setLeakseekerIfExtends: Index value '" + index + "' not in range [0.." + (_leakseekerIfExtendsList.size() - 1) + "]");
        }
        
        _leakseekerIfExtendsList.set(index, vLeakseekerIfExtends);
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
    } //-- void setLeakseekerIfExtends(int, LeakseekerIfExtends) 

    /**
     * Replaces the whole extends list; an empty array leaves it empty.
     */
    public void setLeakseekerIfExtends(LeakseekerIfExtends[] vLeakseekerIfExtendsArray) {
        //-- copy array
        _leakseekerIfExtendsList.clear();
        
        for (int i = 0; i < vLeakseekerIfExtendsArray.length; i++) {
                this._leakseekerIfExtendsList.add(vLeakseekerIfExtendsArray[i]);
        }
        notifyPropertyChangeListeners("leakseekerIfExtendsList",null,_leakseekerIfExtendsList);
    } //-- void setLeakseekerIfExtends(LeakseekerIfExtends[]) 

    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfImplements
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setLeakseekerIfImplements(int index, LeakseekerIfImplements vLeakseekerIfImplements) 
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfImplementsList.size()) {
            throw new IndexOutOfBoundsException("setLeakseekerIfImplements: Index value '" + index + "' not in range [0.." + (_leakseekerIfImplementsList.size() - 1) + "]");
        }
        
        _leakseekerIfImplementsList.set(index, vLeakseekerIfImplements);
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
    } //-- void setLeakseekerIfImplements(int, LeakseekerIfImplements) 

    /**
     * Same clear-then-copy order as the other array setters; a null argument leaves the list
     * emptied.
     */
    public void setLeakseekerIfImplements(LeakseekerIfImplements[] vLeakseekerIfImplementsArray) {
        //-- copy array
        _leakseekerIfImplementsList.clear();
        
        for (int i = 0; i < vLeakseekerIfImplementsArray.length; i++) {
                this._leakseekerIfImplementsList.add(vLeakseekerIfImplementsArray[i]);
        }
        notifyPropertyChangeListeners("leakseekerIfImplementsList",null,_leakseekerIfImplementsList);
    } //-- void setLeakseekerIfImplements(LeakseekerIfImplements[]) 

    /**
     * 
     * 
     * @param index
     * @param vLeakseekerIfPackage
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setLeakseekerIfPackage(int index, LeakseekerIfPackage vLeakseekerIfPackage) 
    throws IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= _leakseekerIfPackageList.size()) {
            throw new IndexOutOfBoundsException("setLeakseekerIfPackage: Index value '" + index + "' not in range [0.." + (_leakseekerIfPackageList.size() - 1) + "]");
        }
        
        _leakseekerIfPackageList.set(index, vLeakseekerIfPackage);
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
    } //-- void setLeakseekerIfPackage(int, LeakseekerIfPackage) 

    /**
     * Passing a null array empties the package list before failing.
     */
    public void setLeakseekerIfPackage(LeakseekerIfPackage[] vLeakseekerIfPackageArray) {
        //-- copy array
        _leakseekerIfPackageList.clear();
        
        for (int i = 0; i < vLeakseekerIfPackageArray.length; i++) {
                this._leakseekerIfPackageList.add(vLeakseekerIfPackageArray[i]);
        }
        notifyPropertyChangeListeners("leakseekerIfPackageList",null,_leakseekerIfPackageList);
    } //-- void setLeakseekerIfPackage(LeakseekerIfPackage[]) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.instrument.conf.LeakseekerRule unmarshal(
            java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor builds the instance from the reader, so the constructor defaults apply to
        // anything the XML omits.
        return (com.sydalia.javaperf.instrument.conf.LeakseekerRule) Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.LeakseekerRule.class, reader);
    } //-- com.sydalia.javaperf.instrument.conf.LeakseekerRule unmarshal(java.io.Reader) 

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate(
    )
    throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // A new validator is created per call; it checks this object against its Castor
        // descriptors.
        validator.validate(this);
    } //-- void validate() 

    
}
