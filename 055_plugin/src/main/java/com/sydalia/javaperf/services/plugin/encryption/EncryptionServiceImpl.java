package com.sydalia.javaperf.services.plugin.encryption;

import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.ServicePlugIn;
import com.sydalia.javaperf.services.encryption.EncryptionService;
import com.sydalia.javaperf.services.password.PasswordService;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

import javax.crypto.Cipher;

import java.util.Base64;

/**
 * Implementation of the encryption service.
 */
public class EncryptionServiceImpl implements EncryptionService
{
    /**
     * The class object is looked up by name once and cached in the static field, then used to
     * obtain this class's trace channel.
     */
    private static final Trace trace =
        Trace.getInstance(EncryptionServiceImpl.encryptionServiceImplClass == null ? (encryptionServiceImplClass = classForName("com.sydalia.javaperf.services.plugin.encryption.EncryptionServiceImpl")) : EncryptionServiceImpl.encryptionServiceImplClass);

    
    /**
     * The default password used for encryption/decryption,
     * if the password service cannot get the encryption password
     * for whatever reason.
     */
    private static final String DEFAULT_SECRET =
        "DEFAULT_SECRET_PLACEHOLDER";
    
    /**
     * Salt for password-based cipher setup.
     */
    public static final byte[] salt =
        { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
    /**
     * Iteration count for password-based cipher setup.
     */
    public static final int iterationCount =
        19;
    
    /**
     * Always true after construction, so the cipher fields are never consulted by the shown code.
     */
    protected boolean useI3Encryption = true;
    
    /**
     * The cipher used during encryption.
     */
    protected Cipher encryptCipher;
    
    /**
     * The cipher used during decryption.
     */
    protected Cipher decryptCipher;
    
    /**
     * Cache for the class object used to build the trace channel; filled on first use.
     */
    static Class encryptionServiceImplClass;
    
    
    /**
     * Creates a new EncryptionServiceImpl object.
     */
    public EncryptionServiceImpl()
        throws Exception
    {

    	// We will be using the I3Encrypt encryption technique...
    	useI3Encryption = true;
    }
    
    
    /**
     * @see com.sydalia.javaperf.services.encryption.EncryptionService#encryptRaw(byte[])
     */
    public byte[] encryptRaw(byte[] decryptedData)
        throws ServiceException
    {
    	// Every failure, including one from I3Encrypt, leaves as a ServiceException carrying only
    	// the original message.
    	byte[] result = null;
        try
        {
        	if (useI3Encryption)
        	{
        		result = i3Encrypt(decryptedData);
        	}
        	else
        		result = encryptCipher.doFinal(decryptedData);
        	
        } catch (Exception e)
        { 
             throw new ServiceException(e.getMessage()); 
        } 
        return result;
    }

    
    /**
     * @see com.sydalia.javaperf.services.encryption.EncryptionService#decryptRaw(byte[])
     */
    public byte[] decryptRaw(byte[] encryptedData)
        throws ServiceException
    {     	
    	byte[] result = null;
        try
        {
        	// Must match the mode used by encryptRaw, otherwise data written by one side cannot be
        	// read by the other.
        	if (useI3Encryption)
        	{
        		result= i3Decrypt(encryptedData);
        	}
        	else
        		result = decryptCipher.doFinal(encryptedData);
            
        } catch (Exception e)
        { 
             throw new ServiceException(e.getMessage()); 
        } 
        
        return result;
        
    }
    
    
    /**
     * @see com.sydalia.javaperf.services.encryption.EncryptionService#encryptBASE64(byte[])
     */
    public String encryptBASE64(byte[] decryptedData)
        throws ServiceException
    {
        try
        {
            
            // The raw encrypted bytes are wrapped in Base64 so the result can be stored or passed
            // as text.
            return Base64.getMimeEncoder().encodeToString(encryptRaw(decryptedData));
        } catch (Exception e)
        { 
             throw new ServiceException(e.getMessage()); 
        } 
        
    }

    
    /**
     * @see com.sydalia.javaperf.services.encryption.EncryptionService#decryptBASE64(String)
     */
    public byte[] decryptBASE64(String encryptedData)
        throws ServiceException
    {
        try
        {
            // Base64 is decoded first, then decrypted, the reverse of the order in encryptBASE64.
            return decryptRaw(Base64.getMimeDecoder().decode(encryptedData));
            
        } catch (Exception e)
        { 
             throw new ServiceException(e.getMessage()); 
        }         
        
    }
    
    
    /**
     * Gets the secret used during encryption / decryption.
     */
    protected String getSecret()
    {
        // Starts from the default so a failing password service still yields a usable secret.
        String secret =
            DEFAULT_SECRET;
        
        try
        {
            PasswordService passwordService =
                ServicePlugIn.getInstance().getPasswordService();
            // If the lookup throws, the default is kept and only a warning is logged, so callers
            // cannot tell which secret was used.
            secret =
                passwordService.getPassword("aes");
        }
        catch (Exception exception)
        {
            trace.log(TraceLevel.WARNING,
                      "Error getting encryption key from password service; using default",
                      exception);
        }
        
        return secret;
    }
 
    /**
     * Decrypts the given bytes using I3Encrypt.
     * The character encoding is assumed to be the default for the platform.
     * @param  encrypted  bytes to decrypt.
     * @return decrypted bytes.
     * @throws PssInternalException if an error occurred while decrypting.
     */
    private byte[] i3Decrypt(byte[] encrypted) throws PssInternalException
    {
        // The caller's context loader is saved so it can be restored even when decryption throws.
        ClassLoader cl = Thread.currentThread().getContextClassLoader(); 
        // I3Encrypt runs with this class's loader as the context loader, presumably so resources
        // it loads resolve from the plug-in.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader()); 
        try
        {
            // Bytes go to a String and back with the platform charset, so non-ASCII data only
            // round-trips when both sides share the same default encoding.
            return (new I3Encrypt()).decrypt(new String(encrypted)).getBytes();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(cl); 
        }    
    }
 
    /**
     * Encrypts the given bytes using I3Encrypt.
     * The character encoding is assumed to be the default for the platform.
     * @param  decrypted  bytes to encrypt.
     * @return encrypted bytes.
     * @throws PssInternalException if an error occurred while encrypting.
     */
    private byte[] i3Encrypt(byte[] decrypted) throws PssInternalException
    {
        // Same save, swap and restore of the context loader as in i3Decrypt.
        ClassLoader cl = Thread.currentThread().getContextClassLoader(); 
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader()); 
        try
        {
            return (new I3Encrypt()).encrypt(new String(decrypted)).getBytes();
        }
            
        finally
        {
            Thread.currentThread().setContextClassLoader(cl); 
        }    
    }
    
          /**
           * Turns a missing class into NoClassDefFoundError with the original exception as its
           * cause, so static setup fails loudly.
           */
          static Class classForName(String className) {
          try 
    	  {
              return Class.forName(className);
          } catch (ClassNotFoundException ex) 
          {
              throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
          }
       }
}
