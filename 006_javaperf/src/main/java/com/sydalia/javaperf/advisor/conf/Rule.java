package com.sydalia.javaperf.advisor.conf;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class Rule.
 */
public class Rule implements java.io.Serializable {


	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	private java.lang.String _className;

	private java.lang.String _vendor;

	private java.lang.String _enabled;

	private java.lang.String _genericcategory;

	private java.lang.String _view;

	private java.lang.String _useworktime;

	private Category _category;

	private CommonCauseDescription _commonCauseDescription;

	private CommonCauseAdvice _commonCauseAdvice;

	private ResponseTimeDescription _responseTimeDescription;

	private ResponseTimeAdvice _responseTimeAdvice;

	private RoundTripsDescription _roundTripsDescription;

	private RoundTripsAdvice _roundTripsAdvice;

	private RuleData _ruleData;

	/**
	 * Created lazily by addPropertyChangeListener, so it stays null, and every setter fires
	 * nothing, until the first listener is registered.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public Rule() {
		super();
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
		// Lazy creation means a Rule with no listeners carries no support object; the support is
		// bound to this Rule as the event source.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Returns the value of field 'category'.
	 * 
	 * @return the value of field 'Category'.
	 */
	public Category getCategory() {
		return this._category;
	}

	/**
	 * Returns the value of field 'className'.
	 * 
	 * @return the value of field 'ClassName'.
	 */
	public java.lang.String getClassName() {
		return this._className;
	}

	/**
	 * Returns the value of field 'commonCauseAdvice'.
	 * 
	 * @return the value of field 'CommonCauseAdvice'.
	 */
	public CommonCauseAdvice getCommonCauseAdvice() {
		return this._commonCauseAdvice;
	}

	/**
	 * Returns the value of field 'commonCauseDescription'.
	 * 
	 * @return the value of field 'CommonCauseDescription'.
	 */
	public CommonCauseDescription getCommonCauseDescription() {
		return this._commonCauseDescription;
	}

	/**
	 * Returns the value of field 'enabled'.
	 * 
	 * @return the value of field 'Enabled'.
	 */
	public java.lang.String getEnabled() {
		return this._enabled;
	}

	/**
	 * Returns the value of field 'genericcategory'.
	 * 
	 * @return the value of field 'Genericcategory'.
	 */
	public java.lang.String getGenericcategory() {
		return this._genericcategory;
	}

	/**
	 * Returns the value of field 'responseTimeAdvice'.
	 * 
	 * @return the value of field 'ResponseTimeAdvice'.
	 */
	public ResponseTimeAdvice getResponseTimeAdvice() {
		return this._responseTimeAdvice;
	}

	/**
	 * Returns the value of field 'responseTimeDescription'.
	 * 
	 * @return the value of field 'ResponseTimeDescription'.
	 */
	public ResponseTimeDescription getResponseTimeDescription() {
		return this._responseTimeDescription;
	}

	/**
	 * Returns the value of field 'roundTripsAdvice'.
	 * 
	 * @return the value of field 'RoundTripsAdvice'.
	 */
	public RoundTripsAdvice getRoundTripsAdvice() {
		return this._roundTripsAdvice;
	}

	/**
	 * Returns the value of field 'roundTripsDescription'.
	 * 
	 * @return the value of field 'RoundTripsDescription'.
	 */
	public RoundTripsDescription getRoundTripsDescription() {
		return this._roundTripsDescription;
	}

	/**
	 * Returns the value of field 'ruleData'.
	 * 
	 * @return the value of field 'RuleData'.
	 */
	public RuleData getRuleData() {
		return this._ruleData;
	}

	/**
	 * Returns the value of field 'useworktime'.
	 * 
	 * @return the value of field 'Useworktime'.
	 */
	public java.lang.String getUseworktime() {
		return this._useworktime;
	}

	/**
	 * Returns the value of field 'vendor'.
	 * 
	 * @return the value of field 'Vendor'.
	 */
	public java.lang.String getVendor() {
		return this._vendor;
	}

