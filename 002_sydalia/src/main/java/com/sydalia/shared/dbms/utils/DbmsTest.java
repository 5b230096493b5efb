/*
 * Reads connection settings from connection_params.xml, builds a JDBC URL and driver class name
 * through JdbcUrlBuilder, connects and runs one query. It prints the first column of the first
 * row, then +OK on success or +FAIL with a stack trace on any exception.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.util.xml.XmlBuilder;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;

public class DbmsTest {
    
    public static void main(String[] args) {
        String fileName = "connection_params.xml";
        // Stays null if the file cannot be read, which skips the extraction block and leaves every
        // setting null and port 0.
        Element root    = null;
        
        try {
           XmlBuilder builder = new XmlBuilder(fileName);
           root = builder.getRoot();
        } catch (Exception exp) {
           exp.printStackTrace();
        }
        String dbmsType = null, host = null, dbmsName = null, instanceName=null, user=null, pwd=null;
        int port = 0;
        
        try {
           if (root != null) {
               dbmsType  = root.getChildText("dbms-type");
               host      = root.getChildText("host");
               // A missing or non-numeric port throws NumberFormatException, caught below, so the
               // settings read after it stay null.
               port      = Integer.parseInt(root.getChildText("port"));
               dbmsName  = root.getChildText("dbms-name");
               instanceName = root.getChildText("instance-name");
               user = root.getChildText("user");
               pwd = root.getChildText("password");
            }
           
            
        } catch (Exception exp) {
           exp.printStackTrace();
        }
        Connection conn = null;
        Statement stmt = null;
        try {
           String url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType),host,port,dbmsName,"",null,instanceName,user, pwd,null,"false");
           // The driver is loaded by name and registered with DriverManager before getConnection
           // uses the URL.
           Class driverClass = Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType));
           Driver driver = (Driver)driverClass.newInstance();
           DriverManager.registerDriver(driver);
           Properties props = new Properties();
           props.put("user", user);
           props.put("password", pwd);
           props.put("encoding", "UTF-8");          
           conn = DriverManager.getConnection(url,props);
           stmt = conn.createStatement();
           // An optional first argument replaces the default query.
           String query = args.length > 0 ? args[0] : null;
           ResultSet set = null;
           if (query == null)
           {
        	   // The default reads the instance name from Oracle's V$INSTANCE view.
        	   set = stmt.executeQuery("SELECT INSTANCE_NAME FROM V$INSTANCE");
           }
           else
           {
        	   set = stmt.executeQuery(query);
           }
           set.next();
           System.out.println("Name: " + set.getString(1));
           set.close();
           stmt.close();
           conn.close();
        } 
        catch ( Exception e ) {
           System.out.println("+FAIL");
           e.printStackTrace();
           // Close errors are ignored, and the early return keeps +OK from printing after +FAIL.
           try {
              if (stmt != null ) {
                 stmt.close();
              }
              if (conn != null ) {
                 conn.close();
              }
           } catch ( Exception exp2 ) {
           }
           return;
        }
        System.out.println("+OK");
    }
}
