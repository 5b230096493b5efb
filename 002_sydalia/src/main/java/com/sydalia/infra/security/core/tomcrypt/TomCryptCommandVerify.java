/*
 * Verifies an RSA signature through TomCrypt with a public key; verify delegates to the inherited
 * run, which caches the key and hands its file name to setArgs.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaPublicKey;
import com.sydalia.shared.util.exception.PssInternalException;

public class TomCryptCommandVerify extends TomCryptCommandUsingKey
{
    private String m_signedFileName;

    private String m_signatureFileName;

    public TomCryptCommandVerify(RsaPublicKey publicKey, String signedFileName,
                    String signatureFileName)
    {
        super(publicKey);
        m_signedFileName = signedFileName;
        m_signatureFileName = signatureFileName;
    }

    public void verify() throws PssInternalException
    {
        run();
    }

    /**
     * The key file goes after -publfile, the signed file after -hashfile and the signature file
     * after -signhash.
     */
    protected void setArgs(String keyFileName)
    {
        m_args = new StringBuffer().append("-crypt rsa -action verify").append(" -publfile ").
            append(keyFileName).append(" -hashfile ").append(m_signedFileName).append(" -signhash ").
            append(m_signatureFileName).toString();
    }
}