	/**
	 * Returns the value of field 'view'.
	 * 
	 * @return the value of field 'View'.
	 */
	public java.lang.String getView() {
		return this._view;
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		// Validation failures become a false result here; the ValidationException and its message
		// are discarded, so call validate() directly when the reason is needed.
		try {
			validate();
		} catch (ValidationException vex) {
			return false;
		}
		return true;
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
		// Castor writes this Rule and its nested elements in one pass; a ValidationException can
		// be thrown before any output is written.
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
		// Without a registered listener there is no support object, so a change is simply not
		// reported.
		if (propertyChangeSupport == null) {
			return;
		}
		// PropertyChangeSupport skips the event when old and new are equal and both non-null, so
		// setting a field to its current value reports nothing, while replacing null with null
		// still fires.
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	/**
	 * Method removePropertyChangeListener.
	 * 
	 * @param pcl
	 * @return true if listener support exists and removal was attempted, false otherwise
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		// Returns false only when no listener was ever added; true does not mean the listener was
		// found and removed.
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * Sets the value of field 'category'.
	 * 
	 * @param category the value of field 'category'.
	 */
	public void setCategory(Category category) {
		// The old value is captured before assignment so listeners receive both the previous and
		// the new reference.
		Object oldCategory = _category;
		this._category = category;
		notifyPropertyChangeListeners("category", oldCategory, this._category);
	}

	/**
	 * Sets the value of field 'className'.
	 * 
	 * @param className the value of field 'className'.
	 */
	public void setClassName(java.lang.String className) {
		Object oldClassName = _className;
		this._className = className;
		notifyPropertyChangeListeners("className", oldClassName, this._className);
	}

	/**
	 * Sets the value of field 'commonCauseAdvice'.
	 * 
	 * @param commonCauseAdvice the value of field 'commonCauseAdvice'.
	 */
	public void setCommonCauseAdvice(CommonCauseAdvice commonCauseAdvice) {
		Object oldCommonCauseAdvice = _commonCauseAdvice;
		this._commonCauseAdvice = commonCauseAdvice;
		notifyPropertyChangeListeners("commonCauseAdvice", oldCommonCauseAdvice, this._commonCauseAdvice);
	}

	/**
	 * Sets the value of field 'commonCauseDescription'.
	 * 
	 * @param commonCauseDescription the value of field
	 * 'commonCauseDescription'.
	 */
	public void setCommonCauseDescription(CommonCauseDescription commonCauseDescription) {
		Object oldCommonCauseDescription = _commonCauseDescription;
		this._commonCauseDescription = commonCauseDescription;
		notifyPropertyChangeListeners("commonCauseDescription", oldCommonCauseDescription, this._commonCauseDescription);
	}

	/**
	 * Sets the value of field 'enabled'.
	 * 
	 * @param enabled the value of field 'enabled'.
	 */
	public void setEnabled(java.lang.String enabled) {
		// enabled is held as text exactly as read from XML; it is not parsed into a boolean here.
		Object oldEnabled = _enabled;
		this._enabled = enabled;
		notifyPropertyChangeListeners("enabled", oldEnabled, this._enabled);
	}

	/**
	 * Sets the value of field 'genericcategory'.
	 * 
	 * @param genericcategory the value of field 'genericcategory'.
	 */
	public void setGenericcategory(java.lang.String genericcategory) {
		Object oldGenericcategory = _genericcategory;
		this._genericcategory = genericcategory;
		notifyPropertyChangeListeners("genericcategory", oldGenericcategory, this._genericcategory);
	}

	/**
	 * Sets the value of field 'responseTimeAdvice'.
	 * 
	 * @param responseTimeAdvice the value of field
	 * 'responseTimeAdvice'.
	 */
	public void setResponseTimeAdvice(ResponseTimeAdvice responseTimeAdvice) {
		Object oldResponseTimeAdvice = _responseTimeAdvice;
		this._responseTimeAdvice = responseTimeAdvice;
		notifyPropertyChangeListeners("responseTimeAdvice", oldResponseTimeAdvice, this._responseTimeAdvice);
	}

	/**
	 * Sets the value of field 'responseTimeDescription'.
	 * 
	 * @param responseTimeDescription the value of field
	 * 'responseTimeDescription'.
	 */
	public void setResponseTimeDescription(ResponseTimeDescription responseTimeDescription) {
		Object oldResponseTimeDescription = _responseTimeDescription;
		this._responseTimeDescription = responseTimeDescription;
		notifyPropertyChangeListeners("responseTimeDescription", oldResponseTimeDescription, this._responseTimeDescription);
	}

	/**
	 * Sets the value of field 'roundTripsAdvice'.
	 * 
	 * @param roundTripsAdvice the value of field 'roundTripsAdvice'
	 */
	public void setRoundTripsAdvice(RoundTripsAdvice roundTripsAdvice) {
		Object oldRoundTripsAdvice = _roundTripsAdvice;
		this._roundTripsAdvice = roundTripsAdvice;
		notifyPropertyChangeListeners("roundTripsAdvice", oldRoundTripsAdvice, this._roundTripsAdvice);
	}

	/**
	 * Sets the value of field 'roundTripsDescription'.
	 * 
	 * @param roundTripsDescription the value of field
	 * 'roundTripsDescription'.
	 */
	public void setRoundTripsDescription(RoundTripsDescription roundTripsDescription) {
		Object oldRoundTripsDescription = _roundTripsDescription;
		this._roundTripsDescription = roundTripsDescription;
		notifyPropertyChangeListeners("roundTripsDescription", oldRoundTripsDescription, this._roundTripsDescription);
	}

	/**
	 * Sets the value of field 'ruleData'.
	 * 
	 * @param ruleData the value of field 'ruleData'.
	 */
	public void setRuleData(RuleData ruleData) {
		Object oldRuleData = _ruleData;
		this._ruleData = ruleData;
		notifyPropertyChangeListeners("ruleData", oldRuleData, this._ruleData);
	}

	/**
	 * Sets the value of field 'useworktime'.
	 * 
	 * @param useworktime the value of field 'useworktime'.
	 */
	public void setUseworktime(java.lang.String useworktime) {
		// useworktime is also kept as raw text; any interpretation of it happens elsewhere.
		Object oldUseworktime = _useworktime;
		this._useworktime = useworktime;
		notifyPropertyChangeListeners("useworktime", oldUseworktime, this._useworktime);
	}

	/**
	 * Sets the value of field 'vendor'.
	 * 
	 * @param vendor the value of field 'vendor'.
	 */
	public void setVendor(java.lang.String vendor) {
		Object oldVendor = _vendor;
		this._vendor = vendor;
		notifyPropertyChangeListeners("vendor", oldVendor, this._vendor);
	}

	/**
	 * Sets the value of field 'view'.
	 * 
	 * @param view the value of field 'view'.
	 */
	public void setView(java.lang.String view) {
		Object oldView = _view;
		this._view = view;
		notifyPropertyChangeListeners("view", oldView, this._view);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 * @return the unmarshaled Rule
	 */
	public static Rule unmarshal(java.io.Reader reader) throws MarshalException, ValidationException {
		// Castor returns Object, so the result is cast; a document whose root maps to another
		// class fails with ClassCastException.
		return (Rule) Unmarshaller.unmarshal(com.sydalia.javaperf.advisor.conf.Rule.class, reader);
	}

	/**
	 * 
	 * 
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 */
	public void validate() throws ValidationException {
		// A new Validator is built on each call, so validation keeps no state between calls.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
