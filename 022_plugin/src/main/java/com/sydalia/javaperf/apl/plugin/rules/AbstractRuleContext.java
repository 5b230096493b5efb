/*
 * Expands macro references of the form "$...}" inside strings and copies all other text unchanged.
 * Each reference is split into a namespace, a path and an optional index expression, and then
 * passed to an overridable hook. When the hook returns null, the request goes up to the parent
 * context. A reference that no context resolves is kept verbatim, and getOsMetaRules also defers
 * to the parent chain.
 */
package com.sydalia.javaperf.apl.plugin.rules;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A abstract implementation of a rule context that implements a means of expanding macro substitutions using a hierarchy of parent
 * rule contexts.
 */
public abstract class AbstractRuleContext implements RuleContext {
  /**
   * References this rule context's parent so macro expansion may be gracefully deferred.
   */
  private final RuleContext parentRuleContext;

  /**
   * Constructs with the hierarchical parent context.
   * 
   * @param parentRuleContext
   *          is the parent of this rule context, or <b>null</b> if there is none.
   */
  protected AbstractRuleContext(RuleContext parentRuleContext) {
    this.parentRuleContext = parentRuleContext;
  }

  public RuleContext getParentRuleContext() {
    return (this.parentRuleContext);
  }

  public String expand(String source) {
    if (source == null) {
      return (null);
    }

    StringBuffer buffer = new StringBuffer();
    char[] sourceChars = source.toCharArray();
    char character = 0;
    int start = 0;
    int length = source.length();
    while (start < length) {
      // A reference runs from '$' to the first '}' after it. For example, in "a${x}b" the
      // reference text is "{x", and the literal runs "a" and "b" are appended around its
      // expansion.
      if (sourceChars[start] == '$') {
        int index = start + 1;
        for (; index < length; ++index) {
          character = sourceChars[index];
          if (character == '}') {
            break;
          }
        }

        String expansion = null;
        // Only a closing brace found by the scan above terminates the reference.
        if (index < length && character == '}') {
          String reference = new String(sourceChars, start + 1, index - (start + 1));
          expansion = expandReference(reference);
          ++index;
        }
        // An unresolved reference is copied back unchanged, from '$' through '}'. If the reference
        // has no closing brace, everything from '$' to the end of the source is copied.
        if (expansion == null) {
          expansion = new String(sourceChars, start, index - (start));
        }
        buffer.append(expansion);
        start = index;
      } else {
        int index = start;
        int target = start;
        for (; index < length; ++index) {
          character = sourceChars[index];
          if (character == '$') {
            break;
          }
          sourceChars[target++] = sourceChars[index];
        }
        buffer.append(sourceChars, start, target - (start));
        start = index;
      }
    }
    return (buffer.toString());
  }

  /**
   * Any text before the first '{' is the namespace, and the path runs up to the next ','.
   * Everything after that comma is the index expression. For example, "{HOME" gives namespace ""
   * and path "HOME", "env{HOME,1" gives "env", "HOME" and "1", and "a,b{c" gives namespace "",
   * path "a" and index "b{c".
   */
  private String expandReference(String reference) {
    String namespace;
    String path = null;
    String indexExpression = null;

    int end = 0;
    int length = reference.length();
    char character = 0;
    for (; end < length; ++end) {
      character = reference.charAt(end);
      if (',' == character || '{' == character) {
        break;
      }
    }

    int start = 0;
    if (character == '{') {
      namespace = reference.substring(start, end);
      start = end + 1;

      for (; end < length; ++end) {
        character = reference.charAt(end);
        if (',' == character) {
          break;
        }
      }

      path = reference.substring(start, end);
      start = end + 1;
    } else {
      namespace = "";
      path = reference.substring(start, end);
      start = end + 1;
    }

    if (character == ',') {
      indexExpression = reference.substring(start);
    }

    String expansion = expand(namespace, path, indexExpression);
    return (expansion);
  }

  /**
   * Splits the index expression on ',', with '\' escaping the next character. For example,
   * "a\,b,c" gives ["a,b", "c"]. An empty expression gives an empty array, and a trailing comma
   * adds no entry. If this context does not resolve the reference, the parent receives the
   * original unsplit expression. With no parent, the result is null.
   */
  public String expand(String namespace, String path, String indexExpression) {
    String indices[] = null;

    if (indexExpression != null) {
      List _indexExpressions = new LinkedList();
      char[] indexExpressionChars = indexExpression != null ? indexExpression.toCharArray() : null;
      int indexExpressionLength = indexExpressionChars != null ? indexExpressionChars.length : 0;
      int indexStart = 0;
      char character = 0;
      while (indexStart < indexExpressionLength) {
        int indexEnd = indexStart;
        int indexTarget = indexStart;
        for (; indexEnd < indexExpressionLength; ++indexEnd) {
          character = indexExpressionChars[indexEnd];
          if (character == '\\' && indexEnd + 1 < indexExpressionLength) {
            indexExpressionChars[indexTarget++] = indexExpressionChars[++indexEnd];
          } else if (character == ',') {
            break;
          } else {
            if (indexTarget != indexEnd) {
              indexExpressionChars[indexTarget] = indexExpressionChars[indexEnd];
            }
            ++indexTarget;
          }
        }
        _indexExpressions.add(new String(indexExpressionChars, indexStart, indexTarget - (indexStart)));
        indexStart = indexEnd + 1;
      }
      indices = (String[]) _indexExpressions.toArray(new String[_indexExpressions.size()]);
    }
    String expansion = expand(namespace, path, indices);
    if (expansion == null) {
      expansion = this.parentRuleContext != null ? this.parentRuleContext.expand(namespace, path, indexExpression) : null;
    }
    return (expansion);
  }

  /**
   * Subclasses override this hook to resolve references, and a null return passes the lookup to
   * the parent. This base version resolves nothing.
   */
  protected String expand(String namespace, String path, String[] indices) {
    return (null);
  }

  /**
   * A context with no parent returns the immutable empty list.
   */
  public List getOsMetaRules() {
    List rules = Collections.EMPTY_LIST;
    if (this.parentRuleContext != null) {
      rules = this.parentRuleContext.getOsMetaRules();
    }
    return (rules);
  }
}
