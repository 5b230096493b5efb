/*
 * Base for TomCrypt commands that need an RSA key on disk. run writes the key into the shared
 * TomCryptCache and lets the subclass build its arguments from the returned file name. It then
 * runs the parent command and removes the cached key in a finally block. Subclasses only supply
 * setArgs, which must fill m_args before super.run reads it through getArgs.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaKey;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class TomCryptCommandUsingKey extends TomCryptCommand
{
    protected RsaKey m_rsaKey;

    protected String m_args;

    public TomCryptCommandUsingKey(RsaKey rsaKey)
    {
        m_rsaKey = rsaKey;
        m_args = null;
    }

    protected abstract void setArgs(String keyFileName) throws PssInternalException;

    protected String getArgs()
    {
        return m_args;
    }

    protected void run() throws PssInternalException
    {
        String keyFileName = addKeyToTomCryptCache();

        try
        {
            setArgs(keyFileName);

            super.run();
        }
        finally
        {
            // Sits in finally so the cached key is removed even when setArgs or the command
            // throws.
            removeKeyFromTomCryptCache(keyFileName);
        }
    }

    protected String addKeyToTomCryptCache() throws PssInternalException
    {
        return TomCryptCache.getInstance().addKeyToCache(m_rsaKey);
    }

    protected void removeKeyFromTomCryptCache(String keyName) throws PssInternalException
    {
        TomCryptCache.getInstance().removeKeyFromCache(keyName);
    }

}
