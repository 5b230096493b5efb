package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class RegistryUtils used to hold a bunch of static methods to be used all over the registry.
 *
 */
public class RegistryUtils
{

    /*
     * Special characters used for converting registry element names to a valid name in the XML documet.
     * In the final XML document such element name will be vidible as _-'invalid char decimal value'-_.
     * In order to convert specific characters when creating a new registry element, char needs to be in the 
     * list of characters which are valid in the final xml document, if it's not, then it will be converted.
     * Valid characters are: ranges a-z, A-Z, 0-9 and special characters: '-','.','_' (underscore).
     */
    static final String DIGITS = "0123456789";
    /**
     * Digits, '-' and '.' are allowed inside a name but are converted when they come first. For
     * example "1a" becomes "_-49-_a".
     */
    public static final String INVALID_AS_FIRST_CHARACTER = DIGITS+"-.";
    static final String LOWERCASE_ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    static final String UPPERCASE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static final String VALID_XML_ELEMENT_NAME_CHARACTERS = LOWERCASE_ALPHABET + UPPERCASE_ALPHABET + DIGITS + "-._"; 
    
    /**
     * The markers use only valid name characters, so a converted name stays a valid XML name and
     * can be turned back.
     */
    static final String START_CONVERSION_MARK = "_-";
    static final String END_CONVERSION_MARK = "-_";

    /*
     * Attribute name that will hold a real registry name.
     */
    public static final String REAL_NAME_ATTRIBUTE = "real-name";
    

    /**
     * Method directoryDeleter deletes a file or a directory with its content.
     *
     * @param dir File input of directory
     *
     * @return Boolean
     */
    public static boolean directoryDeleter(File dir) throws PssInternalException
    {
        // listFiles returns null both for a plain file and for a path that cannot be listed; both
        // cases are handled in this branch.
        File[] ChildrenFileList = dir.listFiles();
        if (ChildrenFileList == null)
        {
            try
            {
                if (dir.isFile())
                {
                    String Filename = dir.getAbsolutePath();
                    // Files are deleted under the lock from LockingEngine so that other users of
                    // that SafeFile are not in the middle of reading or writing it.
                    return RegistryUtils.deleteFile(LockingEngine.get(Filename));
                }
                if (!dir.delete())
                {
                    throw new InfraException(null,"Cannot delete directory/file . Path is " + dir.getAbsolutePath());
                }
            }
            catch (Exception e)
            {
                return false;
            }
            dir = null;
            return true;
        }
        int numOfChildren = ChildrenFileList.length;
        int i =0;
        if (numOfChildren != 0)
        {
            // Continue with recursion
            while (i < numOfChildren)
            {
                try
                {
                    // A false result from a child is ignored and the loop goes on; only an
                    // InfraException stops it and returns false.
                    RegistryUtils.directoryDeleter(ChildrenFileList[i]);
                    i++;
                }
                catch (InfraException e)
                {
                    return false;
                }
            }
        }
        if (dir.isFile())
        {
            String Filename = dir.getAbsolutePath();
            try
            {
                return RegistryUtils.deleteFile(LockingEngine.get(Filename));
            }
            catch (Exception e)
            {
                return false;
            }

        }

        if (dir.delete())
        {
            dir = null;
            return true;
        }
        else
        {
            // The same method returns false for some failures and throws for others, so callers
            // need to handle both.
            throw new InfraException(null,"Error in directoryDeleter : can't delete file/directory .");
        }

    }

    /**
     * Writes a JDOM Element to the specified file
     * @param file - the SafeFile that will be locked, written, and then unlocked
     * @param rootElement - the JDOM Element that will be written
     * @param emptyOutputer - not used
     * @exception Exception Thrown if an exception happened while writing to the file
     */
    public static void writeFile(SafeFile file, Element rootElement, boolean emptyOutputer) throws Exception
    {
    	// The lock is released in finally. The stream is not closed if print throws, so the
    	// descriptor stays open until the stream is garbage-collected.
    	synchronized (file)
		{
	        file.lock();
	        try
	        {
	            FileOutputStream fos = new FileOutputStream(file);
	            new XmlPrinter(rootElement).print(fos);
	            fos.flush();
	            fos.close();
	        }
	        catch (Exception ex)
	        {
	            throw ex;
	        }
	        finally
	        {
	            file.unLock();
	        }
		}        
    }

    /**
     * Deletes a file from disk.
     * @param file - the file that will be locked, deleted, and unlocked.
     * @return boolean
     *            <UL>
     *              <LI> If deletion succeeded, then true is returned</LI>
     *              <LI> Otherwise false is returned</LI>
     *            </UL>
     * @exception Exception Thrown if an exception happened while delete the file
     */
    protected static boolean deleteFile(SafeFile file) throws Exception
    {
		synchronized (file)
		{
	        file.lock();
	        try
	        {
	            return (file.delete());
	        }
	        catch (Exception ex)
	        {
	            throw ex;
	        }
	        finally
	        {
	            file.unLock();
	        }
		}
    }

