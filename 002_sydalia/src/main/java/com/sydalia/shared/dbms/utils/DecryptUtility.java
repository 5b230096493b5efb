/*
 * Encrypts the first command-line argument with I3Encrypt and prints it; a PssInternalException
 * prints nothing, and no argument throws ArrayIndexOutOfBoundsException.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

public class DecryptUtility 
{
    public static void main(String args[])
    {
        String signature = args[0];

        try
        {
            signature = (new I3Encrypt()).encrypt(signature);
            System.out.println("signature: " + signature);
        }
        
        catch(PssInternalException exp)
        {
            // do nothing.
        }
    }
}
