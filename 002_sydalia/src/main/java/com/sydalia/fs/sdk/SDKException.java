/*
 * Checked exception carrying a message code plus message and trace parameters, which the stage
 * runners log and echo as "+FAIL <code>".
 */
package com.sydalia.fs.sdk;

class SDKException extends Exception {

    private String   m_errMsgCode = null;
    private String[] m_errMsgParams = null;
    private String[] m_trcParams = null;
    private String   m_errMsg = null;

    public SDKException(String code, String msg, String[] msgParams,
                         String[] trcParams, Throwable e) {
        super(e);
        m_errMsgCode = code;
        m_errMsgParams = msgParams;
        m_trcParams = trcParams;
        m_errMsg = msg;
    }

    public String getCode() {
        return m_errMsgCode;
    }

    public String[] getMsgParams() {
        return m_errMsgParams;
    }

    public String[] getTrcParams() {
        return m_trcParams;
    }

    /**
     * Returns the msg argument rather than Throwable's default text derived from the cause.
     */
    public String getMessage() {
        return m_errMsg;
    }
}
