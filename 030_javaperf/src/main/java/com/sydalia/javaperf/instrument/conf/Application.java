/*
 * Holds an application's class path and its ordered list of file names, as a Castor-bound XML
 * element. Files are kept in insertion order and may repeat.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * An application to instrument: its class path and its files.
 */
public class Application implements java.io.Serializable {

    private String _classpath;

    /**
     * Starts empty, never null, so the count is 0 and enumeration yields nothing before any file
     * is added.
     */
    private java.util.List _fileList = new java.util.ArrayList();

    public Application() {
        super();
    }

    public String getClasspath() {
        return this._classpath;
    }

    public void setClasspath(final String classpath) {
        this._classpath = classpath;
    }

    public void addFile(final String vFile) {
        this._fileList.add(vFile);
    }

    public java.util.Enumeration enumerateFile() {
        return java.util.Collections.enumeration(this._fileList);
    }

    /**
     * An index outside 0..getFileCount()-1 throws IndexOutOfBoundsException.
     */
    public String getFile(final int index) throws IndexOutOfBoundsException {
        return (String) this._fileList.get(index);
    }

    /**
     * Returns a new array each time, so changing it leaves the list untouched.
     */
    public String[] getFile() {
        return (String[]) this._fileList.toArray(new String[0]);
    }

    public int getFileCount() {
        return this._fileList.size();
    }

    public void removeAllFile() {
        this._fileList.clear();
    }

    public void setFile(final String[] vFileArray) {
        // Clears before adding, so the array replaces the old files. A null array throws
        // NullPointerException after the clear, leaving the list empty.
        this._fileList.clear();
        this._fileList.addAll(java.util.Arrays.asList(vFileArray));
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static Application unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (Application) org.exolab.castor.xml.Unmarshaller.unmarshal(Application.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
