/*
 * Holds one SQL statement record for Castor XML binding: the SQL text, a numeric id, a response
 * time and two hash strings. The primitive id and responseTime each pair with a presence flag that
 * the setter sets and the delete method clears, because a primitive cannot be null. Each setter
 * stores the value and then notifies listeners through a PropertyChangeSupport that
 * addPropertyChangeListener creates lazily, so nothing is reported before the first listener
 * registers. unmarshal resolves and caches this Class on first use, and validate and isValid run
 * Castor's Validator over the object.
 */
package com.sydalia.javaperf.converter.AgentReader;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

@SuppressWarnings("all")
public class SqlStatement implements java.io.Serializable {

    /**
     * Defaults to 0.0; _has_responseTime tells an explicit 0.0 from a value that was never set.
     */
    private double _responseTime;
    private boolean _has_responseTime;
    private String _sql;
    private long _id;
    private boolean _has_id;
    private String _non_collapsed_hash;
    private String _collapsed_hash;

    public SqlStatement() {
        super();
    }

    private PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // Created only on the first registration; notifyPropertyChangeListeners returns early
            // while it is null.
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Clears only the flag: after setId(7) and deleteId(), hasId() is false while getId() still
     * returns 7.
     */
    public void deleteId() {
        this._has_id = false;
        notifyPropertyChangeListeners("id", new Long(this._id), null);
    }

    public void deleteResponseTime() {
        this._has_responseTime = false;
        notifyPropertyChangeListeners("responseTime", new Double(this._responseTime), null);
    }

    public String getCollapsed_hash() {
        return this._collapsed_hash;
    }

    public long getId() {
        return this._id;
    }

    public String getNon_collapsed_hash() {
        return this._non_collapsed_hash;
    }

    /**
     * Returns 0.0 when never set; hasResponseTime distinguishes that case.
     */
    public double getResponseTime() {
        return this._responseTime;
    }

    public String getSql() {
        return this._sql;
    }

    public boolean hasId() {
        return this._has_id;
    }

    public boolean hasResponseTime() {
        return this._has_responseTime;
    }

    /**
     * Only ValidationException becomes false; other exceptions from validate propagate.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }

        return true;
    }

    public void marshal(final Writer out)
            throws MarshalException, ValidationException {

        Marshaller.marshal(this, out);
    }

    public void marshal(final ContentHandler handler)
            throws IOException, MarshalException, ValidationException {

        Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(final String fieldName,
                                                 final Object oldValue, final Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Returns true whenever the support exists, whether or not pcl was registered.
     */
    public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setCollapsed_hash(final String collapsed_hash) {
        Object oldCollapsed_hash = _collapsed_hash;
        this._collapsed_hash = collapsed_hash;
        notifyPropertyChangeListeners("collapsed_hash", oldCollapsed_hash, _collapsed_hash);
    }

    /**
     * PropertyChangeSupport compares the boxed old and new values, so setId(5) on an id already 5
     * sets the flag but fires no event.
     */
    public void setId(final long id) {
        Object oldId = new Long(this._id);
        this._id = id;
        this._has_id = true;
        notifyPropertyChangeListeners("id", oldId, new Long(this._id));
    }

    public void setNon_collapsed_hash(final String non_collapsed_hash) {
        Object oldNon_collapsed_hash = _non_collapsed_hash;
        this._non_collapsed_hash = non_collapsed_hash;
        notifyPropertyChangeListeners("non_collapsed_hash", oldNon_collapsed_hash, _non_collapsed_hash);
    }

    /**
     * Double.equals compares bit patterns, so setting NaN over NaN fires no event, while changing
     * 0.0 to -0.0 does fire one.
     */
    public void setResponseTime(final double responseTime) {
        Object oldResponseTime = new Double(this._responseTime);
        this._responseTime = responseTime;
        this._has_responseTime = true;
        notifyPropertyChangeListeners("responseTime", oldResponseTime, new Double(this._responseTime));
    }

    public void setSql(final String sql) {
        Object oldSql = _sql;
        this._sql = sql;
        notifyPropertyChangeListeners("sql", oldSql, _sql);
    }

    /**
     * Caches the loaded Class in sqlStatementClass on the first call, and later calls reuse it.
     */
    public static SqlStatement unmarshal(final Reader reader)
            throws MarshalException, ValidationException {
        return (SqlStatement) Unmarshaller.unmarshal(sqlStatementClass == null
                ? (sqlStatementClass = loadClass("com.sydalia.javaperf.converter.AgentReader.SqlStatement"))
                : sqlStatementClass, reader);
    }

    public void validate()
            throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

    // Loaded lazily on first unmarshal
    static Class sqlStatementClass;

    /**
     * Wraps ClassNotFoundException as the cause of a NoClassDefFoundError so callers need not
     * declare a checked exception.
     */
    static Class loadClass(final String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Throwable e2 = new NoClassDefFoundError().initCause(e);
            throw rethrow( e2 ); 
        }

    }
    /**
     * T is inferred as RuntimeException where the caller declares no checked exceptions, and the
     * cast is erased, so the Throwable is thrown unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T
    {
        throw ( T )t;
    }
}
