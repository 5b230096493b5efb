package com.sydalia.infra.communication.core.streams.crypt.install;

/**
 * The result of a ping to a server's listener: answered (with the text after PONG), not reached,
 * or reached but not answered as a listener answers.
 */
public class PingResult
{
    /**
     * Until a setter runs, the result reads as a communication failure.
     */
    private boolean m_pingOk = false;
    private boolean m_connectFailure = false;
    private String m_reply = null;

    public void setSuccess(String reply)
    {
        m_pingOk = true;
        m_connectFailure = false;
        m_reply = reply;
    }

    /**
     * The reply is not cleared on failure; toString shows it only after a successful ping.
     */
    public void setConnectFailure()
    {
        m_pingOk = false;
        m_connectFailure = true;
    }

    public void setCommunicationFailure()
    {
        m_pingOk = false;
        m_connectFailure = false;
    }

    public boolean isPingOk()
    {
        return m_pingOk;
    }

    public boolean isConnectFailure()
    {
        return m_connectFailure;
    }

    public String toString()
    {
        if (m_pingOk)
            return "ping ok (" + m_reply + ")";
        return m_connectFailure ? "connect failure" : "communication failure";
    }
}
