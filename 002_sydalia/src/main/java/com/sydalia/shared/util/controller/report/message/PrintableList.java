package com.sydalia.shared.util.controller.report.message;

import com.sydalia.shared.util.collection.EnhancedSet;

import java.util.ArrayList;

/**
 * A list of values that a report prints joined by ", ".
 */
public class PrintableList extends ArrayList<String> {

	public String toString() {
		// Values are joined in list order, e.g. a, b and c print as "a, b, c".
		return EnhancedSet.toNiceString(", ", this);
	}
}
