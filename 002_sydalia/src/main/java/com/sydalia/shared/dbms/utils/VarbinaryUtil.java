package com.sydalia.shared.dbms.utils;

/**
 * Conversions of VARBINARY values written as hexadecimal text ("0A1B..." or "0x0A1B...").
 */
public class VarbinaryUtil
{
	/**
	 * Two hex characters give one byte; an odd length is read as if a leading 0 were there.
	 * @throws NumberFormatException for a character that is not a hex digit
	 */
	public static byte[] convertHexStringToByteArray(String hex)
	{
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		// For example, "ABC" becomes "0ABC" and gives the bytes 0x0A and 0xBC. An empty string or
		// a bare "0x" gives an empty array.
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new NumberFormatException("Not a hex string: " + hex);
			// Values above 127 are negative as Java bytes; "FF" gives -1.
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
