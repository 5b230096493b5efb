/*
 * Writes XML describing measurement samples to a Writer. initialize stores the writer and emits
 * the XML declaration and a comment. Each later processSample call emits one sample element
 * holding nested invocation elements, an optional memory element, global JDBC invocations and
 * trace elements. All text goes through generateOutput, which prefixes two spaces per _indentCount
 * level unless _indentingDisabled is set; handlers raise the count after an opening tag's first
 * line and lower it before the closing text. Because _out starts null, initialize must run before
 * processSample.
 */
package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.GlobalJdbc;
import com.sydalia.javaperf.converter.AgentReader.Memory;
import com.sydalia.javaperf.converter.AgentReader.Sample;
import com.sydalia.javaperf.converter.AgentReader.SqlStatement;
import com.sydalia.javaperf.converter.AgentReader.Trace;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

public class SampleSyntaxGenerator {

  private static final String QUOTE = "\"";
  private static final boolean NEWLINE = true;
  private static final boolean NONEWLINE = false;

  private boolean _indentingDisabled = false;
  /**
   * Shared destination for all output; stays null until initialize assigns it.
   */
  Writer _out = null;
  /**
   * Current nesting depth; generateOutput writes two spaces per level, so depth 2 gives four
   * leading spaces.
   */
  int _indentCount = 0;
  private Sample _sample = null;

  /**
   * Recursively prints nested invocation list and format for sample. <br>
   * Treats CUSTOM, EJB, HTTP, and JDBC invocation elements as one kind.
   */
  private void invocationHandler(Invocation invocation) {

    // Each attribute goes on its own indented line. The last one is written with print, and
    // indenting is switched off so the closing ">" follows it on the same line without leading
    // spaces.
    printLine("<invocation");
    ++_indentCount;
    printLine("type", invocation.getType());
    printLine("name", invocation.getName());
    if (null != invocation.getURIMethod())
      printLine("urimethod", invocation.getURIMethod());
    if (null != invocation.getURIPath())
      printLine("uripath", invocation.getURIPath());
    printLine("response_count", invocation.getResponseCount());
    printLine("response_total", invocation.getResponseTotal());
    printLine("response_min", 0.0); // always 0
    printLine("response_max", 0.0); // always 0
    printLine("sum_squares", 0.0); // always 0
    printLine("cpu_count", invocation.getCPUCount());
    print("cpu_total", invocation.getCPUTotal());
    disableIndenting();
    printLine(">");
    enableIndenting();
    // Nested invocations are written before SQL statements, both one level deeper because
    // _indentCount stays raised until the closing tag. The recursion depth follows the nesting of
    // the invocation lists.
    for (int i = 0; i < invocation.getInvocations().size(); i++) {
      invocationHandler((Invocation) invocation.getInvocations().get(i));
    }
    for (int i = 0; i < invocation.getSqlStatements().size(); i++) {
      sqlStatementHandler((SqlStatement) invocation.getSqlStatements().get(i));
    }
    --_indentCount;
    printLine("</invocation>");
  }

  /**
   * Written as a self-closing element; the indent is dropped before "/>" so it lines up with
   * "<sql_statement".
   */
  private void sqlStatementHandler(SqlStatement sqlStatement) {
    printLine("<sql_statement");
    ++_indentCount;
    printLine("response_time", sqlStatement.getResponseTime());
    printLine("sql", sqlStatement.getSql());
    // always blank though the attribute is written
    printLine("collapsed_hash", "");
    // always blank though the attribute is written
    print("non-collapsed_hash", "");
    --_indentCount;
    printLine("/>");
  }

