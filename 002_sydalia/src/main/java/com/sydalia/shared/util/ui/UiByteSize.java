/*
 * Formats a byte count as a short text, stepping up by powers of 1024 until the value fits the
 * unit.
 */
package com.sydalia.shared.util.ui;

public class UiByteSize
{
	public static String getText(long bytesSize)
	{
		long limit = 1024;
		// Negative counts also land here, so -5 gives "-5 bytes".
		if (bytesSize < limit)
		{
			return new StringBuffer().
			append(Long.toString(bytesSize)).
			append(" bytes").
			toString();
		}
		
		limit *= 1024;
		if (bytesSize < limit)
		{
			// Multiplying by 1024 and then dividing by 1048576 yields whole KB, truncated: 5000
			// bytes gives "4KB".
			return new StringBuffer().
			append(Long.toString(bytesSize * 1024 / limit)).
			append("KB").
			toString();
		}

		limit *= 1024;
		if (bytesSize < limit)
		{
			return new StringBuffer().
			append(Long.toString(bytesSize * 1024 / limit)).
			append("MB").
			toString();
		}
		
		limit *= 1024;
		if (bytesSize < limit)
		{
			return new StringBuffer().
			append(get2AfterDigit(bytesSize, limit)).
			append("GB").
			toString();
		}

		limit *= 1024;
		if (bytesSize < limit)
		{
			return new StringBuffer().
			append(get2AfterDigit(bytesSize, limit)).
			append("TB").
			toString();
		}
		
		return new StringBuffer().
		append(get2AfterDigit(bytesSize, limit)).
		append("PB").
		toString();
	}
	
	/**
	 * Gives up to two decimals. For 1610612736 bytes with limit 2^40, size is 1, reminder is 1536
	 * - 1024 = 512, and percent is 50, giving "1.50". A leftover of 52 gives percent 5, padded to
	 * "05". A percent of 0 yields only the whole number.
	 */
	private static String get2AfterDigit(long bytesSize, long limit)
	{
		/*
		 * The integer part is the size in the unit one step below the limit;
		 * the fraction is taken from the next smaller unit.
		 */
		limit /= 1024;
		long size = bytesSize / limit;
		limit /= 1024;
		long reminder = bytesSize / limit;
		reminder -= size * 1024;
		// Fraction as hundredths.
		int percent = (int)(100 * reminder / 1024);
		
		String left = Long.toString(size);
		if (percent == 0)
		{
			return left;
		}
		String right = Long.toString(percent);
		if (right.length() == 1)
		{
			right = new StringBuffer().append("0").append(right).toString();
		}
		return new StringBuffer().append(left).append(".").append(right).toString();
	}
}
