package com.sydalia.javaperf.ixp;

import com.sydalia.javaperf.util.StringUtilities;

/**
 * This class represents a filter on a survey column that can be applied to values.
 */
public class QueryFilter {

   /**
    * Operator: not equal to
    */
   public static final int NOT_EQUAL_TO = 0;

   /**
    * Operator: equal to
    */
   public static final int EQUAL_TO = 1;

   /**
    * Operator: less than
    */
   public static final int LESS_THAN = 2;

   /**
    * Operator: less than or equal to
    */
   public static final int LESS_THAN_OR_EQUAL_TO = 4;

   /**
    * Operator: greater than
    */
   public static final int GREATER_THAN = 8;

   /**
    * Operator: greater than or equal to
    */
   public static final int GREATER_THAN_OR_EQUAL_TO = 16;

   /**
    * Operator: contains (strings only)
    */
   public static final int CONTAINS = 32;

   /**
    * Operator: starts with (strings only)
    */
   public static final int STARTS_WITH = 64;

   /**
    * Operator: ends with (strings only)
    */
   public static final int ENDS_WITH = 128;

   private SurveyColumnType column;
   private int filterOperator;
   private String filterValue;
   private boolean caseSensitive;
   private boolean inverseFilter;

   /**
    * Default constructor.
    */
   public QueryFilter() {}

   /**
    * Constructs a QueryFilter and set the column, operator, value and case-sensitivity.
    * 
    * @param column the column to perform the test on
    * @param filterOperator the operator to perform in the test
    * @param inverseFilter indicates a requested boolean filter to be inverted (i.e., filter on the
    *           negative)
    * @param filterValue the value to compare <col><op><value>
    * @param caseSensitive indicates whether the test is case-sensitive
    * @throws ParameterException if the operator value is not in an acceptable set
    */
   public QueryFilter( SurveyColumnType column, int filterOperator, boolean inverseFilter, String filterValue,
            boolean caseSensitive ) throws ParameterException {

      this( column, filterOperator, inverseFilter, filterValue );
      setCaseSensitive( caseSensitive );
   }

   /**
    * Constructs a QueryFilter and set the column, operator, inverse filter and value.
    * 
    * @param column the column to perform the test on
    * @param filterOperator the operator to perform in the test
    * @param inverseFilter indicates a requested boolean filter to be inverted (i.e., filter on the
    *           negative)
    * @param filterValue the value to compare column<op><value>
    * @throws ParameterException if the operator value is not in an acceptable set
    */
   public QueryFilter( SurveyColumnType column, int filterOperator, boolean inverseFilter, String filterValue )
            throws ParameterException {
      this( column, filterOperator, filterValue );
      setInverseFilter( inverseFilter );
   }

   /**
    * Constructs a QueryFilter and set the column, operator and value.
    * 
    * @param column the column to perform the test on
    * @param filterOperator the operator to perform in the test
    * @param filterValue the value to compare <col><op><value>
    * @throws ParameterException if the operator value is not in an acceptable set
    */
   public QueryFilter( SurveyColumnType column, int filterOperator, String filterValue )
            throws ParameterException {
      this();

      setColumn( column );
      setFilterOperator( filterOperator );
      setFilterValue( filterValue );
   }

   /**
    * Sets the case-sensitivity flag for this filter-test when performing string comparisons.
    * 
    * @param caseSensitive indicates whether the test is case-sensitive
    */
   public void setCaseSensitive( boolean caseSensitive ) {
      this.caseSensitive = caseSensitive;
   }

   /**
    * Gets the current case-sensitivity flag indicates whether the test is case-sensitive when
    * performing string comparisons.
    * 
    * @return true if it should be case-sensitive
    */
   public boolean isCaseSensitive() {
      return caseSensitive;
   }

   /**
    * Sets the column to filter on.
    * 
    * @param column the column to perform the test on
    */
   public void setColumn( SurveyColumnType column ) {
      this.column = column;
   }

   /**
    * Gets the SurveyColumnType behind the column <col><op><value> corresponding to this filter.
    * 
    * @return the column
    */
   public SurveyColumnType getColumn() {
      return column;
   }