  /**
   * Accesses and prints trace information from Trace array. <br>
   */
  private void traceHandler() {
    Trace[] traces = _sample.getTrace();

    // The loop is bounded by getTraceCount rather than the array length.
    for (int i = 0; i < _sample.getTraceCount(); i++) {
      // A trace's attributes stay on one line: only the first print is indented, and the rest
      // carry a leading space with indenting off. Only String and double overloads of print exist,
      // so a numeric getter result is written in double form, for example 3 as "3.0".
      print("<trace");
      disableIndenting();
      print(" id", traces[i].getId());
      print(" hits", traces[i].getHits());
      print(" count", traces[i].getCount());
      printLine(">");
      enableIndenting();
      ++_indentCount;
      String[] methods = traces[i].getMethod();
      // Each method becomes its own self-closing element one level deeper than its trace.
      for (int m = 0; m < traces[i].getMethodCount(); m++) {
        print("<method ");
        disableIndenting();
        print("name", methods[m]);
        printLine(" />");
        enableIndenting();
      }
      --_indentCount;
      printLine("</trace>");
    }
  }

  /**
   * Prints the global JDBC entries as JDBC invocations with their SQL
   * statements.
   */
  private void globalJDBCHandler() {
    // Each global JDBC entry is written as a JDBC invocation with zero CPU, min, max and sum
    // fields, plus its SQL statements in the same layout as sqlStatementHandler. It has no nested
    // invocations.
    GlobalJdbc[] globalJDBC = _sample.getGlobalJdbc();
    for (int i = 0; i < _sample.getGlobalJdbcCount(); i++) {
      printLine("<invocation");
      ++_indentCount;
      printLine("type", "JDBC");
      printLine("name", globalJDBC[i].getSrname());
      printLine("response_count", globalJDBC[i].getResponseCount());
      printLine("response_total", globalJDBC[i].getResponseTotal());
      printLine("response_min", 0.0); // always 0
      printLine("response_max", 0.0); // always 0
      printLine("sum_squares", 0.0); // always 0
      printLine("cpu_count", 0); // always 0
      print("cpu_total", 0.0); // always 0
      disableIndenting();
      printLine(">");
      enableIndenting();
      SqlStatement[] sqlStatement = globalJDBC[i].getSqlStatement();
      for (int j = 0; j < globalJDBC[i].getSqlStatementCount(); j++) {
        printLine("<sql_statement");
        ++_indentCount;
        printLine("response_time", sqlStatement[j].getResponseTime());
        printLine("sql", sqlStatement[j].getSql());
        // always blank though the attribute is written
        printLine("collapsed_hash", "");
        // always blank though the attribute is written
        print("non-collapsed_hash", "");
        --_indentCount;
        printLine("/>");
      }
      --_indentCount;
      printLine("</invocation>");
    }
  }

  private void memoryHandler() {
    Memory memory = _sample.getMemory();

    // The memory element is omitted entirely when the sample has no memory data.
    if (memory != null) {
      printLine("<memory");
      ++_indentCount;
      // Long values are turned into strings first because no long overload exists. A raw long
      // would widen to the double overload, so 1024 would print as "1024.0", and large values
      // could lose precision.
      printLine("total_memory", Long.toString(memory.getTotalMemory()));
      printLine("free_memory", Long.toString(memory.getFreeMemory()));
      printLine("free_memory_minimum", Long.toString(memory
          .getFreeMemoryMinimum()));
      printLine("free_memory_maximum", Long.toString(memory
          .getFreeMemoryMaximum()));
      printLine("major_gc_count", memory.getMajorGcCount());
      printLine("major_gc_time", memory.getMajorGcTime());
      printLine("major_gc_mem", Long.toString(memory.getMajorGcMem()));
      printLine("total_gc_count", memory.getTotalGcCount());
      printLine("total_gc_mem", Long.toString(memory.getTotalGcMem()));
      --_indentCount;
      printLine("/>");
    }
  }

