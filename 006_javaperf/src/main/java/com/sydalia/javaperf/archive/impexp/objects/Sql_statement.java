/*
 * Keeps four separate, independently managed lists: response times as doubles, SQL texts as
 * strings, and hash codes and invocations as longs. Castor marshals, unmarshals and validates the
 * object as XML. The numeric lists hold boxed Long and Double values, so each add and set wraps
 * the primitive and each getter unwraps it. Every change first edits one list and then reports it
 * through notifyPropertyChangeListeners under that list's name, with a null old value and the live
 * list as the new value. Events flow only once addPropertyChangeListener has created the support
 * object. Nothing here keeps the four lists the same length or links entry i of one list to entry
 * i of another.
 */
package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class Sql_statement.
 */
public class Sql_statement implements java.io.Serializable {

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _response_timeList
     */
    private java.util.List _response_timeList;

    /**
     * Field _sqlList
     */
    private java.util.List _sqlList;

    /**
     * Field _hashCodeList
     */
    private java.util.List _hashCodeList;

    /**
     * Field _invocationsList
     */
    private java.util.List _invocationsList;

    //----------------/
    //- Constructors -/
    //----------------/

    public Sql_statement() {
        super();
        // All four lists are created eagerly and never reassigned, so no accessor needs a null
        // check and the array setters refill them in place.
        this._response_timeList = new java.util.ArrayList();
        this._sqlList = new java.util.ArrayList();
        this._hashCodeList = new java.util.ArrayList();
        this._invocationsList = new java.util.ArrayList();
    } //-- com.sydalia.javaperf.archive.impexp.objects.Sql_statement()


    //-----------/
    //- Methods -/
    //-----------/

    public void addHashCode(long vHashCode)
    throws java.lang.IndexOutOfBoundsException {
        // Boxing into Long keeps the raw list to one element type, which the getters rely on when
        // they cast back with (Long).
        this._hashCodeList.add(new Long(vHashCode));
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
    } //-- void addHashCode(long) 

    public void addHashCode(int index, long vHashCode)
    throws java.lang.IndexOutOfBoundsException {
        // Index may range from 0 to the current size inclusive, where size appends. Anything else
        // makes ArrayList throw IndexOutOfBoundsException before the event.
        this._hashCodeList.add(index, new Long(vHashCode));
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
    } //-- void addHashCode(int, long) 

    public void addInvocations(long vInvocations)
    throws java.lang.IndexOutOfBoundsException {
        // Same pattern as addHashCode: the value is boxed and appended, then the whole invocations
        // list is reported as the new value.
        this._invocationsList.add(new Long(vInvocations));
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
    } //-- void addInvocations(long) 

    public void addInvocations(
            int index,
            long vInvocations)
    throws java.lang.IndexOutOfBoundsException {
        this._invocationsList.add(index, new Long(vInvocations));
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
    } //-- void addInvocations(int, long) 

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // Created on first registration only; before that, every notify call returns without work.
        if (propertyChangeSupport == null)
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(java.beans.PropertyChangeListener) 

    public void addResponse_time(double vResponse_time)
    throws java.lang.IndexOutOfBoundsException {
        // Stored as a Double with no check on its value, so NaN and infinities are accepted as
        // given.
        this._response_timeList.add(new Double(vResponse_time));
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
    } //-- void addResponse_time(double) 

    public void addResponse_time(
            int index,
            double vResponse_time)
    throws java.lang.IndexOutOfBoundsException {
        this._response_timeList.add(index, new Double(vResponse_time));
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
    } //-- void addResponse_time(int, double) 

    public void addSql(java.lang.String vSql)
    throws java.lang.IndexOutOfBoundsException {
        // Strings go in without any check, so null or empty SQL text is stored as given, and
        // getSql() then returns such entries in its array.
        this._sqlList.add(vSql);
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
    } //-- void addSql(java.lang.String) 

    public void addSql(int index, java.lang.String vSql)
    throws java.lang.IndexOutOfBoundsException {
        this._sqlList.add(index, vSql);
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
    } //-- void addSql(int, java.lang.String) 

    public java.util.Enumeration enumerateHashCode() {
        // Walks the live list, so changing the hash codes while this enumeration is in use makes
        // the ArrayList iterator throw ConcurrentModificationException.
        return java.util.Collections.enumeration(this._hashCodeList);
    } //-- java.util.Enumeration enumerateHashCode() 