   /**
    * Sets the operator to use to filter the data <col><op><value>.
    * 
    * @param filterOperator the operator to perform in the test
    * @throws ParameterException if the operator value is not in an acceptable set
    */
   public void setFilterOperator( int filterOperator ) throws ParameterException {
      // The constants are distinct values, so exactly one operator is chosen; combined flags such
      // as 3 are rejected.
      if ( filterOperator != EQUAL_TO && filterOperator != LESS_THAN && filterOperator != LESS_THAN_OR_EQUAL_TO
               && filterOperator != GREATER_THAN && filterOperator != GREATER_THAN_OR_EQUAL_TO
               && filterOperator != NOT_EQUAL_TO && filterOperator != CONTAINS && filterOperator != STARTS_WITH
               && filterOperator != ENDS_WITH ) {
         throw new ParameterException( "The operator is not in set of acceptable set" );
      }
      this.filterOperator = filterOperator;
   }

   /**
    * Gets the operator to use to filter the data <col><op><value>.
    * 
    * @return the operator value
    */
   public int getFilterOperator() {
      return filterOperator;
   }

   /**
    * Sets the filter value to use to filter the data <col><op><value>.
    * 
    * @param filterValue the value to compare <col><op><value>
    */
   public void setFilterValue( String filterValue ) {
      this.filterValue = filterValue;
   }

   /**
    * Gets the filter value to use to filter the data <col><op><value>.
    * 
    * @return the filter value
    */
   public String getFilterValue() {
      return filterValue;
   }

   /**
    * Sets <code>true</code> if the filter should be inverted.
    * 
    * @param inverseFilter indicates a requested boolean filter to be inverted (i.e., filter on the
    *           negative)
    */
   public void setInverseFilter( boolean inverseFilter ) {
      this.inverseFilter = inverseFilter;
   }

   /**
    * Indicates whether the requested filter is an "inverted" filter or not.
    * 
    * @return true if inverse filter
    */
   public boolean isInverseFilter() {
      return inverseFilter;
   }

   /**
    * Applies the filter test to the int value.
    * 
    * @param value the int value to apply the filter test on
    * @return true if the test was passed, false otherwise
    */
   public boolean applyFilter( int value ) {
      // A filter value that is null or not numeric makes every int test fail, even NOT_EQUAL_TO.
      int filterValue;
      try {
         filterValue = Integer.parseInt( getFilterValue() );
      } catch ( NumberFormatException nfe ) {
         return false;
      }

      boolean applies = false;
      int operator = getFilterOperator();

      // The string operators CONTAINS, STARTS_WITH and ENDS_WITH always give false here, and
      // inverseFilter is not applied.
      switch ( operator ) {
         case QueryFilter.EQUAL_TO:
            applies = ( value == filterValue );
            break;
         case QueryFilter.LESS_THAN:
            applies = ( value < filterValue );
            break;
         case QueryFilter.LESS_THAN_OR_EQUAL_TO:
            applies = ( value <= filterValue );
            break;
         case QueryFilter.GREATER_THAN:
            applies = ( value > filterValue );
            break;
         case QueryFilter.GREATER_THAN_OR_EQUAL_TO:
            applies = ( value >= filterValue );
            break;
         case QueryFilter.NOT_EQUAL_TO:
            applies = ( value != filterValue );
            break;
         default:
            applies = false;
      }

      return applies;
   }

   /**
    * Applies the filter test to the boolean value.
    * 
    * @param value the boolean value to apply the filter test on
    * @return true if the test was passed, false otherwise
    */
   public boolean applyFilter( boolean value ) {
      // Boolean.valueOf is true only for "true" in any case; null and every other text become
      // false.
      boolean filterValue = Boolean.valueOf( getFilterValue() ).booleanValue();

      boolean applies = false;
      int operator = getFilterOperator();

      // Only equality operators make sense for booleans; ordering operators fall through to false.
      switch ( operator ) {
         case QueryFilter.EQUAL_TO:
            applies = ( value == filterValue );
            break;
         case QueryFilter.NOT_EQUAL_TO:
            applies = ( value != filterValue );
            break;
         default:
            applies = false;
      }

      return applies;
   }

   /**
    * Applies the filter test to the long value.
    * 
    * @param value the long value to apply the filter test on
    * @return true if the test was passed, false otherwise
    */
   public boolean applyFilter( long value ) {
      long filterValue;
      try {
         // The value is parsed separately from the int overload, so values beyond the int range
         // work here.
         filterValue = Long.parseLong( getFilterValue() );
      } catch ( NumberFormatException nfe ) {
         return false;
      }

      boolean applies = false;
      int operator = getFilterOperator();

      switch ( operator ) {
         case QueryFilter.EQUAL_TO:
            applies = ( value == filterValue );
            break;
         case QueryFilter.LESS_THAN:
            applies = ( value < filterValue );
            break;
         case QueryFilter.LESS_THAN_OR_EQUAL_TO:
            applies = ( value <= filterValue );
            break;
         case QueryFilter.GREATER_THAN:
            applies = ( value > filterValue );
            break;
         case QueryFilter.GREATER_THAN_OR_EQUAL_TO:
            applies = ( value >= filterValue );
            break;
         case QueryFilter.NOT_EQUAL_TO:
            applies = ( value != filterValue );
            break;
         default:
            applies = false;
      }

      return applies;
   }