  /**
   * Writes the sample element and prints data from invocationHandler,
   * memoryHandler, globalJDBCHandler and traceHandler
   * 
   * @param invocations
   */
  private void sampleHandler(ArrayList invocations) {
    // The sample's contents appear in a fixed order: attributes, invocations, memory, global JDBC
    // entries, then traces.
    printLine("<sample");
    ++_indentCount;
    printLine("timestamp", _sample.getTimestamp());
    printLine("datestamp", _sample.getDatestamp());
    printLine("intervalsecs", _sample.getIntervalsecs());
    printLine("jvmname", _sample.getJvmname());
    print("hostname", _sample.getHostname());
    disableIndenting();
    printLine(">");
    enableIndenting();
    // section for printing invocation information
    for (Iterator i = invocations.iterator(); i.hasNext();) {
      Invocation invocation = (Invocation) i.next();
      invocationHandler(invocation);
    }
    // section for printing memory, global JDBC and trace information
    memoryHandler();
    globalJDBCHandler();
    traceHandler();
    --_indentCount;
    printLine("</sample>");
  }

  public void initialize(Writer writer) {
    _out = writer;
    writeXMLHeader();
  }

  /**
   * The handlers read _sample, so it must be set before sampleHandler runs; each call replaces the
   * previous sample.
   */
  public void processSample(Sample sample, ArrayList invocations) {
    _sample = sample;
    sampleHandler(invocations);
  }

  private void writeXMLHeader() {
    printLine("<?xml version='1.0' encoding='UTF-8'?>");
    printLine("<!-- Measurement Interval Sample -->");
  }

  /**
   * Writes output to designated stream and indents depending on the value of
   * "indentingDisabled" which is set to true and false on an as-needed basis.
   * 
   * @param string
   * @param newLine
   */
  private void generateOutput(String string, boolean newLine) {
    // A write failure is printed and swallowed, so output continues and the caller is not told.
    try {
      if (!_indentingDisabled)
        indent(_indentCount);
      _out.write(string);
      if (newLine)
        _out.write("\n");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes two spaces per nesting level.
   * 
   * @param count
   */
  private void indent(int count) {
    try {
      for (int nestCount = 0; nestCount < count; nestCount++) {
        _out.write("  ");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void disableIndenting() {
    _indentingDisabled = true;
  }

  private void enableIndenting() {
    _indentingDisabled = false;
  }

  private void printLine(String string) {
    generateOutput(string, NEWLINE);
  }

  private void print(String string) {
    generateOutput(string, NONEWLINE);
  }

  /**
   * The int is rendered through Integer.toString, so 5 becomes "5"; the double overloads below
   * give "0.0" for zero and exponent form such as "1.5E7" for large values.
   */
  private void printLine(String key, int value) {
    generateOutput(assembleQuotedString(key, (new Integer(value)).toString()),
        NEWLINE);
  }

  private void printLine(String key, String value) {
    // A null value is written as an empty attribute rather than the text "null".
    if (null == value)
      value = "";
    generateOutput(assembleQuotedString(key, value), NEWLINE);
  }

  private void print(String key, String value) {
    if (null == value)
      value = "";
    generateOutput(assembleQuotedString(key, value), NONEWLINE);
  }

  private void printLine(String key, double value) {
    generateOutput(assembleQuotedString(key, (new Double(value)).toString()),
        NEWLINE);
  }

  private void print(String key, double value) {
    generateOutput(assembleQuotedString(key, (new Double(value)).toString()),
        NONEWLINE);
  }

  /**
   * Produces key="value" with the value escaped; for example, key sql with value a<b yields
   * sql="a&lt;b".
   */
  private String assembleQuotedString(String key, String value) {
    StringBuffer sb = new StringBuffer(key);
    sb.append("=");
    sb.append(QUOTE);
    sb.append(escapeAttribute(value));
    sb.append(QUOTE);
    return sb.toString();
  }

  /**
   * Escapes the characters that are not allowed literally in a quoted XML
   * attribute value.
   */
  private String escapeAttribute(String value) {
    // Only &, <, > and the double quote are replaced. Apostrophes pass unchanged, since values are
    // always enclosed in double quotes.
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }
}
