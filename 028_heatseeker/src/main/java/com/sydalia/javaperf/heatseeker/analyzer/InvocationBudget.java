/*
 * Tracks how many invocations may still be spent out of a starting amount. blowsBudget tests a
 * single count without changing anything, and checkAndSetInvocationBudget debits the remaining
 * amount or throws ExceededBudgetException.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

public class InvocationBudget {

	public String name = "";
	
	public long startingBudget = 0;
	public long budgetRemaining = 0;

	double budgetCutOffPct = 0.0;
	double targetOverheadPct = 0.0;

	/**
	 * Defaults to true; when false, debits are never refused.
	 */
	boolean budgetEnabled = true;
	
	InvocationBudget(long startingBudget, double targetOverheadPct, double budgetCutOffPct, String name) {
		this.budgetRemaining = startingBudget;
		this.startingBudget = startingBudget;
		this.targetOverheadPct = targetOverheadPct;
		this.budgetCutOffPct = budgetCutOffPct;
		this.name = name;
		System.out.println("Create InvocationBudget " + toString());
	
	}
	
	public String toString() {
		return " Name=" + this.name +", targetOverheadPct="  + this.targetOverheadPct + ", startingBudget=" +
			this.startingBudget + ", budgetRemaining=" + this.budgetRemaining + ", budgetCutOffPct=" + this.budgetCutOffPct;
	
	}
	
	/**
	 * A count blows the budget when it exceeds the cutoff share of the starting budget or the
	 * amount still remaining. For example, start 1000 with cutoff 10 gives a limit of 100, so 150
	 * blows even with 900 left, and 50 blows when only 40 remain.
	 */
	public boolean blowsBudget(long invocationCount) {
		if (invocationCount > this.getStartingInvocationBudget() * (this.getBudgetCutOffPct()/100)) {	
			return true;
		} else if (invocationCount > this.getInvocationBudgetRemaining()) {	
			return true;
		} else return false;
	}
	
	public double getBudgetCutOffPct() {
		return budgetCutOffPct;
	}

	/**
	 * Scales the target overhead by the fraction remaining; for example, 5.0 with 250 of 1000 left
	 * gives 1.25. A zero starting budget returns 0 and avoids dividing by zero.
	 */
	public double getInvocationBudgetRemainingPct() {
		System.out.println("getInvocationBudgetRemainingPct " + toString());
		if (this.startingBudget == 0.0 ) return 0.0;
		return (this.targetOverheadPct) * ( ((double)this.budgetRemaining) / ((double)this.startingBudget) ) ;
	}

	public long getInvocationBudgetRemaining() {
		return budgetRemaining;
	}

	public long setInvocationBudgetRemaining(long budgetRemaining) {
		this.budgetRemaining = budgetRemaining;
		return budgetRemaining;

	}

	public long getStartingInvocationBudget() {
		return startingBudget;
	}

	/**
	 * The name parameter shadows the field; the field is this budget's own label, which prefixes
	 * the message when non-empty. For example, remaining 10 and count 15 throws when enabled; when
	 * disabled, remaining drops to -5.
	 */
	public synchronized void checkAndSetInvocationBudget(String name, long invocationCount) throws ExceededBudgetException {

		if (((getInvocationBudgetRemaining() - invocationCount) < 0) && isUseInvocationBudgetEnabled()) {
			if (name == null) name = "none";
			if (this.name.length() > 0) {
				throw new ExceededBudgetException(  "(" + this.name + ")" + name);
			} else {
				throw new ExceededBudgetException(name);

			}
		} else {
			setInvocationBudgetRemaining(getInvocationBudgetRemaining() - invocationCount);
		}		
	}

	public void setUseInvocationBudget(boolean enabled) {
		this.budgetEnabled = enabled;
	}

	public boolean getUseInvocationBudget() {
		return budgetEnabled;
	}

	public boolean isUseInvocationBudgetEnabled() { 
		return budgetEnabled;
	}

	public String getName() {
		return this.name;
	}

}
