/*
 * Signs a data file with an RSA private key through TomCrypt; sign delegates to the inherited run,
 * which caches the key and hands its file name to setArgs.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPrivateKey;
import com.sydalia.shared.util.exception.PssInternalException;

public class TomCryptCommandSign extends TomCryptCommandUsingKey
{
    private String m_dataFileName;

    private String m_signatureFileName;

    public TomCryptCommandSign(RsaPrivateKey privateKey, String dataFileName,
                    String signatureFileName)
    {
        super(privateKey);
        m_dataFileName = dataFileName;
        m_signatureFileName = signatureFileName;
    }

    public void sign() throws PssInternalException
    {
        run();
    }

    /**
     * The data file is passed after -hashfile and the signature output path after -signhash.
     */
    protected void setArgs(String keyFileName)
    {
        m_args = new StringBuffer().append("-crypt rsa -action sign").append(" -privfile ").
            append(keyFileName).append(" -hashfile ").append(m_dataFileName).append(" -signhash ").
            append(m_signatureFileName).toString();
    }
}