    /**
     * Reads a file containing JDOM format into a JDOM Document
     * @param file - the file that will be locked, read, and unlocked
     * @return Document - return document object of the file content.
     * @exception Exception
     */
    protected static Document readFile(SafeFile file) throws Exception
    {
		synchronized (file)
		{
            file.lock();
	        try
	        {
	            return ((new XmlBuilder(file.getAbsolutePath())).getDocument());
	        }
	        catch (Exception ex)
	        {
	            throw ex;
	        }
	        finally
	        {
	            file.unLock();
	        }
		}
    }

    /**
     * Deletes all files in a directory.<br>
     * If delete() will be fail on one of the files then InfraException
     * will be thrown !
     *
     * @param Dir a directory that all files will be deleted from
     */

    public static void deleteDirContent(File Dir) throws PssInternalException
    {
        File[] files2Delete = null;

        files2Delete = Dir.listFiles();
        // If Dir is not a directory, listFiles returns null and this throws NullPointerException.
        // Subdirectories are not emptied, so deleting a non-empty one fails.
        int numOfFiles2Delete = files2Delete.length;
        for (int i = 0; i < numOfFiles2Delete; i++)
        {
            if (!files2Delete[i].delete())
            {
                throw new InfraException(null, "Recovery Error: fail to delete old registry temporary file !!");
            }
        }

    }

    /**
     * Checks if argument name contains valid representation of converted character's  name.
     * Valid representation of converted name is that substring which contains this format:
     * _-'invalid char decimal value'-_.
     * 
     * @param name name of the entry
     * @return true if name contains valid representation of converted character's name, otherwise false
     */
    public static boolean isElementNameconverted(String name)
    {
        int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
        int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK);

