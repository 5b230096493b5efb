package com.sydalia.api.retriever.translation.pw;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.FromInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.api.retriever.translation.ATranslator;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionary;
import com.sydalia.api.retriever.translation.dictionary.pw.PWDictionariesCache;
import com.sydalia.api.retriever.translation.dictionary.pw.PWDictionaryItem;
import com.sydalia.api.retriever.translation.dictionary.pw.PWDictionaryKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The translator of the performance warehouse (PW) datasource: gives each selected column and
 * each condition its physical name from the product's PW dictionary (joining the dimension table
 * and its filter where the dictionary asks for them, and grouping dates to the query's summary
 * level), and writes each constant of a condition as the database expects it.
 */
public class PWTranslator extends ATranslator
{
	protected void initDbDictionariesCache()
	{
		// All PW translators share the one cache instance.
		setDictionariesCache(PWDictionariesCache.getInstance());
	}

	public void processSingleQuery(QueryInfo query, SingleQueryInfo singleQuery) throws FocalPointException
	{
		IDbDictionary dictionary = getDbDictionary(query.getProductId());
		// the dimension joins added below are not translated again
		List<Object> conditions = new ArrayList<Object>(singleQuery.getWhereItems());
		// Selected columns are translated before the conditions, so dimension tables they join are
		// already in FROM when the conditions look for them.
		for (Iterator<?> iter = singleQuery.singleQueryIteratorFactory(SingleQueryInfo.SELECT); iter.hasNext();)
		{
			ColumnInfo column = (ColumnInfo) iter.next();
			PWDictionaryItem item = findItem(dictionary, column.getLogName(), column.getSource(), singleQuery);
			String source = translateSource(query, singleQuery, item, column.getSource());
			// Replaced by the dimension table when the dictionary item needs one.
			column.setSource(source);
			// Without a dictionary item the logical name is passed on unchanged as the physical
			// name.
			String phyName = (item == null) ? column.getLogName() : item.getPhysicalName(query.getParams(), dictionary);
			// A column without a source stays unqualified.
			String fullName = (source == null) ? phyName : source + "." + phyName;
			String dateGroup = PWTranslationUtils.buildDateGroupExpression(query, column.getLogName(), fullName,
					source, singleQuery, false, false);
			// A date group expression, when one is built for the query's summary level, replaces
			// the plain column name.
			column.setPhyName(dateGroup == null ? fullName : dateGroup);
		}
		for (Iterator<Object> iter = conditions.iterator(); iter.hasNext();)
		{
			ConditionInfo condition = (ConditionInfo) iter.next();
			PWDictionaryItem leftItem = translateOperand(query, singleQuery, dictionary, condition.getLeftOperand());
			// "is null" and "is not null" have no right operand to translate.
			if (!condition.requiresRightOperand())
			{
				continue;
			}
			if (condition.getRightOperand().isConstant())
			{
				// The constant is written for the left operand's item, which is null when the
				// dictionary has no entry.
				PWTranslationUtils.adjustRightOperand(query, singleQuery, leftItem, condition, false);
			}
			else
			{
				translateOperand(query, singleQuery, dictionary, condition.getRightOperand());
			}
		}
	}

	private PWDictionaryItem translateOperand(QueryInfo query, SingleQueryInfo singleQuery, IDbDictionary dictionary,
			OperandInfo operand) throws FocalPointException
	{
		PWDictionaryItem item = findItem(dictionary, operand.getLogName(), operand.getSource(), singleQuery);
		operand.setSource(translateSource(query, singleQuery, item, operand.getSource()));
		operand.setPhyName((item == null) ? operand.getLogName() : item.getPhysicalName(query.getParams(), dictionary));
		return item;
	}

	/**
	 * @return the item of the logical name in the table of the source (the first FROM item when
	 *         no source is given), or null
	 */
	private PWDictionaryItem findItem(IDbDictionary dictionary, String logName, String source,
			SingleQueryInfo singleQuery) throws FocalPointException
	{
		// Without a source the first FROM item is used; a query with no FROM items gives null
		// here.
		FromInfo from = (source == null) ? (FromInfo) first(singleQuery.singleQueryIteratorFactory(SingleQueryInfo.FROM))
				: singleQuery.getFromItem(source);
		// "*" is the table used in the key when no FROM item is found.
		String table = (from == null) ? "*" : from.getSourceName();
		return (PWDictionaryItem) dictionary.findDictionaryItem(new PWDictionaryKey(logName, table));
	}

	/**
	 * Joins the dimension table of the item, once, with its filter when the item asks for it.
	 * 
	 * @return the source of the column: the dimension table, or the given one
	 */
	private String translateSource(QueryInfo query, SingleQueryInfo singleQuery, PWDictionaryItem item, String source)
	{
		if (item == null || !item.getDimNeeded())
		{
			return source;
		}
		String dimTable = item.getDimTable();
		// Each dimension table is joined only once; later columns from it reuse the join, and its
		// filter is added only with that first join.
		if (!PWTranslationUtils.tableAppearsInFrom(singleQuery, dimTable))
		{
			PWTranslationUtils.addDimTable(singleQuery, singleQuery, dimTable, item);
			if (item.getExecuteFilter())
			{
				PWTranslationUtils.addFilterCondition(query, singleQuery, dimTable, item);
			}
		}
		return dimTable;
	}

	/**
	 * Gives null when the iterator has no items.
	 */
	private static Object first(Iterator<?> iter)
	{
		return iter.hasNext() ? iter.next() : null;
	}
}
