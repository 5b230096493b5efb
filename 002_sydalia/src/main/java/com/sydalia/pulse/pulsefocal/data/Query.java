package com.sydalia.pulse.pulsefocal.data;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.DATE;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Wraps one request from the shared query XML: its id, its SQL text and the name/type lists of its
 * bind parameters, which getParameters fills in later.
 */
public class Query {
    public int queryId;
    public String queryText;
	public String[][] params;
	public XMLElement XmlSql;
    public static XMLDocument DocQuery;
    
	/**
	 * The log object to write to the log services
	 */
	private static LogServices rLogger = FocalController.rLogger;
    
    /**
     * loadQueryText must have succeeded first, since DocQuery is static and this reads it
     * directly; a missing "request-<id>" element or "sql" child fails here instead of returning a
     * partial object.
     */
    public Query(int requestID){
		queryId = requestID;
		XmlSql = (XMLElement)DocQuery.getElementsByTagName("request-" + Integer.toString(requestID)).item(0);
		queryText = XmlSql.getElementsByTagName("sql").item(0).getFirstChild().getNodeValue().trim();
    }
  

    public static void reloadLogger(LogServices newLogger) {
    	rLogger = newLogger;
    } // end of reloadLogger
    
    /**
    * loadQueryText - loads request queries from the XML file
    * 	pulse_queries.xml under products/pulse/pulsefocal/etc.
    * @return true if loaded succesfully, false otherwise.
    * @throws PssException
    */
    public static boolean loadQueryText() throws PssException {
    	
      try {
    		  String separator = System.getProperty("file.separator"); 
    		  // The path is relative to the working directory, so the process has to be started
    		  // from the installation root for the file to be found.
    		  DocQuery = Util.ParsXmlFile("." + separator + "products" + separator + "pulse" + separator + "pulsefocal" + separator +"etc" + separator + "pulse_queries.xml");
    	if (null != DocQuery)
    		return true;
    	else {
        	rLogger.finer("3560041: Error loading the query XML file: Opening failed (null).");
        	return false;
    	}
      } catch ( Exception e ) {
        rLogger.finer("356042: Error loading the query XML file: " + e.getMessage(), e);
        return false;
      }
    }
    
    /**
     * prepares the query for execution
     * @param con connection for the query
     * @return (PreparedStatement) the prepared query
     * @throws PssException
     */
    public PreparedStatement prepareQuery(Connection con) throws PssException  {
     try {
        PreparedStatement stmt = con.prepareStatement(queryText);
        return stmt;
     } catch (SQLException se) {
        throw new PssException(2003, "Query.prepareQuery [Query id= " + queryId + " ] :"+ se.getMessage(),se);
     }
    }
    
    /**
    * method getParameters.  reads the paramaters from the XML file
    * @throws PssException
    */
    protected void getParameters()throws  PssException{
    
      try{
        // The "param" attribute gives the count N; attributes name1..nameN and type1..typeN are
        // read 1-based into columns 0..N-1, so param="2" fills params[0][0..1] and
        // params[1][0..1].
        int i = Integer.parseInt(XmlSql.getAttribute("param"));
        // Row 0 holds parameter names and row 1 holds type codes, and only the first character of
        // each type code is used when binding.
        params = new String[2][i];
        for (int j=1;j<=i;j++){
          params[0][j-1]=XmlSql.getAttribute("name" + Integer.toString(j));
          params[1][j-1]=XmlSql.getAttribute("type" + Integer.toString(j));
		  }
     }catch(Exception e){
          throw new PssException(22007, "Query.getParameters [Query id= " + queryId + " ] ",e);
      }
    }

       
    /**
    * method printParameters.
    */
	private void printParameters(Elements element) {
		// Logging failures, such as params still null or an empty type string, are swallowed here
		// so that diagnostic output never stops query execution.
		try {
	        StringBuffer sb = new StringBuffer();
	        sb.append("Parameters of query " + queryId + '\r' + '\n');
	        sb.append("Number of parameters : " + params[1].length + '\r' + '\n');
	        for (int i=0; i<params[1].length; i++){
	        	sb.append("Parameter No.  :" + (i+1) + '\r' + '\n' +
	        			  "Parameter Name :" + params[0][i] + '\r' + '\n' +
	        			  "Parameter Value:" + element.getElement(params[0][i]) + '\r' + '\n' + 
						  "Parameter Type :" + params[1][i].charAt(0) + '\r' + '\n' + 
	            		  "--------------------------" + '\r' + '\n');
	        }
            sb.append("Query Text : " + '\r'  + '\n' + queryText + '\r' + '\n');

            rLogger.finest("3560043: " + sb);
            
        } catch (Exception e) {
        	FocalController.rLogger.finest("3560044: Query.printParameters: error printing query " + queryId);
        }
	}
	
