/*
 * Checked exception raised when a budget cannot cover a requested invocation count.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

public class ExceededBudgetException extends Exception {
  private static final long serialVersionUID = 1L;

  ExceededBudgetException(String message) {
	super("Budget exhausted when instrumenting " + message);
  }
}
