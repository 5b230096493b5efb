package com.sydalia.javaperf.apl.plugin.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.lib.util.AbstractComparator;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * <p>
 * A {@link com.sydalia.javaperf.apl.plugin.rules.Rule Rule} defines an abstract rule that can be bound within a context.
 * </p>
 * 
 */
public abstract class Rule {
  /**
   * References a comparator that orders the rules by descending specificity. The specificity of a rule is determined using the
   * {@link #compareBySpecificity(Object) compareBySpecificity()} method.
   */
  public final static Comparator COMPARE_BY_SPECIFICITY_DESCENDING = new AbstractComparator("COMPARE_BY_SPECIFICITY_DESCENDING") {
    // A non-Rule ranks as equal to anything; the sign is flipped so the most specific rules sort
    // first.
    public int compare(Object lhs, Object rhs) {
      if (lhs instanceof Rule) {
        return (-((Rule) lhs).compareBySpecificity(rhs));
      }
      if (rhs instanceof Rule) {
        return (((Rule) rhs).compareBySpecificity(lhs));
      }
      return (0);
    }
  };

  /**
   * The pseudo XPath coordinate that describes where within the configuration tree this rule originated from.
   */
  private final XMLPath xmlPath;

  /**
   * Default constructor.
   */
  protected Rule() {
    super();
    this.xmlPath = null;
    return;
  }

  protected Rule(Rule rule) {
    super();
    this.xmlPath = null;
    return;
  }

  /**
   * Constructs with the pseudo XPath that points to where this rule originates from within the configuration tree.
   * 
   * @param xmlPath
   *          is the pseudo XPath that points to where the rule resides within the hierarchy of rules.
   */
  protected Rule(XMLPath xmlPath) {
    super();
    this.xmlPath = xmlPath;
    return;
  }

  /**
   * A bound copy keeps the source's origin path, whereas the plain copy constructor drops it.
   */
  protected Rule(Rule rule, RuleContext ruleContext) {
    super();
    this.xmlPath = rule.xmlPath;
    return;
  }

  /**
   * Binds this rule to the specified context resulting in a possibly different rule.
   * 
   * @param ruleContext
   *          is the context to bind within.
   * @return a bound clone of this rule.
   * @see AbstractRuleContext
   */
  public abstract Rule bind(RuleContext ruleContext);

  /**
   * Compares this rule to another rule in order to determine the magnitude that they differ in specificity.
   * 
   * @param other
   *          is the rule to compare specificity to.
   * @return the magnitude of the difference in specificity of this rule and <code>other</code> rule.
   */
  public int compareBySpecificity(Object other) {
    // Null rules are by definition less specific than non-null rules.
    if (other == null) {
      return (-1);
    }

    Class clazz = other.getClass();
    // Unclassifiable rules are by definition less specific than classifiable rules.
    if ((clazz) == null) {
      return (-1);
    }

    // Locate a specificity compare method matching the other rule's class.
    Method specificityComparator = null;
    // Finds only an overload declared directly on the runtime class whose parameter type exactly
    // equals the other's class. With no such overload, or when invocation fails, the result is 0,
    // meaning equally specific.
    Method[] methods = getClass().getDeclaredMethods();
    for (int i = 0, count = methods != null ? methods.length : 0; specificityComparator == null && i < count; ++i) {
      Method method = methods[i];
      if (method != null && "compareBySpecificity".equals(method.getName())) {
        Class[] parameters = method.getParameterTypes();
        if (parameters != null && parameters.length == 1 && clazz.equals(parameters[0])) {
          specificityComparator = method;
        }
      }
    }

    int comparison = 0;
    if (specificityComparator != null) {
      try {
        comparison = ((Integer) specificityComparator.invoke(this, other)).intValue();
      } catch (Throwable throwable) {
        Trace trace = Trace.getInstance(getClass());
        trace.log(TraceLevel.DEBUG, this, "ignored", throwable);
      }
    }
    return (comparison);
  }

  /**
   * Computes the difference in pattern specificity as an integer. Negative values indicate that <code>lhsPattern</code> is less
   * specific than the <code>rhsPattern</code>. Zero means that the patterns are equally specific. Positive values indicate that
   * <code>lhsPattern</code> is more specific than the <code>rhsPattern</code>.
   * 
   * @param lhsPattern
   *          is a pattern describing the "left-hand side".
   * @param rhsPattern
   *          is a pattern describing the "right-hand side".
   * @return the difference in specificity between <code>lhsPattern</code> and <code>rhsPattern</code>.
   */
  protected static final int comparePatternsBySpecificity(String lhsPattern, String rhsPattern) {
    if (lhsPattern == rhsPattern) {
      return (0);
    }
    if (lhsPattern == null) {
      return (-1);
    }
    if (rhsPattern == null) {
      return (1);
    }

    int difference;
    difference = new Pattern(lhsPattern).compareTo(new Pattern(rhsPattern));
    return (difference);
  }

  /**
   * Computes the difference in string specificity as an integer. Longer strings are more specific; strings of equal length are
   * compared lexicographically.
   * 
   * @param lhs
   *          is the "left-hand side" string.
   * @param rhs
   *          is the "right-hand side" string.
   * @return the difference in specificity between <code>lhs</code> and <code>rhs</code>.
   */
  protected static final int compareStringsBySpecificity(String lhs, String rhs) {
    if (lhs == rhs) {
      return (0);
    }
    if (lhs == null) {
      return (-1);
    }
    if (rhs == null) {
      return (1);
    }

    int difference;
    // Length dominates, so "abc" is more specific than "zz"; equal lengths are compared
    // lexicographically.
    if (0 != (difference = lhs.length() - rhs.length())) {
      return (difference);
    }

    return (difference = lhs.compareTo(rhs));
  }

  /**
   * Computes the difference in two long values as an integer.
   * 
   * @param difference
   *          is the difference of two long values. This is expected to be an intermediate result from comparing something.
   * @return the integer difference.
   */
  protected static final int toIntDifference(long difference) {
    // Clamps to the int range instead of truncating, keeping the sign of a large long difference.
    return ((int) (Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, difference))));
  }

  public String toString() {
    return (this.xmlPath != null ? this.xmlPath.toString() : super.toString());
  }

}
