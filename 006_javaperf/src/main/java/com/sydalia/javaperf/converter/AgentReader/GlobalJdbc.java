package com.sydalia.javaperf.converter.AgentReader;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class GlobalJdbc.
 */
public class GlobalJdbc implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _srname;

    /**
     * As with the other counters, a 0 here is only meaningful when _has_responseCount is true.
     */
    private int _responseCount;

    /**
     * keeps track of state for field: _responseCount
     */
    private boolean _has_responseCount;

    private double _responseTotal;

    /**
     * keeps track of state for field: _responseTotal
     */
    private boolean _has_responseTotal;

    /**
     * Never null: the constructor assigns it and the setters only clear and refill it, so list
     * methods need no null check.
     */
    private java.util.List _sqlStatementList;

    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public GlobalJdbc() {
        super();
        // Starts empty, so getSqlStatementCount gives 0 and getSqlStatement() gives an empty array
        // before anything is added.
        this._sqlStatementList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener.
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void addSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        // Neither null nor duplicate statements are rejected; both are stored as given.
        this._sqlStatementList.add(vSqlStatement);
        // A null old value with the list itself as the new value means the event is always fired,
        // because null never equals the list.
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

    }

    public void addSqlStatement(
            final int index,
            final com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add(index, ...) throws IndexOutOfBoundsException unless 0 <= index <= size;
        // index == size appends.
        this._sqlStatementList.add(index, vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

    }

    public void deleteResponseCount()
    {
        this._has_responseCount= false;
        notifyPropertyChangeListeners("responseCount", new Integer(this._responseCount), null);

    }

    public void deleteResponseTotal()
    {
        this._has_responseTotal= false;
        notifyPropertyChangeListeners("responseTotal", new Double(this._responseTotal), null);

    }

    /**
     * Method enumerateSqlStatement.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateSqlStatement()
    {
        // The enumeration is live on the list; changing the list while walking it can throw
        // ConcurrentModificationException.
        return java.util.Collections.enumeration(this._sqlStatementList);
    }

    /**
     * Returns the value of field 'responseCount'.
     * 
     * @return int
     * @return the value of field 'responseCount'.
     */
    public int getResponseCount()
    {
        return this._responseCount;
    }

    /**
     * Returns the value of field 'responseTotal'.
     * 
     * @return double
     * @return the value of field 'responseTotal'.
     */
    public double getResponseTotal()
    {
        return this._responseTotal;
    }

    /**
     * Method getSqlStatement.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return SqlStatement
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement getSqlStatement(final int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._sqlStatementList.size()) {
            // For an empty list the message shows the range as [0..-1], since size() - 1 is -1.
            throw new IndexOutOfBoundsException("getSqlStatement: Index value '" + index + "' not in range [0.." + (this._sqlStatementList.size() - 1) + "]");
        }

        // Reached only with 0 <= index < size after the check above.
        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement) _sqlStatementList.get(index);
    }

    /**
     * Method getSqlStatement.Returns the contents of the
     * collection in an Array.
     * 
     * @return SqlStatement[]
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement[] getSqlStatement()
    {
        // A zero-length array makes toArray allocate a correctly typed array of exactly size()
        // elements.
        com.sydalia.javaperf.converter.AgentReader.SqlStatement[] array = new com.sydalia.javaperf.converter.AgentReader.SqlStatement[0];
        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement[]) this._sqlStatementList.toArray(array);
    }

    /**
     * Method getSqlStatementCount.
     * 
     * @return int
     */
    public int getSqlStatementCount()
    {
        return this._sqlStatementList.size();
    }

    /**
     * Returns the value of field 'srname'.
     * 
     * @return String
     * @return the value of field 'srname'.
     */
    public java.lang.String getSrname()
    {
        return this._srname;
    }

    /**
     * Method hasResponseCount.
     * 
     * @return true if at least one ResponseCount has been added
     */
    public boolean hasResponseCount()
    {
        return this._has_responseCount;
    }

    /**
     * Method hasResponseTotal.
     * 
     * @return true if at least one ResponseTotal has been added
     */
    public boolean hasResponseTotal()
    {
        return this._has_responseTotal;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateSqlStatement.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateSqlStatement()
    {
        // The iterator is on the live list, so its remove changes this object without firing a
        // change event.
        return this._sqlStatementList.iterator();
    }

    /**
     * Method marshal.
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners.
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, Object oldValue, Object newValue)
    {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllSqlStatement()
    {
        // The list is emptied in place, so earlier event receivers that kept a reference see it
        // empty too.
        this._sqlStatementList.clear();
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Method removeSqlStatement.
     * 
     * @param vSqlStatement
     * @return boolean
     */
    public boolean removeSqlStatement(final com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
    {
        // Removes the first element equal to the argument; an event is fired even when nothing was
        // removed.
        boolean removed = _sqlStatementList.remove(vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

        return removed;
    }

    /**
     * Method removeSqlStatementAt.
     * 
     * @param index
     * @return SqlStatement
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement removeSqlStatementAt(final int index)
    {
        // No bounds check is done here, so ArrayList throws IndexOutOfBoundsException for an index
        // outside 0..size-1.
        java.lang.Object obj = this._sqlStatementList.remove(index);
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement) obj;
    }

    /**
     * Sets the value of field 'responseCount'.
     * 
     * @param responseCount the value of field 'responseCount'.
     */
    public void setResponseCount(int responseCount)
    {
        java.lang.Object oldValue = new Integer(this._responseCount);
        this._responseCount = responseCount;
        this._has_responseCount = true;
        notifyPropertyChangeListeners("responseCount", oldValue, new Integer(this._responseCount));

    }

    /**
     * Sets the value of field 'responseTotal'.
     * 
     * @param responseTotal the value of field 'responseTotal'.
     */
    public void setResponseTotal(double responseTotal)
    {
        java.lang.Object oldValue = new Double(this._responseTotal);
        this._responseTotal = responseTotal;
        this._has_responseTotal = true;
        notifyPropertyChangeListeners("responseTotal", oldValue, new Double(this._responseTotal));

    }

    public void setSqlStatement(
            final int index,
            final com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= this._sqlStatementList.size()) {
            // Unlike the indexed add, index == size is rejected here; set only replaces existing
            // slots.
            throw new IndexOutOfBoundsException("setSqlStatement: Index value '" + index + "' not in range [0.." + (this._sqlStatementList.size() - 1) + "]");
        }

        this._sqlStatementList.set(index, vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

    }

    /**
     * A null array throws NullPointerException, but only after the list has been cleared, so the
     * old contents are lost anyway.
     */
    public void setSqlStatement(final com.sydalia.javaperf.converter.AgentReader.SqlStatement[] vSqlStatementArray)
    {
        //-- copy array
        _sqlStatementList.clear();

        // Elements are copied one by one into the existing list, so later changes to the array do
        // not affect this object.
        for (int i = 0; i < vSqlStatementArray.length; i++) {
                this._sqlStatementList.add(vSqlStatementArray[i]);
        }
        // One event is fired for the whole replacement, not one per element.
        notifyPropertyChangeListeners("sqlStatementList", null, this._sqlStatementList);

    }

    /**
     * Sets the value of field 'srname'.
     * 
     * @param srname the value of field 'srname'.
     */
    public void setSrname(java.lang.String srname)
    {
        java.lang.Object oldValue = this._srname;
        this._srname = srname;
        notifyPropertyChangeListeners("srname", oldValue, this._srname);

    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return GlobalJdbc
     */
    public static com.sydalia.javaperf.converter.AgentReader.GlobalJdbc unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast is safe because Unmarshaller is given GlobalJdbc.class as the target type.
        return (com.sydalia.javaperf.converter.AgentReader.GlobalJdbc) Unmarshaller.unmarshal(com.sydalia.javaperf.converter.AgentReader.GlobalJdbc.class, reader);
    }

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
