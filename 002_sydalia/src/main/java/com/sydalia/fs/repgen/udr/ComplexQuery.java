/*
 * Combines several sub-queries into one outer query that selects from them as subq0, subq1 and so
 * on, joined in the order they were added. addQuery merges each sub-query's fields into the shared
 * select list and queryFields, stores a join condition and join type, and tracks whether the
 * combination is a cartesian product. determineJoinType also merges the filter sets.
 * buildFromClause later renders each stored sub-query with its join, and addCondition filters the
 * outer query using the merged select expressions.
 */
package com.sydalia.fs.repgen.udr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * ComplexQuery composite queries
 */
public class ComplexQuery
    extends Query {
  private ArrayList<Query> subQueryList = new ArrayList<Query> ();
  /**
   * Parallel to subQueryList: for each sub-query, the ON condition, the join keyword and the count
   * of joined fields as text.
   */
  private ArrayList<String[]> joinCondList = new ArrayList<String[]> ();
  /**
   * Once set, it stays true for all later additions.
   */
  private boolean isCartesian = false;

  public ComplexQuery(SubReport subRep, ArrayList<?> subQueries) throws UDRException {
    super(subRep);

    Iterator<?> it = subQueries.iterator();
    while (it.hasNext()) {
      addQuery( (Query) it.next());
    }

    onlyForFilterQ = false;
  }

  public void addQuery(Query q) throws UDRException {
    if (q.onlyForFilterQ) {
      throw new UDRException("28050",
                             "Filters on objects that are not in the selection list cannot be applied.");
    }

    HashMap<Integer, String[]> selectList = getSelectFields();
    HashMap<?, ?> subQSelectList = q.getSelectFields();
    String joinCondition = null;
    int condCnt = 0;
    boolean chkCartesian = false;

    if (!isCartesian) {
      isCartesian = q.isCartesianProduct();
    }
    // From the second sub-query on, chkCartesian is set when some non-counter field already
    // present is absent from the new sub-query.
    if (!isCartesian && subQueryList.size() > 0) {
      Iterator<DataObject> it = queryFields.keySet().iterator();
      while (it.hasNext()) {
        DataObject fld = it.next();
        if (!fld.isCounter() &&
            (!q.queryFields.containsKey(fld))) {
          chkCartesian = true;
          break;
        }
      }
    }

    Iterator<?> it = q.queryFields.keySet().iterator();
    while (it.hasNext()) {
      Object fld = it.next();
      Integer fldPos = q.queryFields.get(fld);

      queryFields.put( (DataObject) fld, fldPos);

      // Fields beyond the selected objects are recorded in queryFields but get no select column.
      if (fldPos.intValue() >= subReport.getNumberOfSelectedObjects()) {
        continue;
      }

      String[] subSelectField = (
          (String[]) subQSelectList.get(fldPos));
      String newField = "subq" + subQueryList.size() + "." + subSelectField[1];
      String alias;
      // A field that is already selected becomes a null-coalescing chain, joined to the first
      // sub-query's column. Example: "subq0.x" plus subq1 gives "CASE WHEN subq0.x IS NOT NULL
      // THEN subq0.x ELSE subq1.x END" and the join "subq0.x = subq1.x". Adding subq2 replaces the
      // last ELSE operand with "CASE WHEN subq1.x IS NOT NULL THEN subq1.x ELSE subq2.x END" and
      // joins "subq0.x = subq2.x". The parsing splits on spaces, so column tokens must contain
      // none.
      if (selectList.containsKey(fldPos)) {
        String[] selectField = selectList.get(fldPos);
        String field = selectField[0];
        String lastField = field;
        String joinField1 = field;
        String joinField2 = newField;
        int replacePos = 0;
        if (field.startsWith("CASE WHEN")) {
          replacePos = field.indexOf( ' ', field.lastIndexOf("ELSE")) + 1;
          lastField = field.substring(replacePos, field.indexOf(' ', replacePos));
          int firstFieldPos = field.indexOf(' ', field.indexOf("WHEN")) + 1;
          joinField1 = field.substring(firstFieldPos, field.indexOf(' ', firstFieldPos));
        }

        String caseExp = "CASE WHEN " + lastField + " IS NOT NULL THEN " + lastField + " ELSE " + newField + " END";
        newField = field.substring(0, replacePos) + caseExp +
            field.substring(replacePos + lastField.length());
        alias = selectField[1];

        joinCondition = addString(joinCondition, joinField1 + " = " + joinField2, " AND ");
        condCnt++;
      }
      else {
        // New columns get the alias c plus the current select list size; a non-counter one
        // arriving while chkCartesian is set marks the result as cartesian.
        alias = "c" + selectList.size();
        if (!isCartesian && chkCartesian && (!((DataObject) fld).isCounter()) ) {
          isCartesian = true; // we should do filters in the component querys
        }
      }
      selectList.put(fldPos, new String[] {newField, alias, subSelectField[2]});
    }
    subQueryList.add(q);
    String joinType = determineJoinType(q);
    // With no shared field, the first entry has no ON condition and later ones join on 1=1 with
    // FULL OUTER JOIN.
    joinCondList.add(new String[] {
        (joinCondition != null ? joinCondition : (joinCondList.isEmpty() ? null : "1=1")),
        (joinCondition != null ? joinType : "FULL OUTER JOIN"), "" + condCnt});

  }

  /**
   * left means the combined query has a filter that q lacks; right means q has a filter the
   * combined query lacks, which is also merged in. Both give INNER JOIN, one side gives that
   * side's OUTER JOIN, and neither gives FULL OUTER JOIN.
   */
  private String determineJoinType(Query q) {
    boolean left = false;
    Iterator<FilterCondition> it = applicableFilters.iterator();
    while (it.hasNext()) {
      if (!q.applicableFilters.contains(it.next())) {
        left = true;
        break;
      }
    }
    boolean right = false;
    Iterator<?> it1 = q.applicableFilters.iterator();
    while (it1.hasNext()) {
      Object filter = it1.next();
      if(!applicableFilters.contains( filter )) {
        applicableFilters.add((FilterCondition) filter);
        right = true;
      }
    }
    return ( right && left ? "INNER JOIN" : ( left ?  "LEFT OUTER JOIN" : (right ? "RIGHT OUTER JOIN" : "FULL OUTER JOIN") ) );
  }

  protected String buildFromClause(Set<?> fromList, boolean outerQuery) {
    String fromClause = super.buildFromClause(fromList, outerQuery);

    String subq = null;
    // The indent grows by four spaces while sub-queries render and is trimmed back at the end;
    // each sub-query's own indent is raised and restored the same way.
    indent += "    ";
    // Sub-queries appear only in the outer query's FROM, each as "(...) subqN" after its join
    // keyword, followed by ON and its condition.
    if (outerQuery) {
      for (int i = 0; i < subQueryList.size(); i++) {
        Query q = subQueryList.get(i);
        String joinCond[] = joinCondList.get(i);

        q.indent += "    ";
        String subqstr = q.getQueryString(false);
        q.indent = q.indent.substring( 0, q.indent.length() - 4 );
        subq = addString(subq,
                         "\n" + indent + "(" + subqstr +
                         ") subq" + i, "\n" + indent + joinCond[1] );
        subq = addString(subq, joinCond[0], "\n" + indent + "ON ");
      }
    }
    fromClause = addString(fromClause, subq, ",\n");
    indent = indent.substring( 0, indent.length() - 4 );
    return fromClause;
  }



  /**
   * Returns false without adding anything when a filtered object lies beyond the selected objects;
   * otherwise ANDs the condition, written over the outer select expressions, into whereClauseIn.
   */
  public boolean addCondition(FilterCondition cond) throws UDRException {

    ArrayList<?> filteredObjects = cond.getFilteredObjects();
    String fields[] = new String[filteredObjects.size()];
    for (int i = 0; i < filteredObjects.size(); i++) {
      DataObject obj = (DataObject) filteredObjects.get(i);
      Integer objPos = queryFields.get(obj);
      if (objPos.intValue() >= subReport.getNumberOfSelectedObjects()) {
        return false;
      }
      Object[] objDef = (
          (Object[]) getSelectFields().get(objPos));
      fields[i] = (String) objDef[0];
    }

    String condition = cond.getCondition( fields, null );
    whereClauseIn = addString(whereClauseIn, condition, " AND ");
    return true;
  }

  public boolean isCartesianProduct() {
    return isCartesian;
  }

}
