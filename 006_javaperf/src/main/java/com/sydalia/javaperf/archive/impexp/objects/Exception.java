/*
 * Holds the data of one exception record as nine independent lists: class, message, cause, method
 * and root-level strings; hash and number longs stored boxed as Long; Times entries; and
 * ExceptionStack entries. Each list has the same set of accessors: append or insert, read by index
 * or as a whole array, count, enumerate or iterate, remove by value or index, and replace one slot
 * or the whole list. Every mutator reports the changed list through notifyPropertyChangeListeners,
 * which stays silent until a listener has been registered. Castor's Marshaller, Unmarshaller and
 * Validator convert the object to and from XML and check it. Within this package the simple name
 * Exception resolves to this class rather than java.lang.Exception, and the class does not extend
 * Throwable, so it cannot be thrown.
 */
package com.sydalia.javaperf.archive.impexp.objects;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Exception.
 */
public class Exception implements java.io.Serializable {

    /**
     * Raw list of Long objects; the long-typed accessors box on the way in and unbox on the way
     * out, so any other element type would fail with a ClassCastException in getHash.
     */
    private List _hashList; 
    private List _clazzList;
    private List _messageList;
    private List _causeList;
    private List _methodList;
    private List _rootLevelList;
    /**
     * Raw list of Times objects; getTimes casts each element back, so only Times instances should
     * be added.
     */
    private List _timesList;
    /**
     * Raw list of Long objects, handled exactly like _hashList through the long-typed number
     * accessors.
     */
    private List _numberList;
    /**
     * Raw list of ExceptionStack objects, read back with casts in getExceptionStack and
     * removeExceptionStackAt.
     */
    private List _exceptionStackList;
    /**
     * Stays null until addPropertyChangeListener first runs; while it is null every notification
     * call returns at once and removePropertyChangeListener reports false.
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * All nine lists start empty and non-null, so every count is 0 and every array getter returns
     * a zero-length array on a fresh object; no listener support exists yet.
     */
    public Exception() {
        super();
        _hashList = new ArrayList();
        _clazzList = new ArrayList();
        _messageList = new ArrayList();
        _causeList = new ArrayList();
        _methodList = new ArrayList();
        _rootLevelList = new ArrayList();
        _timesList = new ArrayList();
        _numberList = new ArrayList();
        _exceptionStackList = new ArrayList();
    }

    /**
     * Appends at the end; the change event is fired only after the list has been updated, so a
     * listener sees the new element in the list it receives.
     */
    public void addCause(String vCause) throws IndexOutOfBoundsException {
        _causeList.add(vCause);
        notifyPropertyChangeListeners("causeList", null, _causeList);
    }

    /**
     * Inserts at index and shifts later elements right; index may range from 0 to the current size
     * inclusive, so with 3 causes index 3 appends and index 4 makes the list throw
     * IndexOutOfBoundsException before any event is fired.
     */
    public void addCause(final int index, final String vCause)
    throws IndexOutOfBoundsException {
        _causeList.add(index, vCause);
        notifyPropertyChangeListeners("causeList", null, _causeList);
    }

    public void addClazz(String vClazz) throws IndexOutOfBoundsException {
        _clazzList.add(vClazz);
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
    }

    public void addClazz(final int index, final String vClazz)
    throws IndexOutOfBoundsException {
        _clazzList.add(index, vClazz);
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
    }

    /**
     * Appends the given ExceptionStack by reference; the list keeps the same object the caller
     * passed, so later changes to it show through this record.
     */
    public void addExceptionStack(final com.sydalia.javaperf.archive.impexp.objects.ExceptionStack vExceptionStack)
    throws IndexOutOfBoundsException {
        _exceptionStackList.add(vExceptionStack);
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
    }

    public void addExceptionStack(
            final int index,
            final com.sydalia.javaperf.archive.impexp.objects.ExceptionStack vExceptionStack)
    throws IndexOutOfBoundsException {
        _exceptionStackList.add(index, vExceptionStack);
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
    }

