/*
 * Parses a nested XML condition tree into a flat list of tokens, then renders it as a condition
 * string in which caller-supplied field expressions replace each expression's operand1. The
 * constructors recurse through the two init methods. A list of conditions is wrapped in
 * parentheses, and each element's own "operator" attribute is appended after it. Each expression
 * records its data object, the position of its operand1 token and three tokens. getCondition walks
 * the tokens, filling the recorded positions in order from fields and wrapping time operands in
 * DBMS-specific GMT shifts.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This class represents the filter condition 
 * Internally it is simple array of field IDs and inter or between condition between them.
 **/
public class FilterCondition {
	
    private HashMap<Integer, DataObject> filteredObjects = new HashMap<Integer, DataObject>();
    private ArrayList<DataObject> filteredObjectsList = new ArrayList<DataObject>();
    /**
     * Index in conditionString of each operand1 token, in parse order; getCondition expects fields
     * to follow this same order.
     */
    private ArrayList<Integer> filteredObjectsPos = new ArrayList<Integer>();
    private boolean isContainsCounter = false;
    
    /**
     * Tokens are "(" and ")", single-space separators, operand1 ids, operators and operand2
     * values; operand2 values carry the "oper2" prefix so getCondition can tell them apart.
     */
    private ArrayList<String> conditionString = new ArrayList<String>();
    
    boolean isOnceApplied = false;
    
    
    public FilterCondition(Element condition) {
        init(condition);
    }
    
    public FilterCondition(List<Element> conditions) {
        init (conditions);
    }
    
    private void init(Element cond) {    
        List<Element> subConditions = XmlUtility.getChildren(cond, "condition");
        // Children are added before this element's own expression, so an element with both yields
        // its parenthesised group followed by its expression tokens.
        if (subConditions.size() > 0) {
            init(subConditions);
        }
        
        Element expression = cond.getChild("expression");
        if(expression == null)
            return;
        String idS = expression.getAttributeValue("operand1");
        // parseInt throws NumberFormatException when operand1 is missing or is not an integer.
        Integer id = new Integer(Integer.parseInt(idS));
        
        DataObject obj = DataObject.getDataObject(id);
        if  (obj == null) {
            throw new IllegalArgumentException("Object with id " + id + " not found");
        }
        if(obj.isCounter()) {
            isContainsCounter = true;
        }
        filteredObjects.put(id, obj);
        filteredObjectsList.add(obj);
        
        // The position is taken before the id is added, so it points at the id token.
        filteredObjectsPos.add(new Integer(conditionString.size()));
        conditionString.add(idS);
        conditionString.add(expression.getAttributeValue("operator"));
        conditionString.add("oper2"+expression.getAttributeValue("operand2"));
    }
    
    private void init (List<Element> conditions) {
    	// For example, conditions A (operator "and") and B give "(", " ", A's tokens, " and", " ",
    	// B's tokens, ")".
    	conditionString.add("(");
        for (Iterator<Element> it = conditions.iterator(); it.hasNext();) {
            Element cond = it.next();
            conditionString.add(" ");
            init(cond);
            String op = cond.getAttributeValue("operator");
            if(op != null) {
            	conditionString.add(" " + op);
            }
        }
    	conditionString.add(")");
    }
    
    public String getCondition (String[] fields, boolean[] isRequestedTimeObject) {
    	String condition = "";
    	int j = 0;
    	int k = 0;
    	for(int i = 0; i < conditionString.size(); i++ ) {
    		// Once fields is used up, any remaining operand1 tokens are emitted as their raw ids.
    		if (j < fields.length && i == (filteredObjectsPos.get(j)).intValue()) {
    			condition += fields[j++];
    		}
    		else {
    			String cond = (conditionString.get(i)).toString();
        		if(cond.startsWith("oper2")) {
        			boolean isGMT = false;
            		// k advances once per operand2 token, so isRequestedTimeObject is indexed per
            		// expression in parse order.
            		if(isRequestedTimeObject != null) {
            			isGMT = isRequestedTimeObject[k++];
            		}
            		if(isGMT) {
						cond = cond.substring(5); 
						// shift the GMT operand by the GMT difference, per DBMS
						condition +=  " {pss dbms_specific(mssql, 8, dateadd(hh, PWGI_GMT_DIFFERENCE *(-1)," + cond + "))} ";
						condition +=  "{pss dbms_specific(oracle, 8, " + cond + "-PWGI_GMT_DIFFERENCE/24)}";
					} else if(cond.startsWith("oper2")){
						cond = cond.substring(5);
						condition +=  " " + cond;
					}
	    		} else {
	    			condition +=  " " + cond;
	    		}
    		}
    	}
        return condition;
    }
    
    public boolean containsCounter() {
        return isContainsCounter;
    }
    
    public ArrayList<DataObject> getFilteredObjects() {
        return filteredObjectsList;
    }
    
  
}
