package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;

/**
 * This class is used to provide useful functions to the database layer.
 *
 */
public class DBUtilities
{
	/**
	 * The sentinel values a caller passes as varValue: NULL binds a typed SQL null and EMPTY binds
	 * an empty string, so these exact strings can never be bound as literal text.
	 */
	public static final String NULL = "NULL_VALUE";
	public static final String LONG = "LONG";
	public static final String XML = "XML";
	public static final String BIGDECIMAL = "BIGDECIMAL";
	public static final String DOUBLE = "DOUBLE";
	public static final String STRING = "STRING";
	public static final String EMPTY = "***EMPTY";

	/**
	 * Cached on first call and never reset, so a change to the pool's type is not seen until
	 * restart. Unsynchronized, so concurrent first calls may each query the pool, which is
	 * harmless since they store the same value.
	 */
	private static String m_PwType = null;

	/**
	 * Returns primary database vendor type.
	 */
	public static String getPwDbmsType()
	{
		// Lazy lookup: the connection manager is asked only once.
		if (m_PwType == null )
		{
			// Retrieve the Primary Warehouse Database Information
			try
			{
				ConnectionManager cm = ConnectionManager.getInstance();
    			m_PwType = cm.getPoolAttribute("pw", "type");
			}
			catch (Exception e)
			{
    			// Any lookup failure becomes unchecked, and the next call retries because the
    			// field stays null.
    			throw new RuntimeException("Failed to get PW DBMS type due to: " + e.getMessage());
			}
		}
    		
		return m_PwType;
	}
	
	/**
	 * Method transformOperator.
	 * @param operator
	 * @return String - is the operator to be used when querying the database
	 */
	public static String transformOperator(String operator)
	{
		// Matching is case-insensitive because the operator is upper-cased first. A null operator,
		// or an unknown code, yields null and not an exception.
		String oper=EnhancedString.upper(operator);
		
		if(oper == null)
			return null;

		// interned so the comparisons below can use ==
		oper = oper.intern();

		// Several short codes share one SQL operator, e.g. "lk" maps to LIKE and "neq" maps to <>.
		// "IS NOT" must contain exactly one space to match.
		if (oper == "EQ")
			return("=");
		else if (oper == "IN")
			return("IN");
		else if (oper == "LIKE" || oper == "LK")
			return("LIKE");
		else if (oper == "GT")
			return(">");
		else if (oper == "GE")
			return(">=");
		else if (oper == "LT")
			return("<");
		else if (oper == "LE")
			return("<=");
		else if (oper == "NE" || oper == "NEQ")
			return("<>");
		else if (oper == "IS")
			return("IS");
		else if (oper == "NOTLIKE" || oper == "NLK")
			return("NOT LIKE");
		else if (oper == "BETWEEN")
			return("BETWEEN");
		else if (oper == "IS NOT")
			return("IS NOT");
		else if (oper == "NIN")
			return("NOT IN");
		else
			return null;
	}

	/**
	 * This method adds a parameterized replacement value to a prepared
	 * statement based on its type, without a DBMS type.
	 */
	public static void addVarToStatement(PreparedStatement pstmt,
	                                     int varID,
	                                     String varValue,
	                                     String varType)
		throws SQLException
	{
		// A null DBMS type makes TIMESTAMP values bind through the generic JDBC path instead of
		// the Oracle DATE path.
		addVarToStatement(null,pstmt,varID,varValue,varType);
	}

