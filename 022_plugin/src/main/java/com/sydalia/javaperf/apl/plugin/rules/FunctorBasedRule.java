/*
 * Models a rule that compares a target string with a pattern expression, using a functor name, an
 * optional modifier and a case flag. The rule also carries a list of required "if" conditions. The
 * values are read from an element's attributes and trimmed text. A bound copy is built by
 * expanding every string field through a RuleContext. The bound rule then applies when satisfies
 * finds all its conditions and matches accepts the target. Rules are ranked with
 * compareBySpecificity and written back with generateXML.
 */
package com.sydalia.javaperf.apl.plugin.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.util.Pattern;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * A {@link com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule FunctorBasedRule} defines the abstract base for a rule that
 * is based on behavior defined by a functor.
 * </p>
 */
public abstract class FunctorBasedRule extends Rule implements XMLGenerator {
  /**
   * matches recognizes only "ne" and "contains"; any other functor value, including the default
   * "eq", performs a plain pattern match.
   */
  private String functorName;
  /**
   * Only the value "not" affects matching, and it inverts the result.
   */
  private String modifier;
  private boolean ignoreCase;
  private String expression;
  private String[] ifConditions;

  protected FunctorBasedRule() {
    return;
  }

  /**
   * Shares the string fields but clones the conditions array. super() leaves the XML path null,
   * and a null source leaves every field at its default.
   */
  protected FunctorBasedRule(FunctorBasedRule functorBasedRule) {
    super();

    if (functorBasedRule == null) {
      return;
    }

    this.functorName = functorBasedRule.functorName;
    this.modifier = functorBasedRule.modifier;
    this.ignoreCase = functorBasedRule.ignoreCase;
    this.ifConditions = functorBasedRule.ifConditions != null ? functorBasedRule.ifConditions.clone() : null;
    this.expression = functorBasedRule.expression;
    return;
  }

  public FunctorBasedRule(XMLPath xmlPath, XPath functorBasedRuleXPath) {
    super(xmlPath);

    // When the trimmed @functor value is null, the functor falls back to "eq".
    String functor = StringUtilities.trim(functorBasedRuleXPath.getStringIf("@functor"));
    if (functor == null) {
      functor = "eq";
    }
    this.functorName = functor;

    String modifier = StringUtilities.trim(functorBasedRuleXPath.getStringIf("@modifier"));
    this.modifier = modifier;

    boolean ignoreCase = functorBasedRuleXPath.getBoolean("@ignore-case");
    this.ignoreCase = ignoreCase;

    String ifCondition = functorBasedRuleXPath.getStringIf("@if");
    this.ifConditions = StringUtilities.toArray(ifCondition, ",");

    String expression = StringUtilities.trim(functorBasedRuleXPath.getString("."));
    this.expression = expression;
    return;
  }

  /**
   * Expands the functor, modifier, expression and each if condition through ruleContext;
   * ignoreCase is copied as is. The conditions array is cloned before it is expanded in place, so
   * the source rule's array is left unchanged.
   */
  protected FunctorBasedRule(FunctorBasedRule functorBasedRule, RuleContext ruleContext) {
    super(functorBasedRule, ruleContext);

    if (functorBasedRule == null) {
      return;
    }

    this.functorName = ruleContext.expand(functorBasedRule.functorName);
    this.modifier = ruleContext.expand(functorBasedRule.modifier);
    this.ignoreCase = functorBasedRule.ignoreCase;

    this.ifConditions = functorBasedRule.ifConditions != null ? functorBasedRule.ifConditions.clone() : null;
    int ifConditionCount = this.ifConditions != null ? this.ifConditions.length : 0;
    for (int i = 0; i < ifConditionCount; ++i) {
      this.ifConditions[i] = ruleContext.expand(this.ifConditions[i]);
    }

    this.expression = ruleContext.expand(functorBasedRule.expression);
    return;
  }

  public String getFunctorName() {
    return (this.functorName);
  }

  protected void setFunctorName(String functorName) {
    this.functorName = functorName;
    return;
  }

  public String getModifier() {
    return (this.modifier);
  }

