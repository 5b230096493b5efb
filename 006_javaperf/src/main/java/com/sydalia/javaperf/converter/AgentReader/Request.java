/*
 * Holds one request record: a few strings, two boolean flags and int and double counters, plus two
 * ordered lists of Contributor and SqlStatement objects, and maps it to and from XML through
 * Castor's Marshaller, Unmarshaller and Validator. Primitive fields carry presence flags that
 * setters raise and delete methods lower, while the strings have none and use null for absent.
 * Both lists are created in the constructor and afterwards only changed in place, and every list
 * mutation fires a change event whose old value is null and whose new value is the live list
 * itself. Listener support is created lazily, so notifications before the first
 * addPropertyChangeListener go nowhere. The static unmarshal caches the Class object it resolves
 * by name.
 */
package com.sydalia.javaperf.converter.AgentReader;

import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class Request implements Serializable {
  
    /**
     * Plain reference with no presence flag; null means never set or cleared through
     * setSrname(null).
     */
    private java.lang.String _srname;
  
    private java.lang.String _type;
  
    /**
     * Meaningful only while _has_internalSr is true; the flag is the only record of whether this
     * boolean was supplied.
     */
    private boolean _internalSr;
  
    private boolean _has_internalSr;
  
    /**
     * Paired with _has_SR; reached through getSR and isSR, which both return it.
     */
    private boolean _SR;
  
    private boolean _has_SR;
  
    private java.lang.String _urimethod;
  
    private java.lang.String _uripath;
  
    private java.lang.String _jndiname;
  
    /**
     * Stays 0 until setResponseCount runs; hasResponseCount tells 0 apart from absent.
     */
    private int _responseCount;
  
    private boolean _has_responseCount;
  
    private double _responseTotal;
  
    private boolean _has_responseTotal;
  
    private int _cpuCount;
  
    private boolean _has_cpuCount;
  
    private double _cpuTotal;
  
    private boolean _has_cpuTotal;
  
    /**
     * Raw list of Contributor objects in insertion order; the reference is set once in the
     * constructor and never replaced, so it is the same object passed to listeners on every event.
     */
    private java.util.List _contributorList;
  
    /**
     * Raw list of SqlStatement objects, managed exactly like _contributorList.
     */
    private java.util.List _sqlStatementList;
  
      //---------------/
     //- Constructors -/
    //---------------/

    public Request() {
        super();
        // Creating both lists here means add, get, size and iteration never meet a null list.
        _contributorList = new java.util.ArrayList();
        _sqlStatementList = new java.util.ArrayList();
    }
  
      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addContributor
     * 
     * @param vContributor
     */
    public void addContributor(com.sydalia.javaperf.converter.AgentReader.Contributor vContributor)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end; because the event's old value is null, PropertyChangeSupport never
        // skips it, so listeners hear of every addition.
        _contributorList.add(vContributor);
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
        
    } //-- void addContributor(com.sydalia.javaperf.converter.AgentReader.Contributor) 

    /**
     * Method addContributor
     * 
     * @param index
     * @param vContributor
     */
    public void addContributor(int index, com.sydalia.javaperf.converter.AgentReader.Contributor vContributor)
        throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList.add(index, item) accepts 0 to size inclusive and shifts later items right;
        // with two items, index 2 appends and index 3 throws IndexOutOfBoundsException before any
        // event fires.
        _contributorList.add(index, vContributor);
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
        
    } //-- void addContributor(int, com.sydalia.javaperf.converter.AgentReader.Contributor) 

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        // Registration goes to the support object created just above if this was the first
        // listener.
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method addSqlStatement
     * 
     * @param vSqlStatement
     */
    public void addSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        // Appends at the end of the statement list and always fires, since the old value is null.
        _sqlStatementList.add(vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
        
    } //-- void addSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement) 

    /**
     * Method addSqlStatement
     * 
     * @param index
     * @param vSqlStatement
     */
    public void addSqlStatement(int index, com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        // Same range rule as the indexed addContributor: 0 to size inclusive, otherwise the list
        // throws and no event is fired.
        _sqlStatementList.add(index, vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
        
    } //-- void addSqlStatement(int, com.sydalia.javaperf.converter.AgentReader.SqlStatement) 

    /**
     * Clears only the flag; getCpuCount still returns the last stored number, which is also
     * reported as the old value going to null.
     */
    public void deleteCpuCount()
    {
        this._has_cpuCount= false;
        notifyPropertyChangeListeners("cpuCount", new Integer(_cpuCount), null);
    } //-- void deleteCpuCount() 

    public void deleteCpuTotal()
    {
        this._has_cpuTotal= false;
        notifyPropertyChangeListeners("cpuTotal", new Double(_cpuTotal), null);
    } //-- void deleteCpuTotal() 

    public void deleteInternalSr()
    {
        this._has_internalSr= false;
        // The boolean is boxed through the shared Boolean constants rather than a new object.
        notifyPropertyChangeListeners("internalSr", (_internalSr?Boolean.TRUE:Boolean.FALSE), null);
    } //-- void deleteInternalSr() 

    public void deleteResponseCount()
    {
        this._has_responseCount= false;
        notifyPropertyChangeListeners("responseCount", new Integer(_responseCount), null);
    } //-- void deleteResponseCount() 

    public void deleteResponseTotal()
    {
        this._has_responseTotal= false;
        notifyPropertyChangeListeners("responseTotal", new Double(_responseTotal), null);
    } //-- void deleteResponseTotal() 

    /**
     * Lowers the flag only, so getSR and isSR keep returning the last stored value.
     */
    public void deleteSR()
    {
        this._has_SR= false;
        notifyPropertyChangeListeners("SR", (_SR?Boolean.TRUE:Boolean.FALSE), null);
    } //-- void deleteSR() 

    /**
     * Method enumerateContributor
     * 
     * @returns Enumeration
     */
    public java.util.Enumeration enumerateContributor()
    {
        // The enumeration wraps an iterator over the live list, so changing the list while
        // enumerating makes the ArrayList iterator throw ConcurrentModificationException.
        return java.util.Collections.enumeration(_contributorList);
    } //-- java.util.Enumeration enumerateContributor() 

    /**
     * Method enumerateSqlStatement
     * 
     * @returns Enumeration
     */
    public java.util.Enumeration enumerateSqlStatement()
    {
        return java.util.Collections.enumeration(_sqlStatementList);
    } //-- java.util.Enumeration enumerateSqlStatement() 

    /**
     * Method getContributor
     * 
     * @param index
     * 
     * @returns Contributor
     */
    public com.sydalia.javaperf.converter.AgentReader.Contributor getContributor(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        // Checks the range itself to give a message naming the valid span; with an empty list any
        // index fails and the message shows the range as [0..-1].
        if ((index < 0) || (index >= _contributorList.size())) {
            throw new IndexOutOfBoundsException("getContributor: Index value '" + index + "' not in range [0.." + (_contributorList.size() - 1) + "]");
        }
        
        return (com.sydalia.javaperf.converter.AgentReader.Contributor) _contributorList.get(index);
    } //-- com.sydalia.javaperf.converter.AgentReader.Contributor getContributor(int) 

    /**
     * Method getContributor
     * 
     * @returns Contributor
     */
    public com.sydalia.javaperf.converter.AgentReader.Contributor[] getContributor()
    {
        // A zero-length typed array lets toArray allocate a new array of exactly the right size
        // with runtime type Contributor[], which is why the cast succeeds; the array is new, but
        // its elements are the same objects held in the list.
        com.sydalia.javaperf.converter.AgentReader.Contributor[] array = new com.sydalia.javaperf.converter.AgentReader.Contributor[0];
        return (com.sydalia.javaperf.converter.AgentReader.Contributor[]) _contributorList.toArray(array);
    } //-- com.sydalia.javaperf.converter.AgentReader.Contributor[] getContributor() 

    /**
     * Method getContributorCount
     * 
     * @returns int
     */
    public int getContributorCount()
    {
        // Reflects the live list size, so it changes with every add or remove.
        return _contributorList.size();
    } //-- int getContributorCount() 

    /**
     * Method getCpuCount
     * 
     * @returns int
     */
    public int getCpuCount()
    {
        return this._cpuCount;
    } //-- int getCpuCount() 

    /**
     * Method getCpuTotal
     * 
     * @returns double
     */
    public double getCpuTotal()
    {
        return this._cpuTotal;
    } //-- double getCpuTotal() 

    /**
     * Method getInternalSr
     * 
     * @returns boolean
     */
    public boolean getInternalSr()
    {
        // Returns the same field as isInternalSr, ignoring whether the value was ever set.
        return this._internalSr;
    } //-- boolean getInternalSr() 

    /**
     * Method getJndiname
     * 
     * @returns String
     */
    public java.lang.String getJndiname()
    {
        return this._jndiname;
    } //-- java.lang.String getJndiname() 

    /**
     * Method getResponseCount
     * 
     * @returns int
     */
    public int getResponseCount()
    {
        return this._responseCount;
    } //-- int getResponseCount() 

    /**
     * Method getResponseTotal
     * 
     * @returns double
     */
    public double getResponseTotal()
    {
        return this._responseTotal;
    } //-- double getResponseTotal() 

    /**
     * Method getSR
     * 
     * @returns boolean
     */
    public boolean getSR()
    {
        return this._SR;
    } //-- boolean getSR() 

    /**
     * Method getSqlStatement
     * 
     * @param index
     * 
     * @returns SqlStatement
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement getSqlStatement(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        // Same bounds check as getContributor, applied to the statement list.
        if ((index < 0) || (index >= _sqlStatementList.size())) {
            throw new IndexOutOfBoundsException("getSqlStatement: Index value '" + index + "' not in range [0.." + (_sqlStatementList.size() - 1) + "]");
        }
        
        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement) _sqlStatementList.get(index);
    } //-- com.sydalia.javaperf.converter.AgentReader.SqlStatement getSqlStatement(int) 

    /**
     * Method getSqlStatement
     * 
     * @returns SqlStatement
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement[] getSqlStatement()
    {
        // Produces a new SqlStatement[] of the list's current size through the same zero-length
        // array technique.
        com.sydalia.javaperf.converter.AgentReader.SqlStatement[] array = new com.sydalia.javaperf.converter.AgentReader.SqlStatement[0];
        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement[]) _sqlStatementList.toArray(array);
    } //-- com.sydalia.javaperf.converter.AgentReader.SqlStatement[] getSqlStatement() 

    /**
     * Method getSqlStatementCount
     * 
     * @returns int
     */
    public int getSqlStatementCount()
    {
        return _sqlStatementList.size();
    } //-- int getSqlStatementCount() 

    /**
     * Method getSrname
     * 
     * @returns String
     */
    public java.lang.String getSrname()
    {
        return this._srname;
    } //-- java.lang.String getSrname() 

    /**
     * Method getType
     * 
     * @returns String
     */
    public java.lang.String getType()
    {
        return this._type;
    } //-- java.lang.String getType() 

    /**
     * Method getUrimethod
     * 
     * @returns String
     */
    public java.lang.String getUrimethod()
    {
        return this._urimethod;
    } //-- java.lang.String getUrimethod() 

    /**
     * Method getUripath
     * 
     * @returns String
     */
    public java.lang.String getUripath()
    {
        return this._uripath;
    } //-- java.lang.String getUripath() 

    /**
     * Method hasCpuCount
     * 
     * @returns boolean
     */
    public boolean hasCpuCount()
    {
        return this._has_cpuCount;
    } //-- boolean hasCpuCount() 

    /**
     * Method hasCpuTotal
     * 
     * @returns boolean
     */
    public boolean hasCpuTotal()
    {
        return this._has_cpuTotal;
    } //-- boolean hasCpuTotal() 

    /**
     * Method hasInternalSr
     * 
     * @returns boolean
     */
    public boolean hasInternalSr()
    {
        return this._has_internalSr;
    } //-- boolean hasInternalSr() 

    /**
     * Method hasResponseCount
     * 
     * @returns boolean
     */
    public boolean hasResponseCount()
    {
        return this._has_responseCount;
    } //-- boolean hasResponseCount() 

    /**
     * Method hasResponseTotal
     * 
     * @returns boolean
     */
    public boolean hasResponseTotal()
    {
        return this._has_responseTotal;
    } //-- boolean hasResponseTotal() 

    /**
     * Method hasSR
     * 
     * @returns boolean
     */
    public boolean hasSR()
    {
        // True only between a setSR call and the next deleteSR call.
        return this._has_SR;
    } //-- boolean hasSR() 

    /**
     * Method isInternalSr
     * 
     * @returns boolean
     */
    public boolean isInternalSr()
    {
        // Returns the same field as getInternalSr; both forms exist side by side.
        return this._internalSr;
    } //-- boolean isInternalSr() 

    /**
     * Method isSR
     * 
     * @returns boolean
     */
    public boolean isSR()
    {
        return this._SR;
    } //-- boolean isSR() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException is turned into false, so callers can test an instance without
        // handling the checked exception.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method iterateContributor
     * 
     * @returns Iterator
     */
    public java.util.Iterator iterateContributor()
    {
        // Returns the live list's iterator; removing through it changes the list without firing
        // any change event, unlike removeContributor.
        return _contributorList.iterator();
    } //-- java.util.Iterator iterateContributor() 

    /**
     * Method iterateSqlStatement
     * 
     * @returns Iterator
     */
    public java.util.Iterator iterateSqlStatement()
    {
        return _sqlStatementList.iterator();
    } //-- java.util.Iterator iterateSqlStatement() 

    /**
     * Method marshal
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Writes this object, including both lists, as XML to the writer through Castor's static
        // Marshaller.
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * A no-op until a listener has been added; equal non-null old and new values are skipped by
     * PropertyChangeSupport, but list events always pass because their old value is null.
     */
    protected void notifyPropertyChangeListeners(java.lang.String propName, java.lang.Object oldValue, java.lang.Object newValue)
    {
        if (propertyChangeSupport == null)
        {
            return;
        }
        propertyChangeSupport.firePropertyChange(propName, oldValue, newValue);
    }

    /**
     * Returns false only when no listener was ever added, and true otherwise even if pcl was not
     * registered.
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null)
        {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Method removeAllContributor
     */
    public void removeAllContributor()
    {
        // The event fires even when the list was already empty, since its old value is null.
        _contributorList.clear();
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
        
    } //-- void removeAllContributor() 

    /**
     * Method removeAllSqlStatement
     */
    public void removeAllSqlStatement()
    {
        _sqlStatementList.clear();
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
        
    } //-- void removeAllSqlStatement() 

    /**
     * Method removeContributor
     * 
     * @param vContributor
     * 
     * @returns boolean
     */
    public boolean removeContributor(com.sydalia.javaperf.converter.AgentReader.Contributor vContributor)
    {
        // List.remove(Object) removes the first element equal to the argument; the event fires
        // whether or not anything was removed, and the return value tells which happened.
        boolean removed = _contributorList.remove(vContributor);
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
        
        return removed;
    } //-- boolean removeContributor(com.sydalia.javaperf.converter.AgentReader.Contributor) 

    /**
     * Method removeContributorAt
     * 
     * @param index
     * 
     * @returns Contributor
     */
    public com.sydalia.javaperf.converter.AgentReader.Contributor removeContributorAt(int index)
    {
        // No bounds check of its own: ArrayList.remove(int) throws IndexOutOfBoundsException for
        // an index outside 0 to size-1 before any event is sent.
        Object obj = _contributorList.remove(index);
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
        
        return (com.sydalia.javaperf.converter.AgentReader.Contributor) obj;
    } //-- com.sydalia.javaperf.converter.AgentReader.Contributor removeContributorAt(int) 

    /**
     * Method removeSqlStatement
     * 
     * @param vSqlStatement
     * 
     * @returns boolean
     */
    public boolean removeSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
    {
        boolean removed = _sqlStatementList.remove(vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
        
        return removed;
    } //-- boolean removeSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement) 

    /**
     * Method removeSqlStatementAt
     * 
     * @param index
     * 
     * @returns SqlStatement
     */
    public com.sydalia.javaperf.converter.AgentReader.SqlStatement removeSqlStatementAt(int index)
    {
        Object obj = _sqlStatementList.remove(index);
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
        
        return (com.sydalia.javaperf.converter.AgentReader.SqlStatement) obj;
    } //-- com.sydalia.javaperf.converter.AgentReader.SqlStatement removeSqlStatementAt(int) 

    /**
     * Method setContributor
     * 
     * @param index
     * @param vContributor
     */
    public void setContributor(int index, com.sydalia.javaperf.converter.AgentReader.Contributor vContributor)
        throws java.lang.IndexOutOfBoundsException
    {
        // check bounds for index
        if ((index < 0) || (index >= _contributorList.size())) {
            // Unlike addContributor(int, ...), only existing positions are accepted here; with two
            // items, index 2 fails because set replaces rather than inserts.
            throw new IndexOutOfBoundsException("setContributor: Index value '" + index + "' not in range [0.." + (_contributorList.size() - 1) + "]");
        }
        
        _contributorList.set(index, vContributor);
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
    } //-- void setContributor(int, com.sydalia.javaperf.converter.AgentReader.Contributor) 

    /**
     * Method setContributor
     * 
     * @param vContributorArray
     */
    public void setContributor(com.sydalia.javaperf.converter.AgentReader.Contributor[] vContributorArray)
    {
        //-- copy array
        _contributorList.clear();
        
        // Each element is copied into the existing list, so later changes to the caller's array do
        // not reach it; a null array throws NullPointerException here after the list has already
        // been cleared.
        for (int i = 0; i < vContributorArray.length; i++) {
                _contributorList.add(vContributorArray[i]);
        }
        notifyPropertyChangeListeners("contributorList", null, _contributorList);
    } //-- void setContributor(com.sydalia.javaperf.converter.AgentReader.Contributor[]) 

    /**
     * Method setCpuCount
     * 
     * @param cpuCount
     */
    public void setCpuCount(int cpuCount)
    {
        Object oldCpuCount = new Integer(this._cpuCount);
        this._cpuCount = cpuCount;
        this._has_cpuCount = true;
        // The old value was boxed before the overwrite, so listeners see the previous count, which
        // is 0 if it was never set.
        notifyPropertyChangeListeners("cpuCount", oldCpuCount, new Integer(this._cpuCount));
        
    } //-- void setCpuCount(int) 

    /**
     * Method setCpuTotal
     * 
     * @param cpuTotal
     */
    public void setCpuTotal(double cpuTotal)
    {
        Object oldCpuTotal = new Double(this._cpuTotal);
        this._cpuTotal = cpuTotal;
        this._has_cpuTotal = true;
        notifyPropertyChangeListeners("cpuTotal", oldCpuTotal, new Double(this._cpuTotal));
        
    } //-- void setCpuTotal(double) 

    /**
     * Method setInternalSr
     * 
     * @param internalSr
     */
    public void setInternalSr(boolean internalSr)
    {
        // Captured before assignment so the event carries the previous boolean, which is false if
        // it was never set.
        Object oldInternalSr = (this._internalSr?Boolean.TRUE:Boolean.FALSE);
        this._internalSr = internalSr;
        this._has_internalSr = true;
        notifyPropertyChangeListeners("internalSr", oldInternalSr, (this._internalSr?Boolean.TRUE:Boolean.FALSE));
        
    } //-- void setInternalSr(boolean) 

    /**
     * Method setJndiname
     * 
     * @param jndiname
     */
    public void setJndiname(java.lang.String jndiname)
    {
        // String setters keep no presence flag; passing null is how a value is cleared, and the
        // event is skipped when old and new are equal non-null strings.
        Object oldJndiname = this._jndiname;
        this._jndiname = jndiname;
        notifyPropertyChangeListeners("jndiname", oldJndiname, this._jndiname);
        
    } //-- void setJndiname(java.lang.String) 

    /**
     * Method setResponseCount
     * 
     * @param responseCount
     */
    public void setResponseCount(int responseCount)
    {
        Object oldResponseCount = new Integer(this._responseCount);
        this._responseCount = responseCount;
        this._has_responseCount = true;
        notifyPropertyChangeListeners("responseCount", oldResponseCount, new Integer(this._responseCount));
        
    } //-- void setResponseCount(int) 

    /**
     * Method setResponseTotal
     * 
     * @param responseTotal
     */
    public void setResponseTotal(double responseTotal)
    {
        Object oldResponseTotal = new Double(this._responseTotal);
        this._responseTotal = responseTotal;
        this._has_responseTotal = true;
        // Raising the flag before notifying means a listener calling hasResponseTotal from inside
        // the callback already sees true.
        notifyPropertyChangeListeners("responseTotal", oldResponseTotal, new Double(this._responseTotal));
        
    } //-- void setResponseTotal(double) 

    /**
     * Method setSR
     * 
     * @param SR
     */
    public void setSR(boolean SR)
    {
        // The old value is taken before assignment; calling setSR with the current value fires no
        // event because both Boolean values are equal, though the flag is still raised.
        Object oldSR = (this._SR?Boolean.TRUE:Boolean.FALSE);
        this._SR = SR;
        this._has_SR = true;
        notifyPropertyChangeListeners("SR", oldSR, (this._SR?Boolean.TRUE:Boolean.FALSE));
        
    } //-- void setSR(boolean) 

    /**
     * Method setSqlStatement
     * 
     * @param index
     * @param vSqlStatement
     */
    public void setSqlStatement(int index, com.sydalia.javaperf.converter.AgentReader.SqlStatement vSqlStatement)
        throws java.lang.IndexOutOfBoundsException
    {
        // check bounds for index
        if ((index < 0) || (index >= _sqlStatementList.size())) {
            throw new IndexOutOfBoundsException("setSqlStatement: Index value '" + index + "' not in range [0.." + (_sqlStatementList.size() - 1) + "]");
        }
        
        // Replaces the element at an existing index only, after the range check above.
        _sqlStatementList.set(index, vSqlStatement);
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
    } //-- void setSqlStatement(int, com.sydalia.javaperf.converter.AgentReader.SqlStatement) 

    /**
     * Method setSqlStatement
     * 
     * @param vSqlStatementArray
     */
    public void setSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement[] vSqlStatementArray)
    {
        //-- copy array
        _sqlStatementList.clear();
        
        // Copies element by element into the cleared existing list and fires a single event after
        // the whole array is added.
        for (int i = 0; i < vSqlStatementArray.length; i++) {
                _sqlStatementList.add(vSqlStatementArray[i]);
        }
        notifyPropertyChangeListeners("sqlStatementList", null, _sqlStatementList);
    } //-- void setSqlStatement(com.sydalia.javaperf.converter.AgentReader.SqlStatement[]) 

    /**
     * Method setSrname
     * 
     * @param srname
     */
    public void setSrname(java.lang.String srname)
    {
        Object oldSrname = this._srname;
        this._srname = srname;
        notifyPropertyChangeListeners("srname", oldSrname, this._srname);
        
    } //-- void setSrname(java.lang.String) 

    /**
     * Method setType
     * 
     * @param type
     */
    public void setType(java.lang.String type)
    {
        Object oldType = this._type;
        this._type = type;
        notifyPropertyChangeListeners("type", oldType, this._type);
        
    } //-- void setType(java.lang.String) 

    /**
     * Method setUrimethod
     * 
     * @param urimethod
     */
    public void setUrimethod(java.lang.String urimethod)
    {
        Object oldUrimethod = this._urimethod;
        this._urimethod = urimethod;
        notifyPropertyChangeListeners("urimethod", oldUrimethod, this._urimethod);
        
    } //-- void setUrimethod(java.lang.String) 

    /**
     * Method setUripath
     * 
     * @param uripath
     */
    public void setUripath(java.lang.String uripath)
    {
        Object oldUripath = this._uripath;
        this._uripath = uripath;
        notifyPropertyChangeListeners("uripath", oldUripath, this._uripath);
        
    } //-- void setUripath(java.lang.String) 

    /**
     * Method unmarshal
     * 
     * @param reader
     * 
     * @returns Request
     */
    public static com.sydalia.javaperf.converter.AgentReader.Request unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Resolves and caches the Class on first use, then lets Unmarshaller build a new Request,
        // with its lists, from the reader's XML.
        return (com.sydalia.javaperf.converter.AgentReader.Request) Unmarshaller.unmarshal(requestClass==null ? (requestClass = loadClass("com.sydalia.javaperf.converter.AgentReader.Request")) : requestClass, reader);
    } //-- Request unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator is created per call and throws ValidationException when the object fails
        // its checks.
        Validator validator = new Validator();
        validator.validate(this);
    } //-- void validate() 
    
    /**
     * Null until the first addPropertyChangeListener call; every listener-related method checks it
     * first.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

	/**
	 * Package-visible cache for the Class object, filled by unmarshal on its first call.
	 */
	static Class requestClass;

	static Class loadClass(String name)
	{
		try
		{
			// Class.forName loads and initialises the named class through the caller's class
			// loader.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// Rewraps the checked ClassNotFoundException as a NoClassDefFoundError with it as
			// cause, so unmarshal need not declare it.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
