/*
 * Reads alarm process parameters through predefined queries and writes them with plain JDBC. Every
 * read builds a QueriesBuilder request from a query name, a "~conditions~" substitution and the
 * alarm ID as bind variable 1, then checks the reply for errors at all levels. The reply is then
 * passed to modifyResponse, which pivots one row per parameter into one row per instance.
 * addNewParam and updateParam each run one statement on the caller's connection and commit it.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class InstanceParamsManager {
    
    /**
     * Reads all instances (instanceId -1) without running inside the focal point.
     */
    public static Document getProcessParameters(int alarmID) throws RetrieverException {
        return getProcessParameters(alarmID, -1, false);
    }
    
    public static Document getProcessParameters(int alarmID, boolean runInFocal) throws RetrieverException {
        return getProcessParameters(alarmID, -1, runInFocal);
    }
    
    /**
     * important assumption:
     * assumes that if instanceId equals 0, then there are no instance-based parameters.
     * @param alarmID such as 2
     * @param instanceId the instance to filter by, or -1 for all instances
     * @return the parameters document, with one row per instance holding each
     *         parameter as a child element named after the parameter
     * @throws RetrieverException
     */
    public static Document getProcessParameters(int alarmID, int instanceId) throws RetrieverException {
    	return getProcessParameters(alarmID, instanceId, false);
    }
    
    /**
     * Picks the query family here, so callers never choose it directly; an instanceId of -1 stays
     * instance-based and means "all instances".
     */
    public static Document getProcessParameters(int alarmID, int instanceId, boolean runInFocal) throws RetrieverException {
    	boolean instanceBased = true;
    	// Instance 0 and the listed alarm IDs use the no-instance query. For example, (7, 1101) is
    	// not instance-based, while (2, 1101) is.
    	if (instanceId == 0  || alarmID == 7 || alarmID == 14 || alarmID == 28 || alarmID == 38 || alarmID == 71) {
    		instanceBased = false;
    	}
    	return getProcessParameters(alarmID, instanceId, instanceBased,runInFocal);
    }

    /**
     * The instanceBased flag only picks the query name; the instance filter comes from instanceId
     * alone.
     */
    private static Document getProcessParameters(int alarmID, int instanceId, boolean instanceBased,boolean runInFocal) throws RetrieverException {
        final HashMap cv = new HashMap(); // conditions values
        final ArrayList bindVars = new ArrayList(); // bindvariables
        String predefinedName;
        String replaceStr = new String("");
        
        // For instanceId 1101 the condition becomes " AND PWII_ID = 1101"; for -1 it stays empty,
        // so no instance filter is added.
        if (instanceId != -1){
            replaceStr = (new StringBuffer()).append(" AND PWII_ID = ").append(instanceId).toString();
        }
        
        // The "~conditions~" key is always put, with an empty value when there is no filter.
        cv.put("~conditions~", replaceStr); 
        
        // Alarm 2 uses its own cluster query when instance-based; every other alarm uses the
        // general one.
        if (instanceBased){
            if(alarmID==2){
            	predefinedName="select_process_parameters_by_cluster";
            }
            else{
            	predefinedName = "select_process_parameters";
            }
        }
        else{
            predefinedName = "select_process_parameters_no_instance";
        }
    	
        bindVars.add(new BindVariable(1,String.valueOf(alarmID),"integer")); 
        
        QueriesBuilder qb = new QueriesBuilder("pw", true);
        qb.addPreDefinedRequest("1000" ,predefinedName, null, null, "ps_pw_predefined_queries.xml",
                                 null, cv, bindVars);

        Document doc;
        // Both branches yield a Document; runInFocal only chooses which QueriesBuilder call sends
        // the request.
        if(runInFocal){
        	doc = qb.runRequestInFocal();	
        }
        else{
        	doc = qb.sendRequestToFocal();
        }
        
        // An error at any level of the reply is rethrown as RetrieverException, so callers get
        // back only error-free documents.
        try{
            XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
        } catch (PssInternalException e) {
            throw new RetrieverException("Error getting process parameters.", e);
        }
        
        return modifyResponse(doc, "INSTANCE_ID");
    }
    
    /**
     * Only alarm 2 has a per-instance query; any other alarm falls back to reading all instances,
     * not run inside the focal point.
     */
    public static Document getProcessParametersByInstance(int alarmID) throws RetrieverException {
    	if(alarmID!=2){
    		return InstanceParamsManager.getProcessParameters(alarmID);
    	}
        // The map stays empty, so this query gets no "~conditions~" substitution and no instance
        // filter.
        final HashMap cv = new HashMap(); 
        final ArrayList bindVars = new ArrayList();
         String predefinedName="select_process_parameters_by_instance";
        bindVars.add(new BindVariable(1,String.valueOf(alarmID),"integer")); 
        
        QueriesBuilder qb = new QueriesBuilder("pw", true);
        
        qb.addPreDefinedRequest("1000" ,predefinedName, null, null, "ps_pw_predefined_queries.xml",
                                 null, cv, bindVars);

        Document doc = qb.sendRequestToFocal();
        try{
            XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
        } catch (PssInternalException e) {
            throw new RetrieverException("Error getting process parameters.", e);
        }
        
        return modifyResponse(doc, "INSTANCE_ID");
    }
    
    /**
     * Merges rows that share the same axisColumn value. Given rows (1,A,x,T), (1,B,y,F) and
     * (2,A,z,T) as (axis, PARAM_NAME, PARAM_VALUE, USE_DEFAULTS), it yields row 1 holding
     * <A>x</A><B>y</B> with USE_DEFAULTS F, and row 2 holding <A>z</A>.
     */
    public static Document modifyResponse(Document doc, String axisColumn){
        Element rowset = doc.getRootElement().getChild("rowset");
        List allRows = XmlUtility.getChildren(rowset);
        HashMap map = new HashMap();
        Element row = null;
        int i = 0;
        
        
        // Each "row" element must have the axis, USE_DEFAULTS, PARAM_NAME and PARAM_VALUE
        // children; getChild returns null for a missing one, and getText on it then throws.
        for(ListIterator iter = allRows.listIterator(); iter.hasNext(); ){
            Element currRow = (Element)iter.next();
            // Children not named "row" are skipped here and are not cleared later, so they stay in
            // the rowset.
            if(!currRow.getName().equals("row"))
                continue;
                
            String currAxis = currRow.getChild(axisColumn).getText();
            String useDefaults = currRow.getChild("USE_DEFAULTS").getText();
            String colName  = currRow.getChild("PARAM_NAME").getText();
            String colValue = currRow.getChild("PARAM_VALUE").getText();
            
            // The first row seen for an axis value becomes the merged row. It is numbered in order
            // of first appearance, and its name/value columns are removed so that only the pivoted
            // children remain.
            if((row = (Element)map.get(currAxis)) == null){
                row = currRow;
                row.setAttribute("rownum", String.valueOf(++i));
                row.removeChild("PARAM_NAME");
                row.removeChild("PARAM_VALUE");
          
                
            }else{
                row = (Element)map.get(currAxis);
                iter.remove();
            }
            
            // The merged row keeps its first USE_DEFAULTS value unless a later row for the same
            // axis says "F"; any "F" therefore wins.
            if(useDefaults.equals("F"))
                row.getChild("USE_DEFAULTS").setText(useDefaults);
            
           
           	// Each parameter becomes a child element named after PARAM_NAME, so the name must be a
           	// valid XML element name or JDOM rejects it.
           	row.addContent( (new Element(colName)).setText(colValue) );
            
            map.put(currAxis,row);
            
        }
        
        // getChildren returns JDOM's live list, so clearing it removes every "row" element before
        // the merged rows are added back.
        rowset.getChildren("row").clear();
        // The merged rows come back in HashMap iteration order, which need not match their rownum
        // attributes.
        rowset.addContent(map.values());
        
        return doc;
    }
     
    /**
     * Stores the parameter under instance 0, the value the read methods treat as "no
     * instance-based parameters".
     */
    public static void addNewParam(int alarmID, String paramName, String paramValue, Connection con) throws SQLException{
        addNewParam(alarmID,0, paramName, paramValue, con);
    }
    
    /**
     * commit() ends the connection's whole current transaction, so any other pending work on con
     * is committed too.
     */
    public static void addNewParam(int alarmID, int instanceId, String paramName, String paramValue, Connection con) throws SQLException{
        String sqlStr = "INSERT INTO PW_PWIP_INSTANCE_PARAM(PWIP_PWSE_ID, PWIP_PARAM_NAME, PWIP_INCE_ID, PWIP_PARAM_VALUE) VALUES (?,?,?,?)";
        PreparedStatement stat = null; 
        
        try{
            stat = con.prepareStatement(sqlStr);
            stat.setInt(1,alarmID);
            stat.setString(2, paramName);
            stat.setInt(3,instanceId);
            stat.setString(4,paramValue);
            stat.executeUpdate();
            con.commit();
            stat.close();
        }catch (SQLException ex){
            if(stat != null)
                stat.close();
            throw ex;
        }
    }
    
    public static void updateParam(int alarmID, String paramName, String newValue, Connection con) throws SQLException{
        updateParam(alarmID, 0, paramName, newValue, con);
    }
    
    /**
     * If no row matches alarm, name and instance, executeUpdate changes nothing and no error is
     * raised, because its row count is ignored.
     */
    public static void updateParam(int alarmID,int instanceId, String paramName, String newValue, Connection con) throws SQLException{
        String sqlStr = "UPDATE PW_PWIP_INSTANCE_PARAM SET PWIP_PARAM_VALUE = ? WHERE PWIP_PWSE_ID = ?  AND PWIP_PARAM_NAME = ? AND PWIP_INCE_ID = ?";
        PreparedStatement stat = null;
        
        try{
            stat = con.prepareStatement(sqlStr);
            stat.setString(1, newValue);
            stat.setInt(2,alarmID);
            stat.setString(3, paramName);
            stat.setInt(4,instanceId);
            stat.executeUpdate();
            con.commit();
            stat.close();
        }catch (SQLException ex){
            if(stat != null)
                stat.close();
            throw ex;
        }
        
    }
    
    /**
     * Prints the merged parameters of alarm 2, instance 1101, to standard output.
     */
    public static void main(String[] args) {
        try{
            Document doc = getProcessParameters(2, 1101);
            XMLOutputter outputter = new XMLOutputter();
            outputter.output(doc, System.out);
        } catch(Exception ex){
            ex.printStackTrace();
        }

    }

}
