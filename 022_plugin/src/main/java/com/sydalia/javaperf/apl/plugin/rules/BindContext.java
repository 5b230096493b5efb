/*
 * Declares a parent-chained context that expands strings and namespaced references.
 */
package com.sydalia.javaperf.apl.plugin.rules;

public interface BindContext {
  BindContext getParentBindContext();

  String expand(String source);

  String expand(String namespace, String path, String indexExpression);
}