   /**
    * Applies the filter test to the String value.
    * 
    * @param value the String value to apply the filter test on
    * @return true if the test was passed, false otherwise
    */
   public boolean applyFilter( String value ) {
      String filterValue = getFilterValue();

      boolean applies = false;
      int operator = getFilterOperator();

      // LESS_THAN, GREATER_THAN and their variants have no string meaning here and reach the
      // default branch.
      switch ( operator ) {
         case QueryFilter.EQUAL_TO:
            if ( isCaseSensitive() ) {
               // The tested value must not be null, or a NullPointerException is thrown.
               applies = value.equals( filterValue );
            } else {
               applies = value.equalsIgnoreCase( filterValue );
            }
            break;
         case QueryFilter.CONTAINS:
            if ( isCaseSensitive() ) {
               applies = value.indexOf( filterValue ) != -1;
            } else {
               // Both sides are lowered so a case-insensitive substring search reduces to a plain
               // indexOf.
               applies = ( StringUtilities.lower( value ).indexOf( StringUtilities.lower( filterValue ) ) != -1 );

            }
            break;
         case QueryFilter.STARTS_WITH:
            if ( isCaseSensitive() ) {
               applies = value.startsWith( filterValue );
            } else {
               applies = ( StringUtilities.lower( value ).startsWith( StringUtilities.lower( filterValue ) ) );
            }
            break;
         case QueryFilter.ENDS_WITH:
            if ( isCaseSensitive() ) {
               applies = value.endsWith( filterValue );
            } else {
               applies = StringUtilities.lower( value ).endsWith( StringUtilities.lower( filterValue ) );

            }
            break;
         case QueryFilter.NOT_EQUAL_TO:
            if ( isCaseSensitive() ) {
               applies = !value.equals( filterValue );
            } else {
               applies = !value.equalsIgnoreCase( filterValue );
            }
            break;
         default:
            // Unsupported operators never match, even when inverted.
            return false;
      }

      // Only string tests honour inverseFilter; the numeric and boolean overloads ignore it.
      if ( inverseFilter ) {
         applies = !applies;
      }

      return applies;
   }

   /**
    * Gets the string representation of this object, which includes its class name, and important
    * instance values.
    * 
    * @return the class name and important instance values enclosed in curly brackets
    */
   public String toString() {
      StringBuffer result = new StringBuffer( getClass().getName() );
      result.append( "{ column=" );
      // A filter with no column set throws a NullPointerException here.
      result.append( getColumn().name );
      result.append( "; operator=" );
      // The switch covers every accepted operator, so nothing is appended only for the default 0,
      // which prints as NOT_EQUAL_TO anyway.
      switch ( getFilterOperator() ) {
         case QueryFilter.EQUAL_TO:
            result.append( "EQUAL_TO" );
            break;
         case QueryFilter.LESS_THAN:
            result.append( "LESS_THAN" );
            break;
         case QueryFilter.LESS_THAN_OR_EQUAL_TO:
            result.append( "LESS_THAN_OR_EQUAL_TO" );
            break;
         case QueryFilter.GREATER_THAN:
            result.append( "GREATER_THAN" );
            break;
         case QueryFilter.GREATER_THAN_OR_EQUAL_TO:
            result.append( "GREATER_THAN_OR_EQUAL_TO" );
            break;
         case QueryFilter.NOT_EQUAL_TO:
            result.append( "NOT_EQUAL_TO" );
            break;
         case QueryFilter.CONTAINS:
            result.append( "CONTAINS" );
            break;
         case QueryFilter.STARTS_WITH:
            result.append( "STARTS_WITH" );
            break;
         case QueryFilter.ENDS_WITH:
            result.append( "ENDS_WITH" );
      }
      result.append( "; value=" );
      result.append( getFilterValue() );
      result.append( "; isCaseSensitive=" );
      result.append( isCaseSensitive() );
      result.append( "; isInverse=" );
      result.append( isInverseFilter() );
      result.append( " }" );
      return result.toString();
   }
}
