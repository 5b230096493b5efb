/*
 * Stand-in for com.javelin.util.logging.RegularFormatter (JDK 1.3-era logging that no registry
 * serves), the default formatter that handler settings name: the plain text of
 * java.util.logging.SimpleFormatter.
 */
package com.javelin.util.logging;

public class RegularFormatter extends SimpleFormatter {
}
