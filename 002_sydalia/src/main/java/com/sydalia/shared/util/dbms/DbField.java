package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.DatabaseException;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.PsDateFormat;

import java.text.ParseException;

/**
 * A small utility class for easinging the handeling of DB fields. 
 * <br>Especialy to define formats for date, numbers and strings. 
 */
public class DbField {
  /**
   * The literal SQL keyword, returned unquoted so it reaches the query as a null and not as the
   * text NULL.
   */
  public static final String NULL = "NULL";
  public static final String QUOTE = "&#146;";
  
  private Object m_field;
  
  /**
   * constructor
   * @param field the field from db that this instance represents.
   */
  public DbField(Object field) {
    m_field = field;
  }
  
  /**
   * get the string that represents this boolean type value
   */  
  public static String toIndication(boolean indication) {
    return indication ? "T" : "F";
  }
  /**
   * takes a Long, assumed to be time in milliseconds, and returns the string that represents that time in format suitable for db
   * @param time date representation in milliseconds 
   * @return the time that is passed to it in a string format to be used in sql queries or to enter the db with default format for db
   */
  public static String toTime(Long time) {
    String toReturn = PsDateFormat.formatGMTNoMilliseconds(time);
    return toReturn;
  }
  /**
   * takes a Long, assumed to be time in milliseconds, and returns the string that represents that time in format suitable for db
   * @param time date representation in milliseconds 
   * @param isForDb if it is for db ==> surround with &quot;{pss TO_DATE( &apos; ','YYYY-MM-DD HH24:MI:SS')}&quot;
   * @return the time that is passed in the string format either for db or regularily
   */
  public static String toTimeNullable(Long time, boolean isForDb) {
     if (time == null) {
        return NULL;
        }
     else {
        String toReturn = PsDateFormat.formatGMTNoMilliseconds(time);
        if (isForDb) {
           // The GMT text is quoted and put inside the pss TO_DATE escape, e.g. {pss
           // TO_DATE('<formatted time>','YYYY-MM-DD HH24:MI:SS')}; with isForDb false the bare
           // formatted text is returned.
           toReturn = "{pss TO_DATE(" + wrapNullable(toReturn, true) + ",'YYYY-MM-DD HH24:MI:SS')}";
           }
        return toReturn;  
        }
  }
  /**
   * @param thatInt the actual int to be translated to string format
   * @return the string that represents the integer passed to it, or the NULL string if it is null
   */
  public static String toInteger(Integer thatInt) {
     if (thatInt == null) {
        // Always returns NULL here, since the value is null.
        return wrapNullable(thatInt, true);
        }
     else {
        String toReturn = thatInt.toString();
        return toReturn;
        }
     }
  public static String wrapNullable(Object toWrap, boolean isForDb) {
    if (toWrap == null) {
      return NULL;
      }
    else if (isForDb && !alreadyWrapped(toWrap)) {
      return new StringBuffer().append("'").append(toWrap.toString()).append("'").toString();
      }
    else {
      return toWrap.toString();
      }
    } 
  /**
   * checks if the value is already wrapped by quote marks
   */  
  private static boolean alreadyWrapped(Object toCheck) {
    String toCheckString = toCheck.toString();
    // A single "'" both starts and ends with a quote, so it counts as already wrapped.
    if (toCheckString.startsWith("'") && toCheckString.endsWith("'")) {
      return true;
      }
    else {
      return false;
      }
    } 
  /**
   * takes an opbject, if it is null turn it to NULL string, if not null: return the object.toString
   */
  public static String wrapNullableNonQuated(Object toWrap) {
      if (toWrap != null) {
        return toWrap.toString();
      }
      else {
        return NULL;
      }
    } 
  /**
   * return a boolean type from the db field this represents
   * <br>
   * true only if the field is "T"
   */
  public boolean getIndication() {
    // Case sensitive: only "T" gives true, and "t", "F" or any other text gives false. A null
    // field throws a NullPointerException here, since isDbNull is not checked.
    if (m_field.equals("T")) {
      return true;
      }
    else {
      return false;
      }
    }
    
    /**
     * @return a long from this db field
     * <br>if this class represents a db null, it returns null.
     */
    public Long getLong() {
      if (isDbNull()) {
        return null;
        }
      else {
        // Text that is not a number throws NumberFormatException.
        return new Long(m_field.toString());
        }
      }
    
