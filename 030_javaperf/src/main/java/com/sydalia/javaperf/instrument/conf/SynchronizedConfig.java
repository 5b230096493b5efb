/*
 * Holds two booleans, each paired with a has-flag that records whether it was ever set, so an
 * absent setting can be told apart from an explicit false. Setters store the value and raise the
 * flag; the delete methods lower only the flag. Marshalling, unmarshalling and validation go
 * through Castor.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Whether survey instruments synchronized methods and synchronized blocks.
 */
public class SynchronizedConfig implements java.io.Serializable {

    /**
     * Primitive, so it reads false until set; only hasSynchronizedMethodsEnabled tells a stored
     * false from that default.
     */
    private boolean _synchronizedMethodsEnabled;

    private boolean _has_synchronizedMethodsEnabled;

    private boolean _synchronizedBlocksEnabled;

    private boolean _has_synchronizedBlocksEnabled;

    public SynchronizedConfig() {
        super();
    }

    public boolean getSynchronizedMethodsEnabled() {
        return this._synchronizedMethodsEnabled;
    }

    public boolean hasSynchronizedMethodsEnabled() {
        return this._has_synchronizedMethodsEnabled;
    }

    public void deleteSynchronizedMethodsEnabled() {
        // Lowers only the presence flag; the last stored value stays, and
        // getSynchronizedMethodsEnabled still returns it.
        this._has_synchronizedMethodsEnabled = false;
    }

    public void setSynchronizedMethodsEnabled(final boolean synchronizedMethodsEnabled) {
        this._synchronizedMethodsEnabled = synchronizedMethodsEnabled;
        // Raising the flag marks the setting present even when the value stored is false.
        this._has_synchronizedMethodsEnabled = true;
    }

    public boolean getSynchronizedBlocksEnabled() {
        return this._synchronizedBlocksEnabled;
    }

    public boolean hasSynchronizedBlocksEnabled() {
        return this._has_synchronizedBlocksEnabled;
    }

    public void deleteSynchronizedBlocksEnabled() {
        // As with the methods flag, the stored value survives and getSynchronizedBlocksEnabled
        // still returns it.
        this._has_synchronizedBlocksEnabled = false;
    }

    public void setSynchronizedBlocksEnabled(final boolean synchronizedBlocksEnabled) {
        this._synchronizedBlocksEnabled = synchronizedBlocksEnabled;
        // Setting false leaves hasSynchronizedBlocksEnabled true, so false then counts as given.
        this._has_synchronizedBlocksEnabled = true;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static SynchronizedConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (SynchronizedConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(SynchronizedConfig.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
