package com.sydalia.javaperf.apl.plugin.rules;

import java.util.List;

/**
 * <p>
 * A {@link com.sydalia.javaperf.apl.plugin.rules.RuleContext RuleContext} defines a context that can be used to expand rule templates based on variable definitions.
 * </p>
 *
 */
public interface RuleContext {
  RuleContext getParentRuleContext();

  String expand(String source);

  /**
   * Resolves one reference whose index text may hold several comma-separated indices, or returns
   * null when it is unresolved.
   */
  String expand(String namespace, String path, String indexExpression);

  List getOsMetaRules();
}
