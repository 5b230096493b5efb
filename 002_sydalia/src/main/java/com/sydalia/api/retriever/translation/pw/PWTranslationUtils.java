package com.sydalia.api.retriever.translation.pw;

import com.sydalia.api.retriever.RetrieverConfig;
import com.sydalia.api.retriever.RetrieverConfigurationsCache;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.FromInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.translation.dictionary.pw.PWDictionaryItem;
import com.sydalia.api.retriever.utils.Utils;
import com.sydalia.api.sharedutil.utilities.StringUtil;

import java.util.Iterator;

public class PWTranslationUtils {
	public static void addDimTable(SingleQueryInfo fromSingleQuery,
			SingleQueryInfo whereSingleQuery, String dimTable,
			PWDictionaryItem pwDictItem) {
		FromInfo from = new FromInfo();
		from.setSourceName(dimTable, 0);
		from.setQueryName(dimTable);
		fromSingleQuery.addItemToFrom(from);
		
		// This instance is discarded; buildCondition creates the condition actually added.
		ConditionInfo where = new ConditionInfo();
		where = buildCondition(
				pwDictItem.getDimJoinLeft(), 
				pwDictItem.getDimJoinRight(), null);
		whereSingleQuery.addCondToWhere(where);		
		
	}
	
	
	public static void addFilterCondition(
			QueryInfo query, SingleQueryInfo whereSingleQuery,
			String dimTable,
			PWDictionaryItem pwDictItem) {
		ConditionInfo where = new ConditionInfo();
		RetrieverConfig retrieverConfig = 
			RetrieverConfigurationsCache.getRetrieverConfig(query.getProductId());
		// The filter value is wrapped in apostrophes without escaping, and the condition excludes
		// rows whose physical column equals it.
		String filterValue = retrieverConfig.getFilterValue();
		where = buildCondition(
				new StringBuffer()
						.append(dimTable)
						.append(".")
						.append(pwDictItem.getPhysicalName(query.getParams()))
						.toString(), 
				new StringBuffer()
						.append("'")
						.append(filterValue)
						.append("'")
						.toString()
						, "<>");
		whereSingleQuery.addCondToWhere(where);
	}
	
	private static ConditionInfo buildCondition(
			String left, String right, String oper) {
		ConditionInfo condition = new ConditionInfo();
		
		OperandInfo operand = new OperandInfo();
		operand.setPhyName(left);
		condition.setLeftOperand(operand);
		
		operand = new OperandInfo();
		operand.setPhyName(right);
		condition.setRightOperand(operand);
		
		// A null operator leaves the default operation of the new condition unchanged.
		if (oper != null) {
			condition.setOperation(oper);
		}
		
		return condition;
	}

	
	
