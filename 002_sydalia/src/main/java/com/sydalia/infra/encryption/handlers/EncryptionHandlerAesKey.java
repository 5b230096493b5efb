/*
 * Keyed AES password handler whose ciphertext carries the name of the stored key it was made with.
 * generateKeyName picks an unused key name and generateKey makes random key material. encrypt
 * prefixes the cipher with the current key name, and decrypt parses that name back out to look the
 * key up in EncryptionSettings. getPrefix, doEncrypt and doDecrypt are hooks a subclass overrides;
 * the "D_" subclass also adds a site hash to the name.
 */
package com.sydalia.infra.encryption.handlers;

import com.sydalia.infra.encryption.EncryptionNotSupportedException;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.infra.encryption.methods.EncryptionMethodAesKey;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.security.SecureRandom;

public class EncryptionHandlerAesKey extends EncryptionHandler
{
    public static final String PREFIX = "A_";

    public static final String AES_BACKWARD_KEY = "aes-backward-key";

    protected String getPrefix()
    {
	return PREFIX;
    }

    /**
     * For "A_", a well-formed value such as "_EncryptI3_A_3_abc" has exactly 4 underscores: 2 in
     * the factory prefix, one after A and one after the sequence. A cipher part containing '_' is
     * therefore rejected too.
     */
    private void encryptedTextValidity(String data) throws PssInternalException
    {        
	// The default key handler uses additional '_'.
	// A data with a different number of '_' is not valid
	int underscores = 4;
	if(getPrefix().equals(EncryptionHandlerAesDefaultKey.PREFIX_DEFAULT))
	    underscores = 6;
	// count the number of '_' in the data
	int count = 0;
        for(int i = 0; i < data.length(); i++)
	{
            if(data.charAt(i) == '_') count++;
        }
	if(underscores != count)
	{
            throw new InfraException(null, "Unable to parse password prefix. Password is invalid. (" + data + ")");
	}

    }

    public String decrypt(String data) throws PssInternalException
    {
	try
	{
	    // Verify that the encrypted password is really encrypted
	    encryptedTextValidity(data);

	    int prefixLength = (FactoryEncryptionHandler.ENCRYPTION_PREFIX + getPrefix()).length();
	    data = data.substring(prefixLength);

	    // The sequence is the text up to the next '_'. With "3_abc" left, sequence becomes "3" and
	    // data becomes "abc".
	    int realDataStart = data.indexOf('_');
	    String sequence = data.substring(0,realDataStart);
	    data = data.substring(realDataStart+1);

	    String i3fpHash = "";
	    if(getPrefix().equals(EncryptionHandlerAesDefaultKey.PREFIX_DEFAULT))
	    {	
		realDataStart = data.indexOf('_');
		i3fpHash = data.substring(0,realDataStart);
		// The '_' is added back so that keyName below matches the form generateKeyName produces.
		i3fpHash += "_";
		data = data.substring(realDataStart+1);
	    }
	    String keyName = FactoryEncryptionHandler.ENCRYPTION_PREFIX + getPrefix() + sequence + '_' + i3fpHash;
	    String key = new EncryptionSettings().getEncryptionKey(keyName);

	    if (key == null)
	    {
		StringBuffer errorMessage = new StringBuffer().
		    append("encryption key (").append(keyName).
		    append(") not found. This might be caused due to incomplete encryption change in the i3 installation.").
		    append(" Make sure that the CLI command to distribution the encryption method was invoked on the i3 FocalPoint machine(").
		    append("encrypt-distribute").append(")");
		throw new InfraException(null, errorMessage.toString());
	    }

	    return doDecrypt(key, data);
        }
	catch(Throwable e)
	{
	    EncryptionNotSupportedException.verifyPasswordSupported(e);
	    // don't see this
	    return null;
        }
    }

    protected String doDecrypt(String key, String data)
	throws PssInternalException
    {
	return new EncryptionMethodAesKey(key).decrypt(data);
    }

    public String encrypt(String data) throws PssInternalException
    {
	try
	{
	    EncryptionSettings settings = new EncryptionSettings();
            // decrypt expects the stored text to be the key name ending in '_' followed by the
            // cipher, which is the layout generateKeyName produces.
            String keyName = settings.getCurrentEncryption();
	    String key = new EncryptionSettings().getEncryptionKey(keyName);

	    String cipher = doEncrypt(key, data);
	    return keyName + cipher;
	}
	catch(Throwable e)
	{
	    EncryptionNotSupportedException.verifyPasswordSupported(e);
	    // don't see this
	    return null;
	}
    }

    protected String doEncrypt(String key, String data)
	throws PssInternalException
    {
	return new EncryptionMethodAesKey(key).encrypt(data);
    }

    /**
     * Probes sequence numbers from 1 upward and returns the first name with no stored key. If
     * "_EncryptI3_A_1_" and "_EncryptI3_A_2_" exist, the result is "_EncryptI3_A_3_".
     */
    public String generateKeyName() throws PssInternalException
    {

        EncryptionSettings settings = new EncryptionSettings();
        int sequence = 1;
	// for D_ encryption, the key name also holds the i3fp hash
	String i3fpHash = "";
	if(getPrefix().equals(EncryptionHandlerAesDefaultKey.PREFIX_DEFAULT))
	    i3fpHash = new SiteConfigParms().getI3FPHash() + '_';

        while (true)
        {
	    String name = FactoryEncryptionHandler.ENCRYPTION_PREFIX + getPrefix() + sequence + '_' + i3fpHash;
            String key = settings.getEncryptionKey(name);
            if (key == null)
                return name;
            sequence++;
        }
    }

    public String generateKey() throws PssInternalException
    {
	// 32 bytes from SecureRandom form a 256-bit key, turned into a string by
	// EnhancedString.fromHexBytes. An encoding failure is rewrapped as InfraException.
	byte[] key = new byte[32];
	SecureRandom rnd = new SecureRandom();
	rnd.nextBytes(key);
	try
	{
	    return EnhancedString.fromHexBytes(key);
	}
	catch(PssInternalException e)
	{
	    throw new InfraException(e, "failed encoding key");
	}
    }

    public String getNiceName()
    {
	return AES_BACKWARD_KEY;
    }
}