    public java.util.Enumeration enumerateInvocations() {
        return java.util.Collections.enumeration(this._invocationsList);
    } //-- java.util.Enumeration enumerateInvocations() 

    public java.util.Enumeration enumerateResponse_time() {
        return java.util.Collections.enumeration(this._response_timeList);
    } //-- java.util.Enumeration enumerateResponse_time() 

    public java.util.Enumeration enumerateSql() {
        return java.util.Collections.enumeration(this._sqlList);
    } //-- java.util.Enumeration enumerateSql() 

    public long getHashCode(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._hashCodeList.size()) {
            // On an empty list the range in the message reads [0..-1].
            throw new IndexOutOfBoundsException("getHashCode: Index value '" + index + "' not in range [0.." + (this._hashCodeList.size() - 1) + "]");
        }

        // The cast holds for elements added through this class, since every hash code path stores
        // a Long.
        return ((Long) _hashCodeList.get(index)).longValue();
    } //-- long getHashCode(int) 

    /**
     * Copies into a fresh primitive array sized before the loop. The iterator visits each element
     * once, in list order. An empty list gives a zero-length array.
     */
    public long[] getHashCode() {
        int size = this._hashCodeList.size();
        long[] mArray = new long[size];
        java.util.Iterator iter = this._hashCodeList.iterator();
        for (int index = 0; index < size; index++) {
            mArray[index] = ((Long) iter.next()).longValue();
        }
        return mArray;
    } //-- long[] getHashCode() 

    public int getHashCodeCount() {
        return this._hashCodeList.size();
    } //-- int getHashCodeCount() 

    public long getInvocations(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._invocationsList.size()) {
            throw new IndexOutOfBoundsException("getInvocations: Index value '" + index + "' not in range [0.." + (this._invocationsList.size() - 1) + "]");
        }

        return ((Long) _invocationsList.get(index)).longValue();
    } //-- long getInvocations(int) 

    public long[] getInvocations() {
        int size = this._invocationsList.size();
        long[] mArray = new long[size];
        java.util.Iterator iter = this._invocationsList.iterator();
        for (int index = 0; index < size; index++) {
            mArray[index] = ((Long) iter.next()).longValue();
        }
        return mArray;
    } //-- long[] getInvocations() 

    public int getInvocationsCount() {
        return this._invocationsList.size();
    } //-- int getInvocationsCount() 

    public double getResponse_time(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._response_timeList.size()) {
            throw new IndexOutOfBoundsException("getResponse_time: Index value '" + index + "' not in range [0.." + (this._response_timeList.size() - 1) + "]");
        }

        // Bounds were checked above, so an index of size or more never reaches the list; the
        // stored Double is unboxed here.
        return ((Double) _response_timeList.get(index)).doubleValue();
    } //-- double getResponse_time(int) 

    public double[] getResponse_time() {
        int size = this._response_timeList.size();
        double[] mArray = new double[size];
        java.util.Iterator iter = this._response_timeList.iterator();
        for (int index = 0; index < size; index++) {
            mArray[index] = ((Double) iter.next()).doubleValue();
        }
        return mArray;
    } //-- double[] getResponse_time() 

    public int getResponse_timeCount() {
        return this._response_timeList.size();
    } //-- int getResponse_timeCount() 

    public java.lang.String getSql(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._sqlList.size()) {
            throw new IndexOutOfBoundsException("getSql: Index value '" + index + "' not in range [0.." + (this._sqlList.size() - 1) + "]");
        }

        // Returns the stored reference, which is null if null was added for this slot.
        return (java.lang.String) _sqlList.get(index);
    } //-- java.lang.String getSql(int) 

    public java.lang.String[] getSql() {
        // -- copy array
        java.lang.String[] mArray = new java.lang.String[0];
        // Passing a zero-length String array lets toArray allocate a new array of the right size
        // and type, and the cast is needed because the list is raw. With three SQL strings the
        // result has length 3 and does not change with the list.
        return (String[]) this._sqlList.toArray(mArray);
    } //-- java.lang.String[] getSql() 

    public int getSqlCount() {
        return this._sqlList.size();
    } //-- int getSqlCount() 

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        try {
            // Only ValidationException becomes false; any other exception from validation still
            // reaches the caller.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    public java.util.Iterator iterateHashCode() {
        // Calling remove() on this live iterator edits the list directly and fires no property
        // change event, unlike removeHashCode.
        return this._hashCodeList.iterator();
    } //-- java.util.Iterator iterateHashCode() 

    public java.util.Iterator iterateInvocations() {
        return this._invocationsList.iterator();
    } //-- java.util.Iterator iterateInvocations() 

    public java.util.Iterator iterateResponse_time() {
        return this._response_timeList.iterator();
    } //-- java.util.Iterator iterateResponse_time() 

    public java.util.Iterator iterateSql() {
        return this._sqlList.iterator();
    } //-- java.util.Iterator iterateSql() 

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The static Castor Marshaller may throw ValidationException as declared, so content that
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
        // Returns at once when no listener has ever been added. Every caller here passes null as
        // the old value, so PropertyChangeSupport never treats these events as unchanged and sends
        // each one.
        if (propertyChangeSupport == null) return;
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    } //-- void notifyPropertyChangeListeners(String, Object, Object) 

    public void removeAllHashCode() {
        // Clearing a list that is already empty still fires an event.
        this._hashCodeList.clear();
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
    } //-- void removeAllHashCode() 

    public void removeAllInvocations() {
        this._invocationsList.clear();
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
    } //-- void removeAllInvocations() 

    public void removeAllResponse_time() {
        this._response_timeList.clear();
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
    } //-- void removeAllResponse_time() 

    public void removeAllSql() {
        this._sqlList.clear();
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
    } //-- void removeAllSql() 

    public boolean removeHashCode(long vHashCode) {
        // Boxing to Long matters: a primitive argument would select ArrayList.remove(int), which
        // removes by position, while remove(Object) with a Long removes the first value equal by
        // Long.equals. For a list [5, 7, 5], removeHashCode(5) leaves [7, 5]. Listeners are
        // notified even when no match is found.
        boolean removed = _hashCodeList.remove(new Long(vHashCode));
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
        return removed;
    } //-- boolean removeHashCode(long) 

    public long removeHashCodeAt(int index) {
        // The int overload of ArrayList.remove removes by position and throws
        // IndexOutOfBoundsException for an index below 0 or at or past size, before any event. The
        // removed Long is unboxed for the return.
        java.lang.Object obj = this._hashCodeList.remove(index);
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
        return ((Long) obj).longValue();
    } //-- long removeHashCodeAt(int) 

    public boolean removeInvocations(long vInvocations) {
        // Removes only the first equal Long, so a count that occurs twice must be removed twice.
        boolean removed = _invocationsList.remove(new Long(vInvocations));
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
        return removed;
    } //-- boolean removeInvocations(long) 

    public long removeInvocationsAt(int index) {
        java.lang.Object obj = this._invocationsList.remove(index);
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
        return ((Long) obj).longValue();
    } //-- long removeInvocationsAt(int) 

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // True only means the support object exists, not that pcl had been registered.
        if (propertyChangeSupport == null) return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(java.beans.PropertyChangeListener) 

    public boolean removeResponse_time(double vResponse_time) {
        // Matching uses Double.equals, which compares bit patterns. A stored NaN can be removed by
        // passing NaN, but removing 0.0 leaves a stored -0.0 in place.
        boolean removed = _response_timeList.remove(new Double(vResponse_time));
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
        return removed;
    } //-- boolean removeResponse_time(double) 

    public double removeResponse_timeAt(int index) {
        // As in removeHashCodeAt, bounds are left to ArrayList. The Double cast holds because
        // every response time path stores a Double.
        java.lang.Object obj = this._response_timeList.remove(index);
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
        return ((Double) obj).doubleValue();
    } //-- double removeResponse_timeAt(int) 

    public boolean removeSql(java.lang.String vSql) {
        // Matches with equals, so a null argument removes the first null entry; only the first
        // match is removed.
        boolean removed = _sqlList.remove(vSql);
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
        return removed;
    } //-- boolean removeSql(java.lang.String) 

    public java.lang.String removeSqlAt(int index) {
        java.lang.Object obj = this._sqlList.remove(index);
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
        return (java.lang.String) obj;
    } //-- java.lang.String removeSqlAt(int) 

    public void setHashCode(int index, long vHashCode)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._hashCodeList.size()) {
            // Set replaces an existing slot, so index must be 0 to size-1. An index equal to size,
            // which addHashCode(int, long) accepts, is rejected here.
            throw new IndexOutOfBoundsException("setHashCode: Index value '" + index + "' not in range [0.." + (this._hashCodeList.size() - 1) + "]");
        }

        this._hashCodeList.set(index, new Long(vHashCode));
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
    } //-- void setHashCode(int, long) 

    public void setHashCode(long[] vHashCodeArray) {
        //-- copy array
        _hashCodeList.clear();

        // The list is cleared before the array is read, so a null array leaves the hash codes
        // empty and throws NullPointerException without an event. Each element is boxed in order,
        // and duplicates are kept: {3, 3} yields two equal Long entries.
        for (int i = 0; i < vHashCodeArray.length; i++) {
                this._hashCodeList.add(new Long(vHashCodeArray[i]));
        }
        notifyPropertyChangeListeners("hashCodeList", null, this._hashCodeList);
    } //-- void setHashCode(long[]) 

    public void setInvocations(
            int index,
            long vInvocations)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._invocationsList.size()) {
            // With an empty list this always throws, because no index satisfies both index >= 0
            // and index < 0.
            throw new IndexOutOfBoundsException("setInvocations: Index value '" + index + "' not in range [0.." + (this._invocationsList.size() - 1) + "]");
        }

        this._invocationsList.set(index, new Long(vInvocations));
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
    } //-- void setInvocations(int, long) 

    public void setInvocations(long[] vInvocationsArray) {
        //-- copy array
        _invocationsList.clear();

        // Replaces only the invocations list, in array order. The other lists keep their lengths,
        // so after setInvocations(new long[2]) there are two zero counts but possibly any number
        // of SQL texts.
        for (int i = 0; i < vInvocationsArray.length; i++) {
                this._invocationsList.add(new Long(vInvocationsArray[i]));
        }
        notifyPropertyChangeListeners("invocationsList", null, this._invocationsList);
    } //-- void setInvocations(long[]) 

    public void setResponse_time(
            int index,
            double vResponse_time)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._response_timeList.size()) {
            throw new IndexOutOfBoundsException("setResponse_time: Index value '" + index + "' not in range [0.." + (this._response_timeList.size() - 1) + "]");
        }

        // Replacement keeps the list size. The event still carries null as the old value, so
        // listeners are not given the previous time.
        this._response_timeList.set(index, new Double(vResponse_time));
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
    } //-- void setResponse_time(int, double) 

    public void setResponse_time(double[] vResponse_timeArray) {
        //-- copy array
        _response_timeList.clear();

        for (int i = 0; i < vResponse_timeArray.length; i++) {
                // Each double is boxed in array order; the previous times are already gone after
                // the clear() above.
                this._response_timeList.add(new Double(vResponse_timeArray[i]));
        }
        notifyPropertyChangeListeners("response_timeList", null, this._response_timeList);
    } //-- void setResponse_time(double[]) 

    public void setSql(int index, java.lang.String vSql)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if (index < 0 || index >= this._sqlList.size()) {
            throw new IndexOutOfBoundsException("setSql: Index value '" + index + "' not in range [0.." + (this._sqlList.size() - 1) + "]");
        }

        this._sqlList.set(index, vSql);
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
    } //-- void setSql(int, java.lang.String) 

    public void setSql(java.lang.String[] vSqlArray) {
        //-- copy array
        _sqlList.clear();

        // Null entries in the array are copied as null, and getSql(int) then returns null for that
        // slot.
        for (int i = 0; i < vSqlArray.length; i++) {
                this._sqlList.add(vSqlArray[i]);
        }
        notifyPropertyChangeListeners("sqlList", null, this._sqlList);
    } //-- void setSql(java.lang.String[]) 

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return the unmarshaled
     * com.sydalia.javaperf.archive.impexp.objects.Sql_statement
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Sql_statement unmarshal(
            java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The cast is needed because Castor's static unmarshal returns Object; it creates a new
        // Sql_statement from the reader instead of filling this one.
        return (com.sydalia.javaperf.archive.impexp.objects.Sql_statement) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Sql_statement.class, reader);
    } //-- com.sydalia.javaperf.archive.impexp.objects.Sql_statement unmarshal(java.io.Reader) 

    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made on each call. It reports violations as ValidationException,
        // which isValid maps to false.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 


    /**
     * Null until the first addPropertyChangeListener; both notifyPropertyChangeListeners and
     * removePropertyChangeListener test for that null before using it.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

}
