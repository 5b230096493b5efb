/*
 * Stores and fetches named passwords in the registry under a fixed path prefix, encrypting them
 * with I3Encrypt on write and decrypting on read. Keys always end in "password", and the host/JVM
 * overloads prefix them with "host:jvm:". Registry and encryption calls run with this class's
 * loader as the thread context loader, which is restored afterwards. Separate static helpers apply
 * a byte XOR transform and encode the result as delimited decimal text.
 */
package com.sydalia.javaperf.services.plugin.password;

import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.password.PasswordService;
import com.sydalia.javaperf.services.plugin.AbstractService;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.StringTokenizer;

/**
 * Manages passwords to and from the I3 Registry with
 * encryption
 */
public class PasswordServiceImpl extends AbstractService implements PasswordService {
    /**
     * Every stored key is appended to this prefix, so all values live under one registry
     * directory.
     */
    private static final String REGISTRY_PREFIX = "/registry/products/j2ee/j2ee_passwords/";
    private static final String KEY_SUFFIX = "password";
    /**
     * XOR mask applied with the bitwise complement of each byte in encryptXOR and decryptXOR.
     */
    private static final byte KEY = 23;
    private static final String DELIMITER = "*";

    
    /**
     * Returns the password that is associated with the key
     * @param keyName the indentifier for the password
     * @return the password
     */
    public String getPassword(String keyName) throws ServiceException {
        String encryptedPassword = null;
        String decryptedPassword = null;
        try {
            // Any failure in the lookup, including runtime errors, is rethrown as ServiceException
            // carrying only the message.
            encryptedPassword = getPasswordFromI3Registry(mungeKey(keyName));
        } catch (Throwable re) {
            throw new ServiceException("Error retrieving password from registry: " + re.getMessage());
        }
        // A missing entry yields null from the lookup, so decryption is skipped and null is
        // returned.
        if (encryptedPassword != null) {
            try {
                decryptedPassword = i3Decrypt(encryptedPassword);
            } catch (PssInternalException ee) {
                throw new ServiceException("Error decrypting password: " + ee.getMessage());
            }
        }
        return decryptedPassword;
    }
    

    /**
     * For example, ("h1", "7", "db") reads the entry "h1:7:dbpassword".
     */
    public String getPassword(String hostname, String jvmId, String keyName) throws ServiceException {
        return getPassword(mungeIdAndKey(hostname, jvmId, keyName));
    }
    
    /**
     * Sets the password that is associated with the key
     * @param keyName the indentifier for the password
     * @param password the value of the password
     */
    public void setPassword(String keyName, String password) throws ServiceException {
        try {
            String encryptedText = null;

            // The value is encrypted before it reaches the registry, so stored text is never
            // plaintext; only PssInternalException is wrapped, and other exceptions propagate
            // unchanged.
            encryptedText = i3Encrypt(password);
            updateI3Registry(mungeKey(keyName), encryptedText);
        } catch (PssInternalException re) {
            re.printStackTrace();
            throw new ServiceException("Error updating I3 registry: " + re.getMessage());
        }
    }
    
    public void setPassword(String hostname, String jvmId, String keyName, String password) throws ServiceException {
        setPassword(mungeIdAndKey(hostname, jvmId, keyName), password);
    }
    
    /**
     * Munge the key used to store the password in the registry
     */
    protected String mungeKey(String keyName) {
        // For example, "db" becomes "dbpassword", while "dbpassword" stays as is, so a key is
        // never suffixed twice; null passes through unchanged.
        if (keyName != null && (! keyName.endsWith(KEY_SUFFIX))) {
            return new StringBuffer(keyName).append(KEY_SUFFIX).toString();
        }
        return keyName;
    }
    
    protected String mungeIdAndKey(String hostname, String jvmId, String keyName){
        // The suffix goes only on the key part, giving "host:jvm:keypassword".
        return new StringBuffer(hostname).append(":").append(jvmId).append(":").append(mungeKey(keyName)).toString();
    }
    
    protected String getPasswordFromI3Registry(String keyName) throws PssInternalException {
        // Use this class's loader as context loader while accessing the registry
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The caller's loader is saved first and restored in finally, so it comes back even if the
        // registry call throws.
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        try {
            String encryptedPassword = QuickRegistry.getValue(REGISTRY_PREFIX + keyName);
            return encryptedPassword;
        } finally {
            // Change back
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    protected void updateI3Registry(String keyName, String password) throws PssInternalException {
        // Use this class's loader as context loader while accessing the registry
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        try {
            // The prefix directory is requested before the value is set beneath it.
            QuickRegistry.createDir(REGISTRY_PREFIX);
            QuickRegistry.setValue(REGISTRY_PREFIX + keyName, password);
        } finally {
            // Change back
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    
    public static String encryptXOR(String clearText) {
        try {
            byte[] origBytes = clearText.getBytes();
            byte[] newBytes = new byte[origBytes.length];
            for (int i = 0; i < origBytes.length; i++) {
                // For example, 'A' (65): ~65 is -66, and 23 ^ -66 gives -87. decryptXOR applies
                // the same step to reverse it, because ~(K ^ ~b) equals K ^ b.
                Integer intgr = new Integer(KEY ^ (~ origBytes[i]));
                newBytes[i] = intgr.byteValue();
            }
            
            // The bytes are written as signed decimals, e.g. "-87*5", rather than as characters.
            return bytesToString(newBytes);
        } catch (Throwable th) {
            // On failure the input is returned as is
            return clearText;
        }
    }
    
    public static String decryptXOR(String encryptedText) {
        try {
            // A token that is not a valid byte throws inside the try, so the input text is
            // returned instead.
            byte[] origBytes = stringToBytes(encryptedText);
            byte[] newBytes = new byte[origBytes.length];
            for (int i = 0; i < origBytes.length; i++) {
                Integer intgr = new Integer(KEY ^ (~ origBytes[i] ));
                newBytes[i] = intgr.byteValue();
            }

            // Bytes are turned back into text with the platform default charset, matching
            // getBytes() in encryptXOR.
            return new String(newBytes);
        } catch (Throwable th) {
            // On failure the input is returned as is
            return encryptedText;
        }
	}
	
	/**
	 * Joins the values with the delimiter and no trailing separator; an empty array gives an empty
	 * string.
	 */
	private static String bytesToString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<bytes.length; i++) {
			if (i > 0) {
				buffer.append(DELIMITER);
			}
			buffer.append(bytes[i]);
		}
		return buffer.toString();
	}
	
	private static byte[] stringToBytes(String byteString) {
		// An empty string yields zero tokens and therefore an empty array.
		StringTokenizer tokenizer = new StringTokenizer(byteString, DELIMITER);
		int tokenCount = tokenizer.countTokens();
		byte[] bytes = new byte[tokenCount];
		for (int i=0; i<tokenCount; i++) {
			// Byte.parseByte accepts only -128 to 127 and throws NumberFormatException otherwise.
			bytes[i] = Byte.parseByte(tokenizer.nextToken());
		}
		return bytes;		
	}

    private String i3Decrypt(String encryptedString) throws PssInternalException {
        // Use this class's loader as context loader while decrypting
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        try {
            // A new I3Encrypt is made for each call, so no encryptor state carries over between
            // calls.
            String decryptedString = new I3Encrypt().decrypt(encryptedString);
            return decryptedString;
        } finally {
            // Change back
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    private String i3Encrypt(String decryptedString) throws PssInternalException {
        // Use this class's loader as context loader while encrypting
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
        try {
            String encryptedString = new I3Encrypt().encrypt(decryptedString);
            return encryptedString;
        } finally {
            // Change back
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
}
