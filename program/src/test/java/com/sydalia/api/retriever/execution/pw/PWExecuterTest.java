/*
 * Builds a QueryInfo by hand, with one single query holding a select column, a from source aliased
 * s and three where conditions, and checks the statement that MainExecuter.buildStatement gives
 * with binding on. Constant right operands become ? placeholders whose values are kept on the
 * single query in order, with one placeholder for each member of an in list. The (+) prefix of an
 * operation is moved after the left column.
 */
package com.sydalia.api.retriever.execution.pw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.retriever.query.ColumnInfo;
import com.sydalia.api.retriever.query.ConditionInfo;
import com.sydalia.api.retriever.query.FromInfo;
import com.sydalia.api.retriever.query.OperandInfo;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.SingleQueryInfo;
import com.sydalia.shared.retriever.BindVariable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PWExecuterTest {

	/**
	 * The left operand is column left of source s; the right operand is a constant of dbType when
	 * dbType is given, and otherwise a column reference printed as written.
	 */
	static ConditionInfo condition(String left, String operation, String right, String dbType) {
		ConditionInfo condition = new ConditionInfo();
		OperandInfo leftOperand = new OperandInfo();
		leftOperand.setPhyName(left);
		leftOperand.setSource("s");
		condition.setLeftOperand(leftOperand);
		condition.setOperation(operation);
		OperandInfo rightOperand = new OperandInfo();
		rightOperand.setPhyName(right);
		rightOperand.setConstant(dbType != null);
		rightOperand.setDbType(dbType);
		condition.setRightOperand(rightOperand);
		return condition;
	}

	@Test
	void constantsAreBoundAndOuterJoinsMarked() {
		QueryInfo query = new QueryInfo("psai");
		SingleQueryInfo singleQuery = new SingleQueryInfo();
		ColumnInfo column = new ColumnInfo();
		column.setLogName("CPU");
		column.setPhyName("s.PS_CPU");
		singleQuery.addItemToSelect(column);
		FromInfo from = new FromInfo();
		from.setSourceName("PS_STATS_S", 0);
		from.setQueryName("s");
		singleQuery.addItemToFrom(from);
		singleQuery.addCondToWhere(condition("PS_NAME", "=", "'web1'", "VARCHAR"));
		singleQuery.addCondToWhere(condition("PS_HOST", "in", "('a','b')", "VARCHAR"));
		// A null dbType leaves d.PS_ID non-constant, so it is printed rather than bound, and
		// "(+)ge" becomes "s.PS_ID(+) >=".
		singleQuery.addCondToWhere(condition("PS_ID", "(+)ge", "d.PS_ID", null));
		query.getSingleQueryGroup().addSingleQuery(singleQuery);

		assertEquals("SELECT s.PS_CPU CPU FROM PS_STATS_S s WHERE s.PS_NAME = ? AND s.PS_HOST in (?,?)"
				+ " AND s.PS_ID(+) >= d.PS_ID", new MainExecuter().buildStatement(query, true));
		List<String> values = new ArrayList<String>();
		for (BindVariable variable : singleQuery.getBindVariables()) {
			values.add(variable.getVarValue());
		}
		// Bound values lose their SQL quotes: 'web1' binds as web1, and ('a','b') binds as a and
		// b.
		assertEquals(java.util.Arrays.asList("web1", "a", "b"), values);
	}
}
