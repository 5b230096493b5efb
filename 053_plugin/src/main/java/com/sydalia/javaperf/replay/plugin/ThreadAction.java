/*
 * Parses one tab-separated log line into typed fields and can collect child actions under it to
 * form a call tree. Object and tag names pass through static maps shared by all instances, so each
 * distinct name is kept as one String object across every parsed line. toString returns the
 * "object.tag()" text built once in the constructor.
 */
package com.sydalia.javaperf.replay.plugin;

import com.sydalia.javaperf.sql.SQLInfos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A method call parsed from a tab-separated action line,
 * together with its child invocations.
 */
public class ThreadAction {

   protected long eventTime;
   protected String type;
   protected String threadName;
   protected String objName;
   protected int beginEnd;
   protected String tagName;
   protected String uri;
   protected String method;
   protected String argument;
   double cpuTime;
   int lwpid;
   SQLInfos sql;
   String description;

   /**
    * Children are kept in the order addChildAction is called; getChildAction throws for an index
    * outside 0 to count-1.
    */
   ArrayList invocations = new ArrayList();
   protected static HashMap uniqueObjectMap = new HashMap();
   protected static HashMap uniqueMethodMap = new HashMap();

   public ThreadAction(String actionString) {
      parseActionString(actionString);
      // Built once after parsing, so it uses the shared names; objName "Cart" and tagName "add"
      // give "Cart.add()".
      description = new StringBuffer(objName)
            .append(".")
            .append(tagName)
            .append("()")
            .toString();
   }

   public long getEventTime() {
      return eventTime;
   }
   public String getType() {
      return type;
   }
   public String getThreadName() {
      return threadName;
   }
   public String getObjName() {
      return objName;
   }
   public boolean isBegin() {
      return beginEnd == 0;
   }
   public boolean isEnd() {
      return beginEnd == 1;
   }
   public int getBeginEnd() {
      return beginEnd;
   }
   public String getTagName() {
      return tagName;
   }
   public String getUri() {
      return uri;
   }
   public String getMethod() {
      return method;
   }
   public String getArgument() {
      return argument;
   }
   public double getCpuTime() {
      return cpuTime;
   }
   public int getLwpid() {
      return lwpid;
   }
   public SQLInfos getSql() {
      return sql;
   }

   public void addChildAction(ThreadAction action) {
      invocations.add(action);
   }
   public int getChildActionCount() {
      return invocations.size();
   }
   public ThreadAction getChildAction(int index) {
      return (ThreadAction) invocations.get(index);
   }

   /**
    * Reads eleven fields in fixed order: time, type, thread, object, phase, tag, URI, method, CPU
    * time, LWP id and SQL text. StringTokenizer skips empty fields, so two adjacent tabs shift
    * later values; a short line throws NoSuchElementException and a bad number throws
    * NumberFormatException.
    */
   protected void parseActionString(String string) {
      StringTokenizer tok = new StringTokenizer(string, "\t");

      eventTime = Long.parseLong(tok.nextToken());
      type = tok.nextToken();
      threadName = tok.nextToken();
      objName = getUniqueObjectName(tok.nextToken());

      // 0 marks a call begin, 1 a call end
      if ("BEGIN".equals(tok.nextToken())) {
         beginEnd = 0;
      }
      else {
         // Any phase value other than BEGIN is treated as an end.
         beginEnd = 1;
      } //end if/else

      tagName = getUniqueMethodName(tok.nextToken());
      uri = tok.nextToken();
      method = tok.nextToken();

      // Split "method:argument" into its two parts
      if (method != null && method.indexOf(':') > -1) {
         // Splits at the first colon, so "exec:a:b" gives method "exec" and argument "a:b";
         // without a colon, argument stays null.
         int ix = method.indexOf(':');
         String methodName = method.substring(0, ix);
         String argumentValue = method.substring(ix + 1, method.length());
         method = methodName;
         argument = argumentValue;
      } //end if

      cpuTime = Double.parseDouble(tok.nextToken());
      lwpid = Integer.parseInt(tok.nextToken());

      String sqlStatement = tok.nextToken();

      // The literal text null stands for no statement.
      if ("null".equals(sqlStatement)) {
         sqlStatement = null;
      } //end if

      sql = new SQLInfos(sqlStatement, null);
   }

   /**
    * Returns the first String seen with this content, storing it on first sight, so equal names
    * from different lines share one instance.
    */
   protected String getUniqueObjectName(String objectName) {
      String s = (String) uniqueObjectMap.get(objectName);

      if (s == null) {
         s = objectName;
         uniqueObjectMap.put(s, s);
      } //end if

      return s;
   }

   protected String getUniqueMethodName(String tagName) {
      String s = (String) uniqueMethodMap.get(tagName);

      if (s == null) {
         s = tagName;
         uniqueMethodMap.put(s, s);
      } //end if

      return s;
   }

   public String toString() {
      return description;
   }

}
