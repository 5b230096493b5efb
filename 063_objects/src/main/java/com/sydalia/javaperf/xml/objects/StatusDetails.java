package com.sydalia.javaperf.xml.objects;

import java.util.ArrayList;

/**
 * Class StatusDetails: the status-detail elements of a collector; its descriptor is
 * descriptors.StatusDetailsDescriptor.
 */
public class StatusDetails implements java.io.Serializable {

    /**
     * Keeps the status details in the order they were added, which is document order when Castor
     * fills it.
     */
    private java.util.List _statusDetailList = new ArrayList();

    public void addStatusDetail(StatusDetail vStatusDetail) {
        _statusDetailList.add(vStatusDetail);
    } // -- void addStatusDetail(StatusDetail)

    public java.util.Enumeration enumerateStatusDetail() {
        return java.util.Collections.enumeration(_statusDetailList);
    } // -- java.util.Enumeration enumerateStatusDetail()

    public StatusDetail[] getStatusDetail() {
        // A new array each call; changing it does not touch the list.
        return (StatusDetail[]) this._statusDetailList.toArray(new StatusDetail[0]);
    } // -- StatusDetail[] getStatusDetail()

    public void removeAllStatusDetail() {
        _statusDetailList.clear();
    } // -- void removeAllStatusDetail()
}
