package com.sydalia.api.sharedutil.utilities;

import java.util.BitSet;

/**
 * A vector of bits, e.g. one bit per second of a time slice. Its text form is hexadecimal: each
 * digit holds four bits, the first bit of the four being the digit's highest one, so bit 0 set
 * in a vector of 8 bits gives "80".
 */
public class BitVector extends BitSet
{
	private static final long serialVersionUID = 1L;

	/** The number of bits that the vector covers even when its last bits are clear. */
	private int m_size;

	public BitVector()
	{
		this(0);
	}

	public BitVector(int size)
	{
		// The BitSet size is only a capacity. m_size keeps the logical size, because length()
		// stops at the highest set bit.
		super(size);
		m_size = size;
	}

	public void setBit(int index)
	{
		set(index);
	}

	/**
	 * Sets the bits of other in this vector, moved up by offset bits.
	 */
	public void appendBitVector(int offset, BitVector other)
	{
		for (int i = other.nextSetBit(0); i >= 0; i = other.nextSetBit(i + 1))
		{
			set(offset + i);
		}
		// Trailing clear bits of other still count: an 8-bit vector at offset 4 makes the size at
		// least 12.
		m_size = Math.max(m_size, offset + other.getSize());
	}

	/**
	 * @return the length bits from start on, as a new vector
	 */
	public BitVector createSubVector(int start, int length)
	{
		BitVector result = new BitVector(length);
		// Bits at or past start + length are left out. The result still covers length bits, even
		// if they are all clear.
		for (int i = nextSetBit(start); i >= 0 && i < start + length; i = nextSetBit(i + 1))
		{
			result.set(i - start);
		}
		return result;
	}

	/**
	 * @return the vector of the hexadecimal text form hex
	 */
	public BitVector hexToBitVector(char[] hex)
	{
		BitVector result = new BitVector(hex.length * 4);
		for (int i = 0; i < hex.length; i++)
		{
			int digit = Character.digit(hex[i], 16);
			if (digit < 0)
			{
				throw new NumberFormatException("not a hexadecimal digit: " + hex[i]);
			}
			for (int bit = 0; bit < 4; bit++)
			{
				// Here 8 >> bit takes the highest bit first, so A (1010) sets bits 0 and 2 of its
				// group.
				if ((digit & (8 >> bit)) != 0)
				{
					result.set(i * 4 + bit);
				}
			}
		}
		return result;
	}

	private int getSize()
	{
		// Bits set beyond m_size still count toward the size.
		return Math.max(m_size, length());
	}

	public void printBitVectorData(String title)
	{
		System.out.println(title + ": " + toString());
	}

	public String toString()
	{
		StringBuffer hex = new StringBuffer();
		int size = getSize();
		// A size that is not a multiple of 4 pads the last digit: 5 bits print as two digits.
		for (int i = 0; i < size; i += 4)
		{
			int digit = 0;
			for (int bit = 0; bit < 4; bit++)
			{
				if (get(i + bit))
				{
					digit |= 8 >> bit;
				}
			}
			hex.append(Character.forDigit(digit, 16));
		}
		return hex.toString();
	}
}