    /**
     * The primitive is boxed into a Long because the list holds objects; getHash unboxes it again.
     */
    public void addHash(long vHash)
    throws IndexOutOfBoundsException {
        Long item = new Long(vHash);
        _hashList.add(item);
        notifyPropertyChangeListeners("hashList", null, _hashList);
    }

    /**
     * Same index rule as the other inserts: 0 up to size inclusive, otherwise the list throws and
     * no event fires.
     */
    public void addHash(final int index, long vHash)
    throws IndexOutOfBoundsException {
        Long item = new Long(vHash);
        _hashList.add(index, item);
        notifyPropertyChangeListeners("hashList", null, _hashList);
    }

    public void addMessage(String vMessage) throws IndexOutOfBoundsException {
        _messageList.add(vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void addMessage(final int index, final String vMessage)
    throws IndexOutOfBoundsException {
        _messageList.add(index, vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void addMethod(String vMethod) throws IndexOutOfBoundsException {
        _methodList.add(vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void addMethod(final int index, final String vMethod)
    throws IndexOutOfBoundsException {
        _methodList.add(index, vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    /**
     * Boxes the value into a Long before appending, matching the unboxing casts in getNumber and
     * removeNumberAt.
     */
    public void addNumber(long vNumber) throws IndexOutOfBoundsException {
        Long item = new Long(vNumber);
        _numberList.add(item);
        notifyPropertyChangeListeners("numberList", null, _numberList);
    }

    public void addNumber(final int index, long vNumber)
    throws IndexOutOfBoundsException {
        Long item = new Long(vNumber);
        _numberList.add(index, item);
        notifyPropertyChangeListeners("numberList", null, _numberList);
    }

    /**
     * Creates the PropertyChangeSupport lazily with this object as the event source; from then on
     * every mutator in the class reaches the registered listeners.
     */
    public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Appends a root-level string and fires a rootLevelList event with the whole list as the new
     * value.
     */
    public void addRootLevel(String vRootLevel)
    throws IndexOutOfBoundsException {
        _rootLevelList.add(vRootLevel);
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
    }

    public void addRootLevel(final int index, final String vRootLevel)
    throws IndexOutOfBoundsException {
        _rootLevelList.add(index, vRootLevel);
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
    }

    /**
     * Appends the Times entry by reference and fires a timesList event.
     */
    public void addTimes(final com.sydalia.javaperf.archive.impexp.objects.Times vTimes)
    throws IndexOutOfBoundsException {
        _timesList.add(vTimes);
        notifyPropertyChangeListeners("timesList", null, _timesList);
    }

    public void addTimes(final int index, final com.sydalia.javaperf.archive.impexp.objects.Times vTimes)
    throws IndexOutOfBoundsException {
        _timesList.add(index, vTimes);
        notifyPropertyChangeListeners("timesList", null, _timesList);
    }

    /**
     * Collections.enumeration walks an iterator over the live list, not a snapshot, so changing
     * the cause list during the walk makes the next step fail with
     * ConcurrentModificationException.
     */
    public Enumeration enumerateCause() {
        return Collections.enumeration(_causeList);
    }

    public Enumeration enumerateClazz() {
        return Collections.enumeration(_clazzList);
    }

    public Enumeration enumerateExceptionStack() {
        return Collections.enumeration(_exceptionStackList);
    }

    public Enumeration enumerateHash() {
        return Collections.enumeration(_hashList);
    }

    public Enumeration enumerateMessage() {
        return Collections.enumeration(_messageList);
    }

    public Enumeration enumerateMethod() {
        return Collections.enumeration(_methodList);
    }

    public Enumeration enumerateNumber() {
        return Collections.enumeration(_numberList);
    }

    public Enumeration enumerateRootLevel() {
        return Collections.enumeration(_rootLevelList);
    }

    public Enumeration enumerateTimes() {
        return Collections.enumeration(_timesList);
    }

    /**
     * Checks the range itself so the message names the method and the valid bounds; on an empty
     * list the text reads "[0..-1]", since the upper bound is size minus one.
     */
    public String getCause(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _causeList.size()) {
            throw new IndexOutOfBoundsException("getCause: Index value '" + index + "' not in range [0.." + (_causeList.size() - 1) + "]");
        }
        return (String)_causeList.get(index);
    }

    /**
     * Passing a zero-length String array lets toArray allocate a new array of the right size and
     * type, which is why the cast to String[] succeeds; the caller gets a copy, so writing into it
     * does not change the list.
     */
    public String[] getCause() {
        String[] array = new String[0];
        return (String[]) _causeList.toArray(array);
    }

    /**
     * Count of stored causes; the indexed getter and setter accept 0 up to this value minus one.
     */
    public int getCauseCount() {
        return _causeList.size();
    }

    public String getClazz(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _clazzList.size()) {
            throw new IndexOutOfBoundsException("getClazz: Index value '" + index + "' not in range [0.." + (_clazzList.size() - 1) + "]");
        }
        return (String)_clazzList.get(index);
    }

    public String[] getClazz() {
        String[] array = new String[0];
        return (String[]) _clazzList.toArray(array);
    }

    public int getClazzCount() {
        return _clazzList.size();
    }

    public com.sydalia.javaperf.archive.impexp.objects.ExceptionStack getExceptionStack(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _exceptionStackList.size()) {
            throw new IndexOutOfBoundsException("getExceptionStack: Index value '" + index + "' not in range [0.." + (_exceptionStackList.size() - 1) + "]");
        }
        return (com.sydalia.javaperf.archive.impexp.objects.ExceptionStack) _exceptionStackList.get(index);
    }

    public com.sydalia.javaperf.archive.impexp.objects.ExceptionStack[] getExceptionStack() {
        com.sydalia.javaperf.archive.impexp.objects.ExceptionStack[] array = new com.sydalia.javaperf.archive.impexp.objects.ExceptionStack[0];
        return (com.sydalia.javaperf.archive.impexp.objects.ExceptionStack[]) _exceptionStackList.toArray(array);
    }

    public int getExceptionStackCount() {
        return _exceptionStackList.size();
    }

    /**
     * Unboxes the stored Long; the explicit range check runs first, so a bad index reports the
     * hash-specific message rather than the list's own.
     */
    public long getHash(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _hashList.size()) {
            throw new IndexOutOfBoundsException("getHash: Index value '" + index + "' not in range [0.." + (_hashList.size() - 1) + "]");
        }
        return ((Long)_hashList.get(index)).longValue();
    }

    /**
     * Builds a fresh primitive array by unboxing each Long in order; with two stored hashes 7 and
     * 9 the result is {7, 9}, and an empty list yields a zero-length array.
     */
    public long[] getHash() {
        int size = _hashList.size();
        long[] mArray = new long[size];
        Iterator iter = _hashList.iterator();
        for (int index = 0; index < size; index++) {
            mArray[index] = ((Long)iter.next()).longValue();
        }
        return mArray;
    }

    public int getHashCount() {
        return _hashList.size();
    }

    public String getMessage(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _messageList.size()) {
            throw new IndexOutOfBoundsException("getMessage: Index value '" + index + "' not in range [0.." + (_messageList.size() - 1) + "]");
        }
        return (String)_messageList.get(index);
    }

    public String[] getMessage() {
        String[] array = new String[0];
        return (String[]) _messageList.toArray(array);
    }

    public int getMessageCount() {
        return _messageList.size();
    }

    public String getMethod(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _methodList.size()) {
            throw new IndexOutOfBoundsException("getMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
        }
        return (String)_methodList.get(index);
    }

    public String[] getMethod() {
        String[] array = new String[0];
        return (String[]) _methodList.toArray(array);
    }

    public int getMethodCount() {
        return _methodList.size();
    }

    /**
     * Same pattern as getHash: range check, then unbox the Long at that position.
     */
    public long getNumber(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _numberList.size()) {
            throw new IndexOutOfBoundsException("getNumber: Index value '" + index + "' not in range [0.." + (_numberList.size() - 1) + "]");
        }
        return ((Long)_numberList.get(index)).longValue();
    }

    /**
     * Copies the boxed numbers into a new long array of exactly the list size, in list order.
     */
    public long[] getNumber() {
        int size = _numberList.size();
        long[] mArray = new long[size];
        Iterator iter = _numberList.iterator();
        for (int index = 0; index < size; index++) {
            mArray[index] = ((Long)iter.next()).longValue();
        }
        return mArray;
    }

    public int getNumberCount() {
        return _numberList.size();
    }

    public String getRootLevel(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _rootLevelList.size()) {
            throw new IndexOutOfBoundsException("getRootLevel: Index value '" + index + "' not in range [0.." + (_rootLevelList.size() - 1) + "]");
        }
        return (String)_rootLevelList.get(index);
    }

    public String[] getRootLevel() {
        String[] array = new String[0];
        return (String[]) _rootLevelList.toArray(array);
    }

    public int getRootLevelCount() {
        return _rootLevelList.size();
    }

    /**
     * Returns the stored Times object itself, not a copy, after the same range check as the other
     * indexed getters.
     */
    public com.sydalia.javaperf.archive.impexp.objects.Times getTimes(final int index)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _timesList.size()) {
            throw new IndexOutOfBoundsException("getTimes: Index value '" + index + "' not in range [0.." + (_timesList.size() - 1) + "]");
        }
        return (com.sydalia.javaperf.archive.impexp.objects.Times) _timesList.get(index);
    }

    public com.sydalia.javaperf.archive.impexp.objects.Times[] getTimes() {
        com.sydalia.javaperf.archive.impexp.objects.Times[] array = new com.sydalia.javaperf.archive.impexp.objects.Times[0];
        return (com.sydalia.javaperf.archive.impexp.objects.Times[]) _timesList.toArray(array);
    }

    public int getTimesCount() {
        return _timesList.size();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Runs validate and turns only a Castor ValidationException into false; any other runtime
        // exception from validation still propagates to the caller.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live list iterator; removing through it changes the list without firing a
     * property change event, unlike the remove methods of this class.
     */
    public Iterator iterateCause() {
        return _causeList.iterator();
    }

    public Iterator iterateClazz() {
        return _clazzList.iterator();
    }

    public Iterator iterateExceptionStack() {
        return _exceptionStackList.iterator();
    }

    public Iterator iterateHash() {
        return _hashList.iterator();
    }

    public Iterator iterateMessage() {
        return _messageList.iterator();
    }

    public Iterator iterateMethod() {
        return _methodList.iterator();
    }

    public Iterator iterateNumber() {
        return _numberList.iterator();
    }

    public Iterator iterateRootLevel() {
        return _rootLevelList.iterator();
    }

    public Iterator iterateTimes() {
        return _timesList.iterator();
    }

    /**
     * Method marshal.
     * 
     * @param out
     */
    public void marshal(final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor's static Marshaller writes this object as XML to the writer; the caller owns the
        // writer and must flush or close it.
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Streams the same XML as SAX events into the given handler instead of writing text.
        Marshaller.marshal(this, handler);
    }

    /**
     * The old value is always passed as null while the new value is the same list reference on
     * every call; PropertyChangeSupport suppresses events only when old and new are non-null and
     * equal, so the null old value is what lets each change go out. Listeners receive the live
     * list, not a copy.
     */
    protected void notifyPropertyChangeListeners(final String fieldName, final Object oldValue,
            final Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Empties the list and still fires an event, even if it was already empty.
     */
    public void removeAllCause() {
        _causeList.clear();
        notifyPropertyChangeListeners("causeList", null, _causeList);
    }

    public void removeAllClazz() {
        _clazzList.clear();
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
    }

    public void removeAllExceptionStack() {
        _exceptionStackList.clear();
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
    }

    public void removeAllHash() {
        _hashList.clear();
        notifyPropertyChangeListeners("hashList", null, _hashList);
    }

    public void removeAllMessage() {
        _messageList.clear();
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void removeAllMethod() {
        _methodList.clear();
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void removeAllNumber() {
        _numberList.clear();
        notifyPropertyChangeListeners("numberList", null, _numberList);
    }

    public void removeAllRootLevel() {
        _rootLevelList.clear();
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
    }

    public void removeAllTimes() {
        _timesList.clear();
        notifyPropertyChangeListeners("timesList", null, _timesList);
    }

    /**
     * Removes only the first element equal to the argument and returns whether one was found; the
     * event fires in both cases, so listeners may see a call that changed nothing.
     */
    public boolean removeCause(final String vCause) {
        boolean removed = _causeList.remove(vCause);
        notifyPropertyChangeListeners("causeList", null, _causeList);
        return removed;
    }

    /**
     * An index outside 0 to size minus one makes the list throw IndexOutOfBoundsException before
     * the notification, so no event fires for a failed removal.
     */
    public String removeCauseAt(final int index) {
        Object obj = _causeList.remove(index);
        notifyPropertyChangeListeners("causeList", null, _causeList);
        return (String) obj;
    }

    public boolean removeClazz(final String vClazz) {
        boolean removed = _clazzList.remove(vClazz);
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
        return removed;
    }

    public String removeClazzAt(final int index) {
        Object obj = _clazzList.remove(index);
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
        return (String) obj;
    }

    public boolean removeExceptionStack(final com.sydalia.javaperf.archive.impexp.objects.ExceptionStack vExceptionStack) {
        boolean removed = _exceptionStackList.remove(vExceptionStack);
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
        return removed;
    }

    public com.sydalia.javaperf.archive.impexp.objects.ExceptionStack removeExceptionStackAt(final int index) {
        Object obj = _exceptionStackList.remove(index);
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
        return (com.sydalia.javaperf.archive.impexp.objects.ExceptionStack) obj;
    }

    public boolean removeHash(long vHash) {
        // Boxing matters here: passing a Long selects List.remove(Object), which removes by value;
        // removeHash(5) deletes the first hash equal to 5, while removeHashAt(5) deletes the sixth
        // element.
        Long item = new Long(vHash);
        boolean removed = _hashList.remove(item);
        notifyPropertyChangeListeners("hashList", null, _hashList);
        return removed;
    }

    /**
     * Removes by position, fires the event, then unboxes the removed Long for the caller.
     */
    public long removeHashAt(final int index) {
        Object obj = _hashList.remove(index);
        notifyPropertyChangeListeners("hashList", null, _hashList);
        return ((Long) obj).longValue();
    }

    public boolean removeMessage(final String vMessage) {
        boolean removed = _messageList.remove(vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
        return removed;
    }

    public String removeMessageAt(final int index) {
        Object obj = _messageList.remove(index);
        notifyPropertyChangeListeners("messageList", null, _messageList);
        return (String) obj;
    }

    public boolean removeMethod(final String vMethod) {
        boolean removed = _methodList.remove(vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
        return removed;
    }

    public String removeMethodAt(final int index) {
        Object obj = _methodList.remove(index);
        notifyPropertyChangeListeners("methodList", null, _methodList);
        return (String) obj;
    }

    public boolean removeNumber(long vNumber) {
        // Boxes the value so remove matches by equals against the stored Long objects rather than
        // treating the number as a position.
        Long item = new Long(vNumber);
        boolean removed = _numberList.remove(item);
        notifyPropertyChangeListeners("numberList", null, _numberList);
        return removed;
    }

    public long removeNumberAt(final int index) {
        Object obj = _numberList.remove(index);
        notifyPropertyChangeListeners("numberList", null, _numberList);
        return ((Long) obj).longValue();
    }

    /**
     * Returns false only when no listener was ever added; once support exists it returns true
     * whether or not this listener was registered.
     */
    public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public boolean removeRootLevel(final String vRootLevel) {
        boolean removed = _rootLevelList.remove(vRootLevel);
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
        return removed;
    }

    public String removeRootLevelAt(final int index) {
        Object obj = _rootLevelList.remove(index);
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
        return (String) obj;
    }

    public boolean removeTimes(final com.sydalia.javaperf.archive.impexp.objects.Times vTimes) {
        boolean removed = _timesList.remove(vTimes);
        notifyPropertyChangeListeners("timesList", null, _timesList);
        return removed;
    }

    public com.sydalia.javaperf.archive.impexp.objects.Times removeTimesAt(final int index) {
        Object obj = _timesList.remove(index);
        notifyPropertyChangeListeners("timesList", null, _timesList);
        return (com.sydalia.javaperf.archive.impexp.objects.Times) obj;
    }

    /**
     * Replaces an existing slot only; it cannot append, so on an empty list even index 0 throws
     * with the range "[0..-1]".
     */
    public void setCause(final int index, final String vCause)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _causeList.size()) {
            throw new IndexOutOfBoundsException("setCause: Index value '" + index + "' not in range [0.." + (_causeList.size() - 1) + "]");
        }
        _causeList.set(index, vCause);
        notifyPropertyChangeListeners("causeList", null, _causeList);
    }

    /**
     * Clears first, then copies each array element in order and fires a single event for the whole
     * replacement rather than one per element; if the array is null, the NullPointerException
     * comes after the clear, leaving the list empty.
     */
    public void setCause(String[] vCauseArray) {
        _causeList.clear();
        for (int i = 0; i < vCauseArray.length; i++) {
                _causeList.add(vCauseArray[i]);
        }
        notifyPropertyChangeListeners("causeList", null, _causeList);
    }

    public void setClazz(final int index, final String vClazz)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _clazzList.size()) {
            throw new IndexOutOfBoundsException("setClazz: Index value '" + index + "' not in range [0.." + (_clazzList.size() - 1) + "]");
        }
        _clazzList.set(index, vClazz);
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
    }

    public void setClazz(String[] vClazzArray) {
        _clazzList.clear();
        for (int i = 0; i < vClazzArray.length; i++) {
                _clazzList.add(vClazzArray[i]);
        }
        notifyPropertyChangeListeners("clazzList", null, _clazzList);
    }

    public void setExceptionStack(
            final int index,
            final com.sydalia.javaperf.archive.impexp.objects.ExceptionStack vExceptionStack)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _exceptionStackList.size()) {
            throw new IndexOutOfBoundsException("setExceptionStack: Index value '" + index + "' not in range [0.." + (_exceptionStackList.size() - 1) + "]");
        }
        _exceptionStackList.set(index, vExceptionStack);
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
    }

    /**
     * Replaces the whole stack list with the array's elements in order, keeping the same objects,
     * and fires one exceptionStackList event.
     */
    public void setExceptionStack(com.sydalia.javaperf.archive.impexp.objects.ExceptionStack[] vExceptionStackArray) {
        _exceptionStackList.clear();
        for (int i = 0; i < vExceptionStackArray.length; i++) {
                _exceptionStackList.add(vExceptionStackArray[i]);
        }
        notifyPropertyChangeListeners("exceptionStackList", null, _exceptionStackList);
    }

    public void setHash(final int index, long vHash)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _hashList.size()) {
            throw new IndexOutOfBoundsException("setHash: Index value '" + index + "' not in range [0.." + (_hashList.size() - 1) + "]");
        }
        _hashList.set(index, new Long(vHash));
        notifyPropertyChangeListeners("hashList", null, _hashList);
    }

    /**
     * Each primitive is boxed individually; the array itself is not kept, so changing it
     * afterwards does not affect the stored hashes.
     */
    public void setHash(long[] vHashArray) {
        //-- copy array
        _hashList.clear();
        for (int i = 0; i < vHashArray.length; i++) {
                Long item = new Long(vHashArray[i]);
            _hashList.add(item);
        }
        notifyPropertyChangeListeners("hashList", null, _hashList);
    }

    public void setMessage(final int index, final String vMessage)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _messageList.size()) {
            throw new IndexOutOfBoundsException("setMessage: Index value '" + index + "' not in range [0.." + (_messageList.size() - 1) + "]");
        }
        _messageList.set(index, vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void setMessage(String[] vMessageArray) {
        _messageList.clear();
        for (int i = 0; i < vMessageArray.length; i++) {
                _messageList.add(vMessageArray[i]);
        }
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void setMethod(final int index, final String vMethod)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _methodList.size()) {
            throw new IndexOutOfBoundsException("setMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
        }
        _methodList.set(index, vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void setMethod(String[] vMethodArray) {
        _methodList.clear();
        for (int i = 0; i < vMethodArray.length; i++) {
                _methodList.add(vMethodArray[i]);
        }
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void setNumber(final int index, long vNumber)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _numberList.size()) {
            throw new IndexOutOfBoundsException("setNumber: Index value '" + index + "' not in range [0.." + (_numberList.size() - 1) + "]");
        }
        // The new value is boxed before replacing the slot so the element type stays Long, which
        // getNumber relies on.
        _numberList.set(index, new Long(vNumber));
        notifyPropertyChangeListeners("numberList", null, _numberList);
    }

    public void setNumber(long[] vNumberArray) {
        //-- copy array
        _numberList.clear();
        for (int i = 0; i < vNumberArray.length; i++) {
                Long item = new Long(vNumberArray[i]);
            _numberList.add(item);
        }
        notifyPropertyChangeListeners("numberList", null, _numberList);
    }

    public void setRootLevel(final int index, final String vRootLevel)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _rootLevelList.size()) {
            throw new IndexOutOfBoundsException("setRootLevel: Index value '" + index + "' not in range [0.." + (_rootLevelList.size() - 1) + "]");
        }
        _rootLevelList.set(index, vRootLevel);
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
    }

    public void setRootLevel(String[] vRootLevelArray) {
        _rootLevelList.clear();
        for (int i = 0; i < vRootLevelArray.length; i++) {
                _rootLevelList.add(vRootLevelArray[i]);
        }
        notifyPropertyChangeListeners("rootLevelList", null, _rootLevelList);
    }

    public void setTimes(final int index, final com.sydalia.javaperf.archive.impexp.objects.Times vTimes)
    throws IndexOutOfBoundsException {
        if (index < 0 || index >= _timesList.size()) {
            throw new IndexOutOfBoundsException("setTimes: Index value '" + index + "' not in range [0.." + (_timesList.size() - 1) + "]");
        }
        _timesList.set(index, vTimes);
        notifyPropertyChangeListeners("timesList", null, _timesList);
    }

    /**
     * Clears, then adds each Times element by reference, and notifies once after the loop.
     */
    public void setTimes(com.sydalia.javaperf.archive.impexp.objects.Times[] vTimesArray) {
        _timesList.clear();
        for (int i = 0; i < vTimesArray.length; i++) {
                _timesList.add(vTimesArray[i]);
        }
        notifyPropertyChangeListeners("timesList", null, _timesList);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @return the unmarshaled Exception
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Exception unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor builds a new instance from the XML read through the reader and the result is cast
        // to this class; malformed input surfaces as MarshalException and rule violations as
        // ValidationException.
        return (com.sydalia.javaperf.archive.impexp.objects.Exception) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Exception.class, reader);
    }

    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        // A new Castor Validator is created on every call; validation failures are reported only
        // by the thrown ValidationException, which isValid turns into false.
        Validator validator = new Validator();
        validator.validate(this);
    }
}
