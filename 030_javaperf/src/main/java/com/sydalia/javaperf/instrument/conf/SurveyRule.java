package com.sydalia.javaperf.instrument.conf;

import java.util.ArrayList;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class SurveyRule.
 */
public class SurveyRule implements java.io.Serializable {
	
	
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _ifPackageList
     */
    private List _ifPackageList;

    /**
     * Field _ifClassList
     */
    private List _ifClassList;

    /**
     * Field _ifImplementsList
     */
    private List _ifImplementsList;

    /**
     * Field _ifExtendsList
     */
    private List _ifExtendsList;

    
    /**
     * Created on the first addPropertyChangeListener call; until then every notify call is a
     * no-op, so mutations before any listener is added fire no events.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;
    

    //----------------/
    //- Constructors -/
    //----------------/

    public SurveyRule() {
        super();
        // All four lists are created here and never reassigned, so getters, counts and iterators
        // can use them without null checks; an empty rule has four empty lists.
        this._ifPackageList = new ArrayList();
        this._ifClassList = new ArrayList();
        this._ifImplementsList = new ArrayList();
        this._ifExtendsList = new ArrayList();
    } //-- com.sydalia.javaperf.instrument.conf.SurveyRule()


    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method addIfClass
     * 
     * 
     * 
     * @param vIfClass
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfClass(IfClass vIfClass)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifClassList.add(vIfClass);
        // The old value is always null and the new value is the live list itself, so listeners get
        // the mutated list rather than a snapshot and cannot diff before and after.
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
    } //-- void addIfClass(IfClass) 

    /**
     * Method addIfClass
     * 
     * 
     * 
     * @param index
     * @param vIfClass
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfClass(int index, IfClass vIfClass)
    throws java.lang.IndexOutOfBoundsException
    {
        // Index may equal the current size to append; anything outside 0..size makes the list
        // throw IndexOutOfBoundsException before any event fires.
        this._ifClassList.add(index, vIfClass);
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
    } //-- void addIfClass(int, IfClass) 

    /**
     * Method addIfExtends
     * 
     * 
     * 
     * @param vIfExtends
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfExtends(IfExtends vIfExtends)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifExtendsList.add(vIfExtends);
        // Fires even if the element was already present; duplicates are kept and each add notifies
        // again.
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
    } //-- void addIfExtends(IfExtends) 

    /**
     * Method addIfExtends
     * 
     * 
     * 
     * @param index
     * @param vIfExtends
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfExtends(int index, IfExtends vIfExtends)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifExtendsList.add(index, vIfExtends);
		// Same rules as the indexed addIfClass: 0..size is accepted, and an out-of-range index
		// throws before notification.
		notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
    } //-- void addIfExtends(int, IfExtends) 

    /**
     * Method addIfImplements
     * 
     * 
     * 
     * @param vIfImplements
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfImplements(IfImplements vIfImplements)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifImplementsList.add(vIfImplements);
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
    } //-- void addIfImplements(IfImplements) 

    /**
     * Method addIfImplements
     * 
     * 
     * 
     * @param index
     * @param vIfImplements
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfImplements(int index, IfImplements vIfImplements)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifImplementsList.add(index, vIfImplements);
        // Same rules as the indexed addIfClass: 0..size is accepted, and an out-of-range index
        // throws before notification.
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
    } //-- void addIfImplements(int, IfImplements) 

    /**
     * Method addIfPackage
     * 
     * 
     * 
     * @param vIfPackage
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfPackage(IfPackage vIfPackage)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifPackageList.add(vIfPackage);
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
    } //-- void addIfPackage(IfPackage) 

    /**
     * Method addIfPackage
     * 
     * 
     * 
     * @param index
     * @param vIfPackage
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addIfPackage(int index, IfPackage vIfPackage)
    throws java.lang.IndexOutOfBoundsException
    {
        this._ifPackageList.add(index, vIfPackage);
        // Same rules as the indexed addIfClass: 0..size is accepted, and an out-of-range index
        // throws before notification.
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
    } //-- void addIfPackage(int, IfPackage) 

    /**
     * Method addPropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Lazy creation keeps instances built by unmarshalling free of listener state until
        // someone subscribes.
        if (propertyChangeSupport==null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Method enumerateIfClass
     * 
     * 
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateIfClass()
    {
        // The enumeration reads the live list, so changing the list while enumerating has the
        // behaviour of the underlying list's iterator.
        return java.util.Collections.enumeration(_ifClassList);
    } //-- java.util.Enumeration enumerateIfClass() 

    /**
     * Method enumerateIfExtends
     * 
     * 
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateIfExtends()
    {
        return java.util.Collections.enumeration(_ifExtendsList);
    } //-- java.util.Enumeration enumerateIfExtends() 

    /**
     * Method enumerateIfImplements
     * 
     * 
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateIfImplements()
    {
        return java.util.Collections.enumeration(_ifImplementsList);
    } //-- java.util.Enumeration enumerateIfImplements() 

    /**
     * Method enumerateIfPackage
     * 
     * 
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateIfPackage()
    {
        return java.util.Collections.enumeration(_ifPackageList);
    } //-- java.util.Enumeration enumerateIfPackage() 

    /**
     * Method getIfClass
     * 
     * 
     * 
     * @param index
     * @return IfClass
     * @throws java.lang.IndexOutOfBoundsException
     */
    public IfClass getIfClass(int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifClassList.size()) {
            // The range text shows -1 as the upper bound when the list is empty, e.g. "not in
            // range [0..-1]".
            throw new IndexOutOfBoundsException("getIfClass: Index value '" + index + "' not in range [0.." + (this._ifClassList.size() - 1) + "]");
        }
        
