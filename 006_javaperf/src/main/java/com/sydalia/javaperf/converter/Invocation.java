package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.SqlStatement;

import java.util.ArrayList;

/**
 * A node in the invocation tree. It holds timing totals, child invocations and SQL statements, and
 * is written out as one invocation element.
 */
public class Invocation {

  // Invocation Types
  public static final String HTTP = "HTTP";
  public static final String EJB = "EJB";
  public static final String JDBC = "JDBC";
  public static final String CUSTOM = "CUSTOM";

  private String _type = null;
  private String _name = null;
  private String _bean = null;
  private String _uriMethod = null;
  private String _uriPath = null;
  private String _jndiName = null;
  private boolean _internalSR;
  private int _cpuCount = 0;
  private double _cpuTotal = 0;
  private int _responseCount = 0;
  private double _responseTotal = 0;
  ArrayList _sqlStatementList = null;
  ArrayList _invocationList = null;

  /**
   * Both lists start empty and non-null, so the append methods and the output loops can use them
   * without null checks.
   */
  public Invocation() {
    super();
    _sqlStatementList = new ArrayList();
    _invocationList = new ArrayList();
  }

  /**
   * @return Returns the _bean.
   */
  public String getBean() {
    return _bean;
  }

  /**
   * @return Returns the _jndiName.
   */
  public String getJNDIName() {
    return _jndiName;
  }

  /**
   * @return Returns the _name.
   */
  public String getName() {
    return _name;
  }

  /**
   * @return Returns the _type.
   */
  public String getType() {
    return _type;
  }

  /**
   * @return Returns the _uriMethod.
   */
  public String getURIMethod() {
    return _uriMethod;
  }

  /**
   * @return Returns the _uriPath.
   */
  public String getURIPath() {
    return _uriPath;
  }

  /**
   * @return Returns the cpuCount.
   */
  public int getCPUCount() {
    return _cpuCount;
  }

  /**
   * @return Returns the cpuTotal.
   */
  public double getCPUTotal() {
    return _cpuTotal;
  }

  /**
   * @return Returns the responseCount.
   */
  public int getResponseCount() {
    return _responseCount;
  }

  /**
   * @return Returns the responseTotal.
   */
  public double getResponseTotal() {
    return _responseTotal;
  }

  /**
   * @return Returns the internalSR.
   */
  public boolean getInternalSR() {
    return _internalSR;
  }

  /**
   * @return Returns the sqlStatementList.
   */
  public ArrayList getSqlStatements() {
    return _sqlStatementList;
  }

  /**
   * @return Returns the invocationList.
   */
  public ArrayList getInvocations() {
    return _invocationList;
  }

  public void setBean(String bean) {
    _bean = bean;
  }

  public void setJNDIName(String jndiName) {
    _jndiName = jndiName;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setCPUCount(int cpuCount) {
    _cpuCount = cpuCount;
  }

  public void setResponseCount(int responseCount) {
    _responseCount = responseCount;
  }

  public void setType(String type) {
    _type = type;
  }

  public void setURIMethod(String uriMethod) {
    _uriMethod = uriMethod;
  }

  public void setURIPath(String uriPath) {
    _uriPath = uriPath;
  }

  public void setInternalSR(boolean internalSR) {
    _internalSR = internalSR;
  }

  public void setResponseTotal(double responseTotal) {
    _responseTotal = responseTotal;
  }

  public void setCPUTotal(double cpuTotal) {
    _cpuTotal = cpuTotal;
  }

  /**
   * Replaces the list outright, unlike the array overload, which appends. Passing null here breaks
   * the later appends and the output loop.
   */
  public void setSqlStatements(ArrayList sqlStatements) {
    _sqlStatementList = sqlStatements;
  }

  /**
   * Appends the given SQL statements to the statement list.
   */
  public void setSqlStatements(SqlStatement[] sqlStatements) {
    for (int i = 0; i < sqlStatements.length; i++) {
      _sqlStatementList.add(sqlStatements[i]);
    }
  }

  /**
   * Appends the given invocations to the invocation list.
   */
  public void setInvocations(ArrayList invocations) {
    _invocationList.addAll(invocations);
  }

  public void addInvocation(Invocation invocation) {
    _invocationList.add(invocation);
  }
}
