/*
 * Holds updates in insertion order and prints them in EnhancedList's list format.
 */
package com.sydalia.infra.update.core;

import com.sydalia.shared.util.collection.EnhancedList;

import java.util.LinkedList;

public class UpdatesList extends LinkedList<Update> {
	
	
	public UpdatesList() {
		super();
	}
	
	public String toString() {
		EnhancedList<Update> strings = new EnhancedList<Update>(this);
		return strings.toNiceString();
	}
	
}
