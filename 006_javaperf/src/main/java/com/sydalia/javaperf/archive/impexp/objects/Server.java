/*
 * Holds a name, a jvmid and an ordered list of Group objects, and uses Castor to convert the whole
 * object to and from XML and to validate it. Every mutator changes its field first and then calls
 * notifyPropertyChangeListeners. That method sends a JavaBeans event only after
 * addPropertyChangeListener has created the support object. List changes are reported under the
 * one name "groupList", with a null old value and the live list as the new value, so listeners see
 * the state after the change rather than a before/after pair. Readers get either a copy (the array
 * getter) or live views (iterator, enumeration) of the same list.
 */
package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class Server.
 */
public class Server implements java.io.Serializable {

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _name
     */
    private java.lang.String _name;

    /**
     * Field _jvmid
     */
    private java.lang.String _jvmid;

    /**
     * Field _groupList
     */
    private java.util.List _groupList;

    //----------------/
    //- Constructors -/
    //----------------/

    public Server() {
        super();
        // The list is created here and never reassigned, so every accessor can use it without a
        // null check, and setGroup(array) refills it in place.
        this._groupList = new java.util.ArrayList();
    } //-- com.sydalia.javaperf.archive.impexp.objects.Server()


    //-----------/
    //- Methods -/
    //-----------/

