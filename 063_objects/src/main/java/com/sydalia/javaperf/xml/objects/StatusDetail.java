/*
 * Plain holder of one status detail: its id, code, severity, text and time, all kept as the
 * strings that were read. The static unmarshal method builds one from XML through Castor's
 * Unmarshaller.
 */
package com.sydalia.javaperf.xml.objects;

import org.exolab.castor.xml.Unmarshaller;

/**
 * Class StatusDetail: one status-detail element, its values held as attributes.
 */
public class StatusDetail implements java.io.Serializable {

    private String _detailId;
    private String _detailCode;
    /**
     * Severity is free text, and no set of allowed values is checked here.
     */
    private String _detailSeverity;
    private String _detailText;
    /**
     * The time stays a string and is not parsed to a date or a number in this class.
     */
    private String _detailTime;

    public String getDetailId() {
        return this._detailId;
    }

    public void setDetailId(String detailId) {
        this._detailId = detailId;
    }

    public String getDetailCode() {
        return this._detailCode;
    }

    public void setDetailCode(String detailCode) {
        this._detailCode = detailCode;
    }

    public String getDetailSeverity() {
        return this._detailSeverity;
    }

    public void setDetailSeverity(String detailSeverity) {
        this._detailSeverity = detailSeverity;
    }

    public String getDetailText() {
        return this._detailText;
    }

    public void setDetailText(String detailText) {
        this._detailText = detailText;
    }

    public String getDetailTime() {
        return this._detailTime;
    }

    public void setDetailTime(String detailTime) {
        this._detailTime = detailTime;
    }

    public static StatusDetail unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // The cast holds because this class is passed to the Unmarshaller. Malformed XML raises
        // MarshalException, and content that fails validation raises ValidationException.
        return (StatusDetail) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.StatusDetail.class, reader);
    } // -- com.sydalia.javaperf.xml.objects.StatusDetail unmarshal(java.io.Reader)
}
