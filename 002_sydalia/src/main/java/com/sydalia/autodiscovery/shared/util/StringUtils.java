/*
 * Static text helpers. They join collections and arrays with a delimiter, replace literal
 * substrings, split and trim, turn "key value" lines such as process listings into Properties,
 * read streams line by line, add or remove surrounding double quotes, check digit and IPv4
 * strings, and match version strings against patterns ending in "x" or "+". The methods share no
 * mutable state, and the two compiled Pattern fields at the bottom back isLong and isIP. Some
 * methods delegate: removeAll to replaceAll, stringToList to stringToArray, and the Object[] join
 * to the String[] join, while the two-argument stream readers pass a null encoding to get the
 * platform default charset. getCommandwithArgs is the only method that needs an instance.
 */
package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * Prints the throwable's full stack trace, causes included, into an in-memory writer and
     * returns it as text.
     */
    static public String getStackTraceStr(Throwable t)
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        t.printStackTrace(printWriter);
        // Flushing before toString makes sure everything printed has reached the StringWriter.
        printWriter.flush();
        String stackTrace = stringWriter.toString();
        printWriter.close();
        try
        {
            stringWriter.close();
        }
        catch(Exception e){}
        return stackTrace;
    }

    /**
     * Appends every element and then the delimiter, cuts off one trailing delimiter and trims. A
     * null or empty collection gives "". Example: [a, b] with ", " builds "a, b, " and returns "a,
     * b".
     */
    public static String getConcatenatedString(Collection<?> collection, String delimiterStr) 
    {
        String result = null;
        int collectionSize = 0;
        StringBuffer resultSB = null;
        
        if(collection != null)
        {
            resultSB = new StringBuffer();
            collectionSize = collection.size();
            
            if(collectionSize != 0)
            {
                for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                    Object currElement = iterator.next();
                    // String.valueOf renders a null element as "null". A null delimiter is
                    // appended as "null" too, and the cut below measures it the same way, so the
                    // lengths agree.
                    resultSB.append(String.valueOf(currElement)).append(delimiterStr); 
                }
                
                // drop the trailing delimiter
                result = resultSB.substring(0, resultSB.length() - String.valueOf(delimiterStr).length()).trim();
            }
            else
            {
                result = "";
            }
        }
        else
        {
            result = "";
        }
        
        return result;
    }    
    
    /**
     * Puts the delimiter only between elements by looping to length - 1 and then appending the
     * last element on its own. Null or empty input gives "". Example: {1, 2, 3} with "-" gives
     * "1-2-3".
     */
    public static String getConcatenatedString(long[] list, String delimiterStr) 
    {
        String result = null;
        StringBuffer strListSB = new StringBuffer();
        
        if((list != null) && (list.length != 0))
        {
            for(int i = 0; i < (list.length - 1); i++)
            {
                strListSB.append(list[i]).append(delimiterStr);
            }
            strListSB.append(list[list.length - 1]);                
            result = strListSB.toString().trim();
        }
        else
        {
            result = "";
        }       
        
        return result;
    }
    
    /**
     * Uses the same scheme as the long[] overload. Null elements appear as "null", and the final
     * trim removes whitespace at either end of the joined string.
     */
    public static String getConcatenatedString(String[] list, String delimiterStr) 
    {
        String result = null;
        StringBuffer strListSB = new StringBuffer();
        
        if((list != null) && (list.length != 0))
        {
            for(int i = 0; i < (list.length - 1); i++)
            {
                strListSB.append(list[i]).append(delimiterStr);
            }
            strListSB.append(list[list.length - 1]);                
            result = strListSB.toString().trim();
        }
        else
        {
            result = "";
        }       
        
        return result;
    }

    /**
     * The array and each of its elements must be non-null, because toString is called on them
     * directly. The resulting strings are joined by the String[] overload.
     */
    public static String getConcatenatedString(Object[] objectList, String delimiterStr) 
    {
        String[] stringList = new String[objectList.length];
        
        for (int i = 0; i < objectList.length; i++) 
        {
            stringList[i] = objectList[i].toString(); 
        }
        return getConcatenatedString(stringList, delimiterStr);
    }    
    
    /**
     * Each map is rendered with its own toString, for example {k=v}, with the delimiter placed
     * between maps.
     */
    public static String getConcatenatedString(Map<?, ?>[] mapArray, String delimiterStr) 
    {
        String result = null;
        StringBuffer strListSB = new StringBuffer();
        
        if((mapArray != null) && (mapArray.length != 0))
        {
            for(int i = 0; i < (mapArray.length - 1); i++)
            {
                strListSB.append(mapArray[i]).append(delimiterStr);
            }
            strListSB.append(mapArray[mapArray.length - 1]);                
            result = strListSB.toString().trim();
        }
        else
        {
            result = "";
        }       
        
        return result;
    }
    
    /**
     * The search is literal through StringBuffer.indexOf, not a regular expression, despite the
     * parameter name.
     */
    public static String replaceAll(String srcStr, String regexFrom, String stringTo)
    {
        StringBuffer returnStr = new StringBuffer(srcStr);
        
        int posFound = -1;
        int fromStrLength = regexFrom.length();
        
        // An empty search string matches at every position, so it replaces nothing and the
        // source comes back unchanged.
        posFound = returnStr.indexOf(regexFrom);
        while((posFound >= 0) && (fromStrLength > 0))
        {
            returnStr.delete(posFound, posFound + fromStrLength);
            returnStr.insert(posFound, stringTo);
            
            // Resuming after the inserted text keeps the replacement from being searched again.
            // Example: "aaa" with "a" to "aa" gives "aaaaaa" and stops.
            posFound = returnStr.indexOf(regexFrom, posFound + stringTo.length());
        }
        
        return returnStr.toString();
    }
    
    public static String removeAll(String srcStr, String strToRemove)
    {
        // With an empty replacement the search resumes at the deletion point. Example: removing
        // "ab" from "xabyab" gives "xy".
        return replaceAll(srcStr, strToRemove, "");
    }
    
    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add and remove throw
     * UnsupportedOperationException while set writes through to the array.
     */
    public static List<String> stringToList(String str, String delimeter)
    {
        String[] strArr = stringToArray(str, delimeter);
        return Arrays.asList(strArr);
    }
    
    public static String[] stringToArray(String str, String delimeter)
    {
    	String[] strArr = null;
    	
    	if((str != null) && (delimeter != null))
    	{
    		// String.split treats the delimiter as a regular expression, so "." or "|" must be
    		// escaped. Split drops trailing empty strings before the trim runs. Example: "a , b,,"
    		// with "," gives ["a", "b"].
    		strArr = str.split(delimeter);
    		
    		//trim each string element
    		for (int i = 0; i < strArr.length; i++)
    		{
    			strArr[i] = strArr[i].trim();
    		}
    	}
    	
        // Stays null when either argument is null.
        return strArr;
    }

    /**
     * This method would be used to break an input stream into Java properties
     * on basis of space deliminte mainly to identify
     * process ID's & process names of different executable files
     * @param param1:InputStream - InputStream with list of files
     * @param param2:StringBuffer, if not null, would have all the NEW LINE separated output
     * @return:Properties - Properties object with PROCESS ID's & ELEMENT Names
     * @throws IOException
     *
     */
        
    public static Properties getInputStreamProperties(InputStream in, StringBuffer resultStringBuffer) throws IOException {
        // Decodes with the platform default charset and leaves the stream open for the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        int index;
        Properties properties = new Properties();
        String key = "";
        String value = "";


        while ((line = reader.readLine()) != null) {
            if(resultStringBuffer != null){
                resultStringBuffer.append(line + '\n'); //this would contain the list
                                                        //separated by NEW LINE
            }

            // If the line has no space, or its first space is at position 0, the whole line
            // becomes the key with an empty value. Otherwise the text before the first space is
            // the key and the rest is the value. Example: "1234 java -jar app" gives key "1234"
            // and value "java -jar app".
            index = line.indexOf(' ');
            if (index > 0) {
                key = line.substring(0, index);
                value = line.substring(index+1);
            }
            else {
                key = line;
                value = "";
            }

            // A later line with the same key overwrites the earlier value.
            properties.setProperty(key, value);
        }
        return properties;
    }

    /**
         * This method would be used to cvonert a string value into Java properties
         * on basis of space deliminte mainly to identify
         * process ID's & process names of different executable files
         * @param param1:String  - String list of process IDs and names
         * @return:Properties - Properties object with PROCESS ID's & ELEMENT Names
         *
         */

    public static Properties getProperties(String input) {
        // StringTokenizer merges consecutive newlines, so blank lines add no entries. With "\r\n"
        // input, the "\r" stays at the end of each value or key.
        StringTokenizer st = new StringTokenizer(input, "\n");
        int index;
        Properties properties = new Properties();
        String key = "";
        String value = "";

        while (st.hasMoreElements()) {
            String line = st.nextToken();
            index = line.indexOf(' ');
            if (index > 0) {
                key = line.substring(0, index);
                value = line.substring(index+1);
            }
            else {
                key = line;
                value = "";
            }
            properties.setProperty(key, value);
        }
        return properties;
    }

    /**
     * Appends each argument after a single space, without quoting. Example: "ls" with {"-l",
     * "/tmp"} gives "ls -l /tmp".
     */
    public String getCommandwithArgs(String command, String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            command = command + " " + args[i];
        }

        return command;
    }

    /**
     * A string that already starts and ends with a double quote is returned as is, so wrapping
     * twice adds no extra quotes. Null gives null.
     */
    public static String getWrappedString(String str)
    {
        String returnedStr = null;
        
        if(str == null)
        {
            returnedStr = null;
        }
        else if(str.startsWith("\"") && str.endsWith("\""))
        {
            returnedStr = str;
        }
        else
        {
            returnedStr = "\"" + str + "\"";
        }
        
        return returnedStr;
    }
    
    /**
     * Removes only one outer pair of quotes, so ""a"" becomes "a" with its inner quotes kept. A
     * string without quotes at both ends is returned unchanged.
     */
    public static String getUnwrappedString(String str)
    {
        String returnedStr = null;
        
        if(str == null)
        {
            returnedStr = null;
        }
        else if(str.startsWith("\"") && str.endsWith("\""))
        {
            returnedStr = str.substring(1, (str.length() - 1));
        }
        else
        {
            returnedStr = str;
        }
        
        return returnedStr;
    }
                
    public static String readInputStreamToString(InputStream input) 
        throws IOException 
    {
        // A null encoding makes the worker method use the platform default charset.
        return readInputStreamToString(input, null);
    }
            
    /**
     * Every line, including the last, gets "\n", so "\r\n" endings become "\n" and a final newline
     * is added even if the input had none. An empty stream gives "". An unknown encoding name
     * throws UnsupportedEncodingException, which is an IOException, and the stream is not closed
     * here.
     */
    public static String readInputStreamToString(InputStream input, String encoding) 
        throws IOException 
    {
        BufferedReader buffer = null;
        
        if(encoding == null)
        {
            buffer = new BufferedReader(new InputStreamReader(input));
        }
        else
        {
            buffer = new BufferedReader(new InputStreamReader(input, encoding));
        }
        StringBuffer result = new StringBuffer();
        String st = null;
        
        for( st = buffer.readLine(); st != null; st = buffer.readLine())
        {
            result.append(st + "\n");
        }
        
        return result.toString();
    }

    /**
     * Handles lines the same way as readInputStreamToString but writes each line as soon as it is
     * read. It neither flushes nor closes the writer or the stream.
     */
    public static void readInputStreamToWriter(InputStream input, Writer result, String encoding) 
        throws IOException 
    {
        BufferedReader buffer = null;
        
        if(encoding == null)
        {
            buffer = new BufferedReader(new InputStreamReader(input));
        }
        else
        {
            buffer = new BufferedReader(new InputStreamReader(input, encoding));
        }
        
        String st = null;
        
        for( st = buffer.readLine(); st != null; st = buffer.readLine())
        {
            result.write(st + "\n");
        }
    }
    
    public static void readInputStreamToWriter(InputStream input, Writer result) 
        throws IOException 
    {
        readInputStreamToWriter(input, result, null);
    }
            
	/**
	 * matches() requires the whole string to fit LONG_PATTERN, so a sign, a space or a letter
	 * gives false, and null gives false.
	 */
	public static boolean isLong(String sourceString)
	{
		boolean rc = false;
		
		if(sourceString  != null)
		{
			Matcher m = LONG_PATTERN.matcher(sourceString);
			rc = m.matches();
		}
		return rc;
	}

    /**
     * The whole string must match. The result holds groups 1 to groupCount in order, with null for
     * any group that did not take part. No match or a null argument gives an empty array, never
     * null. Example: "(\\w+)=(\\d+)" on "port=80" gives ["port", "80"].
     */
    public static String[] parseByRegexPattern(String str, Pattern regexPattern)
    {
        String[] matchingGroups = new String[]{};
        
        if((regexPattern != null) && (str != null))
        {
            Matcher matcher = regexPattern.matcher(str);
            
            if(matcher.matches() == true)
            {
                matchingGroups = new String[matcher.groupCount()];
                for (int i = 1; i <= matcher.groupCount(); i++)
                {
                    matchingGroups[i - 1] = matcher.group(i);
                }
            }
        }
        
        return matchingGroups;
    }
    
    /**
     * Returns the earlier position of the two search strings at or after fromIndex, or -1 if
     * neither is found. A null search string counts as not found.
     */
    public static int indexOf(String str, String strToSearch1, String strToSearch2, int fromIndex)
    {
        int str1Pos = -1;
        int str2Pos = -1;
        int finalPos = -1;
        
        if(str == null)
        {
            finalPos = -1;
        }
        else
        {
            if(strToSearch1 != null)
            {
                str1Pos = str.indexOf(strToSearch1, fromIndex);
            }
            
            if(strToSearch2 != null)
            {
                str2Pos = str.indexOf(strToSearch2, fromIndex);
            }
            
            // str1Pos is chosen only if it is found and either str2 is missing or str1Pos is
            // strictly earlier. Otherwise str2Pos is returned, which equals str1Pos on a tie.
            // Example: "a,b;c" with ";" then "," from 0 gives 1.
            if((str1Pos >= 0) && 
               ((str2Pos == -1) || (str1Pos < str2Pos)))
            {
                finalPos = str1Pos;
            }
            else
            {
                finalPos = str2Pos;
            }
        }
        
        return finalPos;
    }
    
    public static String[] convertListToStringArray(List<String> stringsList)
    {
        String[] rc = null;
        
        if(stringsList != null)
        {
            rc = new String[stringsList.size()];
            // An array of the exact size lets toArray fill it in place. A null list gives null.
            rc = stringsList.toArray(rc);
        }
        
        return rc;
    }
    
    
	public static boolean isIP(String ipToCheck)
	{
	    boolean rc = false;
        Matcher m = IP_PATTERN.matcher(ipToCheck);
        rc = m.matches();
        
        return rc;
	}

	public static String getFirstUpperCase(String string)
	{
	    if((string != null) && (string.length() > 1))
        {
	        // The first character goes through EnhancedString.upper, and the rest is appended
	        // unchanged.
	        string = (new StringBuffer(EnhancedString.upper(string.substring(0, 1)))).append(string.substring(1)).toString();
        }
	    
	    return string;
	}
	
    /**
     * Three rules are tried in order. First, exact equality. Second, a pattern ending in "x"
     * matches a value that shares the text before the x. Third, a pattern ending in "+" matches
     * when everything up to its last dotted component agrees and that component, read as a number,
     * is at least the pattern's.
     */
    public static boolean isMatch(String value, String rcValue)
    {
    	boolean rc = false;
    	
    	if(rcValue.equals(value))
    	{
    		rc = true;
    	}
    	else if(rcValue.endsWith("x") && value.length() >= rcValue.length() - 1)
    	{
    		// Example: for pattern "5.x", value "5.3.1" is cut to "5.", which is the pattern's
    		// prefix, so it matches. A value shorter than the prefix skips to the "+" test, which
    		// fails for an x pattern.
    		value = value.substring(0, rcValue.length() - 1);
    		if(rcValue.startsWith(value))
    		{
    			rc = true;
    		}
    	}
    	else if(rcValue.endsWith("+"))
    	{
    		rcValue = rcValue.substring(0, rcValue.length() - 1);
			int index = rcValue.lastIndexOf(".");
			String valueStart;
			String valueEnd;
			String rcValueStart;
			String rcValueEnd;

			if(index >= 0)
    		{
				index++;
				// The value is cut at the pattern's dot position; a value shorter than that keeps a
				// shorter start, which matches no pattern start.
				valueStart = value.substring(0, Math.min(index, value.length()));
				valueEnd = value.substring(valueStart.length());
				rcValueStart = rcValue.substring(0, index);
				rcValueEnd = rcValue.substring(index);

				index = valueEnd.indexOf(".");
				if(index >= 0)
				{
					valueEnd = valueEnd.substring(0, index);
				}
    		}
			else
			{
				// Without a dot in the pattern, the two whole strings are compared as numbers, so
				// "10+" matches "12" but not "9".
				valueStart = "";
				valueEnd = value;
				rcValueStart = "";
				rcValueEnd = rcValue;
			}
			if(rcValueStart.equals(valueStart))
			{
				try
				{
					long valueNumber = Long.parseLong(valueEnd);
					long rcValueNumber = Long.parseLong(rcValueEnd);
					
					if(valueNumber >= rcValueNumber)
					{
						rc = true;
					}
				}
				catch(Exception e)
				{
					// A part that is not a long, such as "7b", is logged at WARNING with the
					// stripped pattern, the value and both number parts, and rc stays false.
					ADLogger.focalLogger.log(Level.WARNING, "1005213",
							new Object[]{rcValue, value, valueEnd, rcValueEnd},
							e);
				}
			}
    	}
    	
    	return rc;
    }
    
    /**
     * Compiled once and shared, which works because Pattern is immutable and usable from many
     * threads. The octet alternatives cover 250-255, 200-249, and numbers of one to three digits
     * up to 199.
     */
    static final public Pattern IP_PATTERN = Pattern.compile("\\b(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){2}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
	/**
	 * Matches zero or more ASCII digits, with no sign allowed.
	 */
	static final public Pattern LONG_PATTERN = Pattern.compile("\\d*");
	
}