    public void addGroup(com.sydalia.javaperf.archive.impexp.objects.Group vGroup)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end. Because the old value passed on is null, PropertyChangeSupport never
        // suppresses this event as unchanged, and listeners receive the same list object each
        // time.
        this._groupList.add(vGroup);
        notifyPropertyChangeListeners("groupList", null, this._groupList);
    } //-- void addGroup(com.sydalia.javaperf.archive.impexp.objects.Group) 

    /**
     * Inserts before the given position and shifts later groups up by one. Unlike setGroup(int,
     * Group), index may equal the current size, which appends. ArrayList rejects anything below 0
     * or above the size with IndexOutOfBoundsException before any event fires.
     */
    public void addGroup(
            int index,
            com.sydalia.javaperf.archive.impexp.objects.Group vGroup)
    throws java.lang.IndexOutOfBoundsException {
        this._groupList.add(index, vGroup);
        notifyPropertyChangeListeners("groupList", null, this._groupList);
    } //-- void addGroup(int, com.sydalia.javaperf.archive.impexp.objects.Group) 

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // The support object is created lazily on the first registration, so until then
        // notifyPropertyChangeListeners returns at once.
        if (propertyChangeSupport == null)
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(java.beans.PropertyChangeListener) 

    public java.util.Enumeration enumerateGroup() {
        // The enumeration walks the live list, so adding or removing groups while it is in use
        // makes the underlying ArrayList iterator throw ConcurrentModificationException.
        return java.util.Collections.enumeration(this._groupList);
    } //-- java.util.Enumeration enumerateGroup() 

    public com.sydalia.javaperf.archive.impexp.objects.Group getGroup(
            int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._groupList.size()) {
            // With an empty list the message reads range [0..-1], because size minus one is -1.
            throw new IndexOutOfBoundsException("getGroup: Index value '" + index + "' not in range [0.." + (this._groupList.size() - 1) + "]");
        }

        return (com.sydalia.javaperf.archive.impexp.objects.Group) _groupList.get(index);
    } //-- com.sydalia.javaperf.archive.impexp.objects.Group getGroup(int) 

    /**
     * Builds a new array of exactly the current size, so writing into it leaves the list
     * unchanged. An empty list gives a zero-length array, not null.
     */
    public com.sydalia.javaperf.archive.impexp.objects.Group[] getGroup() {
        int size = this._groupList.size();
        com.sydalia.javaperf.archive.impexp.objects.Group[] mArray = new com.sydalia.javaperf.archive.impexp.objects.Group[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (com.sydalia.javaperf.archive.impexp.objects.Group) _groupList.get(index);
        }
        return mArray;
    } //-- com.sydalia.javaperf.archive.impexp.objects.Group[] getGroup() 

    public int getGroupCount() {
        return this._groupList.size();
    } //-- int getGroupCount() 

    /**
     * Returns the value of field 'jvmid'.
     * 
     * @return the value of field 'jvmid'.
     */
    public java.lang.String getJvmid() {
        return this._jvmid;
    } //-- java.lang.String getJvmid() 

    /**
     * Returns the value of field 'name'.
     * 
     * @return the value of field 'name'.
     */
    public java.lang.String getName() {
        return this._name;
    } //-- java.lang.String getName() 

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        try {
            // Only ValidationException is turned into false; any other exception thrown during
            // validation still reaches the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    public java.util.Iterator iterateGroup() {
        // Removing through this live iterator edits the list directly and fires no property change
        // event, unlike removeGroup.
        return this._groupList.iterator();
    } //-- java.util.Iterator iterateGroup() 

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The static Castor Marshaller may throw ValidationException, as declared, so content that
        // fails validation can stop the write.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {
        // Nobody has registered yet, so there is no one to tell. Otherwise firePropertyChange
        // sends the event unless the old and new values are equal and non-null.
        if (propertyChangeSupport == null) return;
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    } //-- void notifyPropertyChangeListeners(String, Object, Object) 

    public void removeAllGroup() {
        this._groupList.clear();
        notifyPropertyChangeListeners("groupList", null, this._groupList);
    } //-- void removeAllGroup() 

    public boolean removeGroup(com.sydalia.javaperf.archive.impexp.objects.Group vGroup) {
        // remove(Object) drops only the first group that matches by equals. Listeners are notified
        // even when nothing was found and false is returned.
        boolean removed = _groupList.remove(vGroup);
        notifyPropertyChangeListeners("groupList", null, this._groupList);
        return removed;
    } //-- boolean removeGroup(com.sydalia.javaperf.archive.impexp.objects.Group) 

    public com.sydalia.javaperf.archive.impexp.objects.Group removeGroupAt(
            int index) {
        // ArrayList.remove(int) does its own bounds check, so a bad index throws
        // IndexOutOfBoundsException from the list, without the message used by getGroup, and no
        // event fires.
        java.lang.Object obj = this._groupList.remove(index);
        notifyPropertyChangeListeners("groupList", null, this._groupList);
        return (com.sydalia.javaperf.archive.impexp.objects.Group) obj;
    } //-- com.sydalia.javaperf.archive.impexp.objects.Group removeGroupAt(int) 

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // Returns true whenever the support object exists, whether or not pcl was actually
        // registered; false only means no listener was ever added.
        if (propertyChangeSupport == null) return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(java.beans.PropertyChangeListener) 

    public void setGroup(
            int index,
            com.sydalia.javaperf.archive.impexp.objects.Group vGroup)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._groupList.size()) {
            // Replacing needs an existing slot, so valid indexes are 0 to size-1. An index equal
            // to size, which addGroup(int, Group) allows, is rejected here.
            throw new IndexOutOfBoundsException("setGroup: Index value '" + index + "' not in range [0.." + (this._groupList.size() - 1) + "]");
        }

        this._groupList.set(index, vGroup);
        notifyPropertyChangeListeners("groupList", null, this._groupList);
    } //-- void setGroup(int, com.sydalia.javaperf.archive.impexp.objects.Group) 

    public void setGroup(
            com.sydalia.javaperf.archive.impexp.objects.Group[] vGroupArray) {
        //-- copy array
        _groupList.clear();

        // The list is already cleared at this point, so a null array empties the groups and then
        // throws NullPointerException without firing an event. Null elements inside the array are
        // copied as they are.
        for (int i = 0; i < vGroupArray.length; i++) {
                this._groupList.add(vGroupArray[i]);
        }
        notifyPropertyChangeListeners("groupList", null, this._groupList);
    } //-- void setGroup(com.sydalia.javaperf.archive.impexp.objects.Group[]) 

    /**
     * Sets the value of field 'jvmid'.
     * 
     * @param jvmid the value of field 'jvmid'.
     */
    public void setJvmid(java.lang.String jvmid) {
    	// The old value is captured before assignment so the event carries a real before/after
    	// pair, unlike the list events.
    	java.lang.Object oldValue = this._jvmid;
        this._jvmid = jvmid;
        notifyPropertyChangeListeners("jvmid", oldValue, this._jvmid);
    } //-- void setJvmid(java.lang.String) 

    /**
     * Sets the value of field 'name'.
     * 
     * @param name the value of field 'name'.
     */
    public void setName(java.lang.String name) {
        // Renaming from "a" to "a" sends no event, because the old and new values are equal and
        // non-null. Going from null to "a" or from "a" to "b" does fire.
        java.lang.Object oldValue = this._name;
    	this._name = name;
        notifyPropertyChangeListeners("name", oldValue, this._name);
    } //-- void setName(java.lang.String) 

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return the unmarshaled com.sydalia.javaperf.archive.impexp.objects.Server
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Server unmarshal(
            java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor's static unmarshal returns Object; it builds a new
        // Server from the reader rather than filling an existing one.
        return (com.sydalia.javaperf.archive.impexp.objects.Server) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Server.class, reader);
    } //-- com.sydalia.javaperf.archive.impexp.objects.Server unmarshal(java.io.Reader) 

    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        // A fresh Validator is made on each call. Validation problems surface as
        // ValidationException, which isValid maps to false.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 


    /**
     * Stays null until the first addPropertyChangeListener call; the notify and remove methods
     * both test for that null.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

}