	/**
	 * Binds PreparedStatement with values from the Elements
	 * @param ps the PreparedStatement instance to bind
	 * @param element the Elements to get the values from
	 * @throws PssException
	 */
	private void bindQuery(PreparedStatement ps, Elements element) throws PssException{
		try {
  	      // Bind positions are 1-based, so parameter i goes to placeholder i+1, and the order of
  	      // nameN/typeN in the XML has to match the order of the '?' placeholders in the SQL.
  	      for (int i=0; i<params[1].length; i++)
  	      {
  	    	try {
  	    		String value;
		    	  // An absent element value binds SQL NULL with the type that matches the code,
		    	  // while a non-numeric value for L/I/F/D/G throws a NumberFormatException that is
		    	  // turned into a PssException.
		    	  switch(params[1][i].charAt(0))
		    	  {
		    	     case 'S':
		    	     {
		    	    	 value = element.getElement(params[0][i]);
		    	    	 if (value == null)
		    	    		 ps.setNull(i+1,Types.VARCHAR);
		    	    	 else
		    	    		 ps.setString(i+1,value);
		    	    	 break;
		    	     }
		    	     case 'L':
		    	     {
		    	    	value = element.getElement(params[0][i]);
		    	    	if (value == null)
		    	    		ps.setNull(i+1,Types.INTEGER);
		    	    	else
		    	    		ps.setLong(i+1,Long.parseLong(value));
		    	        break;
		    	     }
		    	     case 'I':
		    	     {
		    	    	value = element.getElement(params[0][i]);
		    	    	if (value == null)
		    	    		ps.setNull(i+1,Types.INTEGER);
		    	    	else
		    	    		ps.setInt(i+1,Integer.parseInt(value));
		    	    	break;
		    	     }
		    	     case 'F':
		    	     {
		    	    	 value = element.getElement(params[0][i]);
		    	    	 if (value == null)
		    	    		 ps.setNull(i+1,java.sql.Types.FLOAT);
		    	    	 else
		    	    		 ps.setFloat(i+1,Float.valueOf(value).floatValue());
		    	    	 break;
		    	     }
		    	     case 'D':
		    	     {
		    	    	String timeValue = element.getElement(params[0][i]);
		    	    	if (timeValue == null) {
		    	    		ps.setNull(i+1,java.sql.Types.TIMESTAMP);
		    	    	}
		    	    	else {
		    	    		// For 'D' the value is epoch milliseconds, which is formatted in GMT
		    	    		// and then parsed back by Timestamp.valueOf, so the formatted text has
		    	    		// to be in yyyy-mm-dd hh:mm:ss form.
		    	    		timeValue = PsDateFormat.formatGMT(Long.parseLong(timeValue));
		    	    		Timestamp timestamp = Timestamp.valueOf(timeValue);
		    	    		// Oracle pools bind through the Oracle-specific DATE type, which needs
		    	    		// the cast to OraclePreparedStatement, and every other pool binds a
		    	    		// standard Timestamp.
		    	    		if(ConnectionManager.getInstance().getPoolType("pf").equalsIgnoreCase("oracle")){
		    	    			((OraclePreparedStatement)ps).setDATE(i+1,new DATE(timestamp));
		    	    		}
		    	    		else{
		    	    			ps.setTimestamp(i+1, timestamp);
		    	    		}
		    	    	}
		    	    	 break;
		    	     }
		    	     case 'G':
		    	     {
		    	    	String GMTtimeValue = element.getElement(params[0][i]);
		    	    	if (GMTtimeValue == null) {
		    	    		ps.setNull(i+1,java.sql.Types.TIMESTAMP);
		    	    	}
		    	    	else {
		    	    		// 'G' differs from 'D' only in using format rather than formatGMT on
		    	    		// the millisecond value, and it always binds a Timestamp whatever the
		    	    		// pool type.
		    	    		GMTtimeValue = PsDateFormat.format(Long.parseLong(GMTtimeValue));
		    	    		Timestamp gt = Timestamp.valueOf(GMTtimeValue);
		    	    		ps.setTimestamp(i+1, gt);
		    	    	}
		    	    	 break;
		    	     }
		    	     // An unknown type code leaves its placeholder unbound, so execution then
		    	     // fails if the SQL actually uses that position.
		    	     default:
		    	     {
		    	    	 break;
		    	     }
		    	  }	// switch
  	    	} catch (Exception e) {
  	    		rLogger.finest("3560045: Error on binding query : " + queryId + ", problem in parameter : " + params[0][i], e);
  	    		throw new PssException(22002, "Query.bindQuery [Query id= " + queryId + " ] ",e);
  	    	}
		  	}
		  
		} catch (IllegalArgumentException ie) {
			   throw new PssException(22002, "Query.bindQuery [Query id= " + queryId + " ] ", ie);
		}

	} // bindQuery
	
	/*
	 * Executes previously bound PreparedStatement and returns the result set
	 */
	private ResultSet executeQuery(PreparedStatement ps) throws PssException {
	 try { 
        // A false result means an update count instead of a result set, and callers receive null
        // in that case.
        if (!ps.execute()) {
        	return null;
        }
	        
        return ps.getResultSet();
     } catch (SQLException se) {
        throw new PssException(22002, "Query.executeQuery [Query id= " + queryId + " ] ",se);     	
     }
	
	}
	