  protected void setModifier(String modifier) {
    this.modifier = modifier;
    return;
  }

  public boolean isCaseIgnored() {
    return (this.ignoreCase);
  }

  protected void setCaseIgnored(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
    return;
  }

  public String getExpression() {
    return (this.expression);
  }

  protected void setExpression(String expression) {
    this.expression = expression;
    return;
  }

  public String[] getIfConditions() {
    // Returns a clone, so callers cannot change this rule's conditions.
    return (this.ifConditions != null ? this.ifConditions.clone() : null);
  }

  /**
   * Returns true only when every if condition is in conditions, and always true when there are
   * none. conditions must be non-null whenever conditions exist.
   */
  public boolean satisfies(RuleContext ruleContext, List conditions) {
    int ifConditionCount = this.ifConditions != null ? this.ifConditions.length : 0;
    for (int i = 0; i < ifConditionCount; ++i) {
      if (!conditions.contains(this.ifConditions[i])) {
        return (false);
      }
    }
    return (true);
  }

  /**
   * "contains" wraps the expression in asterisks, so "foo" is matched as "*foo*". "ne" negates the
   * pattern match, and a "not" modifier then negates the result again. As a result, "ne" with
   * "not" behaves like "eq".
   */
  protected boolean matches(RuleContext ruleContext, String target) {
    boolean matches;

    if ("ne".equals(this.functorName)) {
      Pattern expressionPattern = new Pattern(this.expression);
      matches = !expressionPattern.matches(target, this.ignoreCase);
    } else if ("contains".equals(this.functorName)) {
      Pattern pattern = new Pattern("" + "*" + this.expression + "*");
      matches = pattern.matches(target, this.ignoreCase);
    } else {
      Pattern expressionPattern = new Pattern(this.expression);
      matches = expressionPattern.matches(target, this.ignoreCase);
    }

    if ("not".equals(this.modifier)) {
      matches = !matches;
    }
    return (matches);
  }

  /**
   * Compares the functor, modifier, case flag and expression in that order, and returns the first
   * nonzero difference. Strings rank by length first, so "contains" against "eq" gives 8 - 2 = 6.
   * If conditions are not compared. A null argument yields -1.
   */
  public int compareBySpecificity(FunctorBasedRule functorBasedRule) {
    if (functorBasedRule == this) {
      return (0);
    }

    if (functorBasedRule == null) {
      return (-1);
    }

    int difference;
    if (0 != (difference = compareStringsBySpecificity(this.functorName, functorBasedRule.functorName))) {
      return (difference);
    }

    if (0 != (difference = compareStringsBySpecificity(this.modifier, functorBasedRule.modifier))) {
      return (difference);
    }

    if (this.ignoreCase != functorBasedRule.ignoreCase) {
      /*
       * Note: A case sensitive expression matches a subset of the case insensitive version.
       */
      return (this.ignoreCase ? 1 : -1);
    }

    if (0 != (difference = comparePatternsBySpecificity(this.expression, functorBasedRule.expression))) {
      return (difference);
    }

    // If we've made it this far then the rules are the same with respect to specificity.
    return (0);
  }

  /**
   * Writes each non-null field as an attribute and writes ignore-case only when it is true. The
   * conditions are joined with ", ", so ["a","b"] becomes "a, b", and an empty array writes an
   * empty if attribute. The expression is printed as the element text.
   */
  public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
    if (this.functorName != null) {
      out.setAttribute("functor", this.functorName);
    }

    if (this.modifier != null) {
      out.setAttribute("modifier", this.modifier);
    }

    if (this.ignoreCase) {
      out.setAttribute("ignore-case", "true");
    }

    if (this.ifConditions != null) {
      StringBuffer conditions = new StringBuffer();
      String separator = "";
      for (int i = 0, count = this.ifConditions.length; i < count; ++i) {
        conditions.append(separator);
        separator = ", ";
        conditions.append(this.ifConditions[i]);
      }
      out.setAttribute("if", conditions.toString());
    }

    if (this.expression != null) {
      out.print(this.expression);
    }
    return;
  }
}
