package com.sydalia.javaperf.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A String whose value may contain asterisk (*) wildcard characters.
 * A wildcard matches any sequence of characters, including the empty
 * one; all other characters are matched literally.
 * Adjacent wildcards are treated as a single wildcard.
 */
public class Pattern implements Serializable, Comparable
{

/* Serial version identifier. */
private static final long serialVersionUID = 1;

/* Wildcard character. */
public static final String WILDCARD = "*";

/* Cache of matching tokens. */
private final String[] tokens;

/* Number of wildcard tokens. */
private final int wildcardCount;

/* Case insensitive tokens (optional). */
private String[] tokensIgnoreCase;

/**
 * Constructor.<BR>
 *
 * Pattern is constructed with tokenized pattern to facilitate matching.
 *
 * @param pattern String instance that may contain wildcards.
 */
public Pattern (String pattern)
{

	// Token buffer.
	StringTokenizer enumToken = new StringTokenizer (pattern, WILDCARD, true);
	// With returnDelims true, each "*" is its own token. For example "a**b" yields a,*,*,b, which
	// becomes a,*,b once repeated stars are dropped, so the array is trimmed below.
	String[] tokens = new String [enumToken.countTokens ()];
	int tokenCount = 0;
	int wildcardCount = 0;
	while (enumToken.hasMoreTokens())
	{
		String token = enumToken.nextToken ();

		// Ignore multiple consecutive stars.
		if (tokenCount != 0 && token.equals (WILDCARD))
		{
			if (tokens [tokenCount - 1].equals (WILDCARD))
			{
				continue;
			}
		}

		// Cache token and count wildcards.

		tokens [tokenCount++] = token;
		if (token.equals (WILDCARD))
		{
			wildcardCount++;
		}
	}

	// Cache tokens.
	if (tokenCount < tokens.length)
	{
		String[] ntokens = new String [tokenCount];
		System.arraycopy (tokens, 0, ntokens, 0, tokenCount);
		tokens = ntokens;
	}
	this.tokens = tokens;

	// Cache wildcard count.

	this.wildcardCount = wildcardCount;
}

/**
 * Read serialized object.
 */
private void readObject (ObjectInputStream in) 
	throws IOException, ClassNotFoundException
{
	in.defaultReadObject ();
}

/**
 * Write serialized object.
 */
private void writeObject (ObjectOutputStream out)
	throws IOException
{
	out.defaultWriteObject ();
}

/**
 * Return hash code.
 * @return <tt>int</tt> hash code.
 */
public int hashCode ()
{

	// Exclusive OR hash code of each of the tokens.
	int hashCode = 0;
	int length = tokens.length;
	for (int i = 0; i < length; i++)
	{
		hashCode ^= tokens [i].hashCode ();
	}

	// Ok.
	return hashCode;
}

/**
 * Return <tt>true</tt> if the argument is an equal Pattern or a
 * String equal to this pattern's text.
 *
 * @param that Another object to compare
 * @return true if the argument is equal to this instance.
 */
public boolean equals (Object that)
{

	// If Pattern instance, compare tokens.
	if (that instanceof Pattern)
	{
		return equals ((Pattern)that);
	}
	else if (that instanceof String)
	{
		return equals ((String)that);
	}

	// Otherwise use Object equality testing.
	else
	{
		return super.equals (that);
	}
}

/**
 * Return <tt>true</tt> if the argument has the same tokens.
 * 
 * @param that Another Pattern to compare.
 * @return true if the argument has the same tokens.
 */
public boolean equals (Pattern that)
{

	// Args are identical.
	if (that == this)
	{
		return true;
	}

	// One is null, the other is not.
	else if (that == null)
	{
		return false;
	}

	// Else, do quick comparisons.
	int length = tokens.length;
	if (that.tokens.length != length)
	{
		return false;
	}

	// Compare tokens.

	for (int i = 0; i < length; i++)
	{
		if (!tokens [i].equals (that.tokens [i]))
		{
			return false;
		} 
	}

	// Yes.
	return true;
}

/**
 * Return <tt>true</tt> if the argument equals this pattern's text.
 * 
 * @param that Another String to compare.
 * @return true if the argument equals this pattern's text.
 */
public boolean equals (String that)
{

	// One is null, the other is not.
	if (that == null)
	{
		return false;
	}

	// Compare for equality as String instances.
	return that.equals (toString ());
}

/**
 * Return <tt>true</tt> if this instance matches one of the arguments.
 * Pattern and arguments are case-sensitive.
 *
 * @param matches Strings to test.
 * @return <tt>true</tt> if this instance matches one of the arguments.
 */
public boolean matchesOneOf (String[] matches)
{
	return matchesOneOf (matches, false);
}

/**
 * Return <tt>true</tt> if this instance matches one of the arguments.
 *
 * @param matches Strings to test.
 * @param ignoreCase match case-insensitively.
 * @return <tt>true</tt> if this instance matches one of the arguments.
 */
public boolean matchesOneOf (String[] matches, boolean ignoreCase)
{
	if (matches == null)
	{
		return matches (null);
	}
	for (int i = 0; i < matches.length; i ++)
	{
		if (matches (matches [i], ignoreCase))
		{
			return true;
		}
	}
	return false;
}

/**
 * Return <tt>true</tt> if this instance matches the argument.
 * Pattern and argument are case-sensitive.
 *
 * @param test Test.
 * @return <tt>true</tt> if this instance matches the argument.
 */
public boolean matches (String test)
{

	// Handle null arguments.
	if (test == null)
	{
		// A null test matches only the empty pattern or a lone "*".
		return (tokens.length == 0
			 || (tokens.length == 1
				&& tokens [0].equals (WILDCARD)));
	}

	// Handle Pattern with no tokens.
	if (tokens.length == 0)
	{
		return test == null || test.equals ("");
	} 

	// Handle Pattern with a single token.
	if (tokens.length == 1)
	{
		// A single literal token must equal the whole test string.
		return tokens [0].equals (WILDCARD)
			|| tokens [0].equals (test);
	}

	// Compute matches.
 	return matches (test, 0, tokens, 0); 
}

/**
 * Return <tt>true</tt> if this instance matches the argument.
 *
 * @param test Test.
 * @param ignoreCase Match case-insensitively.
 * @return <tt>true</tt> if this instance matches the argument.
 */
public boolean matches (String test, boolean ignoreCase)
{
	// The lowered tokens are built on first use and cached. The field is transient in effect only
	// if readObject rebuilds it, which it does not, so it is serialized along with the other
	// fields.
	if (!ignoreCase)
	{
		return matches (test);
	}

	// Derive case-insensitive tokens from case-sensitive tokens.
	if (tokensIgnoreCase == null)
	{
		int tokenCount = this.tokens != null ? this.tokens.length : 0;
		tokensIgnoreCase = new String [tokenCount];
		for (int itoken = 0; itoken < tokenCount; itoken ++)
		{
			tokensIgnoreCase [itoken]
				= StringUtilities.lower (this.tokens [itoken]);
		}
	}

	// Access case-insensitive tokens.
	String[] tokens = tokensIgnoreCase;

	// Handle null arguments.
	if (test == null)
	{
		return (tokens.length == 0
			 || (tokens.length == 1
				&& tokens [0].equals (WILDCARD)));
	}

	// No tokens: only the empty string matches.
	else if (tokens.length == 0)
	{
		return test == null || test.equals ("");
	} 

	// It matches the one and only token or is a wildcard.
	else if (tokens.length == 1)
	{
		return tokens [0].equals (WILDCARD)
			|| tokens [0].equalsIgnoreCase (test);
	}

	// Else, match substring pattern.
 	return matches (StringUtilities.lower (test), 0, tokens, 0); 

}

/**
 * Return <tt>true</tt> if this instance matches the argument
 * based on the specified criteria.
 *
 * @param test Test to match.
 * @param offset Test offset to start testing.
 * @param tokens Tokens to test.
 * @param index Token index.
 *
 * @return <tt>true</tt> if this instance matches the argument
 * based on the specified criteria.
 */
private boolean matches
	(String test, int offset, String[] tokens, int index)
{

	// Pattern instance beginning with wildcard.
	String token = tokens [index];
	if (token.equals (WILDCARD))
	{

		// Try to match wildcard pattern, unless this happens to
		// be the last token, which always matches.
		if (index + 1 < tokens.length)
		{
			index++;
			token = tokens [index];
			int tokenLength = token.length ();

			// Match tokens.
			int toffset = test.lastIndexOf (token);
			if (index + 1 < tokens.length)
			{
				// For each occurence of this token...  
				while (toffset >= offset)
				{
				   // ...return true if the subsequence matches.
				   if (matches (test, toffset + tokenLength, tokens, index + 1))
					{
						return true;
					}
					else 
					{
						// ...otherwise, get the index of the next occurrence
						// and continue if > the leftside boundary offset.
						toffset = test.lastIndexOf (token, toffset - 1);
					}
				}
				return false;
	 		}

	 		// Last token must end the test string.
	 		else
			{
	 			// When the literal is the last token, only its rightmost occurrence can end the
	 			// string. It must also start at or after offset so that it does not overlap text
	 			// already matched.
	 			return toffset >= offset
					&& toffset + tokenLength == test.length ();
			}
		}

		// Fall through if last token.
		else
		{
		 	return true;
 		}

	}

	// Otherwise, try to match literal string.
	else
	{
		// Match explicit portion.
		int tokenLength = token.length ();
		if (test.regionMatches (offset, token, 0, tokenLength))
		{
			if (index + 1 < tokens.length)
			{
				return matches (test, offset + tokenLength, tokens, index + 1);
			}	
			else
			{
				// A final literal token must consume the test string exactly to its end.
				return offset + tokenLength == test.length ();
			}
		}

		// ...or fail.
		else
		{
			return false;
		}
	}
}

/**
 * Return <tt>true</tt> if a wildcard (*) character is present.
 * 
 * @return <tt>true</tt> if a wildcard (*) character is present.
 */
public boolean isWildcardPresent ()
{

	// Search for wildcard (*).
	int length = tokens != null ? tokens.length : 0;
	for (int i = 0; i < length; i ++)
	{
		if (WILDCARD.equals (tokens [i]))
		{
			return true;
		}
	}

	// No.
	return false;
}

/**
 * Return the pattern text.
 * @return Pattern text.
 */
public String toString ()
{
	// Return empty string for empty Pattern.
	if (tokens == null || tokens.length == 0)
	{
		return "";
	}

	// Return single token as String.
 	else if (tokens.length == 1)
	{
		return tokens [0];
	}

	// Else, concatenate tokens.
	else
	{
		StringBuffer buffer = new StringBuffer ();
		if (tokens == null || tokens.length == 0)
		{
			return "";
		}
	
		// Return single token as String.
		else if (tokens.length == 1)
		{
			return tokens [0];
		}

		// Else, concatenate tokens.
		else
		{
			int length = tokens != null ? tokens.length : 0;
			for (int i = 0; i < length; i ++)
			{
				buffer.append (tokens [i]);
			}
			return buffer.toString ();
		}
	}
}

/**
 * Return the natural ordering.  Natural ordering is imposed with the following priorties:
 * <UL>
 * <LI>1: Wildcards
 * <LI>2: String length
 * <LI>3: String comparison
 * <LI>4: Class name
 * <UL>
 *
 * @param Object <tt>that</tt> to compare
 * 
 * @return the natural ordering.
 *
 * @see #compareTo ( Pattern )
 */
public int compareTo (Object that)
{
	// Objects that are not Patterns are ordered by class name. A null argument, whose class name
	// is null, sorts before any Pattern.
	if (that instanceof Pattern)
	{
		return compareTo ((Pattern)that);
	}

	else {
		Class thisClass = getClass ();
    	String thisClassName = thisClass != null ? thisClass.getName () : null;
    	Class thatClass = that != null ? that.getClass () : null;
    	String thatClassName = thatClass != null ? thatClass.getName () : null;
        int difference;
    	if (thisClassName == thatClassName)
    	{
        	difference = 0;
		}
    	else if (thisClassName == null)
		{
        	difference = -1;
		}
    	else if (thatClassName == null)
		{         
			difference = 1;
		}
		else
    	{
        	difference = thisClassName.compareTo (thatClassName);
		}
		return difference;
	}
}

/**
 * Return the natural ordering.  Natural ordering is imposed with the following priorties:
 * <UL>
 * <LI>1: Wildcards
 * <LI>2: String length
 * <LI>3: String comparison
 * <UL>
 *
 * @param <tt>that</tt> Pattern to compare
 * 
 * @return the natural ordering.
 */
public int compareTo (Pattern that)
{
	// Patterns with fewer wildcards sort first, and patterns without any wildcard sort last. A
	// null argument gives -1, so this Pattern sorts before null, the opposite of the Object
	// overload.
	int difference;

	// Identical.
	if (that == this)
	{
		return 0;
	}

	// Else, one is null, the other is not.
	else if (that == null)
	{
		return -1;
	}

	// Else, compare wildcard counts:
	int wildcardCount = this.wildcardCount == 0
		? Integer.MAX_VALUE
		: this.wildcardCount;
	int wildcardCountOfThat = that.wildcardCount == 0
		? Integer.MAX_VALUE
		: that.wildcardCount;
	difference = wildcardCount - wildcardCountOfThat;
	if (difference != 0)
	{
		return difference;
	}

	// Compare Pattern lengths:
	String thisAsString = toString ();
	String thatAsString = that.toString ();
	difference = thisAsString.length () - thatAsString.length ();
	if (difference != 0)
	{
		return difference;
	}

	// Compare Pattern strings:
	difference = thisAsString.compareTo (thatAsString);
	if (difference != 0)
	{
		return difference;
	}

	// Fall through.
	return difference;
}

}
