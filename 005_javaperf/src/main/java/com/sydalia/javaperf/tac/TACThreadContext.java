package com.sydalia.javaperf.tac;

/**
 * Used in the <code>TACContext</code> hold the current state of the TAC thread during the
 * execution of a monitored application. The internal data sources for the legacy TAC stateful
 * data collectors is implemented as a Pushdown stack. To preserve compatibility with the
 * legacy TAC classes, instead of implementing the high level pushdown methods implemented
 * in the legacy TACContext, we are merely keeping track of the current top IDs of the
 * data source pushdown stack for various subsystems.
 *
 */
public class TACThreadContext {
	
	/** the event which caused the TAC thread to get created */
  private TACEvent event;
  
  /** stack size of the HTTP data source */
  private int httpStack;
  
  /** stack size of the JDBC data source */
  private int jdbcStack;
  
  /** stack size of the EJB data source */
  private int ejbStack;

  /**
   * Default constructor sets the stacks to the initial size of 0 (empty) and
   * stores a reference to the <code>TACEvent</code> that a <code>TACEventHandler</code> used
   * to initialize the TAC thread.
   * @param event the TACEvent to store
   */
  public TACThreadContext(TACEvent event) {
      // All three counters start at zero, so each data source reads as empty until its first push.
      httpStack = 0;
      jdbcStack = 0;
      ejbStack = 0;
      this.event = event;
  }

  /**
   * Return the current stack size of the HTTP data source
   * @return the current stack size of the HTTP data source
   */
  public int getHttpStackSize() { return httpStack; }
  
  /**
   * Return the current stack size of the JDBC data source
   * @return the current stack size of the JDBC data source
   */
  public int getJdbcStackSize() { return jdbcStack; }
  
  /**
   * Return the current stack size of the EJB data source
   * @return the current stack size of the EJB data source
   */
  public int getEjbStackSize() { return ejbStack; }

  /**
   * Return the <code>TACEvent</code> used to bootstrap this TAC thread
   * @return the TACEvent which was used to bootstrap this TAC thread
   */
  public TACEvent getTACEvent() { return event; }

  /** 
   * Determine if the HTTP data source is empty
   * @return true if the HTTP stack is empty
   */
  public boolean httpStackIsEmpty() {
  	// Empty means exactly zero; a counter driven below zero by an unmatched pop is not reported as
  	// empty.
  	boolean isEmpty = false;
  	if (httpStack == 0)
  		isEmpty = true;
  	return isEmpty;
  }
  
  /** 
   * Determine if the JDBC data source is empty
   * @return true if the JDBC stack is empty
   */
	public boolean jdbcStackIsEmpty() {
  	// Same rule as the HTTP check: only a count of exactly zero is empty.
  	boolean isEmpty = false;
  	if (jdbcStack == 0)
  		isEmpty = true;
  	return isEmpty;
  }
	
  /** 
   * Determine if the EJB data source is empty
   * @return true if the EJB stack is empty
   */
	public boolean ejbStackIsEmpty() {
  	// Same rule as the HTTP check: only a count of exactly zero is empty.
  	boolean isEmpty = false;
  	if (ejbStack == 0)
  		isEmpty = true;
  	return isEmpty;
  }
	
	/**
	 * Not truly pops the HTTP stack, merely decriments the HTTP stack
	 * data source's id
	 */
	public void popHttpStack() { httpStack--; }
	
	/**
	 * Not truly pops the JDBC stack, merely decriments the JDBC stack
	 * data source's id
	 */
	public void popJdbcStack() { jdbcStack--; }
	
	/**
	 * Not truly pops the EJB stack, merely decriments the EJB stack
	 * data source's id
	 */
	public void popEjbStack() { ejbStack--; }

	/**
	 * Not truly pushes onto the HTTP stack, merely increments the HTTP stack
	 * data source's id.
	 */
	public void pushHttpStack() { httpStack++; }
	
	/**
	 * Not truly pushes onto the JDBC stack, merely increments the JDBC stack
	 * data source's id.
	 */
	public void pushJdbcStack() { jdbcStack++; }
	
	/**
	 * Not truly pushes onto the EJB stack, merely increments the EJB stack
	 * data source's id.
	 */
	public void pushEjbStack() { ejbStack++; }
   
}
