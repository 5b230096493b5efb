package com.sydalia.javaperf.ixp.service;

/**
 * The survey data of a method's own trace point (the callee), with the invocation type of that
 * trace point.
 */
public class CalleeData extends CallerData {

    /**
     * Null until set; this is the only field beyond those of CallerData.
     */
    private String invocationType;

    public void setInvocationType(String invocationType) {
        this.invocationType = invocationType;
    }

    public String getInvocationType() {
        return invocationType;
    }
}
