package com.sydalia.javaperf.archive.impexp.objects;

import java.util.ArrayList;
import java.util.Collections;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Invocation.
 */
public class Invocation implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** Field _invocationList. */
	private java.util.List _invocationList;

	/** Field _sql_statementList. */
	private java.util.List _sql_statementList;

	/** Field _exceptionList. */
	private java.util.List _exceptionList;

	/** Field _type. */
	private java.lang.String _type;

	/** Field _name. */
	private java.lang.String _name;

	/** Field _urimethod. */
	private java.lang.String _urimethod;

	/** Field _uripath. */
	private java.lang.String _uripath;

	/** Field _response_count. */
	private int _response_count;

	/** keeps track of state for field: _response_count */
	private boolean _has_response_count;

	/** Field _response_total. */
	private double _response_total;

	/** keeps track of state for field: _response_total */
	private boolean _has_response_total;

	/** Field _response_min. */
	private double _response_min;

	/** keeps track of state for field: _response_min */
	private boolean _has_response_min;

	/** Field _response_max. */
	private double _response_max;

	/** keeps track of state for field: _response_max */
	private boolean _has_response_max;

	/** Field _sum_squares. */
	private double _sum_squares;

	/** keeps track of state for field: _sum_squares */
	private boolean _has_sum_squares;

	/** Field _cpu_count. */
	private int _cpu_count;

	/** keeps track of state for field: _cpu_count */
	private boolean _has_cpu_count;

	/** Field _cpu_total. */
	private double _cpu_total;

	/** keeps track of state for field: _cpu_total */
	private boolean _has_cpu_total;

	/** Field propertyChangeSupport */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public Invocation() {
		super();
		// The three lists are created once and never replaced. The bulk setters refill them in
		// place, so the list references stay the same for the life of the object.
		_invocationList = new ArrayList();
		_sql_statementList = new ArrayList();
		_exceptionList = new ArrayList();
	}

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * 
	 * 
	 * @param vException
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addException(
			final com.sydalia.javaperf.archive.impexp.objects.Exception vException)
			throws java.lang.IndexOutOfBoundsException {
		_exceptionList.add(vException);
		// Old value null means the event always fires. The new value is the live list, not a copy.
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
	} // -- void addException(
		// com.sydalia.javaperf.archive.impexp.objects.Exception)

	/**
	 * 
	 * 
	 * @param index
	 * @param vException
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addException(
			final int index,
			final com.sydalia.javaperf.archive.impexp.objects.Exception vException)
			throws java.lang.IndexOutOfBoundsException {
		// index may equal the size, which appends. Any other out-of-range value throws from the
		// list before an event is fired.
		_exceptionList.add(index, vException);
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
	} // -- void addException(int,
		// com.sydalia.javaperf.archive.impexp.objects.Exception)

	/**
	 * 
	 * 
	 * @param vInvocation
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addInvocation(final java.lang.Object vInvocation)
			throws java.lang.IndexOutOfBoundsException {
		// The invocation list is typed as Object, so no element type is checked on add or returned
		// on get.
		_invocationList.add(vInvocation);
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
	} // -- void addInvocation(java.lang.Object)

	/**
	 * 
	 * 
	 * @param index
	 * @param vInvocation
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addInvocation(final int index, final java.lang.Object vInvocation)
			throws java.lang.IndexOutOfBoundsException {
		_invocationList.add(index, vInvocation);
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
	} // -- void addInvocation(int, java.lang.Object)

	/**
	 * 
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
		// Created on first registration; until then no events are built or fired.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	} // -- void addPropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * 
	 * 
	 * @param vSql_statement
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addSql_statement(
			final com.sydalia.javaperf.archive.impexp.objects.Sql_statement vSql_statement)
			throws java.lang.IndexOutOfBoundsException {
		_sql_statementList.add(vSql_statement);
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
	} // -- void addSql_statement(
		// com.sydalia.javaperf.archive.impexp.objects.Sql_statement)

	/**
	 * 
	 * 
	 * @param index
	 * @param vSql_statement
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addSql_statement(
			final int index,
			final com.sydalia.javaperf.archive.impexp.objects.Sql_statement vSql_statement)
			throws java.lang.IndexOutOfBoundsException {
		_sql_statementList.add(index, vSql_statement);
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
	} // -- void addSql_statement(int,
		// com.sydalia.javaperf.archive.impexp.objects.Sql_statement)

	/** Method deleteCpu_count.
	 */
	public void deleteCpu_count() {
		// Only the presence flag is cleared. The stored number stays, and getCpu_count still
		// returns it, so callers must check hasCpu_count first. The event reports the retained
		// value as old and null as new.
		this._has_cpu_count = false;
		notifyPropertyChangeListeners("cpu_count", new Integer(_cpu_count), null);
	} // -- void deleteCpu_count()

	/** Method deleteCpu_total.
	 */
	public void deleteCpu_total() {
		this._has_cpu_total = false;
		// Clears only the flag. getCpu_total keeps returning the last value.
		notifyPropertyChangeListeners("cpu_total", new Double(_cpu_total), null);
	} // -- void deleteCpu_total()

	/** Method deleteResponse_count.
	 */
	public void deleteResponse_count() {
		this._has_response_count = false;
		// Clears only the flag. getResponse_count keeps returning the last value.
		notifyPropertyChangeListeners("response_count", new Integer(_response_count), null);
	} // -- void deleteResponse_count()

	/** Method deleteResponse_max.
	 */
	public void deleteResponse_max() {
		this._has_response_max = false;
		// Clears only the flag. getResponse_max keeps returning the last value.
		notifyPropertyChangeListeners("response_max", new Double(_response_max), null);
	} // -- void deleteResponse_max()

	/** Method deleteResponse_min.
	 */
	public void deleteResponse_min() {
		this._has_response_min = false;
		// Clears only the flag. getResponse_min keeps returning the last value.
		notifyPropertyChangeListeners("response_min", new Double(_response_min), null);
	} // -- void deleteResponse_min()

	/** Method deleteResponse_total.
	 */
	public void deleteResponse_total() {
		this._has_response_total = false;
		// Clears only the flag. getResponse_total keeps returning the last value.
		notifyPropertyChangeListeners("response_total", new Double(_response_total), null);
	} // -- void deleteResponse_total()

	/** Method deleteSum_squares.
	 */
	public void deleteSum_squares() {
		this._has_sum_squares = false;
		// Clears only the flag. getSum_squares keeps returning the last value.
		notifyPropertyChangeListeners("sum_squares", new Double(_sum_squares), null);
	} // -- void deleteSum_squares()

	/**
	 * Method enumerateException.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateException() {
		// Live view of the list; changing the list while iterating can fail fast.
		return Collections.enumeration(_exceptionList);

	} // -- java.util.Enumeration enumerateException()

	/**
	 * Method enumerateInvocation.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateInvocation() {
		return Collections.enumeration(_invocationList);

	} // -- java.util.Enumeration enumerateInvocation()

	/**
	 * Method enumerateSql_statement.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateSql_statement() {
		return Collections.enumeration(_sql_statementList);

	} // -- java.util.Enumeration enumerateSql_statement()

	/**
	 * Returns the value of field 'cpu_count'.
	 * 
	 * @return the value of field 'Cpu_count'.
	 */
	public int getCpu_count() {
		// Returns 0 when never set; hasCpu_count tells a real 0 from one that was never set.
		return this._cpu_count;
	} // -- int getCpu_count()

	/**
	 * Returns the value of field 'cpu_total'.
	 * 
	 * @return the value of field 'Cpu_total'.
	 */
	public double getCpu_total() {
		// Returns 0.0 when never set; use hasCpu_total to tell the two apart.
		return this._cpu_total;
	} // -- double getCpu_total()

	/**
	 * Method getException.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return Exception
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Exception getException(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _exceptionList.size()) {
			// An empty list reports the range as [0..-1].
			throw new IndexOutOfBoundsException(
					"getException: Index value '" + index + "' not in range [0.."
							+ (_exceptionList.size() - 1) + "]");
		}

		return (com.sydalia.javaperf.archive.impexp.objects.Exception) _exceptionList.get(index);
	} // -- com.sydalia.javaperf.archive.impexp.objects.Exception getException(int)

	/**
	 * Method getException.Returns the contents of the collection in an Array.
	 * 
	 * @return Exception
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Exception[] getException() {
		// The typed zero-length array makes toArray return a new Exception[] of the exact size. It
		// is a snapshot, not a view.
		com.sydalia.javaperf.archive.impexp.objects.Exception[] array = new com.sydalia.javaperf.archive.impexp.objects.Exception[0];
		return (com.sydalia.javaperf.archive.impexp.objects.Exception[]) _exceptionList
				.toArray(array);

	} // -- com.sydalia.javaperf.archive.impexp.objects.Exception[] getException()

	/**
	 * Method getExceptionCount.
	 * 
	 * @return int
	 */
	public int getExceptionCount() {
		return _exceptionList.size();

	} // -- int getExceptionCount()

	/**
	 * Method getInvocation.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return Object
	 */
	public java.lang.Object getInvocation(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _invocationList.size()) {
			throw new IndexOutOfBoundsException(
					"getInvocation: Index value '" + index + "' not in range [0.."
							+ (_invocationList.size() - 1) + "]");
		}

		return _invocationList.get(index);
	} // -- java.lang.Object getInvocation(int)

	/**
	 * Method getInvocation.Returns the contents of the collection in an Array.
	 * 
	 * @return Object
	 */
	public java.lang.Object[] getInvocation() {
		// Returns an Object[] snapshot; elements are not cast to any type.
		java.lang.Object[] array = new java.lang.Object[0];
		return _invocationList.toArray(array);

	} // -- java.lang.Object[] getInvocation()

	/**
	 * Method getInvocationCount.
	 * 
	 * @return int
	 */
	public int getInvocationCount() {
		return _invocationList.size();

	} // -- int getInvocationCount()

	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'Name'.
	 */
	public java.lang.String getName() {
		return this._name;
	} // -- java.lang.String getName()

	/**
	 * Returns the value of field 'response_count'.
	 * 
	 * @return the value of field 'Response_count'.
	 */
	public int getResponse_count() {
		// Returns 0 when never set; see hasResponse_count.
		return this._response_count;
	} // -- int getResponse_count()

	/**
	 * Returns the value of field 'response_max'.
	 * 
	 * @return the value of field 'Response_max'.
	 */
	public double getResponse_max() {
		// Returns 0.0 when never set; see hasResponse_max.
		return this._response_max;
	} // -- double getResponse_max()

	/**
	 * Returns the value of field 'response_min'.
	 * 
	 * @return the value of field 'Response_min'.
	 */
	public double getResponse_min() {
		// Returns 0.0 when never set; see hasResponse_min.
		return this._response_min;
	} // -- double getResponse_min()

	/**
	 * Returns the value of field 'response_total'.
	 * 
	 * @return the value of field 'Response_total'.
	 */
	public double getResponse_total() {
		// Returns 0.0 when never set; see hasResponse_total.
		return this._response_total;
	} // -- double getResponse_total()

	/**
	 * Method getSql_statement.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return Sql_statement
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Sql_statement getSql_statement(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _sql_statementList.size()) {
			throw new IndexOutOfBoundsException(
					"getSql_statement: Index value '" + index + "' not in range [0.."
							+ (_sql_statementList.size() - 1) + "]");
		}

		return (com.sydalia.javaperf.archive.impexp.objects.Sql_statement) _sql_statementList
				.get(index);
	} // -- com.sydalia.javaperf.archive.impexp.objects.Sql_statement getSql_statement(int)

	/**
	 * Method getSql_statement.Returns the contents of the collection in an Array.
	 * 
	 * @return Sql_statement
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Sql_statement[] getSql_statement() {
		com.sydalia.javaperf.archive.impexp.objects.Sql_statement[] array = new com.sydalia.javaperf.archive.impexp.objects.Sql_statement[0];
		return (com.sydalia.javaperf.archive.impexp.objects.Sql_statement[]) _sql_statementList
				.toArray(array);

	} // -- com.sydalia.javaperf.archive.impexp.objects.Sql_statement[] getSql_statement()

	/**
	 * Method getSql_statementCount.
	 * 
	 * @return int
	 */
	public int getSql_statementCount() {
		return _sql_statementList.size();

	} // -- int getSql_statementCount()

	/**
	 * Returns the value of field 'sum_squares'.
	 * 
	 * @return the value of field 'Sum_squares'.
	 */
	public double getSum_squares() {
		// Returns 0.0 when never set; see hasSum_squares.
		return this._sum_squares;
	} // -- double getSum_squares()

	/**
	 * Returns the value of field 'type'.
	 * 
	 * @return the value of field 'Type'.
	 */
	public java.lang.String getType() {
		return this._type;
	} // -- java.lang.String getType()

	/**
	 * Returns the value of field 'urimethod'.
	 * 
	 * @return the value of field 'Urimethod'.
	 */
	public java.lang.String getUrimethod() {
		return this._urimethod;
	} // -- java.lang.String getUrimethod()

	/**
	 * Returns the value of field 'uripath'.
	 * 
	 * @return the value of field 'Uripath'.
	 */
	public java.lang.String getUripath() {
		return this._uripath;
	} // -- java.lang.String getUripath()

	/** Method hasCpu_count.
	 * 
	 * @return boolean
	 */
	public boolean hasCpu_count() {
		// True only after setCpu_count, and false again after deleteCpu_count.
		return this._has_cpu_count;
	} // -- boolean hasCpu_count()

	/** Method hasCpu_total.
	 * 
	 * @return boolean
	 */
	public boolean hasCpu_total() {
		return this._has_cpu_total;
	} // -- boolean hasCpu_total()

	/** Method hasResponse_count.
	 * 
	 * @return boolean
	 */
	public boolean hasResponse_count() {
		return this._has_response_count;
	} // -- boolean hasResponse_count()

	/** Method hasResponse_max.
	 * 
	 * @return boolean
	 */
	public boolean hasResponse_max() {
		return this._has_response_max;
	} // -- boolean hasResponse_max()

	/** Method hasResponse_min.
	 * 
	 * @return boolean
	 */
	public boolean hasResponse_min() {
		return this._has_response_min;
	} // -- boolean hasResponse_min()

	/** Method hasResponse_total.
	 * 
	 * @return boolean
	 */
	public boolean hasResponse_total() {
		return this._has_response_total;
	} // -- boolean hasResponse_total()

	/** Method hasSum_squares.
	 * 
	 * @return boolean
	 */
	public boolean hasSum_squares() {
		return this._has_sum_squares;
	} // -- boolean hasSum_squares()

	/** Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		try {
			// Any ValidationException becomes false and its detail is lost.
			this.validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method iterateException.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateException() {
		return _exceptionList.iterator();

	} // -- java.util.Iterator iterateException()

	/**
	 * Method iterateInvocation.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateInvocation() {
		return _invocationList.iterator();

	} // -- java.util.Iterator iterateInvocation()

	/**
	 * Method iterateSql_statement.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateSql_statement() {
		return _sql_statementList.iterator();

	} // -- java.util.Iterator iterateSql_statement()

	/** Method marshal.
	 * 
	 * @param out
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor maps the object by reflection. Unset primitive fields are recognised through the
		// has methods.
		Marshaller.marshal(this, out);
	} // -- void marshal(java.io.Writer)

	/** Method marshal.
	 * 
	 * @param handler
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	} // -- void marshal(org.xml.sax.ContentHandler)

	/** Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(final java.lang.String fieldName,
			final java.lang.Object oldValue, final java.lang.Object newValue) {
		// No-listener path; every mutator goes through it.
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllException() {
		// Fires even when the list was already empty.
		_exceptionList.clear();
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
	} // -- void removeAllException()

	public void removeAllInvocation() {
		_invocationList.clear();
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
	} // -- void removeAllInvocation()

	public void removeAllSql_statement() {
		_sql_statementList.clear();
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
	} // -- void removeAllSql_statement()

	/**
	 * Method removeException.
	 * 
	 * @param vException
	 * @return boolean
	 */
	public boolean removeException(
			final com.sydalia.javaperf.archive.impexp.objects.Exception vException) {
		// Removes the first equal element only. The event fires even when nothing was removed.
		final boolean removed = _exceptionList.remove(vException);
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
		return removed;
	} // -- boolean removeException(
		// com.sydalia.javaperf.archive.impexp.objects.Exception)

	/**
	 * Method removeExceptionAt.
	 * 
	 * @param index
	 * @return Exception
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Exception removeExceptionAt(final int index) {
		// An invalid index throws from the list before the event is fired.
		final Object obj = _exceptionList.remove(index);
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
		return (com.sydalia.javaperf.archive.impexp.objects.Exception) obj;
	} // -- com.sydalia.javaperf.archive.impexp.objects.Exception removeExceptionAt(int)

	/**
	 * Method removeInvocation.
	 * 
	 * @param vInvocation
	 * @return boolean
	 */
	public boolean removeInvocation(final java.lang.Object vInvocation) {
		// Matching uses equals on plain Objects; the first match is removed.
		final boolean removed = _invocationList.remove(vInvocation);
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
		return removed;
	} // -- boolean removeInvocation(java.lang.Object)

	/**
	 * Method removeInvocationAt.
	 * 
	 * @param index
	 * @return Object
	 */
	public java.lang.Object removeInvocationAt(final int index) {
		final Object obj = _invocationList.remove(index);
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
		return obj;
	} // -- java.lang.Object removeInvocationAt(int)

	/**
	 * 
	 * 
	 * @param pcl
	 */
	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
		// Returns true whenever any listener was ever added, even if pcl was not among them.
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	} // -- boolean removePropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * Method removeSql_statement.
	 * 
	 * @param vSql_statement
	 * @return boolean
	 */
	public boolean removeSql_statement(
			final com.sydalia.javaperf.archive.impexp.objects.Sql_statement vSql_statement) {
		final boolean removed = _sql_statementList.remove(vSql_statement);
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
		return removed;
	} // -- boolean removeSql_statement(
		// com.sydalia.javaperf.archive.impexp.objects.Sql_statement)

	/**
	 * Method removeSql_statementAt.
	 * 
	 * @param index
	 * @return Sql_statement
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Sql_statement removeSql_statementAt(
			final int index) {
		final Object obj = _sql_statementList.remove(index);
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
		return (com.sydalia.javaperf.archive.impexp.objects.Sql_statement) obj;
	} // -- com.sydalia.javaperf.archive.impexp.objects.Sql_statement removeSql_statementAt(int)

	/**
	 * Sets the value of field 'cpu_count'.
	 * 
	 * @param cpu_count
	 *            the value of field 'cpu_count'.
	 */
	public void setCpu_count(final int cpu_count) {
		// The old value is boxed before the field changes. When no listener is registered the
		// boxing is still done but the event is skipped. If the value was never set, the reported
		// old value is 0.
		final Object oldCpu_count = new Integer(this._cpu_count);
		this._cpu_count = cpu_count;
		// The flag is set even when the value is unchanged. In that case PropertyChangeSupport
		// sends no event, because the old and new boxes are equal.
		this._has_cpu_count = true;
		notifyPropertyChangeListeners("cpu_count", oldCpu_count, new Integer(this._cpu_count));
	} // -- void setCpu_count(int)

	/**
	 * Sets the value of field 'cpu_total'.
	 * 
	 * @param cpu_total
	 *            the value of field 'cpu_total'.
	 */
	public void setCpu_total(final double cpu_total) {
		// The old value is boxed before assignment. Double equality means a repeat of the same
		// value fires nothing.
		final Object oldCpu_total = new Double(this._cpu_total);
		this._cpu_total = cpu_total;
		this._has_cpu_total = true;
		notifyPropertyChangeListeners("cpu_total", oldCpu_total, new Double(this._cpu_total));
	} // -- void setCpu_total(double)

	/**
	 * 
	 * 
	 * @param index
	 * @param vException
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setException(
			final int index,
			final com.sydalia.javaperf.archive.impexp.objects.Exception vException)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _exceptionList.size()) {
			// Its own bounds check; index equal to the size is rejected here, unlike addException.
			throw new IndexOutOfBoundsException(
					"setException: Index value '" + index + "' not in range [0.."
							+ (_exceptionList.size() - 1) + "]");
		}

		_exceptionList.set(index, vException);
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
	} // -- void setException(int,
		// com.sydalia.javaperf.archive.impexp.objects.Exception)

	/**
	 * 
	 * 
	 * @param vExceptionArray
	 */
	public void setException(
			final com.sydalia.javaperf.archive.impexp.objects.Exception[] vExceptionArray) {
		// -- copy array
		_exceptionList.clear();

		// A null array throws after the list is cleared, which leaves it empty.
		for (int i = 0; i < vExceptionArray.length; i++) {
			_exceptionList.add(vExceptionArray[i]);
		}
		notifyPropertyChangeListeners("exceptionList", null, _exceptionList);
	} // -- void setException(com.sydalia.javaperf.archive.impexp.objects.Exception[])

	/**
	 * 
	 * 
	 * @param index
	 * @param vInvocation
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setInvocation(final int index, final java.lang.Object vInvocation)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _invocationList.size()) {
			// Same bounds rule as setException: only 0..size-1 is accepted.
			throw new IndexOutOfBoundsException(
					"setInvocation: Index value '" + index + "' not in range [0.."
							+ (_invocationList.size() - 1) + "]");
		}

		_invocationList.set(index, vInvocation);
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
	} // -- void setInvocation(int, java.lang.Object)

	/**
	 * 
	 * 
	 * @param vInvocationArray
	 */
	public void setInvocation(final java.lang.Object[] vInvocationArray) {
		// -- copy array
		_invocationList.clear();

		// A null array throws after clearing. Elements are stored as given, without type checks.
		for (int i = 0; i < vInvocationArray.length; i++) {
			_invocationList.add(vInvocationArray[i]);
		}
		notifyPropertyChangeListeners("invocationList", null, _invocationList);
	} // -- void setInvocation(java.lang.Object[])

	/**
	 * Sets the value of field 'name'.
	 * 
	 * @param name
	 *            the value of field 'name'.
	 */
	public void setName(final java.lang.String name) {
		final Object oldName = _name;
		this._name = name;
		notifyPropertyChangeListeners("name", oldName, this._name);
	} // -- void setName(java.lang.String)

	/**
	 * Sets the value of field 'response_count'.
	 * 
	 * @param response_count
	 *            the value of field 'response_count'.
	 */
	public void setResponse_count(final int response_count) {
		final Object oldResponse_count = new Integer(this._response_count);
		this._response_count = response_count;
		// Marks the field present even when the value given is 0.
		this._has_response_count = true;
		notifyPropertyChangeListeners("response_count", oldResponse_count,
				new Integer(this._response_count));
	} // -- void setResponse_count(int)

	/**
	 * Sets the value of field 'response_max'.
	 * 
	 * @param response_max
	 *            the value of field 'response_max'.
	 */
	public void setResponse_max(final double response_max) {
		final Object oldResponse_max = new Double(this._response_max);
		this._response_max = response_max;
		// The value is stored as given, without any ordering check against response_min.
		this._has_response_max = true;
		notifyPropertyChangeListeners("response_max", oldResponse_max, new Double(
				this._response_max));
	} // -- void setResponse_max(double)

	/**
	 * Sets the value of field 'response_min'.
	 * 
	 * @param response_min
	 *            the value of field 'response_min'.
	 */
	public void setResponse_min(final double response_min) {
		final Object oldResponse_min = new Double(this._response_min);
		this._response_min = response_min;
		// The value is stored as given, without any ordering check against response_max.
		this._has_response_min = true;
		notifyPropertyChangeListeners("response_min", oldResponse_min, new Double(
				this._response_min));
	} // -- void setResponse_min(double)

	/**
	 * Sets the value of field 'response_total'.
	 * 
	 * @param response_total
	 *            the value of field 'response_total'.
	 */
	public void setResponse_total(final double response_total) {
		final Object oldResponse_total = new Double(this._response_total);
		this._response_total = response_total;
		// The value is stored as given; nothing recomputes it from response_count.
		this._has_response_total = true;
		notifyPropertyChangeListeners("response_total", oldResponse_total, new Double(
				this._response_total));
	} // -- void setResponse_total(double)

	/**
	 * 
	 * 
	 * @param index
	 * @param vSql_statement
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setSql_statement(
			final int index,
			final com.sydalia.javaperf.archive.impexp.objects.Sql_statement vSql_statement)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _sql_statementList.size()) {
			// An empty list reports the range as [0..-1].
			throw new IndexOutOfBoundsException(
					"setSql_statement: Index value '" + index + "' not in range [0.."
							+ (_sql_statementList.size() - 1) + "]");
		}

		_sql_statementList.set(index, vSql_statement);
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
	} // -- void setSql_statement(int,
		// com.sydalia.javaperf.archive.impexp.objects.Sql_statement)

	/**
	 * 
	 * 
	 * @param vSql_statementArray
	 */
	public void setSql_statement(
			final com.sydalia.javaperf.archive.impexp.objects.Sql_statement[] vSql_statementArray) {
		// -- copy array
		_sql_statementList.clear();

		// A null array throws after the list is cleared.
		for (int i = 0; i < vSql_statementArray.length; i++) {
			_sql_statementList.add(vSql_statementArray[i]);
		}
		notifyPropertyChangeListeners("sql_statementList", null, _sql_statementList);
	} // -- void setSql_statement(com.sydalia.javaperf.archive.impexp.objects.Sql_statement[])

	/**
	 * Sets the value of field 'sum_squares'.
	 * 
	 * @param sum_squares
	 *            the value of field 'sum_squares'.
	 */
	public void setSum_squares(final double sum_squares) {
		final Object oldSum_squares = new Double(this._sum_squares);
		this._sum_squares = sum_squares;
		// The value is stored as given; nothing derives it from other fields.
		this._has_sum_squares = true;
		notifyPropertyChangeListeners("sum_squares", oldSum_squares, new Double(this._sum_squares));
	} // -- void setSum_squares(double)

	/**
	 * Sets the value of field 'type'.
	 * 
	 * @param type
	 *            the value of field 'type'.
	 */
	public void setType(final java.lang.String type) {
		final Object oldType = _type;
		this._type = type;
		notifyPropertyChangeListeners("type", oldType, this._type);
	} // -- void setType(java.lang.String)

	/**
	 * Sets the value of field 'urimethod'.
	 * 
	 * @param urimethod
	 *            the value of field 'urimethod'.
	 */
	public void setUrimethod(final java.lang.String urimethod) {
		final Object oldUrimethod = _urimethod;
		this._urimethod = urimethod;
		notifyPropertyChangeListeners("urimethod", oldUrimethod, this._urimethod);
	} // -- void setUrimethod(java.lang.String)

	/**
	 * Sets the value of field 'uripath'.
	 * 
	 * @param uripath
	 *            the value of field 'uripath'.
	 */
	public void setUripath(final java.lang.String uripath) {
		final Object oldUripath = _uripath;
		this._uripath = uripath;
		notifyPropertyChangeListeners("uripath", oldUripath, this._uripath);
	} // -- void setUripath(java.lang.String)

	/** Method unmarshal.
	 * 
	 * @param reader
	 */
	public static com.sydalia.javaperf.archive.impexp.objects.Invocation unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Builds a new Invocation from the XML. The has flags reflect which elements were present.
		return (com.sydalia.javaperf.archive.impexp.objects.Invocation) Unmarshaller.unmarshal(
				com.sydalia.javaperf.archive.impexp.objects.Invocation.class, reader);
	} // -- com.sydalia.javaperf.archive.impexp.objects.Invocation unmarshal(java.io.Reader)

	/** Method validate.
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator per call, so no state is shared between calls.
		final Validator validator = new Validator();
		validator.validate(this);
	} // -- void validate()

}