        return (IfClass) _ifClassList.get(index);
    } //-- IfClass getIfClass(int) 

    /**
     * Method getIfClass
     * 
     * 
     * 
     * @return IfClass[]
     */
    public IfClass[] getIfClass()
    {
        IfClass[] array = new IfClass[0];
        // A zero-length typed array makes toArray allocate a new array of the right type and size,
        // so the result is a copy; editing it does not change the rule.
        return (IfClass[]) this._ifClassList.toArray(array);
    } //-- IfClass[] getIfClass() 

    /**
     * Method getIfClassCount
     * 
     * 
     * 
     * @return int
     */
    public int getIfClassCount()
    {
        return this._ifClassList.size();
    } //-- int getIfClassCount() 

    /**
     * Method getIfExtends
     * 
     * 
     * 
     * @param index
     * @return IfExtends
     * @throws java.lang.IndexOutOfBoundsException
     */
    public IfExtends getIfExtends(int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifExtendsList.size()) {
            throw new IndexOutOfBoundsException("getIfExtends: Index value '" + index + "' not in range [0.." + (this._ifExtendsList.size() - 1) + "]");
        }
        
        return (IfExtends) _ifExtendsList.get(index);
    } //-- IfExtends getIfExtends(int) 

    /**
     * Method getIfExtends
     * 
     * 
     * 
     * @return IfExtends[]
     */
    public IfExtends[] getIfExtends()
    {
        IfExtends[] array = new IfExtends[0];
        return (IfExtends[]) this._ifExtendsList.toArray(array);
    } //-- IfExtends[] getIfExtends() 

    /**
     * Method getIfExtendsCount
     * 
     * 
     * 
     * @return int
     */
    public int getIfExtendsCount()
    {
        return this._ifExtendsList.size();
    } //-- int getIfExtendsCount() 

    /**
     * Method getIfImplements
     * 
     * 
     * 
     * @param index
     * @return IfImplements
     * @throws java.lang.IndexOutOfBoundsException
     */
    public IfImplements getIfImplements(int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifImplementsList.size()) {
            throw new IndexOutOfBoundsException("getIfImplements: Index value '" + index + "' not in range [0.." + (this._ifImplementsList.size() - 1) + "]");
        }
        
        return (IfImplements) _ifImplementsList.get(index);
    } //-- IfImplements getIfImplements(int) 

    /**
     * Method getIfImplements
     * 
     * 
     * 
     * @return IfImplements[]
     */
    public IfImplements[] getIfImplements()
    {
        IfImplements[] array = new IfImplements[0];
        return (IfImplements[]) this._ifImplementsList.toArray(array);
    } //-- IfImplements[] getIfImplements() 

    /**
     * Method getIfImplementsCount
     * 
     * 
     * 
     * @return int
     */
    public int getIfImplementsCount()
    {
        return this._ifImplementsList.size();
    } //-- int getIfImplementsCount() 

    /**
     * Method getIfPackage
     * 
     * 
     * 
     * @param index
     * @return IfPackage
     * @throws java.lang.IndexOutOfBoundsException
     */
    public IfPackage getIfPackage(int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifPackageList.size()) {
            throw new IndexOutOfBoundsException("getIfPackage: Index value '" + index + "' not in range [0.." + (this._ifPackageList.size() - 1) + "]");
        }
        
        return (IfPackage) _ifPackageList.get(index);
    } //-- IfPackage getIfPackage(int) 

    /**
     * Method getIfPackage
     * 
     * 
     * 
     * @return IfPackage[]
     */
    public IfPackage[] getIfPackage()
    {
        IfPackage[] array = new IfPackage[0];
        return (IfPackage[]) this._ifPackageList.toArray(array);
    } //-- IfPackage[] getIfPackage() 

    /**
     * Method getIfPackageCount
     * 
     * 
     * 
     * @return int
     */
    public int getIfPackageCount()
    {
        return this._ifPackageList.size();
    } //-- int getIfPackageCount() 

    /**
     * Method isValid
     * 
     * 
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        // Validation failure becomes false here, and the ValidationException detail is dropped;
        // call validate() directly to see the reason.
        try {
            validate();
        }
        catch (ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method iterateIfClass
     * 
     * 
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateIfClass()
    {
        // The iterator is over the live list, so its remove() changes the rule without firing a
        // property change event.
        return this._ifClassList.iterator();
    } //-- java.util.Iterator iterateIfClass() 

    /**
     * Method iterateIfExtends
     * 
     * 
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateIfExtends()
    {
        return this._ifExtendsList.iterator();
    } //-- java.util.Iterator iterateIfExtends() 

    /**
     * Method iterateIfImplements
     * 
     * 
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateIfImplements()
    {
        return this._ifImplementsList.iterator();
    } //-- java.util.Iterator iterateIfImplements() 

    /**
     * Method iterateIfPackage
     * 
     * 
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateIfPackage()
    {
        return this._ifPackageList.iterator();
    } //-- java.util.Iterator iterateIfPackage() 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor marshals the object tree; ValidationException propagates if the content fails its
        // descriptors.
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param handler
     * @throws java.io.IOException
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Method notifyPropertyChangeListeners
     * 
     * 
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue, java.lang.Object newValue)
    {
        // With no support object yet created, changes are silently not reported.
        if (propertyChangeSupport!=null) {
            propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
        }
    } //-- void notifyPropertyChangeListeners(java.lang.String, java.lang.Object, java.lang.Object) 

    /**
     * Method removeAllIfClass
     *  
     */
    public void removeAllIfClass()
    {
        this._ifClassList.clear();
        // Fires even when the list was already empty.
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
    } //-- void removeAllIfClass() 

    /**
     * Method removeAllIfExtends
     *  
     */
    public void removeAllIfExtends()
    {
        this._ifExtendsList.clear();
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
    } //-- void removeAllIfExtends() 

    /**
     * Method removeAllIfImplements
     *  
     */
    public void removeAllIfImplements()
    {
        this._ifImplementsList.clear();
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
    } //-- void removeAllIfImplements() 

    /**
     * Method removeAllIfPackage
     *  
     */
    public void removeAllIfPackage()
    {
        this._ifPackageList.clear();
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
    } //-- void removeAllIfPackage() 

    /**
     * Method removeIfClass
     * 
     * 
     * 
     * @param vIfClass
     * @return boolean
     */
    public boolean removeIfClass(IfClass vIfClass)
    {
        boolean removed = _ifClassList.remove(vIfClass);
        // Notifies even when nothing matched and removed is false; matching uses the element's
        // equals.
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
        return removed;
    } //-- boolean removeIfClass(IfClass) 

    /**
     * Method removeIfClassAt
     * 
     * 
     * 
     * @param index
     * @return IfClass
     */
    public IfClass removeIfClassAt(int index)
    {
        // No explicit bounds check here, unlike get/set; a bad index throws from the list itself
        // before notification.
        Object obj = this._ifClassList.remove(index);
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
        return (IfClass) obj;
    } //-- IfClass removeIfClassAt(int) 

    /**
     * Method removeIfExtends
     * 
     * 
     * 
     * @param vIfExtends
     * @return boolean
     */
    public boolean removeIfExtends(IfExtends vIfExtends)
    {
        boolean removed = _ifExtendsList.remove(vIfExtends);
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
        return removed;
    } //-- boolean removeIfExtends(IfExtends) 

    /**
     * Method removeIfExtendsAt
     * 
     * 
     * 
     * @param index
     * @return IfExtends
     */
    public IfExtends removeIfExtendsAt(int index)
    {
        Object obj = this._ifExtendsList.remove(index);
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
        return (IfExtends) obj;
    } //-- IfExtends removeIfExtendsAt(int) 

    /**
     * Method removeIfImplements
     * 
     * 
     * 
     * @param vIfImplements
     * @return boolean
     */
    public boolean removeIfImplements(IfImplements vIfImplements)
    {
        boolean removed = _ifImplementsList.remove(vIfImplements);
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
        return removed;
    } //-- boolean removeIfImplements(IfImplements) 

    /**
     * Method removeIfImplementsAt
     * 
     * 
     * 
     * @param index
     * @return IfImplements
     */
    public IfImplements removeIfImplementsAt(int index)
    {
        Object obj = this._ifImplementsList.remove(index);
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
        return (IfImplements) obj;
    } //-- IfImplements removeIfImplementsAt(int) 

    /**
     * Method removeIfPackage
     * 
     * 
     * 
     * @param vIfPackage
     * @return boolean
     */
    public boolean removeIfPackage(IfPackage vIfPackage)
    {
        boolean removed = _ifPackageList.remove(vIfPackage);
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
        return removed;
    } //-- boolean removeIfPackage(IfPackage) 

    /**
     * Method removeIfPackageAt
     * 
     * 
     * 
     * @param index
     * @return IfPackage
     */
    public IfPackage removeIfPackageAt(int index)
    {
        Object obj = this._ifPackageList.remove(index);
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
        return (IfPackage) obj;
    } //-- IfPackage removeIfPackageAt(int) 

    /**
     * Method removePropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     * @return boolean
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Returns true whenever support exists, even if pcl was never registered; false only means
        // no listener was ever added.
        if (propertyChangeSupport==null) return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Method setIfClass
     * 
     * 
     * 
     * @param index
     * @param vIfClass
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void setIfClass(int index, IfClass vIfClass)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifClassList.size()) {
            // set only replaces existing slots, so index must be 0..size-1; appending needs add.
            throw new IndexOutOfBoundsException("setIfClass: Index value '" + index + "' not in range [0.." + (this._ifClassList.size() - 1) + "]");
        }
        
        this._ifClassList.set(index, vIfClass);
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
    } //-- void setIfClass(int, IfClass) 

    /**
     * Method setIfClass
     * 
     * 
     * 
     * @param vIfClassArray
     */
    public void setIfClass(IfClass[] vIfClassArray)
    {
        //-- copy array
        _ifClassList.clear();
        
        // One event fires after the whole copy, not one per element.
        for (int i = 0; i < vIfClassArray.length; i++) {
                this._ifClassList.add(vIfClassArray[i]);
        }
        notifyPropertyChangeListeners("ifClassList", null, _ifClassList);
    } //-- void setIfClass(IfClass[]) 

    /**
     * Method setIfExtends
     * 
     * 
     * 
     * @param index
     * @param vIfExtends
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void setIfExtends(int index, IfExtends vIfExtends)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifExtendsList.size()) {
            throw new IndexOutOfBoundsException("setIfExtends: Index value '" + index + "' not in range [0.." + (this._ifExtendsList.size() - 1) + "]");
        }
        
        this._ifExtendsList.set(index, vIfExtends);
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
    } //-- void setIfExtends(int, IfExtends) 

    /**
     * Method setIfExtends
     * 
     * 
     * 
     * @param vIfExtendsArray
     */
    public void setIfExtends(IfExtends[] vIfExtendsArray)
    {
        //-- copy array
        _ifExtendsList.clear();
        
        // Same clear-then-copy order as setIfClass(IfClass[]); a null array leaves the list empty
        // and throws.
        for (int i = 0; i < vIfExtendsArray.length; i++) {
                this._ifExtendsList.add(vIfExtendsArray[i]);
        }
        notifyPropertyChangeListeners("ifExtendsList", null, _ifExtendsList);
    } //-- void setIfExtends(IfExtends[]) 

    /**
     * Method setIfImplements
     * 
     * 
     * 
     * @param index
     * @param vIfImplements
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void setIfImplements(int index, IfImplements vIfImplements)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifImplementsList.size()) {
            throw new IndexOutOfBoundsException("setIfImplements: Index value '" + index + "' not in range [0.." + (this._ifImplementsList.size() - 1) + "]");
        }
        
        this._ifImplementsList.set(index, vIfImplements);
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
    } //-- void setIfImplements(int, IfImplements) 

    /**
     * Method setIfImplements
     * 
     * 
     * 
     * @param vIfImplementsArray
     */
    public void setIfImplements(IfImplements[] vIfImplementsArray)
    {
        //-- copy array
        _ifImplementsList.clear();
        
        // Same clear-then-copy order as setIfClass(IfClass[]); a null array leaves the list empty
        // and throws.
        for (int i = 0; i < vIfImplementsArray.length; i++) {
                this._ifImplementsList.add(vIfImplementsArray[i]);
        }
        notifyPropertyChangeListeners("ifImplementsList", null, _ifImplementsList);
    } //-- void setIfImplements(IfImplements[]) 

    /**
     * Method setIfPackage
     * 
     * 
     * 
     * @param index
     * @param vIfPackage
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void setIfPackage(int index, IfPackage vIfPackage)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._ifPackageList.size()) {
            throw new IndexOutOfBoundsException("setIfPackage: Index value '" + index + "' not in range [0.." + (this._ifPackageList.size() - 1) + "]");
        }
        
        this._ifPackageList.set(index, vIfPackage);
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
    } //-- void setIfPackage(int, IfPackage) 

    /**
     * Method setIfPackage
     * 
     * 
     * 
     * @param vIfPackageArray
     */
    public void setIfPackage(IfPackage[] vIfPackageArray)
    {
        //-- copy array
        _ifPackageList.clear();
        
        // Same clear-then-copy order as setIfClass(IfClass[]); a null array leaves the list empty
        // and throws.
        for (int i = 0; i < vIfPackageArray.length; i++) {
                this._ifPackageList.add(vIfPackageArray[i]);
        }
        notifyPropertyChangeListeners("ifPackageList", null, _ifPackageList);
    } //-- void setIfPackage(IfPackage[]) 

    /**
     * Method unmarshal
     * 
     * 
     * 
     * @param reader
     * @return SurveyRule
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public static SurveyRule unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast holds because the class to build is passed explicitly; parse and validation
        // errors surface as the declared Castor exceptions.
        return (SurveyRule) Unmarshaller.unmarshal(SurveyRule.class, reader);
    } //-- SurveyRule unmarshal(java.io.Reader) 

    /**
     * Method validate
     * 
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 

}