        if ((startOfConversionOffset != -1) &&
            (endOfConversionOffset != -1) &&
            (startOfConversionOffset < endOfConversionOffset))
        {
            return true;
        }
        return false;
    }

   	/**
   	 * Iterates trough given string and checks if characters are present in VALID_XML_ELEMENT_NAME_CHARACTERS. If not 
   	 * convert name. Letters and digits are added to converted name as they are, for other characters replacement with
   	 * decimal representation in format _-'decimal representation'-_. Also check that first character is as it should 
     * be in accordance with <a href="http://www.w3.org/TR/2000/REC-xml-20001006#NT-NameChar">XML naming conventions.</a>
   	 * 
   	 * @param name name of the source name
   	 * @return converted name
	 */
	public static String convertToValidXMLElementName(String name)
	{
		return convertToValidXMLElementName(name, false);
	}
    
    /**
     * Iterate trough given name and checks if characters are present in VALID_XML_ELEMENT_NAME_CHARACTERS. If not 
     * convert name. Letters and digits are added to converted name as they are, for other characters replacement with
     * decimal representation in format _-'decimal representation'-_. Also check that first character is as it should 
     * be in accordance with <a href="http://www.w3.org/TR/2000/REC-xml-20001006#NT-NameChar">XML naming conventions.</a>
     * 
     * @param name name of the source name
     * @return converted name
     */
    public static String convertToValidXMLElementName(String name, boolean oldVersion)
    {
        int offset = 0;

        // old version names: remove the "__" before a leading digit
		if (oldVersion)
		{
			name = RegistryUtils.removeUnderscore(name);
		}
        
        while (offset < name.length())
        {
            char currentChar = name.charAt(offset);
            // A valid character is kept unless it is the first one and is also in
            // INVALID_AS_FIRST_CHARACTER.
            if ((VALID_XML_ELEMENT_NAME_CHARACTERS.indexOf(currentChar) != -1) &&   // char can be in name 
                ((0 != offset) ||   // and it is not a first character 
                 ((0 == offset) && (INVALID_AS_FIRST_CHARACTER.indexOf(name.charAt(0)) == -1))))
            {
            	offset++;
            }
            else
            {
                // The code is the decimal char value. For example '/' becomes "_-47-_" and a space
                // becomes "_-32-_".
                String convertedRepresentation = convertInvalidCharacter(name.charAt(offset));
                String suffix = null;
                
                // first remeber what to get after, save it to string suffix and concatenate with new one in next if
                if (name.length() > offset + 1)
                {
                    suffix = name.substring(offset+1);
                } 
                
                // concatenate all substrings with conversion implicator
                name = name.substring(0, offset) + START_CONVERSION_MARK +
                       convertedRepresentation + END_CONVERSION_MARK;
                
                // and now put what was after and concatenate with leftPart             
                if (null != suffix)
                {
                    name = name + suffix;
                }
               
                // The scan skips over the inserted marker text, so the '-' and digits of the
                // marker are never converted again.
                int newOffset = offset + START_CONVERSION_MARK.length() + convertedRepresentation.length() +
                                END_CONVERSION_MARK.length();
              
                
            offset = newOffset;
            }
        }
        return name;
    }

    /**
     * Convert given string (invalid character) to its numerical representation
     * 
     * @param characterToConvert the character
     * @return converted characters numerical representation
     */
    private static String convertInvalidCharacter(char characterToConvert)
    {
        int numericalRepresentation = characterToConvert;
        Integer integerConverter = new Integer(numericalRepresentation);
        String numericalRepresentationAsString = integerConverter.toString();
        return numericalRepresentationAsString;
    }

    /**
     * Restore previously converted name.
     *
     * @param name shouldn't be null. it converted according to
     *
     * @return restored name
     *
     * @throws NullPointerException
     */
    public static String convertToRealXMLElementName(String name)
    {
	          
        // Only the first "_-" and the first "-_" are compared. A name with a literal "-_" before a
        // real marker stops the loop early, and a text between the marks that is not a number
        // throws NumberFormatException.
        int startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
        int endOfConversionOffset = name.indexOf(END_CONVERSION_MARK);
        while ((startOfConversionOffset != -1) &&
               (endOfConversionOffset != -1) &&
               (startOfConversionOffset < endOfConversionOffset))
        {
        	
            String convertedValue = name.substring(startOfConversionOffset + 
                                                   START_CONVERSION_MARK.length(), 
                                                   endOfConversionOffset);
            char originalCharacter = restoreToOriginalCharacter(convertedValue);

            String suffix = null;
            if (name.length() > endOfConversionOffset + END_CONVERSION_MARK.length())
            {
                suffix = name.substring(endOfConversionOffset + 
                                        END_CONVERSION_MARK.length());   
            }
            
            // For example "_-49-_a" becomes "1a"; the loop then searches again from the start of
            // the new string.
            name = name.substring(0, startOfConversionOffset) + originalCharacter;
            if (null != suffix)
            {
                name = name + suffix;    
            }
            
            startOfConversionOffset = name.indexOf(START_CONVERSION_MARK);
            endOfConversionOffset = name.indexOf(END_CONVERSION_MARK);
        }
        return name;
    }

    /**
     * Convert string representation of character to character
     *
     *
     * @param conversion represents converted character
     *
     * @return character original character
     */
    private static char restoreToOriginalCharacter(String conversion)
    {
	    
        Integer integerConverter = new Integer(conversion);
        int integerValue = integerConverter.intValue();
        // The value is cast to char; values above 65535 wrap around instead of failing.
        char originalCharacter = (char)integerValue;
        return originalCharacter;
    }

    /**
     * Converting registry path so it will not contain characters 
     * that jdom doesn't support.
     * Converting done for each element of path.
     */
    public static String convertToValidRegistryPath(String registryPath)
    {
    	return convertToValidRegistryPath(registryPath, false);
    }
    
    /**
     * Converting registry path so it will not contain characters 
     * that jdom doesn't support.
     * Converting done for each element of path.
     */
    public static String convertToValidRegistryPath(String registryPath, boolean oldVersion)
    {
        String delimiters = "/";
        // The '/' delimiters are returned as tokens and copied as they are, so leading, trailing
        // and repeated slashes stay in the path.
        StringTokenizer tokenizer = new StringTokenizer(registryPath, delimiters, true);
        String validPath = "";
        while (tokenizer.hasMoreTokens())
        {
            String currentToken = tokenizer.nextToken();
           
            if ((currentToken.length() == 1) && (delimiters.indexOf(currentToken) != -1))
            {
                validPath += currentToken;
            }
            else
            {
                validPath += convertToValidXMLElementName(currentToken, oldVersion);
            }
        }
        return validPath;
    }
    
    /**
     * This funcation remove the _ before number .
     * if the file name strat with 2 _ and has digit after the 2 _ 
     * then the new file name is without 2 _
     * if the file contain 2 _ and the  3 char is not digit then 
     * the new file name  is the same  the file name 
     * if the file name contain one underscore name is same .    
     */
    public static String removeUnderscore(String name)
    {
    	// For example "__1abc" becomes "1abc", while "__abc" and "_1abc" are returned unchanged.
    	// This reverses addUnderscore.
    	if (name.startsWith("__") && name.length() > 2 && StringUtil.startsWithNumber(name.substring(2)))
    	{
    		return name.substring(2);
    	}
    	return name;
    }
    
    /**
     * Prefixes the name with "__" if it starts with a number.
     */

    public static String addUnderscore(String name)
    {
    	if (StringUtil.startsWithNumber(name))
    	{
    		return "__" + name;
    	}
    	return name;
    }
    
    
    
    
    /**
     * Returns the registry file name: prefixed with "__" if it starts with a number.
     */

    public static String getRegistryFileName(String name)
    {
    	if ( name == null)
    	{
    		// Null is returned as it is; addUnderscore, which has no such check, would pass null
    		// to StringUtil.
    		return name;
    	}
    	if (StringUtil.startsWithNumber(name))
    	{
    		return "__" + name;
    	}
    	return name;
    }
        
} // class RegistryUtils
