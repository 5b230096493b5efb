/*
 * Serves as the shared base for request handlers that turn an XML request into an XML response for
 * a user. Each handler first calls checkRequestPermission or checkContextPermission, which sets
 * the shared context id and mode and then verifies the permission from getPermission, adding an
 * error element on refusal. The other helpers build parts of a response. These are summary values
 * loaded from the database into Report objects, error elements, data tables from a SubReport's
 * result rows, subreport definitions with nested filter conditions, and parameter tabs whose
 * groups depend on each parameter's type code. The string constants at the end are the XML names,
 * type codes and error codes these helpers and the subclasses share.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.loc.SimpleDictionary;
import com.sydalia.fs.repgen.udr.DataObject;
import com.sydalia.fs.repgen.udr.ObjectTree;
import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.shared.HourGroups;
import com.sydalia.fs.shared.Parameter;
import com.sydalia.fs.shared.ParameterList;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.SummaryValues;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.view.server.UDR.UDRPortletsTreeRequest;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.Verifier;
import org.jdom.output.XMLOutputter;

/**
 * Subclasses implement getResponse and inherit the permission, XML building and summary value
 * helpers. m_contextId and m_apptierMode are per-instance state, written by setContextId and read
 * back through isApptierMode.
 */
public abstract class AbstractRequester
{

   /**
    * Produces the whole response element for one request element on behalf of the given user id;
    * main shows one subclass being driven this way.
    */
   public abstract org.jdom.Element getResponse(org.jdom.Element requestElem,
                                                String userId) throws PssInternalException;


   /**
    * apptierId must not be null, since equals is called on it. With apptierId "-88" and envId
    * "2534" the context becomes "2534" in environment mode. Any other apptier id becomes the
    * context itself, in apptier mode, and envId is then ignored.
    */
   protected void setContextId(String apptierId, String envId)
   {
      if (apptierId.equals(com.sydalia.fs.view.server.AbstractRequester.CROSSAPPTIER_ID))
      {
         this.m_contextId = envId;
         this.m_apptierMode = false;
      }
      else
      {
         this.m_contextId = apptierId;
         this.m_apptierMode = true;
      }
   }


   /**
    * Reports the mode chosen by the latest setContextId call; before any call it is false, the
    * field's default.
    */
   protected boolean isApptierMode()
   {
      return this.m_apptierMode;
   }


   /**
    * The same check for a request: the response gets the request's id, and the context is set from
    * apptierId and the request's env_id.
    */
   protected boolean checkRequestPermission(String userId, Element request, String apptierId, Element response)
   {
      // The id is copied before the check, so a refusal response carries the request's id as well.
      response.setAttribute(ID, request.getAttributeValue(ID));
      return checkContextPermission(userId, apptierId, request.getAttributeValue(ENVID), response);
   }


   /**
    * Sets the context and checks the permission on it; on a refusal the response gets the
    * permission error (28059) and false is returned.
    */
   protected boolean checkContextPermission(String userId, String apptierId, String envId,
                                            Element response)
   {
      // The context must be set first because the mode it sets decides which resource type the
      // permission is checked against.
      setContextId(apptierId, envId);
      try
      {
         // A PssInternalException thrown by either verification is handled below as a refusal;
         // only that exception type is caught, so other failures propagate to the caller.
         if (isApptierMode())
            hasPermissionByApptier(userId, apptierId, getPermission());
         else
            hasPermissionByEnvironment(userId, envId, getPermission());
         return true;
      }
      catch (PssInternalException exp)
      {
         // The refusal is logged with its message code before the error element is added to the
         // response.
         com.sydalia.fs.util.ForesightLogger.log(exp, com.sydalia.fs.util.ForesightLogger.CONFIG,
                                                 "2520048",
                                                 "User does not have permission to perform this operation.");
         // The error element has a code but no parameters because both arrays are null.
         response.addContent(buildErrorElement(PERMISSION_ERROR, null, null));
         return false;
      }
   }