	public static boolean tableAppearsInFrom(
			SingleQueryInfo singleQuery, 
			String table) {
		boolean rc = false;
		Iterator<?> iter = 
			singleQuery.singleQueryIteratorFactory(" FROM ");
		// The loop keeps scanning after a match; the result is true if any from item matches,
		// compared without case.
		while (iter.hasNext()) {
			FromInfo from = (FromInfo)iter.next();
			if (from.getSourceName().equalsIgnoreCase(table)) {
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Sets the right operand db type. The values can be VARCHAR, TIMESTAMP, 
	 * FLOAT and DECIMAL. Unknown dictionary types leave the db type unchanged.
	 * 
	 * @param rightOperand
	 * 		The right operand to set the db type on
	 * @param leftDictItemType
	 *      The left operand dictionary type.
	 */
	private static void setRightOperandDbType(
			OperandInfo rightOperand,
			char leftDictItemType) {
		// Set the right operand db type, depending on the dict item type 
		// of the left operand
		String rightOperandDbType = null;
		switch (leftDictItemType) {
		case 'D': {
			rightOperandDbType = "TIMESTAMP";
			break;
		}
		case 'F': {
			rightOperandDbType = "FLOAT";
			break;
		}
		case 'I': {
			rightOperandDbType = "DECIMAL";
			break;
		}
		case 'S': {
			rightOperandDbType = "VARCHAR";
			break;
		}
		}
		if (rightOperandDbType != null) {
			rightOperand.setDbType(rightOperandDbType);	
		}

	}
	
	/**
	 * Adjust a specific condition from the where clause
	 * 
	 * If there are dates then discover the SummeryLevel and specify it 
	 * in the appropriate place
	 * 
	 * @param query
	 * 		The query object to use for the SummeryLevel
	 * @param singleQuery
	 * 		The current single query to use
	 * @param pwLeftDictItem
	 * 		The dictionary item that corresponds with the clause's left operand
	 * @param condition
	 * 		The specific condition to adjust (modify)
	 * @param reverse
	 * 		Whether the date group summary levels are swapped
	 */
	public static void adjustRightOperand(
			QueryInfo query,
			SingleQueryInfo singleQuery,
			PWDictionaryItem pwLeftDictItem,
			ConditionInfo condition,
			boolean reverse) {
		StringBuffer rightNameSbf = new StringBuffer();
		boolean addApostrophes = false;
		boolean addToDate = false;
		boolean isIn = false;
		boolean isLike = false;

		RetrieverConfig retrieverConfig = 
			RetrieverConfigurationsCache.getRetrieverConfig(
				query.getProductId());
		String operation = condition.getOperation();
		OperandInfo leftOperand = condition.getLeftOperand();
		OperandInfo rightOperand = condition.getRightOperand();
		
		// Without a dictionary item both flags stay false and the logical name is used unchanged.
		if (pwLeftDictItem != null) {
			char leftDictItemType = pwLeftDictItem.getType();
			// If the right operand need to have DB type - so first set it
			if (rightOperand.isConstant() && condition.requiresRightOperand()) {
				setRightOperandDbType(rightOperand, leftDictItemType);
			}

			// Determine if we need to add apostrophes or a date conversion
			String rightOperandDbType = rightOperand.getDbType();
			// VARCHAR values are quoted and escaped, TIMESTAMP values are converted to a date
			// expression, and anything else is copied as written.
			if (rightOperandDbType != null) {
				addApostrophes = rightOperandDbType.equals("VARCHAR");
				addToDate = rightOperandDbType.equals("TIMESTAMP");
			} else {
				addApostrophes = false;
				addToDate = false;
			}			
		}
		// The operation is read without a null check, so a condition must always carry an
		// operation.
		isIn = operation.equalsIgnoreCase("in") || 
			operation.equalsIgnoreCase("not in");
		isLike = operation.equalsIgnoreCase("like") || 
		operation.equalsIgnoreCase("not like");
		
		String rightName = null;
		boolean ignoreCommas = retrieverConfig.isIgnoreCommas();
		String logName = rightOperand.getLogName();
		if (addApostrophes) {
			if (isIn || isLike) {
				// The comma split only runs when a comma sits after the first character; a value
				// starting with a comma is quoted whole. Example: "a,b" becomes 'a','b'.
				if (logName.indexOf(",") > 0) {
					int index = logName.indexOf(",");
					int prevIndex = 0;
					while(index > 0) {						
						// With ignoreCommas set, a comma nested between the configured start and
						// end characters is kept inside the current value, so prevIndex stays and
						// the next piece grows to include it.
						if (!ignoreCommas || 
							(ignoreCommas 
								&& shouldSeparateComma(
										logName, index, retrieverConfig))) {
							rightNameSbf.append("'")
							.append(Utils.strForDB(
									logName.substring(prevIndex, index)))
							.append("',");
							prevIndex = index + 1;	
						}
						
						index = logName.indexOf(",", index+1);
						// The last piece is flushed once no further comma is found, so text after
						// the final separating comma is never lost.
						if (index < 0) {
							rightNameSbf.append("'")
							.append(Utils.strForDB(logName.substring(
									prevIndex, logName.length())))
							.append("'");
						}
					}
				} else {
					rightNameSbf.append("'")
					.append(Utils.strForDB(logName))
					.append("'");	
				}					
			} else {
				rightNameSbf.append("'")
					.append(Utils.strForDB(logName))
					.append("'");
			}				
		} else if (addToDate) {
			String dateStr = logName;
			if (rightOperand.isSimple()) {
				dateStr = Utils.adjustDateValue(dateStr);
			}
			// If date grouping applies the converted date is wrapped again in a date_group
			// expression; otherwise the converted date is kept.
			rightNameSbf = new StringBuffer(Utils.dateToPres(dateStr));
			String dateExp = buildDateGroupExpression(query,  
					leftOperand.getLogName(), rightNameSbf.toString(), 
					leftOperand.getSource(), singleQuery, false,
					reverse);
			if (dateExp != null) {
				rightNameSbf = new StringBuffer(dateExp);
			}
		} else {
			rightNameSbf = new StringBuffer(logName);
		}
		
		// IN lists are wrapped in parentheses after quoting, giving ('a','b').
		if (isIn) {
			rightNameSbf = new StringBuffer("(")
				.append(rightNameSbf).append(")");
		}
		rightName = rightNameSbf.toString();			
		// Wildcard replacement runs after quoting, so it also sees the added apostrophes.
		if (isLike) {
			if (retrieverConfig.shouldReplaceWildCards()) {
				rightName = StringUtil.replace(rightName, 
						retrieverConfig.getOperandReplacements());
			}
		}
		rightOperand.setPhyName(rightName);
	}
	
	
	/**
	 * Append the where conditions of fromSingleQuery to toSingleQuery
	 * @param toSingleQuery where to append the conditions
	 * @param fromSingleQuery where to copy the conditions from
	 */
	public static void appendWhere(
			SingleQueryInfo toSingleQuery,
			SingleQueryInfo fromSingleQuery) {
		Iterator<?> iter = 
			fromSingleQuery.singleQueryIteratorFactory(" WHERE ");
		// The same condition objects are added, so later changes to them affect both queries.
		while (iter.hasNext()) {
			ConditionInfo where = (ConditionInfo)iter.next();
			toSingleQuery.addCondToWhere(where);
		}
	}
	

	/**
	 * Builds a date group expression - a pss date_group function call that
	 * converts the value between the table and the query summary levels.
	 * 
	 * @param query
	 * 		The query info that holds the original query details.
	 * @param logName
	 * 		The logical name of the field.
	 * @param physName
	 * 		The physical expression to group.
	 * @param sourceName
	 * 		The name of the source table in the from clause.
	 * @param singleQuery
	 * 		A single query to be in scope
	 * @param smallerSummeryLevelCheck
	 * 		A handling flag
	 * @param reverse
	 * 		Whether to swap the summary levels in the expression
	 * @return
	 * 		The date group expression or null.
	 */
	public static String buildDateGroupExpression(
			QueryInfo query, 
			String logName, 
			String physName, 
			String sourceName,
			SingleQueryInfo singleQuery,
			boolean smallerSummeryLevelCheck,
			boolean reverse) {
		String rc = null;
			
		RetrieverConfig retrieverConfig = 
			RetrieverConfigurationsCache.getRetrieverConfig(
					query.getProductId());
		
		if (!retrieverConfig.isNeedsDateGrouping()) {
			return null;
		}
		
		// only build date_group if field is time field.
		String dateName =
			retrieverConfig.getTimeframeField();
		// Only the configured timeframe field is grouped; any other logical name returns null.
		if (!logName.equalsIgnoreCase(dateName)) {
			return null;
		}
		
		// Null is also returned when the source table is not in the from clause of this single
		// query.
		FromInfo table = singleQuery.getFromItem(sourceName);
		
		if (table == null) {
			return null;
		}
		
		int queryType = query.getSummaryLevelType();
		int tableType = table.getSummaryLevelType();
				
		// Summary level types 0 and 6 on either side disable date grouping entirely.
		if (queryType != 0 &&
			tableType != 0 &&
			queryType != 6 &&
			tableType != 6) {
			
				// Without the smaller check a group is built only when the query level is below
				// the table level; with it only when above. Equal levels never produce an
				// expression.
				if (
						(smallerSummeryLevelCheck && 
								queryType > tableType) ||
						(!smallerSummeryLevelCheck &&
								queryType < tableType)
				) {
					// Reverse swaps the from and to levels in the date_group call; otherwise the
					// table level comes first, then the query level.
					if (reverse) {
						rc = new StringBuffer()
							.append("{pss date_group(")
							.append(physName)
							.append(",")
							.append(query.getSummaryLevelStr())
							.append(",")
							.append(Utils.summeryLevelNumToString(tableType))
							.append(")}")
							.toString();	
					} else {
						rc = new StringBuffer()
							.append("{pss date_group(")
							.append(physName)
							.append(",")
							.append(Utils.summeryLevelNumToString(tableType))
							.append(",")
							.append(query.getSummaryLevelStr())
							.append(")}")
							.toString();	
					}
					
				}
		}
		return rc;	
	}
	
	
	// A comma separates values only when it is not nested between the
	// configured start and end characters.
	private static boolean shouldSeparateComma(
			String clause, int commaIndex, RetrieverConfig retrieverConfig) {
		String startChar = retrieverConfig.getIgnoreCommasStartChar();
		int startCharIndex = clause.indexOf(startChar);
		int level = 0;
		// The search starts at index 0, so a start character at the very beginning of the clause
		// is counted too.
		while (startCharIndex >= 0 && startCharIndex < commaIndex) {
			level++;
			startCharIndex = clause.indexOf(startChar, startCharIndex + 1);
		}
		
		String endChar = retrieverConfig.getIgnoreCommasEndChar();
		int endCharIndex = clause.indexOf(endChar);
		while(endCharIndex >= 0 && endCharIndex < commaIndex) {
			level--;
			endCharIndex = clause.indexOf(endChar, endCharIndex + 1);
		}
		
		// Only balanced nesting separates: one start character before the comma and no end
		// character gives level 1, so the comma is ignored.
		if (level == 0) {
			return true;
		}
		
		return false;
	}

}
