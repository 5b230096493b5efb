package com.sydalia.javaperf.archive.impexp.objects;

import java.util.ArrayList;
import java.util.Collections;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Instance.
 */
public class Instance implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/** Field _metricList. */
	private java.util.List _metricList;

	/** Field _name. */
	private java.lang.String _name;

	/** Field _descr. */
	private java.lang.String _descr;

	/** Field propertyChangeSupport */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public Instance() {
		super();
		// The list is created here and is never replaced, so no getter or mutator needs a null
		// check. setMetric(Metric[]) refills this same list in place.
		_metricList = new ArrayList();
	}

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * 
	 * 
	 * @param vMetric
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addMetric(final com.sydalia.javaperf.archive.impexp.objects.Metric vMetric)
			throws java.lang.IndexOutOfBoundsException {
		_metricList.add(vMetric);
		// The event passes null as the old value and the live list as the new value.
		// PropertyChangeSupport fires whenever the old value is null, so every add reaches the
		// listeners. A listener that keeps the new value sees later changes as they happen.
		notifyPropertyChangeListeners("metricList", null, _metricList);

	} // -- void addMetric(Metric)

	/**
	 * 
	 * 
	 * @param index
	 * @param vMetric
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addMetric(final int index, final com.sydalia.javaperf.archive.impexp.objects.Metric vMetric)
			throws java.lang.IndexOutOfBoundsException {
		// The list's own bounds check applies here: index may equal the size, which appends. A
		// negative index, or one above the size, throws before any event is fired.
		_metricList.add(index, vMetric);
		notifyPropertyChangeListeners("metricList", null, _metricList);
	} // -- void addMetric(int, Metric)

	/**
	 * 
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
		// The support object is created on the first registration. Before that,
		// notifyPropertyChangeListeners does nothing, so an instance with no listeners pays no
		// event cost.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	} // -- void addPropertyChangeListener(PropertyChangeListener)

	/**
	 * 
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateMetric() {
		// The enumeration reads the live list. Changing the list while walking it can fail, as the
		// underlying iterator is fail-fast.
		return Collections.enumeration(_metricList);

	} // -- java.util.Enumeration enumerateMetric()

	/**
	 * Returns the value of field 'descr'.
	 * 
	 * @return the value of field 'Descr'.
	 */
	public java.lang.String getDescr() {
		return this._descr;
	} // -- java.lang.String getDescr()

	/**
	 * Method getMetric.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return Metric
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Metric getMetric(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _metricList.size()) {
			// An empty list reports the range as [0..-1].
			throw new IndexOutOfBoundsException(
					"getMetric: Index value '" + index + "' not in range [0.."
							+ (_metricList.size() - 1) + "]");
		}

		return (com.sydalia.javaperf.archive.impexp.objects.Metric) _metricList.get(index);
	} // -- com.sydalia.javaperf.archive.impexp.objects.Metric getMetric(int)

	/**
	 * Method getMetric.Returns the contents of the collection in an Array.
	 * 
	 * @return Metric
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Metric[] getMetric() {
		// The zero-length array only fixes the element type. toArray allocates a new array of the
		// right size, so callers get a snapshot that later list changes do not affect.
		com.sydalia.javaperf.archive.impexp.objects.Metric[] array = new com.sydalia.javaperf.archive.impexp.objects.Metric[0];
		return (com.sydalia.javaperf.archive.impexp.objects.Metric[]) _metricList.toArray(array);

	} // -- com.sydalia.javaperf.archive.impexp.objects.Metric[] getMetric()

	/**
	 * Method getMetricCount.
	 * 
	 * @return int
	 */
	public int getMetricCount() {
		return _metricList.size();

	} // -- int getMetricCount()

	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'Name'.
	 */
	public java.lang.String getName() {
		return this._name;
	} // -- java.lang.String getName()

	/** Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		try {
			// Any validation failure becomes false and the exception detail is dropped. Call
			// validate() directly to learn the cause.
			this.validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method iterateMetric.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateMetric() {
		return _metricList.iterator();

	} // -- java.util.Iterator iterateMetric()

	/**
	 * Method marshal.
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor writes the object to XML by reflection and its mapping rules, so renaming a
		// getter or setter can change the XML produced.
		Marshaller.marshal(this, out);
	} // -- void marshal(java.io.Writer)

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 * @throws java.io.IOException
	 *             if an IOException occurs during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during marshaling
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
	protected void notifyPropertyChangeListeners(final java.lang.String fieldName, final java.lang.Object oldValue,
			final java.lang.Object newValue) {
		// This is the no-listener path. Mutators call it even when addPropertyChangeListener has
		// never run.
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllMetric() {
		// Fired even when the list was already empty.
		_metricList.clear();
		notifyPropertyChangeListeners("metricList", null, _metricList);
	} // -- void removeAllMetric()

	/**
	 * Method removeMetric
	 * 
	 * @param vMetric
	 * @return boolean
	 */
	public boolean removeMetric(final com.sydalia.javaperf.archive.impexp.objects.Metric vMetric) {
		// Removal uses equals and takes only the first match. The event fires whether or not
		// anything was removed.
		final boolean removed = _metricList.remove(vMetric);
		notifyPropertyChangeListeners("metricList", null, _metricList);
		return removed;
	} // -- boolean removeMetric(com.sydalia.javaperf.archive.impexp.objects.Metric)

	/**
	 * Method removeMetricAt.
	 * 
	 * @param index
	 * @return Metric
	 */
	public com.sydalia.javaperf.archive.impexp.objects.Metric removeMetricAt(final int index) {
		// An out-of-range index throws from the list itself before any event is fired, unlike
		// getMetric, which builds its own message.
		final Object obj = _metricList.remove(index);
		notifyPropertyChangeListeners("metricList", null, _metricList);
		return (com.sydalia.javaperf.archive.impexp.objects.Metric) obj;
	} // -- com.sydalia.javaperf.archive.impexp.objects.Metric removeMetricAt(int)

	/**
	 * 
	 * 
	 * @param pcl
	 */
	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
		// Returns false only when no listener was ever added. After that it returns true even if
		// pcl was not registered.
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	} // -- boolean removePropertyChangeListener(PropertyChangeListener)

	/**
	 * Sets the value of field 'descr'.
	 * 
	 * @param descr
	 *            the value of field 'descr'.
	 */
	public void setDescr(final java.lang.String descr) {
		final Object oldDescr = _descr;
		this._descr = descr;
		// PropertyChangeSupport sends nothing when the old and new values are equal and non-null,
		// so setting the same name again is silent.
		notifyPropertyChangeListeners("descr", oldDescr, this._descr);
	} // -- void setDescr(java.lang.String)

	/**
	 * 
	 * 
	 * @param index
	 * @param vMetric
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setMetric(final int index, final com.sydalia.javaperf.archive.impexp.objects.Metric vMetric)
			throws java.lang.IndexOutOfBoundsException {
		// -- check bounds for index
		if (index < 0 || index >= _metricList.size()) {
			throw new IndexOutOfBoundsException(
					"setMetric: Index value '" + index + "' not in range [0.."
							+ (_metricList.size() - 1) + "]");
		}

		_metricList.set(index, vMetric);
		notifyPropertyChangeListeners("metricList", null, _metricList);
	} // -- void setMetric(int, Metric)

	/**
	 * 
	 * 
	 * @param vMetricArray
	 */
	public void setMetric(final com.sydalia.javaperf.archive.impexp.objects.Metric[] vMetricArray) {
		// -- copy array
		_metricList.clear();

		// A null array throws NullPointerException after the list has already been cleared, which
		// leaves the instance empty. Null elements are copied as they are.
		for (int i = 0; i < vMetricArray.length; i++) {
			_metricList.add(vMetricArray[i]);
		}
		notifyPropertyChangeListeners("metricList", null, _metricList);
	} // -- void setMetric(Metric[])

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
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @return Instance
	 */
	public static com.sydalia.javaperf.archive.impexp.objects.Instance unmarshal(final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
		// Castor builds a new instance from the XML and returns it; the receiver is not involved.
		return (com.sydalia.javaperf.archive.impexp.objects.Instance) Unmarshaller.unmarshal(
				com.sydalia.javaperf.archive.impexp.objects.Instance.class, reader);
	} // -- com.sydalia.javaperf.archive.impexp.objects.Instance unmarshal(java.io.Reader)

	/**
	 * Method validate.
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator is made on each call, so there is no shared validator state between
		// calls or threads.
		final Validator validator = new Validator();
		validator.validate(this);
	} // -- void validate()
}