    /**
     * @return a string from this db field
     * <br>if this class represents a db null, it returns null.
     */
    public String getString() {
      if (isDbNull()) {
        return null;
        }
      else {
        return m_field.toString();
        }
      }
    
    
    
    
    /**
     * @return an int from this db field
     * <br>if this class represents a db null, it returns null.
     */
    public Integer getInteger() {
      if (isDbNull()) {
        return null;
        }
      else {
        // Text that is not an int, or is past the int range, throws NumberFormatException.
        return new Integer(m_field.toString());
        }
      }
    /** 
     * Converts a date string returned from the database to a Long value (milliseconds).
     * @return the time in milliseconds, or null if this represents a db null
     */
    public Long getTime() throws PssInternalException {
      if (isDbNull()) {
        return null;
        }
      else {
        try {
          long time = PsDateFormat.parseGMT(m_field.toString()).getTime();
          return new Long(time);
          }
        catch (ParseException e) {
          // A parse failure becomes a RetrieverException that holds the raw field text.
          throw new RetrieverException("error formatting date field " + m_field, e);
          }
        }
      }
    /**
     * tests if this db value represents a db null or not
     * <br>NOTE: will return false in case of a "NULL" string
     */
    public boolean isDbNull() {
      return isDbNull(false);
      }
    /** 
     * @param considersNullStringAsNull if set to TRUE will test for null to check if this represents db null
     * <br> i.e. if db field is null OR a "NULL" String then return true else false.
     * @return TRUE if this opject represents a database null value 
     */
    public boolean isDbNull(boolean considersNullStringAsNull) {
      if (m_field == null) {
        return true;
        }
      else if (m_field.toString().length() == 0) { // db null
        return true;
        }
      else if (considersNullStringAsNull && m_field.toString().equalsIgnoreCase(NULL)) {
        return true;
        }
      else {
        return false;
        }
      }
      /**
       * check that the string contains only valid characters, and that it is not empty unless allowed 
       * @param mustBeValid if set, an invalid string throws a DatabaseException instead of returning false
       * @param canBeEmpty if this string can be empty ==> it is OK for it to contain an empty string 
       * @return true if the string is valid, else false or a DatabaseException with code 17532, error message "cannot be empty" 
       */
      public static boolean isValidDbTextField (String toBeChecked, boolean mustBeValid, boolean canBeEmpty, char... other) throws PssInternalException {
         if (toBeChecked == null) {
            // Null is handled as empty, so it gets the same "cannot be empty" path.
            toBeChecked = ""; //this is to invoke a cannot be empty msg   
            }
         // Emptiness is an error only when mustBeValid is set and canBeEmpty is not; if
         // mustBeValid is not set, an empty string returns true from the char check.
         if (!toBeChecked.equals("") || canBeEmpty || !mustBeValid) {
            return isValidDbTextField(toBeChecked, mustBeValid, other);
            }
         else { //empty string came
            DatabaseException toThrow = new DatabaseException(null, "cannot be empty");
            toThrow.setErrorNumber(17532);
            throw toThrow;
            }            
         }
      /**
       * @param toBeChecked the string of characters that where given as a name
       * @param mastBeValid if set, an invalid character throws a DatabaseException instead of returning false
       * @return TRUE if every character of the string is valid according to isValidChar, else FALSE
       */
      public static boolean isValidDbTextField(String toBeChecked, boolean mastBeValid, char... other) throws PssInternalException {	
         // An empty string has no chars to test and so returns true. A null string throws a
         // NullPointerException in this overload.
         for (int i = 0; i < toBeChecked.length(); i++) {
            if (!isValidChar(toBeChecked.charAt(i), other)) {
               if (mastBeValid) {
                  DatabaseException toThrow = new DatabaseException(null, "invalid character");
                  toThrow.setErrorNumber(17533);
                  // The first bad char and the whole field go to error 17533 as parameters.
                  toThrow.setParameter("char", Character.toString(toBeChecked.charAt(i)));
                  toThrow.setParameter("field", toBeChecked);
                  throw toThrow;  
                  }
               else { //not valid global returned value
                  return false;
                  }            
               }
            }
         return true;	    
         }
      /**
       * @return true if the char is a letter, a digit, a _, a -, a space, a . or one of the other given chars. 
       * everything else is false
       */
      public static boolean isValidChar(char C, char... other) {
         // ASCII letters, digits, underscore, hyphen, space and dot only; accented or other
         // non-ASCII letters fail unless listed in other.
         boolean toReturn = 
            ((C <= 'z') && (C >= 'a')) 
            || ((C <= 'Z') && (C >= 'A'))
            || (C == '_')
            || (C == '-')
            || (C == ' ') 
            || ((C <= '9') && (C >= '0'))
            || (C == '.') ;
         if (toReturn) {  //if known valid then return it
            return toReturn;
            }  
         //is one of the non general valid chars
         for (int i = 0; i < other.length; i++) {
            if (C == other[i]) {
               return true;
            }
         }
         return false; //isn't one of them 
         }
   }
