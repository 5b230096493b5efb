package com.sydalia.javaperf.advisor.conf;

import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class GraphViews.
 */
public class GraphViews implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -
	// --------------------------/

	/**
	 * Field _graphViewList
	 */
	private java.util.List _graphViewList;

	/**
	 * Internal record of the selected Graph view.
	 */
	private int _graphViewSelectedIndex = 0;

	/**
	 * keeps track of state for field: _graphViewSelectedIndex
	 */
	private boolean _has_graphViewSelectedIndex;

	/**
	 * Field propertyChangeSupport
	 */
	private PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -
	// ----------------/

	public GraphViews() {
		super();
		// The list starts empty, never null, so the count is 0 and the enumerate, iterate and
		// array getters return empty results instead of failing.
		this._graphViewList = new java.util.ArrayList<GraphView>();
	}

	// -----------/
	// - Methods -
	// -----------/

	public void addGraphView(
			final com.sydalia.javaperf.advisor.conf.GraphView vGraphView)
			throws IndexOutOfBoundsException {
		// Duplicates and null entries are accepted; listeners get the live list as the new value
		// with null as the old, so they cannot diff before and after.
		this._graphViewList.add(vGraphView);
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);

	}

	/**
	 * The index may equal the current size to append; anything below 0 or above the size makes the
	 * list throw before any listener is notified.
	 */
	public void addGraphView(
			final int index,
			final com.sydalia.javaperf.advisor.conf.GraphView vGraphView)
			throws IndexOutOfBoundsException {
		_graphViewList.add(index, vGraphView);
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);

	}

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		// Support is created lazily, so an object that never had a listener pays nothing and
		// notifications before this point are dropped silently.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Method deleteGraphViewSelectedIndex
	 */
	public void deleteGraphViewSelectedIndex() {
		// Only the presence flag is cleared; the stored index keeps its last value, so
		// getGraphViewSelectedIndex still returns it and hasGraphViewSelectedIndex must be checked
		// first.
		this._has_graphViewSelectedIndex = false;
		this.notifyPropertyChangeListeners("graphViewSelectedIndex",
				new java.lang.Integer(this._graphViewSelectedIndex), null);

	}

	/**
	 * Method enumerateGraphView.
	 * 
	 * @return an Enumeration over all
	 *         com.sydalia.javaperf.advisor.conf.GraphView elements
	 */
	public java.util.Enumeration enumerateGraphView() {
		return java.util.Collections.enumeration(_graphViewList);
	}

	/**
	 * @return the GraphView at the given index
	 * @param index
	 * @throws IndexOutOfBoundsException
	 *             if the index is out of range
	 */
	public com.sydalia.javaperf.advisor.conf.GraphView getGraphView(
			final int index) throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _graphViewList.size()) {
			// The message prints the valid range as [0..size-1]; for an empty list that reads
			// [0..-1].
			throw new IndexOutOfBoundsException("getGraphView: Index value '"
					+ index + "' not in range [0.."
					+ (_graphViewList.size() - 1) + "]");
		}

		// The cast is unchecked; an element of another type put in through the raw list would fail
		// here.
		return (com.sydalia.javaperf.advisor.conf.GraphView) _graphViewList.get(index);
	}

	/**
	 * Method getGraphView.
	 */
	public com.sydalia.javaperf.advisor.conf.GraphView[] getGraphView() {
		// The zero-length array only fixes the runtime type; toArray allocates a new array sized
		// to the list, so callers can change it without touching the list.
		final com.sydalia.javaperf.advisor.conf.GraphView[] array = new com.sydalia.javaperf.advisor.conf.GraphView[0];
		return (com.sydalia.javaperf.advisor.conf.GraphView[]) this._graphViewList
				.toArray(array);
	}

	/**
	 * Method getGraphViewCount.
	 * 
	 * @return the size of this collection
	 */
	public int getGraphViewCount() {
		return this._graphViewList.size();
	}

	/**
	 * Returns the value of field 'graphViewSelectedIndex'. The field
	 * 'graphViewSelectedIndex' has the following description: Internal record
	 * of the selected Graph view.
	 * 
	 * @return the value of field 'GraphViewSelectedIndex'.
	 */
	public int getGraphViewSelectedIndex() {
		return this._graphViewSelectedIndex;
	}

	/**
	 * Method hasGraphViewSelectedIndex
	 */
	public boolean hasGraphViewSelectedIndex() {
		// False until setGraphViewSelectedIndex is called, even though the index already reads 0,
		// which tells an explicit 0 apart from no value.
		return this._has_graphViewSelectedIndex;
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			// Any validation failure becomes false and its details are lost; call validate
			// directly to see the reason.
			this.validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Method iterateGraphView.
	 * 
	 * @return an Iterator over all possible elements in this collection
	 */
	public java.util.Iterator iterateGraphView() {
		// The iterator is over the live list, so adding or removing through this object while
		// iterating makes it throw on the next step.
		return this._graphViewList.iterator();
	}

	/**
	 * Method marshal.
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the
	 *             schema
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, out);
	}

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 * @throws java.io.IOException
	 *             if an IOException occurs during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the
	 *             schema
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException,
			org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(final String fieldName,
			final Object oldValue, final Object newValue) {
		// Without a registered listener there is no support object, so every change notification
		// is a no-op.
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	/**
	 * Method removeAllGraphView
	 */
	public void removeAllGraphView() {
		this._graphViewList.clear();
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);

	}

	/**
	 * Method removeGraphView.
	 * 
	 * @param vGraphView
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeGraphView(
			final com.sydalia.javaperf.advisor.conf.GraphView vGraphView) {
		// Listeners are notified even when nothing matched and removed is false.
		final boolean removed = _graphViewList.remove(vGraphView);
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);
		return removed;
	}

	/**
	 * Method removeGraphViewAt.
	 * 
	 * @param index
	 * @return the element removed from the collection
	 */
	public com.sydalia.javaperf.advisor.conf.GraphView removeGraphViewAt(
			final int index) {
		// The list itself throws for an index out of range, before any listener is notified.
		final java.lang.Object obj = this._graphViewList.remove(index);
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);
		return (com.sydalia.javaperf.advisor.conf.GraphView) obj;
	}

	/**
	 * Method removePropertyChangeListener.
	 * 
	 * @param pcl
	 * @return true if the PropertyChangeListener was removed.
	 */
	public boolean removePropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			// False here means no listener was ever added; once support exists this returns true
			// whether or not pcl was registered.
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	public void setGraphView(
			final int index,
			final com.sydalia.javaperf.advisor.conf.GraphView vGraphView)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _graphViewList.size()) {
			throw new IndexOutOfBoundsException("setGraphView: Index value '"
					+ index + "' not in range [0.."
					+ (_graphViewList.size() - 1) + "]");
		}

		// Unlike add, the index must name an existing element; the check above rejects one equal
		// to the size.
		_graphViewList.set(index, vGraphView);
		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);

	}

	/**
	 * The old contents are cleared before copying, so a null array throws after the list is
	 * already emptied; one notification covers the whole replacement.
	 */
	public void setGraphView(
			final com.sydalia.javaperf.advisor.conf.GraphView[] vGraphViewArray) {
		// -- copy array
		_graphViewList.clear();

		for (int i = 0; i < vGraphViewArray.length; i++) {
			this._graphViewList.add(vGraphViewArray[i]);
		}

		this.notifyPropertyChangeListeners("graphViewList", null,
				_graphViewList);

	}

	/**
	 * Sets the value of field 'graphViewSelectedIndex'. The field
	 * 'graphViewSelectedIndex' has the following description: Internal record
	 * of the selected Graph view.
	 * 
	 * @param graphViewSelectedIndex
	 *            the value of field 'graphViewSelectedIndex'.
	 */
	public void setGraphViewSelectedIndex(final int graphViewSelectedIndex) {
		// Captures the old value before overwriting so listeners receive both; equal old and new
		// values fire no event.
		final java.lang.Object oldGraphViewSelectedIndex = new java.lang.Integer(
				this._graphViewSelectedIndex);
		this._graphViewSelectedIndex = graphViewSelectedIndex;
		this._has_graphViewSelectedIndex = true;
		this.notifyPropertyChangeListeners("graphViewSelectedIndex",
				oldGraphViewSelectedIndex, new java.lang.Integer(
						this._graphViewSelectedIndex));
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @return the unmarshaled
	 *         com.sydalia.javaperf.advisor.conf.GraphViews
	 */
	public static com.sydalia.javaperf.advisor.conf.GraphViews unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Castor builds a new instance from the reader; listeners on any existing object are not
		// carried over.
		return (com.sydalia.javaperf.advisor.conf.GraphViews) Unmarshaller
				.unmarshal(
						com.sydalia.javaperf.advisor.conf.GraphViews.class,
						reader);
	}

	/**
	 * 
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new validator per call, so validation keeps no state between calls.
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