	/**
	 * This method adds a parameterized replacement value to a prepared
	 * statement based on its type.
	 *
	 * Note: DBMS type as in "oracle", "db2".
	 * Note: DBMS type may be null.
	 */
	public static void addVarToStatement(String dbType,
	                                     PreparedStatement pstmt,
	                                     int varID,
	                                     String varValue,
	                                     String varType)
		throws SQLException
	{
		// A missing type binds an empty string whatever the value is, and never throws.
		if (null == varType)
		{
			pstmt.setString(varID, "");
			return;
		}
		
		// interned so the comparisons below can use ==
		String varT = varType.intern();

		// Type names are case-sensitive and must be upper case; "varchar" falls through to the
		// unknown-type exception.
		if (varT == "VARCHAR" || varT == "STRING" || varT == "CHAR")
		{
			if (varValue == null || varValue.equals(NULL)) 
				pstmt.setNull(varID, java.sql.Types.VARCHAR);
			else if (varValue.equals(EMPTY))
				pstmt.setString(varID, "");
			else
				pstmt.setString(varID, varValue);
		}
		else if(varT == "NVARCHAR")
		{
			if (varValue == null || varValue.equals(NULL)) 
			{
				pstmt.setNull(varID, java.sql.Types.NVARCHAR);
			}
			else if (varValue.equals(EMPTY))
				pstmt.setString(varID, "");
			else
				pstmt.setString(varID, varValue);
		}
		else if (varT.equals("CLOB"))
		{
			if (varValue == null || varValue.equals(NULL)) 
				pstmt.setNull(varID, java.sql.Types.VARCHAR);
			else if (varValue.equals(EMPTY))
				pstmt.setString(varID, "");
			else
			{
				// The CLOB comes from the statement's own connection, so it belongs to that
				// connection's session.
				Clob myClob = pstmt.getConnection().createClob();
				Writer clobWriter = myClob.setCharacterStream(1L);
				try
				{
					clobWriter.write(varValue);
					clobWriter.close();
					pstmt.setClob(varID, myClob);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					System.out.println("IOException while creating a clob: " + e);
					// On a write failure the parameter is still bound, to an empty string, so the
					// statement can execute with lost content and no exception.
					pstmt.setString(varID, "");
				}
			}
		}
		else if (varT == "INTEGER")
		{
			// Numeric types parse varValue directly, so EMPTY or non-numeric text throws
			// NumberFormatException rather than SQLException.
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.INTEGER);
			else
				pstmt.setInt(varID, Integer.parseInt(varValue));
		}
		else if (varT == "TIMESTAMP")
		{
			// dbType is compared case-sensitively against "oracle".
			if (varValue == null || varValue.equals(NULL))
			{
				// Oracle timestamps are bound as DATE
				if(dbType != null && dbType.equals("oracle"))
				{
					pstmt.setNull(varID, java.sql.Types.DATE);
				}
				else
				{
					pstmt.setNull(varID, java.sql.Types.TIMESTAMP);
				}
			}
			else
			{
				// Oracle timestamps are bound as DATE
				if(dbType != null && dbType.equals("oracle"))
				{
					((OraclePreparedStatement)pstmt).setDATE( 
						varID, 
						new DATE(Timestamp.valueOf(varValue)) );
				}
				else
				{
					// varValue must be in Timestamp.valueOf format, e.g. "2000-01-31 13:05:00" or
					// with fractional seconds, else IllegalArgumentException.
					pstmt.setTimestamp(varID, Timestamp.valueOf(varValue));
				}
			}
		}
		else if (varT == LONG)
		{
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.BIGINT);
			else
				pstmt.setLong(varID, Long.parseLong(varValue));
		}
		else if (varT == XML)
		{
			// the value is bound as a long; null is typed as SQLXML
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.SQLXML);
			else
				pstmt.setLong(varID, Long.parseLong(varValue));
		}
		else if(varT == "FLOAT" || varT == "DOUBLE" || varT == "DECIMAL")
		{
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.DOUBLE);
			else
				pstmt.setDouble(varID, Double.parseDouble(varValue));
		}
		else if (varT == BIGDECIMAL || varT == "NUMBER")
		{
			// The null type is BIGINT even though non-null values bind as BigDecimal.
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.BIGINT);
			else
				pstmt.setBigDecimal(varID, new BigDecimal(varValue));
		}
		else if (varT == "BOOLEAN")
		{
			if (varValue == null || varValue.equals("NULL_VALUE"))
				pstmt.setNull(varID, java.sql.Types.VARCHAR);
			else
				pstmt.setString(varID, varValue);
		}
		else if (varT == "VARBINARY")
		{
			if (varValue == null || varValue.equals("NULL_VALUE"))
				pstmt.setNull(varID, java.sql.Types.VARBINARY);
			else
			{
				// varValue is hex text that is converted to bytes. The stream length equals the
				// byte count, e.g. 4 hex characters give 2 bytes.
				byte[] bytes = VarbinaryUtil.convertHexStringToByteArray(varValue);
				pstmt.setBinaryStream(varID, new ByteArrayInputStream(bytes), bytes.length);
			}
		}
		else if (varT == "LONG VARCHAR")
		{
			if (varValue == null || varValue.equals("NULL_VALUE"))
				pstmt.setNull(varID, java.sql.Types.LONGVARCHAR);
			else
				pstmt.setCharacterStream(varID,
				                         new StringReader(varValue),
				                         varValue.length());
		}
		else if (varT == "NULL")
		{
			// the NULL type is bound as an empty string rather than a typed null
			pstmt.setString(varID, "");
		}
		else if (varT == "UNIQUE INTEGER")
		{
			// The null is typed VARCHAR although values bind as long.
			if (varValue == null || varValue.equals(NULL))
				pstmt.setNull(varID, java.sql.Types.VARCHAR);
			else
				pstmt.setLong(varID, Long.parseLong(varValue));
		}
		else
			throw new SQLException("ERROR type " + varType 
			+ " for varId " 
			+ varID + " and varValue " + varValue
			+ " is unknown");
	}

	/**
	  * This method allow to set timestamp with null support for NULL
	  */
	 public static  void setPwNullableTimestamp( PreparedStatement pStmt, 
                                                 int pos, 
                                                 Timestamp  val) 
   throws SQLException
	 {
		 // Null binds as TIMESTAMP on every DBMS, including Oracle, unlike the non-null path
		 // below.
		 if(val == null)
		 {
			 pStmt.setNull(pos, java.sql.Types.TIMESTAMP);	  	
		 }
		 else
		 {
			 // The type check goes through the cached primary-warehouse type, so it depends on the
			 // "pw" pool being configured.
			 if(getPwDbmsType().equals("oracle"))
			 {
				 ((OraclePreparedStatement)pStmt).setDATE(pos, new DATE(val));
			 }
			 else
			 {
				 pStmt.setTimestamp(pos, val);
			 }
		 }
	 }
	 
	 /**
	  * This method allow to set timestamp for NON Nullable columns
	  */
	 public static  void setPwNotNullableTimestamp(PreparedStatement pStmt, 
	                                               int pos, 
	                                               Timestamp  val) 
		 	throws SQLException
	 {
		 // A null val is not checked here: Oracle's DATE constructor receives it, and other
		 // drivers get setTimestamp(null).
		 if(getPwDbmsType().equals("oracle"))
		 {
			 // Oracle timestamps are bound as DATE
			 ((OraclePreparedStatement)pStmt).setDATE(pos, new DATE(val));
		 }
		 else
		 {
			 pStmt.setTimestamp(pos, val);
		 }
	 }
}
