/*
 * Describes one database entry for Castor XML binding: a product name, a list of database product
 * names, a product code and a query string. The list is filled through the add method or replaced
 * wholesale through the array setter. It is read by index, as an array, as an Enumeration or by
 * count. marshal, unmarshal and validate delegate to Castor.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * A database product: its names as the JDBC driver reports them, its code and its query.
 */
public class DatabaseConfig implements java.io.Serializable {

    private String _productName;

    /**
     * Ordered and open to duplicates; only the list methods below change it.
     */
    private java.util.List _databaseProductNameList = new java.util.ArrayList();

    private String _productCode;

    private String _query;

    public DatabaseConfig() {
        super();
    }

    public String getProductName() {
        return this._productName;
    }

    public void setProductName(final String productName) {
        this._productName = productName;
    }

    public void addDatabaseProductName(final String vDatabaseProductName) {
        this._databaseProductNameList.add(vDatabaseProductName);
    }

    public java.util.Enumeration enumerateDatabaseProductName() {
        return java.util.Collections.enumeration(this._databaseProductNameList);
    }

    /**
     * Throws IndexOutOfBoundsException for an index below zero or at or above
     * getDatabaseProductNameCount().
     */
    public String getDatabaseProductName(final int index) throws IndexOutOfBoundsException {
        return (String) this._databaseProductNameList.get(index);
    }

    /**
     * Builds a fresh array on each call; an empty list yields a zero-length array, not null.
     */
    public String[] getDatabaseProductName() {
        return (String[]) this._databaseProductNameList.toArray(new String[0]);
    }

    public int getDatabaseProductNameCount() {
        return this._databaseProductNameList.size();
    }

    public void removeAllDatabaseProductName() {
        this._databaseProductNameList.clear();
    }

    /**
     * Clears before copying, so setDatabaseProductName({"A"}) on a list holding {"B", "C"} leaves
     * only {"A"}.
     */
    public void setDatabaseProductName(final String[] vDatabaseProductNameArray) {
        this._databaseProductNameList.clear();
        this._databaseProductNameList.addAll(java.util.Arrays.asList(vDatabaseProductNameArray));
    }

    public String getProductCode() {
        return this._productCode;
    }

    public void setProductCode(final String productCode) {
        this._productCode = productCode;
    }

    public String getQuery() {
        return this._query;
    }

    public void setQuery(final String query) {
        this._query = query;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static DatabaseConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (DatabaseConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(DatabaseConfig.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