   /**
    * The user id string is parsed as an int, so a non-numeric id throws NumberFormatException,
    * which is unchecked and not caught by checkContextPermission.
    */
   protected void hasPermissionByEnvironment(String userId, String envId,
                                             Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      userPermsnMgr.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_ENVIRONMENT,
                                     envId,
                                     new Permission[] { perm });
   }

   /**
    * Same environment check, but returns hasPermission's answer to the caller instead of going
    * through verifyPermission.
    */
   protected boolean hasPermissionByEnvironmentReturnBoolVal(String userId, String envId,
                                                             Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      return userPermsnMgr.hasPermission(UserPermissionsManager.RESOURCE_TYPE_ENVIRONMENT, envId,
                                         new Permission[] { perm });
   }


   /**
    * Apptier counterpart of the environment check, used by checkContextPermission in apptier mode;
    * the user id must parse as an int.
    */
   protected void hasPermissionByApptier(String userId,
                                         String apptierId,
                                         Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      userPermsnMgr.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_APPTIER,
                                     apptierId,
                                     new Permission[] { perm });
   }


   /**
    * Returns hasPermission's answer for the apptier resource rather than going through
    * verifyPermission.
    */
   protected boolean hasPermissionByApptierReturnBoolVal(String userId,
                                                         String apptierId,
                                                         Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      return userPermsnMgr.hasPermission(UserPermissionsManager.RESOURCE_TYPE_APPTIER,
                                         apptierId,
                                         new Permission[] { perm });
   }


   /**
    * Technology-level check by technology code, returning hasPermission's answer.
    */
   protected boolean hasPermissionByTechnologyReturnBoolVal(String userId, String techCode,
                                                            Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      return userPermsnMgr.hasPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, techCode,
                                         new Permission[] { perm });
   }


   /**
    * Technology-level check through verifyPermission; refusal handling is left to the caller.
    */
   protected void hasPermissionByTechnology(String userId, String techCode,
                                            Permission perm) throws PssInternalException
   {
      UserPermissionsManager userPermsnMgr = new UserPermissionsManager(Integer.parseInt(userId));
      userPermsnMgr.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, techCode,
                                     new Permission[] { perm });
   }


   /**
    * Supplies the permission that checkContextPermission demands; a subclass overrides this to
    * require a different permission for its requests.
    */
   protected Permission getPermission()
   {
      return UserPermissionsManager.MONITOR_FULL_CONTROL;
   }


   /**
    * Loads the summary values of all given reports for one context in a single query and attaches
    * one SummaryValues per report that has rows. Reports with no rows are not touched. On failure
    * the statement and connection are released and the same exception is rethrown.
    */
   public void buildSummaryValues(ArrayList<Report> list, String ctxId)
                                                                       throws Exception
   {
      // Maps each report id to its report so result rows can be routed back to it. If an id is
      // duplicated, the later report replaces the earlier one here.
      HashMap<String, Report> hash = new HashMap<String, Report>(list.size());
      String inStatement = "";
      String repID;
      Report report;
      // Build up query list
      for (int i = 0; i < list.size(); i++)

      {
         report = list.get(i);
         repID = report.getId();
         // Ids are joined with commas and no trailing comma; for ids "5" and "9" the list is
         // "5,9".
         if (i == list.size() - 1)
         {
            inStatement += repID;
         }
         else
         {
            inStatement += repID + ",";
         }
         hash.put(repID, report);
      }

      // skip the summary values query when there are no report ids
      if (inStatement.length() == 0)
         return;

      // The report ids go into the SQL text as given, while the context id is bound as parameter
      // 1.
      String query = "select FSSV_FSRP_ID, FSSV_KEY, FSSV_VALUE from PS_FSSV_SUMMARY_VALUES where FSSV_FSRP_ID in ("
                     + inStatement + ") and FSSV_CTX_ID = ? ";
      Connection con = null;
      PreparedStatement pstmt = null;
      ResultSet rset = null;
      try
      {
         con = PWUtil.getPWConnection();
         pstmt = con.prepareStatement(query);
         // A non-numeric ctxId throws NumberFormatException here, which the catch below handles
         // like any other failure.
         int ctx = Integer.parseInt(ctxId);
         pstmt.setInt(1, ctx);

         rset = pstmt.executeQuery();

         String id;
         String key;
         Double value;
         HashMap<String, Double> repList;
         String repId;
         HashMap<String, HashMap<String, Double>> repHash = new HashMap<String, HashMap<String, Double>>();
         HashMap<String, Double> aList;
         // Parsing result set
         while (rset.next())
         {
            // get id
            id = String.valueOf(rset.getInt(1));
            // get key
            key = rset.getString(2);
            // get value
            value = new Double(rset.getDouble(3));
            // update hash table
            aList = repHash.get(id);
            // Values are grouped per report id; a repeated key for the same report keeps the last
            // value read.
            if (aList != null)
            {
               aList.put(key, value);
            }
            else
            {
               repList = new HashMap<String, Double>();
               repList.put(key, value);
               repHash.put(id, repList);
            }
         }
         // The result set and statement are closed before the connection is handed back.
         rset.close();
         pstmt.close();

         // free the connection
         PWUtil.freePWConnection(con);

         // Each report id that had rows gets a SummaryValues built from its key-to-value map.
         Iterator<String> it = repHash.keySet().iterator();
         while (it.hasNext())
         {
            repId = it.next();
            repList = repHash.get(repId);
            SummaryValues sv = new SummaryValues(repList);
            report = hash.get(repId);
            report.setSummaryValues(sv);
         }
         return;

      }
      catch (Exception exp)
      {
         // The statement is closed and the connection freed only if they were obtained, and then
         // the original exception is rethrown.
         if (pstmt != null)
         {
            pstmt.close();
         }

         if (con != null)
         {
            PWUtil.freePWConnection(con);
         }
         throw exp;
      }
   }


   /**
    * Builds an error element holding the code and, when name is not null, a parameters element
    * with one parameter per name. name and value are parallel arrays, so value needs at least as
    * many entries as name. A null name entry is written as an empty string.
    */
   public static Element buildErrorElement(String errorCode, String[] name, String value[])
   {
      Element error = new Element(ERROR);
      error.addContent(new Element(CODE).addContent(errorCode));
      Element parameters = null;
      if (name != null)
      {
         parameters = new Element("parameters");
         Element parameter = null;
         for (int i = 0; i < name.length; i++)
         {
            parameter = new Element("parameter");
            parameter.setAttribute(NAME, name[i] == null ? "" : name[i]);

            // values that are not legal XML character data are replaced by an empty string
            parameter.setAttribute(VALUE,
               Verifier.checkCharacterData(value[i]) == null ? value[i] : "");
            parameters.addContent(parameter);
         }
         error.addContent(parameters);
      }
      return error;
   }


   /**
    * build data report element
    * 
    * @param rep sub report holding the results
    * @param language dictionary language
    * @return Jdom element object
    */
   protected Element buildDataElement(SubReport rep, String language)
   {
      // Wraps the header row and data rows of the subreport in a data element, using generic
      // column elements.
      Element dataElem = new Element(DATA);
      addContent(dataElem, rep, language, false);
      return dataElem;
   }


   /**
    * Row 0 of the results is the header and rows 1 onward are data, so the results must contain at
    * least the header row. When useColName is true, data cells are named after their translated
    * column header instead of column.
    */
   protected void addContent(Element mainNode, SubReport rep, String language, boolean useColName)
   {
      // The dictionary is built anew on every call from the language given.
      SimpleDictionary dict = getDictionary(language);
      ArrayList<Object[]> list = rep.getResults();
      ArrayList<DataObject> selectedList = rep.getSelectedObjectList();

      // The header goes in first so data rows follow it in document order.
      addRowHeader(mainNode, dict, list, selectedList);
      for (int j = 1; j < list.size(); j++)
      {
         mainNode.addContent(this.getRowDataElement(list, j, dict, useColName));
      }
   }


   protected void addRowHeader(Element mainNode, SimpleDictionary dict, ArrayList<Object[]> list,
                               java.util.ArrayList<DataObject> selectedList)
   {
      // add header row
      Element rowElem = new Element(ROW);
      // Header cells line up by position with the selected objects, so selectedList needs at least
      // as many entries as the header row has cells.
      Object[] objs = list.get(0);
      String id;
      Element columnElem = null;
      for (int t = 0; t < objs.length; t++)
      {
         DataObject dObj = selectedList.get(t);
         id = String.valueOf(dObj.getId());
         columnElem = new Element(COLUMN);
         String objName = String.valueOf(objs[t]);
         // A translated name, when the dictionary has one, replaces objName so the format lookup
         // below uses it.
         String name = dict.get(objName);
         if (name != "")
         {
            columnElem.setText(name);
            objName = name;
         }
         else
         {
            columnElem.setText(objName);
         }

         String format = "";
         try
         {
            // The format is first looked up by column name; if that yields an empty string, it is
            // looked up by the object's id.
            format = ObjectTree.instance().getFormatString(objName);
            if (format.equals(""))
            {
               format = ObjectTree.instance().getFormatString(id);
            }
         }
         catch (PssInternalException exp)
         {
            // skip, keep the format found so far
         }
         // When neither lookup finds a format, or the lookup throws, the attribute holds whatever
         // format was found so far, at the least "".
         columnElem.setAttribute("format", format);
         rowElem.addContent(columnElem);
      }
      mainNode.addContent(rowElem);
   }


   /**
    * Builds one data row. Each cell's text is String.valueOf of the value, so a null cell shows as
    * "null". With useColName the element name comes from the translated header, which must then be
    * a legal XML element name.
    */
   private Element getRowDataElement(ArrayList<Object[]> list, int j, SimpleDictionary dict,
                                     boolean useColName)
   {
      Object[] objs = list.get(j);
      Object[] headerObjs = list.get(0);
      Element rowElem = new Element(ROW);
      for (int k = 0; k < objs.length; k++)
      {
         Element columnElem;
         if (useColName)
         {
            String objName = String.valueOf(headerObjs[k]);
            String name = dict.get(objName);
            if (name != "")
            {
               columnElem = new Element(name);
            }
            else
            {
               columnElem = new Element(objName);
            }
         }
         else
         {
            columnElem = new Element(COLUMN);
         }
         columnElem.setText(String.valueOf(objs[k]));
         rowElem.addContent(columnElem);
      }
      return rowElem;
   }


   /**
    * Loads the translations for the language from udrTxtResource.xml through a new
    * DictionaryManager.
    */
   private SimpleDictionary getDictionary(String language)
   {
      DictionaryManager udrDictionaryMgr = new DictionaryManager();
      SimpleDictionary dict = new SimpleDictionary();
      dict.setDict(language, "udrTxtResource.xml", true, udrDictionaryMgr);
      return dict;
   }


   /**
    * Turns each input subreport definition into an output subreport made of selection, order and
    * filter elements, plus the query when isQuery is set. Definitions whose select element has no
    * children are left out of the returned list. The last filter row's LOGIC text is cleared and
    * the query element is moved, so the input elements are changed as a side effect.
    */
   protected List<Element> buildSubListElements(final List<Element> subRepList,
                                                final boolean isQuery)
   {
      final int size = subRepList.size();
      final ArrayList<Element> list = new ArrayList<Element>(size);
      for (int i = 0; i < size; i++)
      {
         final Element index = subRepList.get(i);
         final Element subreport = new Element(UDR_SUBREPORT);
         // name and sum_level are always copied, and id only when the input has one.
         subreport.setAttribute("name", index.getAttributeValue("name"));
         subreport.setAttribute("sum_level", index.getAttributeValue("sum_level"));
         if (index.getAttributeValue("id") != null)
         {
            subreport.setAttribute("id", index.getAttributeValue("id"));
         }

         Element selectionElem = new Element(SELECTION);
         /* create select/sort/filter elements */
         Element select = index.getChild(SELECT);
         /* do nothing if selection is empty */
         if (select.getChildren().size() != 0)
         {
            List<Element> selectRows = XmlUtility.getChildren(select);
            for (int j = 0; j < selectRows.size(); j++)
            {
               Element row = selectRows.get(j);
               Element object = new Element(OBJECT);
               // Each select row becomes an object with the id, name and tooltip taken from its
               // NODE_ID, NODE_NAME and TOOL_TIP children.
               object.setAttribute(ID, row.getChild("NODE_ID").getText());
               object.setAttribute(NAME, row.getChild("NODE_NAME").getText());
               object.setAttribute(TOOL_TIP, row.getChild("TOOL_TIP").getText());
               selectionElem.addContent(object);
            }
            subreport.addContent(selectionElem);

            Element orderElem = new Element(ORDER);
            Element sort = index.getChild("sort");
            selectRows = XmlUtility.getChildren(sort);
            for (int k = 0; k < selectRows.size(); k++)
            {
               final Element row = selectRows.get(k);
               final Element object = new Element(OBJECT);
               // Only sort rows whose SORT text is exactly "true" contribute to the order.
               if (row.getChild("SORT").getText()
                  .equals(com.sydalia.fs.view.server.AbstractRequester.TRUE))
               {
                  object.setAttribute(ID, row.getChild("NODE_ID").getText());
                  object.setAttribute(NAME, row.getChild("NODE_NAME").getText());
                  object.setAttribute(AbstractRequester.TOOL_TIP,
                                      row.getChild("TOOL_TIP").getText());

                  String asc = row.getChild("ASCENDING").getText();
                  // An ASCENDING text of "102" gives "asc"; any other text gives "desc".
                  if (asc.equals("102"))
                  {
                     asc = "asc";
                  }
                  else
                  {
                     asc = "desc";
                  }
                  object.setAttribute("order", asc);
                  orderElem.addContent(object);
               }
            }
            subreport.addContent(orderElem);

            Element filterElem = new Element("filter");
            Element filter = index.getChild("filter");
            selectRows = XmlUtility.getChildren(filter);
            int numberOfOpens = 0;
            int numberOfCloses = 0;
            ArrayList<Element> rowList = new ArrayList<Element>();
            // Filter rows are gathered until the total length of their OPEN texts equals that of
            // their CLOSE texts. Each balanced run is then built as one condition tree. For rows
            // with OPEN "(" then CLOSE ")", the counts go 1:0, then 1:1, so both rows are built
            // together. A row with neither OPEN nor CLOSE text balances on its own. Rows that
            // never balance are not built.
            for (int g = 0; g < selectRows.size(); g++)
            {
               final Element row = selectRows.get(g);
               // The last row's LOGIC is blanked so the final condition carries no trailing
               // operator; this writes into the input row.
               if (g == selectRows.size() - 1)
               {
                  row.getChild("LOGIC").setText("");
               }
               final String open = row.getChild("OPEN").getText();
               numberOfOpens += open.length();
               final String close = row.getChild("CLOSE").getText();
               numberOfCloses += close.length();
               rowList.add(row);
               if (numberOfOpens == numberOfCloses)
               {
                  this.buildCondition(rowList, filterElem);
                  // After a balanced run is built, the counters and the gathered rows are reset
                  // for the next run.
                  rowList.clear();
                  numberOfOpens = 0;
                  numberOfCloses = 0;
               }
            }
            subreport.addContent(filterElem);

            if (isQuery)
            { /*
             * only move the query over if it was asked for and there is one
             */
               Element query = index.getChild(QUERY);
               if (query != null && query.getText().length() > 0)
               {
                  // The query is detached from the input before it is added, because a JDOM
                  // element can have only one parent at a time.
                  index.removeContent(query);
                  subreport.addContent(query);
               }
            }

            // A subreport is only added when its selection was non-empty.
            list.add(subreport);
         }
      }
      return list;
   }


   /**
    * Builds nested condition elements from one balanced run of filter rows by recursion, removing
    * rows from the list as they are used. A row with OPEN text adds an empty condition, strips one
    * opening character, and recurses into that condition, so each opening character is one level
    * of nesting. A row without OPEN text becomes an expression. Its LOGIC goes on the condition
    * reached by climbing one parent per CLOSE character, and the rest continue under elem climbed
    * the same way. For rows A with OPEN "(" and LOGIC AND, and B with CLOSE ")", the result is one
    * outer condition holding A's condition (operator AND) and B's condition.
    */
   private void buildCondition(List<Element> rows, Element elem)
   {
      final Element cond = new Element("condition");
      final Element exp = new Element("expression");
      final Element row = rows.get(0);
      final String open = row.getChild("OPEN").getText();
      final String close = row.getChild("CLOSE").getText();
      final String type = row.getChild("TYPE").getText();

      // The datatype defaults to "string" when the row has no DATATYPE child.
      String datatype = "string";
      if (row.getChild("DATATYPE") != null)
      {
         datatype = row.getChild("DATATYPE").getText();
      }

      if (open.equals(""))
      {
         exp.setAttribute("type", type);
         exp.setAttribute("datatype", datatype);
         exp.setAttribute("operand1", row.getChild("NODE_ID").getText());
         exp.setAttribute("operand1_name", row.getChild("NODE_NAME").getText());
         exp.setAttribute(TOOL_TIP, row.getChild("TOOL_TIP").getText());
         final String oper = row.getChild("OPER").getText();
         String value = row.getChild("VALUE").getText();

         // A '*' in the value becomes '%'; buildTabElement does the reverse for display when a
         // parameter has isConvert set.
         value = value.replace('*', '%');
         String val = "";

         exp.setAttribute("operator", oper);
         if (datatype.equals("time"))
         {
            // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.fraction] form and throws
            // IllegalArgumentException otherwise.
            Timestamp ts = Timestamp.valueOf(value);
            String time = ts.toString();
            // Timestamp.toString always adds a fraction part, such as ".0", and it is cut off so
            // only whole seconds reach the to_date format.
            if (time.lastIndexOf('.') != -1)
            {
               time = time.substring(0, time.lastIndexOf('.'));
            }
            val = "{pss to_date('" + time + "','YYYY-MM-DD HH24:MI:SS')}";
         }
         else
         {
            if (value.indexOf("'") != -1)
            {
               // Single quotes are doubled so they stay literal inside the quoted operand.
               value = value.replaceAll("'", "''");
            }
            // For IN and NOT IN, the comma-separated tokens are each trimmed and quoted; "a, b"
            // becomes ('a','b'). The value needs at least one token, because the first nextToken
            // call is not guarded.
            if (oper.equals("IN") || oper.equals("NOT IN"))
            {
               StringTokenizer tokens = new StringTokenizer(value,
                                                            com.sydalia.fs.view.server.AbstractRequester.DELIMITER);
               val = "('" + tokens.nextToken().trim() + "'";

               while (tokens.hasMoreTokens())
               {
                  final String token = tokens.nextToken().trim();
                  val += ",'" + token + "'";
               }
               val += ")";
            }
            else
            {
               // A "cnt" type or an empty value is passed through unquoted; anything else is
               // trimmed and single-quoted.
               if ((!type.equals("cnt")) && (value.length() > 0))
               {
                  val = "'" + value.trim() + "'";
               }
               else
               {
                  val = value;
               }
            }
         }

         exp.setAttribute("operand2", val);
         cond.addContent(exp);
         elem.addContent(cond);

         // The row is used up here, so the recursive call below only sees the rows after it.
         rows.remove(row);

         int len = close.length();

         // With no CLOSE text the operator belongs to this condition itself; each closing
         // character moves one level up, to the condition that bracket closes.
         Element logic = cond;
         while (len > 0)
         {
            logic = (Element)logic.getParent();
            len--;
         }

         logic.setAttribute("operator", row.getChild("LOGIC").getText());
         if (!rows.isEmpty())
         {

            // The remaining rows continue as siblings at the level left after the closing
            // characters, found by climbing from elem the same number of levels.
            Element tmp = elem;
            len = close.length();
            while (len > 0)
            {
               tmp = (Element)tmp.getParent();
               len--;
            }

            this.buildCondition(rows, tmp);
         }
      }
      else
      {

         // The row is taken out and then put back at the front with one fewer opening character,
         // so it is processed again one level deeper. Its OPEN text in the input is changed by
         // this.
         rows.remove(row);
         elem.addContent(cond);

         final String subStr = open.substring(1);
         row.getChild("OPEN").setText(subStr);
         rows.add(0, row);

         this.buildCondition(rows, cond);
      }
   }


   /**
    * Builds a tab with one group per parameter, each holding a row whose controls depend on the
    * type code. P and R parameters with the same data value share one radio group: the first
    * creates it, and later ones add their rows to it. defaultTimeData carries a day count from one
    * of these parameters to the next one in the same group within this call, so the order of the
    * list decides which of them gets a computed default.
    */
   protected Element buildTabElement(String tabName, ArrayList<Parameter> list,
                                     ParameterList parList, Map<String, Object> paramMap,
                                     Report rep, MultiLevelDictionary repDict)
                                                                              throws ParseException
   {
      HashMap<String, Integer> defaultTimeData = new HashMap<String, Integer>();

      Element tab = new Element(tabName);

      /* holding the group element in the tab */
      Element group = null;

      /* holding the row element in the group */
      Element row = null;

      /* hold combo element in the row */
      Element combo = null;

      for (Parameter param : list)
      {

         // When the parameter is marked for conversion, a '%' in the stored value is shown as '*'.
         String value = param.getRealValue(); // original value
         boolean isConvert = param.isConvert();
         if (isConvert && value.indexOf("%") != -1)
         {
            value = value.replace('%', '*');
         }

         String paramName = param.getName();
         String paramType = param.getType();
         // showList supplies the prefix, suffix, caption and middle texts by position, and the
         // branches below read only the entries present.
         ArrayList<String> showList = param.getSplitShowName(repDict, paramMap);
         double maxValue = param.getMaxValue();
         double minValue = param.getMinValue();

         Object[] paramObj = param.getListOfValues();
         String paramData = param.getData();

         // A fresh group and row are made for each parameter; for a P or R parameter joining an
         // existing group, this new group is never added.
         group = new Element(GROUP);
         group.setAttribute("id", "group_" + paramName);
         row = new Element("row");

         // L and B parameters become a combo of their list of values. The selected index stays 0
         // when no value matches.
         if (paramType.equals("L") || paramType.equals("B"))
         {
            row.setAttribute("type", LIST);

            if (showList.size() >= 2)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", showList.get(1));
            }
            else if (showList.size() > 0)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", "");
            }

            combo = new Element(COMBO);
            combo.setAttribute("id", paramName);

            Element item = null;
            int select = 0;
            for (int j = 0; j < paramObj.length; j++)
            {
               item = new Element(ITEM);
               item.setAttribute("id", (String)paramObj[j]);
               if (((String)paramObj[j]).equals(value))
               {
                  select = j;
               }
               // Each item's id is wrapped into a translation key; when there is no translation,
               // or it is empty, the raw id is shown.
               final String translate = "$TC{${" + (String)paramObj[j] + "}" + "}";
               final String text = repDict.get(translate, paramMap, null);
               if (text != null && text.length() > 0)
               {
                  item.setText(text);
               }
               else
               {
                  item.setText((String)paramObj[j]);
               }
               combo.addContent(item);
            }
            combo.setAttribute(AbstractRequester.SELECTINDEX, String.valueOf(select));
            row.addContent(combo);
            group.addContent(row);
            tab.addContent(group);
         }
         else if (paramType.equals("V")) // VLIST
         {
            row.setAttribute("type", LIST);
            if (showList.size() >= 2)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", showList.get(1));
            }
            else if (showList.size() > 0)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", "");
            }

            combo = new Element(COMBO);
            combo.setAttribute("id", paramName);

            String text;
            int[] hourGroups = HourGroups.getInstance().getIds();
            Element item = null;
            int select = 0;

            item = new Element(ITEM);
            item.setAttribute("id", "0");
            item.setText(repDict.getTranslatedStr("All"));
            combo.addContent(item);

            for (int j = 0; j < hourGroups.length; j++)
            {
               item = new Element(ITEM);
               item.setAttribute("id", String.valueOf(hourGroups[j]));
               if (String.valueOf(hourGroups[j]).equals(value))
               {
                  select = j + 1;
               }

               text = HourGroups.getInstance().getNameById(hourGroups[j]);
               final StringBuffer translateText = new StringBuffer(repDict.getTranslatedStr(text));
               if (translateText.length() == 0)
               {
                  item.setText(text);
               }
               else
               {
                  // The first letter of the translated name is upper-cased; an empty translation
                  // falls back to the untranslated name.
                  final String c = translateText.substring(0, 1);
                  translateText.replace(0, 1, c.toUpperCase());
                  item.setText(translateText.toString());
               }

               combo.addContent(item);

            }
            combo.setAttribute(AbstractRequester.SELECTINDEX, String.valueOf(select));
            row.addContent(combo);
            group.addContent(row);
            tab.addContent(group);
         }
         else if (paramType.equals("C"))
         {
            row.setAttribute("type", "C");
            if (showList.size() > 0)
            {
               row.setAttribute("prefix", showList.get(0));
            }
            if (value.equals("T") || value.equals("F"))
            {
               Element checkbox = new Element(CHECKBOX);
               checkbox.setAttribute("id", paramName);
               if (value.equals("F"))
               {
                  checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.FALSE);
               }
               else
               {
                  checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.TRUE);
               }
               row.addContent(checkbox);
            }
            else
            {
               String counters = "";
               String checkListName = "";
               Parameter p;
               for (int j = 0; j < parList.getParams().size(); j++)
               {
                  p = parList.getParams().get(j);
                  if (p.getType().equals("G") && p.getData().equals(paramName))
                  {
                     counters = p.getRealValue();
                     checkListName = p.getName();
                     break;
                  }
               }
               StringTokenizer tokens = new StringTokenizer(value, DELIMITER);
               while (tokens.hasMoreTokens())
               {
                  String token = tokens.nextToken();
                  Element checkbox = new Element(CHECKBOX);
                  String translate = "$TC{${" + token + "}" + "}";
                  checkbox.setAttribute(CAPTION, repDict.get(translate, null, null));
                  checkbox.setAttribute("id", checkListName + "_" + "checkbox" + "_" + token);
                  StringTokenizer counterTokens = new StringTokenizer(counters, DELIMITER);
                  while (counterTokens.hasMoreTokens())
                  {
                     String counterToken = counterTokens.nextToken();
                     if (counterToken.equals(token))
                     {
                        checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.TRUE);
                        break;
                     }
                  }
                  // An option not found among the counters is marked false explicitly.
                  if (checkbox.getAttribute(SELECTED) == null)
                  {
                     checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.FALSE);
                  }
                  row.addContent(checkbox);
               }
            }

            group.addContent(row);
            tab.addContent(group);
         }
         else if (paramType.equals("P")) // Date radio box
         {

            boolean newGroup = true;
            String from;
            String end;
            Element groupElement = null;

            List<Element> groupList = XmlUtility.getChildren(tab, GROUP);
            for (int j = 0; j < groupList.size(); j++)
            {
               groupElement = groupList.get(j);
               if (groupElement.getAttribute(GROUPID) != null
                   && groupElement.getAttributeValue(GROUPID).equals(paramData))
               {
                  newGroup = false;
                  break;
               }
            }

            if (newGroup)
            {

               group.setAttribute(GROUPID, paramData);

               if (showList.size() > 0)
               {
                  row.setAttribute("prefix", showList.get(0));
               }

               // A non-empty value other than "0" makes this parameter's radio the selected one in
               // its group.
               if (value != null && value.length() > 0 && !value.equals("0"))
               {
                  group.setAttribute(SELECTID, "radio_" + paramName);
               }

            }
            else
            {
               if (groupElement != null && value != null && value.length() > 0
                   && !value.equals("0"))
               {
                  groupElement.setAttribute(SELECTID, "radio_" + paramName);
               }
            }

            if (value != null && value.length() > 0 && !value.equals("0"))
            {

               // The value holds "from,to" dates separated by a comma; the day count is their
               // difference in whole days, with any part-day dropped by integer division.
               final int index = value.indexOf(",");
               final Timestamp fromDate = PsDateFormat.parse(value.substring(0, index));
               final Timestamp endDate = PsDateFormat.parse(value.substring(index + 1));
               final long milli = endDate.getTime() - fromDate.getTime();

               final int daysNum = (int)(milli / (1000 * 60 * 60 * 24));

               // Stored so a later R parameter in the same group can show this range as its
               // default.
               defaultTimeData.put(paramData, new Integer(daysNum));

               // When joining an existing group, its first row is expected to hold a combo and an
               // input. The input shows the span in days if the selected combo item's text is
               // "Days", or otherwise in weeks; 14 days gives "2" in weeks.
               if (groupElement != null && !newGroup)
               {
                  final Element lastRow = groupElement.getChild("row");
                  final Element monthOrDay = lastRow.getChild(COMBO);
                  final Element date = lastRow.getChild("input");
                  String selected = "";
                  List<?> items = monthOrDay.getChildren();
                  Element item;
                  for (int f = 0; f < items.size(); f++)
                  {
                     item = (Element)items.get(f);
                     if (String.valueOf(f).equals(monthOrDay.getAttributeValue(AbstractRequester.SELECTINDEX)))
                     {
                        selected = item.getText();
                        break;
                     }
                  }
                  String lValue = "";
                  if (selected.equals("Days"))
                  {
                     lValue = String.valueOf(daysNum);
                  }
                  else
                  {
                     lValue = String.valueOf(daysNum / 7);
                  }

                  date.setAttribute(VALUE, lValue);
               }
            }
            else if (defaultTimeData.get(paramData) != null)
            {
               // use default value +/- -1 from today
               final int daysNum = defaultTimeData.get(paramData).intValue();

               // get the current date
               final Calendar cal = Calendar.getInstance();
               cal.add(Calendar.DAY_OF_MONTH, -1);
               final Date endDate = cal.getTime();
               end = PsDateFormat.format(endDate);
               cal.add(Calendar.DAY_OF_MONTH, -1 * daysNum);
               final Date fromDate = cal.getTime();
               from = PsDateFormat.format(fromDate);

               value = from + "," + end;
            }

            row.setAttribute("type", "P");
            Element radio;
            radio = new Element(RADIO);
            radio.setAttribute("id", "radio_" + paramName);
            if (showList.size() >= 2)
            {
               radio.setAttribute(CAPTION, showList.get(1));
            }
            row.addContent(radio);

            if (showList.size() >= 3)
            {
               row.setAttribute("middle", showList.get(2));
            }

            // The date element carries the value as given, or the range computed above.
            final Element date = new Element("date");
            date.setAttribute("id", paramName);
            date.setAttribute(VALUE, value);
            row.addContent(date);

            if (newGroup)
            {
               group.addContent(row);
               tab.addContent(group);
            }
            else
            {
               if (groupElement != null)
               {
                  groupElement.addContent(row);
               }
            }

         }
         else if (paramType.equals("R")) // Radio Time Intervals
         {
            boolean newGroup = true;
            Element groupElement = null;
            int num = 0;
            final List<?> groupList = tab.getChildren(GROUP);
            for (int j = 0; j < groupList.size(); j++)
            {
               groupElement = (Element)groupList.get(j);
               if (groupElement.getAttribute(GROUPID) != null
                   && groupElement.getAttributeValue(GROUPID).equals(paramData))
               {
                  newGroup = false;
                  break;
               }
            }

            if (newGroup)
            {

               group.setAttribute(GROUPID, paramData);

               if (showList.size() > 0)
               {
                  row.setAttribute("prefix", showList.get(0));
               }

               if (value != null && value.length() > 0 && !value.equals("0"))
               {
                  group.setAttribute(SELECTID, "radio_" + paramName);
               }

            }
            else
            {
               if (groupElement != null && value != null && value.length() > 0
                   && !value.equals("0"))
               {
                  groupElement.setAttribute(SELECTID, "radio_" + paramName);
               }
            }

            row.setAttribute("type", "R");
            final Element radio = new Element(RADIO);
            radio.setAttribute("id", "radio_" + paramName);
            if (showList.size() >= 2)
            {
               radio.setAttribute(CAPTION, showList.get(1));
            }
            row.addContent(radio);
            combo = new Element(COMBO);
            combo.setAttribute("id", paramName + "Type");

            Parameter p = parList.getItem(paramName + "Type");
            final String pValue = p.getRealValue();
            Element item = null;
            int select = 0;
            for (int j = 0; j < paramObj.length; j++)
            {
               item = new Element(ITEM);
               item.setAttribute("id", (String)paramObj[j]);
               if (((String)paramObj[j]).equals(pValue))
               {
                  select = j;
               }
               final String translate = "$TC{${" + (String)paramObj[j] + "}" + "}";
               // Unlike the L list, items here show the translation with no fallback to the raw
               // id.
               item.setText(repDict.get(translate, null, null));
               combo.addContent(item);
            }
            combo.setAttribute(AbstractRequester.SELECTINDEX, String.valueOf(select));
            String lastValue;
            Element lastRow;
            Element date;
            Calendar cal;
            Date endDate;
            String end;
            Date fromDate;
            String from;

            if (value != null && value.length() > 0 && !value.equals("0"))
            {
               // The value must parse as an int. Weeks are stored as days, so 3 weeks is kept as
               // 21 for a later date-range parameter in the group.
               num = Integer.parseInt(value);

               if (pValue.equals("Days")) // number of days
               {
                  defaultTimeData.put(paramData, new Integer(num));

               }
               else
               // number of weeks
               {
                  num = 7 * num;
                  defaultTimeData.put(paramData, new Integer(num));

                  // Convert a weekly value to been daily so that in case the
                  // type
                  // changes (weekly to daily) the number of days will be right
               }

               // When joining an existing group, the date in its first row is set to a range
               // ending now and starting num days earlier.
               if (groupElement != null && !newGroup)
               {
                  lastValue = "";
                  lastRow = groupElement.getChild("row");
                  date = lastRow.getChild("date");

                  // get the current date
                  cal = Calendar.getInstance();

                  endDate = cal.getTime();
                  end = PsDateFormat.format(endDate);
                  cal.add(Calendar.DAY_OF_MONTH, -1 * num);
                  fromDate = cal.getTime();
                  from = PsDateFormat.format(fromDate);

                  lastValue = from + "," + end;
                  date.setAttribute(VALUE, lastValue);
               }
            }
            else if (defaultTimeData.get(paramData) != null)
            {
               final int daysNum = defaultTimeData.get(paramData).intValue();
               if (pValue.equals("Days"))
               {
                  value = String.valueOf(daysNum);
               }
               else
               {
                  value = String.valueOf(daysNum / 7);
               }

            }
            final Element input = new Element(INPUT);
            input.setAttribute("id", paramName);
            input.setAttribute(VALUE, value);
            // The constraint keeps the double bounds as printed, so a range of 1 to 365 is written
            // as "int(1.0,365.0)".
            input.setAttribute(CON, "int(" + minValue + "," + maxValue + ")");
            if (maxValue >= 1000)
            {
               input.setAttribute("size", "large");
            }
            else
            {
               input.setAttribute("size", "small");
            }
            row.addContent(input);
            row.addContent(combo);

            if (newGroup)
            {
               group.addContent(row);
               tab.addContent(group);
            }
            else
            {
               if (groupElement != null)
               {
                  groupElement.addContent(row);
               }
            }

         }
         else if (paramType.equals("F"))
         {

            // Builds a checkbox with a float input. The checkbox is selected when the value is
            // non-empty and not "0".
            row.setAttribute("type", CHECKBOXES);
            if (showList.size() >= 2)
            {
               row.setAttribute("suffix", showList.get(1));
            }
            else if (showList.size() > 0)
            {
               row.setAttribute("suffix", "");
            }

            Element checkbox = new Element(CHECKBOX);
            checkbox.setAttribute("id", "checkbox_" + paramName);
            if (showList.size() > 0)
            {
               checkbox.setAttribute(CAPTION, showList.get(0));
            }

            Parameter par;
            if (value != null && value.length() > 0 && !value.equals("0"))
            {
               checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.TRUE);
            }
            else
            {
               checkbox.setAttribute(SELECTED, com.sydalia.fs.view.server.AbstractRequester.FALSE);
            }

            // The checkbox is made dependent on the group named by the parameter's data, but only
            // when that parameter is in this list and the report's technology is not "ALL".
            if (paramData != null && paramData.length() > 0
                && !(rep.getTechnology()).equals("ALL"))
            {
               for (int k = 0; k < list.size(); k++)
               {
                  par = list.get(k);
                  if (par.getName().equals(paramData))
                  {
                     checkbox.setAttribute(AbstractRequester.DEPEND, "enabled_dep(group_" + paramData
                                                                     + ")");
                     break;
                  }
               }
            }
            row.addContent(checkbox);

            final Element input = new Element(INPUT);
            input.setAttribute("id", paramName);
            input.setAttribute("size", "large");
            // A null or "0" value leaves the input empty.
            if (value == null || value.equals("0"))
            {
               value = "";
            }
            input.setAttribute(VALUE, value);
            input.setAttribute(CON, "float(" + minValue + "," + maxValue + ")");

            row.addContent(input);
            group.addContent(row);
            tab.addContent(group);
         }
         else if (paramType.equals("K")) // LOV
         {

            // A list-of-values row; its entityPlural attribute is the translation of the
            // "instancePlural" entry of paramMap.
            row.setAttribute("type", "K");
            if (showList.size() >= 2)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", showList.get(1));
            }
            else if (showList.size() > 0)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", "");
            }

            // add entityPlural paramMap item to row
            String instPlural = (String)paramMap.get("instancePlural");
            String instPluralTrans = repDict.get(instPlural, paramMap, null);
            row.setAttribute("entityPlural", instPluralTrans);

            final Element input = new Element(INPUT);
            input.setAttribute("id", paramName);
            input.setAttribute(VALUE, value);
            if (paramType.equals("I"))
            {
               input.setAttribute(CON, "int(" + (int)minValue + "," + (int)maxValue + ")");
               if (maxValue < 1000)
               {
                  input.setAttribute("size", "small");
               }
               else
               {
                  input.setAttribute("size", "large");
               }
            }
            else if (paramType.equals("N"))
            {
               input.setAttribute(CON, "float(" + minValue + "," + maxValue + ")");
               input.setAttribute("size", "large");
            }
            else
            {
               input.setAttribute("size", "large");
            }
            row.addContent(input);
            group.addContent(row);
            tab.addContent(group);

         }
         else
         // text, integer and float inputs
         {
            // A plain input row. Integer inputs get an int constraint with the bounds cut to ints,
            // so bounds of 1.0 and 500.0 give "int(1,500)" and a small field; a maximum of 1000 or
            // more gives a large one. Float inputs get a float constraint and a large field.
            row.setAttribute("type", TEXT);
            if (showList.size() >= 2)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", showList.get(1));
            }
            else if (showList.size() > 0)
            {
               row.setAttribute("prefix", showList.get(0));
               row.setAttribute("suffix", "");
            }

            Element input = new Element(INPUT);
            input.setAttribute("id", paramName);
            input.setAttribute(VALUE, value);
            if (paramType.equals("I"))
            {
               input.setAttribute(CON, "int(" + (int)minValue + "," + (int)maxValue + ")");
               if (maxValue < 1000)
               {
                  input.setAttribute("size", "small");
               }
               else
               {
                  input.setAttribute("size", "large");
               }
            }
            else if (paramType.equals("N"))
            {
               input.setAttribute(CON, "float(" + minValue + "," + maxValue + ")");
               input.setAttribute("size", "large");
            }
            else
            {
               input.setAttribute("size", "large");
            }
            row.addContent(input);
            group.addContent(row);
            tab.addContent(group);
         }
      }
      return tab;
   }


   /**
    * Builds a sample tree request for environment 2534, with apptier "-88" for environment mode,
    * runs it through one handler as user "0", and prints the response XML.
    */
   public static void main(String[] args)
   {
      try
      {
         UDRPortletsTreeRequest udrRequest = new UDRPortletsTreeRequest();

         Element request = new Element(REQUEST);
         request.setAttribute(ID, "GetTree");
         request.setAttribute(ENVID, "2534");
         request.setAttribute(APPTIERID, "-88");
         request.setAttribute(NAME, "GetTree");
         request.setAttribute(LANGUAGE, "en");
         request.setAttribute(CODE, "fs-gui");
         request.setAttribute("product", "FS/FP");
         try
         {
            Element response = udrRequest.getResponse(request, "0");
            XMLOutputter xmlout = new XMLOutputter();
            System.out.println(xmlout.outputString(response));
         }
         catch (Exception exp)
         {
            exp.printStackTrace();
         }
      }
      catch (Exception exp)
      {
         exp.printStackTrace();
      }
   }


   /**
    * Holds the environment id in environment mode or the apptier id in apptier mode, as set by
    * setContextId.
    */
   protected String m_contextId;

   /**
    * True when m_contextId holds an apptier id.
    */
   protected boolean m_apptierMode;

   /**
    * XML element and attribute names shared by the handlers; ERROR and CODE form the element built
    * by buildErrorElement.
    */
   public static final String ERROR = "error";
   public static final String CODE = "code";

   public static final String ROWSETS = "rowsets";
   public static final String ROWSET = "rowset";
   public static final String ROW = "row";
   public static final String ROWS = "rows";
   public static final String COLUMN = "column";
   public static final String ROWNUM = "rownum";

   public static final String REQUEST = "request";
   public static final String RESPONSE = "response";

   public static final String PARAMS = "params";
   public static final String PARAM = "param";
   public static final String ITEM = "item";
   public static final String INPUT = "input";
   public static final String VALUE = "value";
   /**
    * Attribute that holds an input's constraint, such as "int(1,500)".
    */
   public static final String CON = "variable";
   public static final String SELECTED = "selected";
   public static final String CHECKBOX = "checkbox";
   public static final String RADIO = "radio";
   public static final String COMBO = "combo";
   public static final String CAPTION = "caption";
   public static final String DEPEND = "dependencies";
   public static final String FUNCTION = "function";

   public static final String SERVER = "server";
   public static final String GROUP = "group";
   public static final String MESSAGE = "message";
   public static final String DATA = "data";
   public static final String FORMAT = "format";
   public static final String DATE = "date";

   public static final String USER = "login-user-id";
   public static final String TRUE = "true";
   public static final String FALSE = "false";
   public static final String DELIMITER = ",";

   /**
    * An apptier id equal to this value switches the context to the environment id.
    */
   public static final String CROSSAPPTIER_ID = "-88";
   public static final String ALL_APPTIERS = "ALL";

   public static final String ID = "id";
   public static final String NAME = "name";
   public static final String TOOL_TIP = "tooltip";
   public static final String ENVID = "env_id";
   public static final String APPTIERID = "apptier";
   public static final String APPTIERS = "apptiers";
   public static final String SELECTINDEX = "selectedIndex";
   public static final String GROUPID = "radioGroupID";
   public static final String SELECTID = "selectedRadioID";
   public static final String REMOVED = "removed";
   public static final String EXCEPTION = "exceptions";

   public static final String PROFILE = "profile";
   public static final String CUSTOMIZED = "customized";
   public static final String LOAD = "load";
   public static final String CAPACITY = "capacity";
   public static final String AVAILABILITY = "availability";
   public static final String TECH = "tech";
   public static final String STATUS = "status";
   public static final String SET = "set";
   public static final String LANG = "lang";
   public static final String LANGUAGE = "language";

   public static final String REPORTID = "report_id";
   public static final String REPORTNAME = "report_name";
   public static final String REPORTEXP = "report_explanation";
   public static final String CATEGORY = "category";
   public static final String MODE = "mode";
   public static final String ORDER = "order";
   public static final String SORT = "sort";
   public static final String QUERY = "query";
   public static final String ROLE = "role";
   public static final String DESC = "description";
   public static final String GENERAL = "general";
   public static final String TIME = "time";
   public static final String FILTER = "filter";
   /**
    * Parameter type codes; the branches of buildTabElement compare against these letters.
    */
   public static final String CHECKBOXES = "F";
   public static final String CHECKS = "C";
   public static final String CHECKSLIST = "G";
   public static final String RADIOS = "R";
   public static final String RADIODATE = "P";
   public static final String TEXT = "T";
   public static final String INTEGER = "I";
   public static final String FLOAT = "N";
   public static final String LIST = "L";
   public static final String VLIST = "V";
   public static final String TESTBOX = "B";
   public static final String LOV = "K";

   public static final String UDR_FILTER = "filter";
   public static final String SELECTION = "selection";
   public static final String OBJECT = "object";
   public static final String UDR_REPORT = "report";
   public static final String UDR_SUBREPORT = "subreport";
   public static final String UDR_PARAMS = "parameters";
   public static final String UDR_PARAM = "parameter";
   public static final String UDR_MESSAGE = "message";
   public static final String REP_ID = "rep_id";
   public static final String SUMLEVEL = "sum_level";
   public static final String SELECT = "select";
   public static final String CARTESIAN = "cartesian";
   public static final String LINKID = "link_id";

   /**
    * Codes placed in the code element of error responses; a refusal in checkContextPermission uses
    * PERMISSION_ERROR.
    */
   public static final String NO_ERROR = "0";
   public static final String EMPTY = "28000";
   public static final String CONN_ERROR = "28001";
   public static final String EXP_PCT_ERROR = "28002";
   public static final String PERIOD_ERROR = "28003";
   public static final String CHECKS_ERROR = "28004";
   public static final String EMPTY_PARAMETER_ERROR = "28005";
   public static final String TOO_MANY_CHECKS_ERROR = "28006";
   public static final String SAVE_PARAMETERS_ERROR = "28007";
   public static final String RUN_REPORT_ERROR = "28008";
   public static final String SAVE_SCHEDULE_ERROR = "28009";
   public static final String SET_ERROR = "28010";
   public static final String GET_REPGEN_ERROR = "28014";
   public static final String PARSE_DATE_ERROR = "28015";
   public static final String DELETE_REPORT_ERROR = "28016";
   public static final String GET_REPORT_ERROR = "28017";
   public static final String CHECKING_ERROR = "28018";
   public static final String GET_INFO_ERROR = "28019";
   public static final String REPORT_MISSING_ERROR = "28986";
   public static final String SQL_ERROR = "28020";
   public static final String INTERNAL_ERROR = "28021";
   public static final String TREE_ERROR = "28022";
   public static final String LIST_VALUES_ERROR = "28023";
   public static final String UDR_REPORT_ERROR = "28024";
   public static final String EXECUTE_ERROR = "28026";
   public static final String SAVE_NEW_ERROR = "28027";
   public static final String HISTORY = "28028";
   public static final String QUERY_ERROR = "28029";
   public static final String INCLUSION_ERROR = "28030";
   public static final String SETTINGS_ERROR = "28031";
   public static final String ALREADY_EXISTS_ERROR = "28032";
   public static final String GET_LAUNCH_DETAILS_ERROR = "28033";
   public static final String ROLE_LIST_ERROR = "28034";
   public static final String NEW_EXECUTE_ERROR = "28035";
   public static final String GET_EDIT_ERROR = "28036";
   public static final String START_JOB_ERROR = "28037";
   public static final String LOCK_ERROR = "28038";
   public static final String UP_DOWN_ERROR = "28039";
   public static final String FROM_TO_ERROR = "28040";
   public static final String GET_MAIL_ERROR = "28041";
   public static final String SET_MAIL_ERROR = "28042";
   public static final String MIN_MAX_ERROR = "28043";
   public static final String DIRECTORY_ERROR = "28988";
   public static final String PERMISSION_ERROR = "28059";
   public static final String APPTIER_LIST_COMBO_PERMISSION_ERROR = "28060";

}
