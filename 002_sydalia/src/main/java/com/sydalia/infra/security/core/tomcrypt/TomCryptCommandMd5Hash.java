/*
 * Requests an MD5 hash of a single data file from the TomCrypt command runner: makeHash builds the
 * argument string first, then calls the inherited run, which reads it back through getArgs.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.shared.util.exception.PssInternalException;

public class TomCryptCommandMd5Hash extends TomCryptCommand
{
    private String m_dataFileName;

    private String m_args;

    public TomCryptCommandMd5Hash(String dataFileName)
    {
        m_dataFileName = dataFileName;
    }

    public void makeHash() throws PssInternalException
    {
        setArgs();

        run();
    }

    private void setArgs()
    {
        m_args = new StringBuffer().append("-action md5-file-hash").append(" -datafile ").
            append(m_dataFileName).toString();
    }

    protected String getArgs()
    {
        return m_args;
    }

}
