package com.sydalia.javaperf.advisor.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class Rules.
 */
public class Rules implements java.io.Serializable {


	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	private List _ruleList;

	/**
	 * Null until the first listener is added; until then rule list changes are reported to no one.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public Rules() {
		super();
		_ruleList = new ArrayList();
	}


	//-----------/
	//- Methods -/
	//-----------/

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * 
	 * 
	 * @param vRule
	 */
	public void addRule(Rule vRule) throws java.lang.IndexOutOfBoundsException {
		// Null rules and duplicates are accepted; no uniqueness check is made.
		_ruleList.add(vRule);
		// The new value is the live list, not a snapshot, so listeners reading it later see any
		// further changes.
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vRule
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 */
	public void addRule(int index, Rule vRule) throws java.lang.IndexOutOfBoundsException {
		// An index equal to the size appends; a larger or negative index throws from ArrayList
		// before any event is fired.
		_ruleList.add(index, vRule);
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
	}

	/**
	 * 
	 * 
	 * @return Enumeration
	 */
	public Enumeration enumerateRule() {
		// The enumeration reads the live list; modifying it meanwhile can throw
		// ConcurrentModificationException.
		return Collections.enumeration(_ruleList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 * @return the value of the Rule at the given index
	 */
	public Rule getRule(int index) throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _ruleList.size()) {
			// When there are no rules the message shows "[0..-1]".
			throw new IndexOutOfBoundsException("getRule: Index value '" + index + "' not in range [0.." + (_ruleList.size() - 1) + "]");
		}

		return (Rule) _ruleList.get(index);
	}

	/**
	 * 
	 * 
	 * @return Rule
	 */
	public Rule[] getRule() {
		// Returns a fresh array, so reordering it does not reorder the list, but the Rule objects
		// are shared.
		int size = _ruleList.size();
		Rule[] mArray = new Rule[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (Rule) _ruleList.get(index);
		}
		return mArray;
	}

	/**
	 * 
	 * 
	 * @return int
	 */
	public int getRuleCount() {
		return this._ruleList.size();
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Method iterateRule.
	 * 
	 * @return Iterator
	 */
	public Iterator iterateRule() {
		// The iterator is live; adding or removing rules while iterating makes it throw
		// ConcurrentModificationException.
		return _ruleList.iterator();
	}

	/**
	 * 
	 * 
	 * @param out
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 */
	public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}

	/**
	 * 
	 * 
	 * @param handler
	 * @throws java.io.IOException	if an IOException occurs during
	 * marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 */
	public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue, java.lang.Object newValue) {
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllRule() {
		// An event is fired even when no rules were present.
		_ruleList.clear();
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
	}

	/**
	 * Method removePropertyChangeListener.
	 * 
	 * @param pcl
	 * @return true if listener support exists and removal was attempted, false otherwise
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * 
	 * 
	 * @param vRule
	 * @return boolean
	 */
	public boolean removeRule(Rule vRule) {
		// The event is fired even if the rule was not present; Rule does not override equals here,
		// so removal matches only the identical object.
		boolean removed = _ruleList.remove(vRule);
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
		return removed;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return Rule
	 */
	public Rule removeRuleAt(int index) {
		// No custom bounds check is made; ArrayList throws for a bad index and then no event is
		// fired.
		Object obj = _ruleList.remove(index);
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
		return (Rule) obj;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vRule
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 */
	public void setRule(int index, Rule vRule) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _ruleList.size()) {
			throw new IndexOutOfBoundsException("setRule: Index value '" + index + "' not in range [0.." + (_ruleList.size() - 1) + "]");
		}

		_ruleList.set(index, vRule);
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
	}

	/**
	 * 
	 * 
	 * @param vRuleArray
	 */
	public void setRule(Rule[] vRuleArray) {
		//-- copy array
		_ruleList.clear();

		// The list is cleared first, so a null array throws NullPointerException after leaving the
		// list empty, and no event is fired.
		for (int i = 0; i < vRuleArray.length; i++) {
			_ruleList.add(vRuleArray[i]);
		}
		notifyPropertyChangeListeners("ruleList", null, _ruleList);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 * @return the unmarshaled Rules
	 */
	public static Rules unmarshal(java.io.Reader reader) throws MarshalException, ValidationException {
		return (Rules) Unmarshaller.unmarshal(com.sydalia.javaperf.advisor.conf.Rules.class, reader);
	}

	/**
	 * 
	 * 
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 */
	public void validate() throws ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
