package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds an ordered list of class rules; the first rule that matches wins, so insertion order
 * decides which rule a class gets.
 */
class ClassRuleFilter implements Serializable {

  /** Serial version UID. */

  private static final long serialVersionUID = 1L;

  /**
   * Constructs a class rule filter.
   * 
   */

  public ClassRuleFilter() {
  }

  /**
   * Returns the unmodifiable {@link List} of {@link ClassRule}s.
   * 
   * @return
   *    The unmodifiable {@link List} of {@link ClassRule}s.
   */

  public final List getClassRules() {
    // The view is transient and built lazily, so after deserialization it is null and gets rebuilt
    // here on first use; it wraps the live list, so later adds and removes show through it.
    if (classRulesView == null) {
      classRulesView = Collections.unmodifiableList(classRules);
    }
    return classRulesView;
  }

  /**
   * Returns the {@link ClassRule} for the specified class name,
   * instrumenter context and class instance handle.
   * 
   * @param className
   *    The class name.
   * @param context
   *    The instrumenter context.
   * @param classInstanceHandle
   *    The class instance handle.
   * @return
   *    The {@link ClassRule} for the specified class name, instrumenter context
   *    and class instance handle. If there is no matching rule, then null is returned.
   */

  public ClassRule getClassRule(String className, final InstrumenterContext context, final ClassInstanceHandle classInstanceHandle) {
    // Rules are tried in the order they were added and the first match is returned, so a broad
    // rule added early hides any narrower rule added after it.
    for (final Iterator classRuleIterator = classRules.iterator(); classRuleIterator.hasNext();) {
      final ClassRule classRule = (ClassRule)classRuleIterator.next();
      // A matching rule ends the search even when later rules would also match.
      if (classRule.matches(className, context, classInstanceHandle))
        return classRule;
    }
    // Null means no rule matched, and this is also the result when the list is empty.
    return null;
  }

  /**
   * Adds a {@link ClassRule}.
   * 
   * @param classRule
   *    The {@link ClassRule}.
   * @return
   *    {@code true} if the rule was added, {@code false} otherwise.
   */

  public final boolean addClassRule(final ClassRule classRule) {
    // Null rules are rejected so that matching never has to skip null entries.
    if (classRule == null)
      throw new NullPointerException("classRule");

    // Duplicates, as judged by the rule's equals, are not added twice; the rule already in the
    // list keeps its place in the order.
    if (classRules.contains(classRule))
      return false;

    classRules.add(classRule);

    return true;
  }

  /**
   * Removes a {@link ClassRule}.
   * 
   * @param classRule
   *    The {@link ClassRule}.
   * @return
   *    The removed {@link ClassRule}, otherwise null if no rule matches.
   */

  public final ClassRule removeClassRule(final ClassRule classRule) {
    if (classRule == null)
      throw new NullPointerException("classRule");

    // Only the first equal entry is removed, and addClassRule keeps at most one of each.
    final int index = classRules.indexOf(classRule);
    if (index < 0)
      return null;

    return (ClassRule)classRules.remove(index);
  }

  /**
   * Removes all {@link ClassRule}s.
   * 
   */

  public final void removeAllClassRules() {
    classRules.clear();
  }

  /**
   * Returns whether a {@link ClassRule} exists for the specified class name,
   * instrumenter context and class instance handle.
   * 
   * @param className
   *    The class name.
   * @param context
   *    The instrumenter context.
   * @param classInstanceHandle
   *    The class instance handle.
   * @return
   *    {@code true} if a {@link ClassRule} exists for the specified class name,
   *    instrumenter context and class instance handle, {@code false} otherwise.
   */

  public boolean matches(String className, final InstrumenterContext context, final ClassInstanceHandle classInstanceHandle) {
    // This is true exactly when getClassRule finds a rule, so the two always agree.
    return getClassRule(className, context, classInstanceHandle) != null;
  }

  /**
   * Returns a string representation of the filter.
   * 
   * @return
   *    A string representation of the filter.
   */

  public String toString() {
    final StringBufferWriter out = new StringBufferWriter();
    dumpOn(out, "");
    return out.toString();
  }

  /**
   * Returns a string representation of the filter with the specified string buffer.
   * 
   * @param stringBuffer
   *    The string buffer.
   * @param indent
   *    The indent string.
   * @return
   *    A string representation of the filter.
   */

  public String toString(StringBuffer stringBuffer, String indent) {
    final StringBufferWriter out = new StringBufferWriter(stringBuffer);
    dumpOn(out, indent);
    return out.toString();
  }

  /**
   * Dumps the object to the out writer.
   * 
   * @param out
   *    The {@link PrintWriter}.
   */

  public void dumpOn(PrintWriter out) {
    dumpOn(out, "");
  }

  /**
   * Dumps the object to the out writer with the specified indent.
   * 
   * @param out
   *    The {@link PrintWriter}.
   * @param indent
   *    The indent string.
   */

  public void dumpOn(PrintWriter out, String indent) {
    // Nested lines get two more spaces than the enclosing indent, for example an indent of "  "
    // gives "    " for each rule.
    final String nindent = new StringBuffer().append("  ").append(indent).toString();
    out.print(getClass().getName());
    out.print("@");
    // The identity hash tells apart filters whose rule lists print the same.
    out.print(System.identityHashCode(this));
    out.print(" {\n");
    // Each rule goes on its own line, ending with ";", and the closing brace sits at the caller's
    // indent.
    for (final Iterator classRuleIterator = classRules.iterator(); classRuleIterator.hasNext();) {
      out.print(nindent);
      dumpOn((ClassRule)classRuleIterator.next(), out, nindent);
      out.print(";\n");
    }
    out.print(indent);
    out.print("}");
  }

  /**
   * Dumps the class rule to the out writer.
   * 
   * @param classRule
   *    The class rule.
   * @param out
   *    The {@link PrintWriter}.
   * @param indent
   *    The indent String.
   */

  private void dumpOn(ClassRule classRule, PrintWriter out, String indent) {
    // The true flag is passed through to the rule's own dump.
    classRule.dumpOn(true, out, indent);
  }

  /** The {@link ClassRule}s. */
  protected final List classRules = new ArrayList();

  /** The unmodifiable {@link List} of {@link ClassRule}s. */
  protected transient List classRulesView;

}
