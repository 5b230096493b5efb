/*
 * Carries the conditional-logging settings as a Castor-bound bean: an enabled flag whose presence
 * is tracked separately, plus one caller-side and one callee-side configuration. unmarshal fills
 * it from XML, marshal writes it back, and validate checks it against the Castor descriptors.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Conditional logging: whether it is on, and the logger and invocation type of each side.
 */
public class ConditionalConfig implements java.io.Serializable {

    private boolean _enabled;

    /**
     * True only after setEnabled runs. It tells an explicit false apart from a flag that was never
     * set, because _enabled alone is false in both cases.
     */
    private boolean _has_enabled;

    private CalleeSideConfig _calleeSideConfig;

    private CallerSideConfig _callerSideConfig;

    public ConditionalConfig() {
        super();
    }

    public boolean getEnabled() {
        return this._enabled;
    }

    public boolean hasEnabled() {
        return this._has_enabled;
    }

    /**
     * Clears only the presence flag, so getEnabled still returns the last stored value afterwards.
     */
    public void deleteEnabled() {
        this._has_enabled = false;
    }

    public void setEnabled(final boolean enabled) {
        this._enabled = enabled;
        this._has_enabled = true;
    }

    public CalleeSideConfig getCalleeSideConfig() {
        return this._calleeSideConfig;
    }

    public void setCalleeSideConfig(final CalleeSideConfig calleeSideConfig) {
        this._calleeSideConfig = calleeSideConfig;
    }

    public CallerSideConfig getCallerSideConfig() {
        return this._callerSideConfig;
    }

    public void setCallerSideConfig(final CallerSideConfig callerSideConfig) {
        this._callerSideConfig = callerSideConfig;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static ConditionalConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (ConditionalConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(ConditionalConfig.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