	/**
	 * getParameters runs before binding on every call, because bindQuery reads the params arrays
	 * it fills.
	 */
	public ResultSet processQuery(Connection con, PreparedStatement stmt, Elements element)throws PssException {
      getParameters();
      if (rLogger.finestActive())
    	  printParameters(element);
      bindQuery(stmt, element);  	// at this point the prepared statement stmt is prepared
	  return executeQuery(stmt);
	}

/**
 * in this function we do a multiple processing of one query.
 * the query is executed "total_items" times.
 * the variable "total_items" comes from the xml element.
 */
public void processItemQuery(Connection con, PreparedStatement stmt, Elements element,int methodCode)throws PssException {

	// tmpi is declared outside the loop so the exception message can report the item that was
	// being processed when the failure happened.
	int tmpi=0;
	ResultSet rs = null;
	
	try {
		// save the value and alert of max data points
		String maxValue = element.value;
		String maxAlert = element.alert;
		getParameters();
		// One execution per row of element.items, so total_items must not be larger than the
		// number of rows in items.
		for (tmpi = 0; tmpi < Integer.parseInt(element.total_items); tmpi++){
			if (methodCode == 1){ // insert_data
				// several item names may exist; they are kept in several columns
				// of one table instead of one table per item name
				int num_of_item_names = Integer.parseInt(element.num_of_item_names);
				// put all the item names in
				element.setElement("item_name",element.items[tmpi][0]);// the first one is always exist
				for (int item=0;item<num_of_item_names-1;item++){// we add (num_of_item_names-1)item names
					// Item names from the second one onward come from columns 3 and above and are
					// published as item_name2, item_name3, and so on, so with 3 names column 3
					// goes to item_name2 and column 4 to item_name3.
					element.setElement("item_name"+ (item+2),element.items[tmpi][item+3]);
				}
				// setElement of "value" and "alert" - taken from columns 1 and 2
				element.setElement("value",element.items[tmpi][1]);
				element.setElement("alert",element.items[tmpi][2]);
				// is_max is set to "N" starting from the second row and is not reset to anything
				// else later in this method.
				if ((tmpi == 1)){
					element.is_max="N";
				}				
			}// end if method_id
			else if (methodCode == 2){// snmp_update
				// For snmp_update the row layout is fixed: column 2 holds the technology id, 3 the
				// technology name, 6 the instance id, 7 the instance name and 8 the snmp status.
				element.setElement("technology_id",element.items[tmpi][2]);
				element.setElement("technology_name",element.items[tmpi][3]);
				element.setElement("instance_id",element.items[tmpi][6]);
				element.setElement("instance_name",element.items[tmpi][7]);
				element.setElement("snmp_status",element.items[tmpi][8]);
			}
			if (rLogger.finestActive())
				printParameters(element);	
			bindQuery(stmt, element);  	// at this point the prepared statement stmt is prepared
			rs = executeQuery(stmt);
			// Each result set is closed right after execution, because the same statement is
			// executed again on the next pass.
			try {
	          if (rs != null) {
	        	  rs.close();
	          }
	          rs = null;
			} catch (Exception rse) {
				// nothing special to da here
			}
		}// end for tmpi
		
		// set the values and alert to their original value
		element.value = maxValue;
	    element.alert = maxAlert;
		
	}catch(Exception ee){
		// Building this message reads items[tmpi][6] and [7]; if the failing row is shorter than
		// that, only the item index is reported.
		String rowInfo;
		try {
			rowInfo = " instance name: "+element.items[tmpi][7]+" instance id: "+element.items[tmpi][6];
		} catch (Exception me) {
			rowInfo = " item: "+tmpi;
		}
		throw new PssException(22002, "Query.processItemQuery element.total_items: "+element.total_items+rowInfo ,ee);
	}
	finally
	{  		
       try {
           if (rs != null) {
        	   rs.close();
           }
           rs = null;
       } catch (Exception rse) {
     	
       }
	} 
}

/**
 * processBatch adds the query to the appropriate batch in the batch mode
 * 
 * @param stmt the statement to be inserted to batch
 * @param element the elements to get the values from
 * @return true if batch was updated successfully
 * @throws Exception
 */
	protected boolean processBatch(PreparedStatement stmt, Elements element)throws SQLException, PssException
	{
	  boolean successIndicator=true;
	  
	  try
	  {  		
	    if (rLogger.finestActive())
	    	printParameters(element);
	  	
	    bindQuery(stmt, element); 	// at this point the prepared statement stmt is prepared

		try{
					// The statement is bound again for each call, and addBatch records the current
					// values, so bindQuery has to run before it.
					stmt.addBatch();
		} 
		catch (SQLException se) {
			successIndicator=false;
			throw se;
		}
	  }  
	  catch (Exception e) {
		  
	    successIndicator=false;
	    throw new PssException(22002,"Query.processBatch",e);
	  }
	  return successIndicator;
	}


    
    /**
     * delete  
     * @return string buffer
     */
    public static StringBuffer delete() {
      return new StringBuffer("");
    }



}
