/*
 * Loads the allowed classification name/value pairs and the instance-to-classification mappings
 * from two registry XML trees, then writes the valid mappings into the classification mapping
 * table. getInstanceMappingData drives the work: it calls getMappingData to build the allowed
 * pairs, reads each mapping, and keeps only the pairs that validate finds among the allowed ones.
 * It then hands the kept mappings to updateDB, which resolves instance ids from the instance table
 * and inserts one row per match. The connection fields are static and are set and cleared inside
 * updateDB.
 */
package com.sydalia.pw.agents;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ClassificationMapping {

	protected static final Logger logger = LogService.loadLogger("com.sydalia.pw.agents", null, "PW", "FP", null, null, false, null);
	
	public static final String CLASSIFICATION = "classification";
	public static final String CLASSSIFICATION_NAME = "name";
	public static final String CLASSSIFICATION_VALUE = "value";
	public static final String CLASSIFICATION_URL = "registry/products/pw/agent/classifications/";
	public static final String INSTANCE_MAPPING_URL = "registry/products/pw/agent/mappings/";
    
   //representative class to help write data from external datasource (classifications and mappings file) to represent schema table
	protected String m_classificationName = null;
	protected String m_classificationValue = null;
	protected long m_instanceId = 0;
	protected String m_instanceName = null;
	protected String m_techCode = null;
	/**
	 * Static, so set up and cleared by each updateDB call rather than per object.
	 */
	private static ConnectionManager m_cm = null;
	private static Connection m_con = null;
	
	public ClassificationMapping(String cname, String cvalue, long ince , String incename, String techcode) {
		m_classificationName = cname;
		m_classificationValue = cvalue;
		m_instanceId = ince;
		m_instanceName = incename;
		m_techCode = techcode;
	}
	
	/**
	 * Returns one entry per value of each classification, or null if any classification lacks
	 * exactly one name or exactly one values element, or if the registry read throws. For example,
	 * a classification named Region with values East and West gives two entries, (Region, East)
	 * and (Region, West).
	 */
	private static ArrayList<ClassificationMapping> getMappingData() {
		
		ArrayList<ClassificationMapping> cmapping = new ArrayList<ClassificationMapping>();
		Element classification = null;
		String classification_name = null;
		String classification_value = null;
		
		try{
		
		classification = QuickRegistry.getTree(CLASSIFICATION_URL, CLASSIFICATION_URL);
		List<Element> list = XmlUtility.getChildren(classification);
		for (Iterator<Element> itor = list.iterator(); itor.hasNext();) {
			Element elem = itor.next();
			
            List<Element> list1 = XmlUtility.getChildren(elem, CLASSSIFICATION_NAME);
            
            // Zero or several name elements abort the whole read, not just this classification.
            if(list1 != null && list1.size() == 1) {
            	Element elem1 = list1.get(0);
            	classification_name = elem1.getText();
            } else {
            logger.log(Level.SEVERE,"-1", "Classifications xml is not structured properly. Classification cannot have more than one name or less than one name", null);
            return null;
            }
            
            List<Element> list2 = XmlUtility.getChildren(elem, "values");
            if(list2 != null && list2.size() == 1) {
            	// Every child of the values element counts as a value, whatever its tag name.
            	List<Element> list3 = XmlUtility.getChildren(list2.get(0));
            	for (Iterator<Element> itor2 = list3.iterator(); itor2.hasNext();) {
        			Element elem11 = itor2.next();
        			classification_value = elem11.getText();
		            ClassificationMapping cm = new ClassificationMapping(classification_name, classification_value, 0, null, null);
		            cmapping.add(cm);
		                
            	}
            } else {
            logger.log(Level.SEVERE,"-1", "Classifications xml is not structured properly. Classification must have one values tag", null);
            return null;
            }
			
		 	}
		return cmapping;
	} catch (PssInternalException exp) {
		return null;
	}
	}		
	    
	/**
	 * Returns false and writes nothing if any mapping is malformed or the registry read throws;
	 * pairs that fail validation are only logged and skipped, so the run can still return true
	 * with fewer rows. The timestamp is stored unchanged on every inserted row.
	 */
	public static boolean getInstanceMappingData(Timestamp m_jobRunTime2) {
		
		String instance_name = "";
		String tech_code = "";
		String classification_name = null;
		String classification_value = null;
		
		ArrayList<ClassificationMapping> base_cmapping = getMappingData();
		ArrayList<ClassificationMapping> cmapping = new ArrayList<ClassificationMapping>();
		Element mappings = null;
		
		try{
		if (base_cmapping == null) {
			// Null may also come from a failed registry read; reading again lets that failure return false.
			QuickRegistry.getTree(CLASSIFICATION_URL, CLASSIFICATION_URL);
		}
	    mappings = QuickRegistry.getTree(INSTANCE_MAPPING_URL, INSTANCE_MAPPING_URL);
		List<Element> list = XmlUtility.getChildren(mappings);
		for (Iterator<Element> itor = list.iterator(); itor.hasNext();) {
			Element elem = itor.next();
			
            List<Element> list1 = XmlUtility.getChildren(elem, "instance");
            // Each mapping needs exactly one instance, one techcode and one classification
            // element; any other count stops the whole run before the database is touched.
            if(list1 != null && list1.size() == 1) {
            	Element elem1 = list1.get(0);
            	instance_name = elem1.getText();
            } else {
            logger.log(Level.SEVERE,"-1", "Mappings xml is not structured properly. There should be one instance name for the mapping", null);
            return false;
            }
            
            List<Element> list3 = XmlUtility.getChildren(elem, "techcode");
            if(list3 != null && list3.size() == 1) {
            	Element elem11 = list3.get(0);
            	tech_code = elem11.getText();
            } else {
            logger.log(Level.SEVERE,"-1", "Mappings xml is not structured properly. There should be one technology code for the mapping", null);
            return false;
            }

            List<Element> list2 = XmlUtility.getChildren(elem, "classification");
            if(list2 != null && list2.size() == 1) {
   		        // The size check above allows exactly one classification, so this loop runs once
   		        // per mapping.
   		        for (Iterator<Element> itor1 = list2.iterator(); itor1.hasNext();) {
   		        	Element elem12 = itor1.next();
   		        	List<Element> list4 = XmlUtility.getChildren(elem12, "name");
   		        	if(list4 != null && list4.size() == 1) {
   		        		Element elem2 = list4.get(0);
   		        		classification_name = elem2.getText();
   		        	} else {
    		            logger.log(Level.SEVERE,"-1", "Mappings xml is not structured properly. There should be one classification name for the mapping", null);
                        return false;
			            }
  		 		     List<Element> list5 = XmlUtility.getChildren(elem12, "value");
   		 		     if(list5 != null && list5.size() == 1) { 
   		 		    	Element elem21 = list5.get(0);
		 		    	classification_value = elem21.getText();
 		 		    } else {
	    		        logger.log(Level.SEVERE,"-1", "Mappings xml is not structured properly. There should be one classification value for the mapping", null);
                        return false;
			            }
   		 		     ClassificationMapping cm = new ClassificationMapping(classification_name, classification_value, 0, instance_name, tech_code);
   		 		     // If getMappingData returned null, validate rejects every pair, so no mapping
   		 		     // reaches updateDB.
   		 		     if(validate(base_cmapping, classification_name, classification_value)) {
   		 		     cmapping.add(cm);
   		 		     }else{
   		 		     logger.log(Level.SEVERE,"-1", "Validaton failed for classification name = " + classification_name + " and " + "classification value = " + classification_value + " as these values do not exist in classifications.xml", null);
   		 		     }
    		        }
								
            } else {
            logger.log(Level.SEVERE,"-1", "Mappings xml is not structured properly. There should be one classification for the mapping", null);
            return false;
            }
		}
		// Runs even when every pair was skipped; with an empty list updateDB opens and frees a
		// connection but issues no query.
		updateDB(cmapping, m_jobRunTime2);
		return true;
		} catch (PssInternalException exp) {
		return false;
		}
	}
	
	/**
	 * Matches only when name and value are both equal to one allowed entry; a null or empty list
	 * always gives false. For example, with allowed (Region, East), the pair (Region, West) is
	 * rejected.
	 */
	private static boolean validate(ArrayList<ClassificationMapping> base_cmapping, String name,
			String value) {
		if(base_cmapping != null && base_cmapping.size() > 0) {
		for(ClassificationMapping cmap : base_cmapping) {
			if(cmap.m_classificationName.equals(name) && cmap.m_classificationValue.equals(value))
			{
				return true;
			}
			
		}
		}
		return false;
	}
	
	

	private static void updateDB(ArrayList<ClassificationMapping> cm, Timestamp m_jobRunTime2) throws InfraException {
		
		// one bind placeholder per mapping for each IN list
		String fetchQuery1 = "";
		String fetchQuery2 = "";
		if(cm != null && cm.size() > 0) {
			// Adds size-1 "?, " pieces and then a final "?", so three mappings give "?, ?, ?" in
			// each IN list.
			for(int i = 0; i < cm.size() - 1; i++) {
				fetchQuery1 = fetchQuery1 + "?, ";
				fetchQuery2 = fetchQuery2 + "?, ";
		}
     	fetchQuery1 = fetchQuery1 + "?";
		fetchQuery2 = fetchQuery2 + "?";
		}
		// The two IN lists are checked separately, so a row may match a name from one mapping and
		// a tech code from another. The exact-pair check in the loop below filters those rows out.
		String fetchQuery = "SELECT INCE_TID, INCE_NAME, INCE_INTE_CODE FROM " + "MN_INCE_INSTANCE WHERE INCE_NAME IN (" + fetchQuery1 + ")" + " AND INCE_INTE_CODE IN (" + fetchQuery2 + ")";
		String insertQuery = "INSERT INTO PW_PWCM_CLASSIFICATION_MAPPING (PWCM_TIMESTAMP, PWCM_INCE_ID, PWCM_CLASSIFICATION_NAME, PWCM_CLASSIFICATION_VALUE) VALUES (?,?,?,?)";
		try {
			m_cm = ConnectionManager.getInstance();
			m_con = m_cm.getConnection("pw");
			m_con.setAutoCommit(false);
		if(cm != null && cm.size() > 0) {
			
			PreparedStatement stmt = m_con.prepareStatement(fetchQuery);
			// Names fill slots 1..n and tech codes fill slots n+1..2n. For example, with n = 3,
			// mapping index 1 binds its name to slot 2 and its tech code to slot 5.
			for(int i = 0; i < cm.size(); i++) {
				stmt.setString(i + 1, cm.get(i).m_instanceName);
				stmt.setString(cm.size() + i + 1, cm.get(i).m_techCode);
			}
			ResultSet res = stmt.executeQuery();
			PreparedStatement pstmt = null;
			while(res.next()) {
				long instance_tid = res.getLong(1);
				String instance_name = res.getString(2);
				String tech_code = res.getString(3);
			// Each row is compared with every mapping, so an instance with several classification
			// pairs gets one insert per pair.
			for(ClassificationMapping cmap : cm) {
				if(cmap.m_instanceName.equals(instance_name) && cmap.m_techCode.equals(tech_code)) {
					pstmt = m_con.prepareStatement(insertQuery);
					pstmt.setTimestamp(1, m_jobRunTime2);
					pstmt.setLong(2, instance_tid);
					pstmt.setString(3, cmap.m_classificationName);
					pstmt.setString(4, cmap.m_classificationValue);
					pstmt.executeUpdate();
					pstmt.close();
					// Commits after each insert, so rows already written stay in place if a later
					// insert throws.
					m_con.commit();
				}
			}
				
			}
			res.close();
			stmt.close();
		}
	} catch (Exception ex) {
		System.out.println("--in exception block = " + ex.getLocalizedMessage() + ex.getMessage() + ex.getStackTrace());
		// Any failure, including SQL errors, leaves as InfraException. The finally block still
		// returns the connection and clears the static fields.
		throw new InfraException(ex,
				"Exception while inserting row into classification mapping");
	} finally {
		if (m_cm != null) {
			m_cm.freeConnection("pw", m_con);
			m_cm.release();
			m_cm = null;
			m_con = null;
		}
	}
		
	}

}
