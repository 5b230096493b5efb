package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.utils.ValueComperator;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * 
 * This class runs the condition list on the result set and returns the rows that match
 * the condition list.
 *
 */
public class FilterFormatter extends AFormatter {
   
    public FilterFormatter() {
        // The type string "filter" is what the manager uses as the formatter key.
        setFormatterType("filter");
    }
    
	public void execute(QueryInfo query, Element rowSet) throws FocalPointException{
        
        boolean performFormatting = false;
        SingleQueryInfo topQuery = query.getTopSingleQuery();
        if (topQuery != null){

            List<?> whereItemsList = topQuery.getWhereItems();
            // With no where items the row set is left untouched and no 110 error is set.
            if (whereItemsList.size() > 0){
                
                // get the select items list
                Map<?, ?> selectItemsMap = topQuery.getSelectedItems();
                int dataTypes[] = new int[whereItemsList.size()];
                for (int i = 0; i < whereItemsList.size(); i++){
                    ConditionInfo condInfo = null;
                    Object condObj = whereItemsList.get(i);
                    // -1 marks conditions that are skipped or are not ConditionInfo.
                    dataTypes[i] = -1;
                    if (condObj instanceof ConditionInfo){
                        condInfo = (ConditionInfo) condObj;
                        if (!condInfo.getIgnoreByFormatters()){
                            String fieldName = condInfo.getLeftOperand().getLogName();
                            dataTypes[i] = FormattersManager.getFieldDataType (selectItemsMap, fieldName);
                            performFormatting = true;
                        }
                    }
                }
                
                if (performFormatting){
                    formatForCondition(rowSet, whereItemsList, dataTypes); 
                    
                    // if no rows where found then we should return error 110:
                    List<?> rowsList = rowSet.getChildren("row");
                    if ((rowsList == null) || (rowsList.size() == 0)){
                        rowSet.getChild("error").getChild("code").setText("110");
                    }
                    
                }
            }
        }
    }

	private void formatForCondition(Element rowSet, List<?> whereItemsList, int[] dataTypes) throws FocalPointException{

        int     i = 0;
        int     rowNum = 1;     // the first row count.
        boolean isDeleteDone = false;
        
        try{
            
            // write the rowset to log before formatting:
            Logger.finest("The rowset before performing the filter:", new Object[]{rowSet});
            List<?> rowsList = rowSet.getChildren("row"); 
            if (rowsList.size() > 0){
                
                // check condition list against each row
                while(i < rowsList.size()){
                
                    Element row = (Element) rowsList.get(i);
                    if (ifConditionApplies(row, whereItemsList, dataTypes)){
                        // Rows are renumbered from 1 only once a row before them was removed;
                        // until then the original rownum is already right.
                        if (isDeleteDone)
                            // a preceding row was removed, so this row is renumbered
                            row.setAttribute("rownum", String.valueOf(rowNum));
                        rowNum++;
                        i++;
                    }
                    else{
                        rowsList.remove(i);
                        isDeleteDone = true;
                    }
                }
            }
            // write the rowset to log after formatting:
            Logger.finest("The rowset after performing the filter:", new Object[]{rowSet});            
        }
        catch(Exception e){
            // Any failure, including a bad row or condition, is reported as 9020152 without the
            // cause.
            throw FocalPointException.createException("9020152");
        }
        
    }
    
    /**
     * @param rowElement (Element) the row that is currently being tested with the inner list of conditions.
     * @param whereItemsList(List)  the list of filtering conditions.
     * @return boolean true in case all the conditions apply (for really applicable condition)
     */
    private boolean ifConditionApplies(Element rowElement, List<?> whereItemsList, int[] dataTypes){
        
        boolean isTrue = true ;
        
        // Stops at the first failing condition, so all non-ignored conditions must hold for a row
        // to be kept.
        for (int i = 0; isTrue && i < whereItemsList.size(); i++){
            
            // Where items that are not ConditionInfo are skipped, as in
            // execute.
            Object condObj = whereItemsList.get(i);
            if (!(condObj instanceof ConditionInfo))
                continue;
            ConditionInfo cond = (ConditionInfo) condObj;
            
            // Skip conditions that are marked to be ignored by formatters:
            if (!cond.getIgnoreByFormatters()){
                String fieldName = cond.getLeftOperand().getLogName();
                String fieldVal  = rowElement.getChild(fieldName).getText();
                String condVal   = cond.getRightOperand().getPhyName();
                String operator  = cond.getOperation();
                
                // Comparison uses the row's own "type" attribute, not the dataTypes array; a
                // missing field or attribute throws.
                int dataType = Integer.parseInt(rowElement.getChild(fieldName).getAttributeValue("type"));
                
                isTrue = ValueComperator.compare (fieldVal, condVal, dataType, operator);
            }
        }
        
        return isTrue;
    }
}
