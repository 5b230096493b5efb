package com.sydalia.javaperf.metrics.plugin.management.util;

import java.util.StringTokenizer;

/**
 *  This class reversibly encrypts and decrypts java.lang.String objects.  It may be used
 *  as a command line utility or other java classes can use the encrypt and decrypt
 *  methods directly. This encryption scheme is WEAK at best.  Don't use this
 *  for real security.
 */

public class PWConverter
{
    private static final String ENCRYPT_OPERATION = "ENCRYPT";
    private static final String DECRYPT_OPERATION = "DECRYPT";

    /**
     * The same key must serve encrypt and decrypt. The transform undoes itself: for byte 65, ~65 ^
     * 23 = -87, and ~(-87) ^ 23 = 65.
     */
    private static final byte KEY = 23;
    private static final String DELIMITER = "*";

    /**
     *  Responsible for reporting how this class is meant to be invoked on the
     *  command line.
     */
    private static void usage()
    {
        System.out.println("\nUsage:");
        System.out.println("java com.sydalia.javaperf.metrics.plugin.management.util.PWConverter [ENCRYPT/DECRYPT] [convertible_string]\n");
        System.out.println("where [ENCRYPT/DECRYPT]    =  The operation to perform.");
        System.out.println("      [convertible_string] =  A String (with no embedded spaces) that will be ENCRYPTed or DECRYPTed.");

        // Status 1 separates bad arguments from the status 0 of a completed operation.
        System.exit(1);
    }

    /**
     * Responsible for taking a possible "cleartext" password and encrypting it.
     *
     * @param clearText the text to encrypt.
     */
    public static String encrypt(String clearText)
    {
        try
        {
            // This uses the platform default charset, and so does decrypt, so a round trip holds
            // only under the same default. A null input lands in the catch and returns null.
            byte[] origBytes = clearText.getBytes();
            byte[] newBytes = new byte[origBytes.length];
            Integer intgr;

            // perform the encryption operation on each byte.
            for (int i = 0; i < origBytes.length; i++)
            {
                // encrypt with a simple xor'ing.
                intgr = new Integer((~origBytes[i]) ^ KEY);
                // byteValue keeps the low 8 bits, and those are all the transform changes.
                newBytes[i] = intgr.byteValue();
            }

            // An empty input gives an empty string.
            return bytesToString(newBytes);
        }
        catch (Throwable th)
        {
            // Notice here we just ignore the error and return the input unchanged.
            return clearText;
        }
    }

    /**
     * Responsible for taking a presumably encrypted string and decrypting it.
     *
     * @param encryptedText the text to decrypt.
     */
    public static String decrypt(String encryptedText)
    {
        try
        {
            // A token outside -128..127 or not a number fails here and returns the input
            // unchanged.
            byte[] origBytes = stringToBytes(encryptedText);
            byte[] newBytes = new byte[origBytes.length];
            Integer intgr;

            // perform the decryption operation on each byte.
            for (int i = 0; i < origBytes.length; i++)
            {
                // decrypt with a simple xor'ing.
                intgr = new Integer((~origBytes[i]) ^ KEY);
                newBytes[i] = intgr.byteValue();
            }

            return new String(newBytes);
        }
        catch (Throwable th)
        {
            // Notice here we just ignore the error and return the input unchanged.
            return encryptedText;
        }
    }

    /**
     *  Builds a display convertible String object from a byte array.
     *
     *  @param bytes  a byte array that should be stringized for display purposes.
     */
    private static String bytesToString(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < bytes.length; i++)
        {
            // The delimiter must not be a minus sign or a digit, which appear in the byte values.
            if (i > 0) buffer.append(DELIMITER);
            buffer.append(bytes[i]);
        }

        return buffer.toString();
    }


    /**
     *  Builds a array of bytes from that same convertible String generated above.
     *  This is for reading the contents of that convertible String back into the
     *  byte array that it represents.
     *
     *  @see bytesToString() method in this class.
     *
     *  @param byteString  a String that is of the format built from the
     *         bytesToString() method in this class.
     */
    private static byte[] stringToBytes(String byteString)
    {
        // StringTokenizer skips empty tokens, so doubled delimiters are accepted and an empty
        // string gives zero bytes.
        StringTokenizer tokenizer = new StringTokenizer(byteString, DELIMITER);
        int tokenCount = tokenizer.countTokens();
        byte[] bytes = new byte[tokenCount];

        for (int i = 0; i < tokenCount; i++)
        {
            bytes[i] = Byte.parseByte(tokenizer.nextToken());
        }

        return bytes;
    }

    private static void displayResult(String target, String result)
    {
        System.out.println(new StringBuffer().append("\n")
                                             .append(target)
                                             .append("=")
                                             .append(result).toString());
    }

    public static void main(String[] args)
    {
        // A target with spaces must be quoted as one argument or the count is wrong.
        if(args.length == 2)
        {
            String operation = args[0];
            String target    = args[1];
            String result    = null;

            if (operation.equalsIgnoreCase(ENCRYPT_OPERATION))
            {
                result = encrypt(target);
                displayResult(target, result);
                System.exit(0);
            }
            else if (operation.equalsIgnoreCase(DECRYPT_OPERATION))
            {
                result = decrypt(target);
                displayResult(target, result);
                System.exit(0);
            }
            else
            {
                usage();
            }
        }
        else
        {
            // wrong number of parameters.
            usage();
        }
    }
}
