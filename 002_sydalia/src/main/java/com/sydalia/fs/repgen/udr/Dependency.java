package com.sydalia.fs.repgen.udr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A dependency rule, named by its expression: objects, each given as the name of its tree and its
 * own name ("je instance"), separated by commas. It holds for a selection that holds every one
 * of them.
 */
public class Dependency {
  /**
   * Rules are shared by their exact expression text; guarded by getDependency's lock.
   */
  private static HashMap<String, Dependency> dependencies = new HashMap<String, Dependency>();

  // tree name and object name of each object
  private ArrayList<String[]> objects = new ArrayList<String[]>();

  private Dependency(String expression) {
    String[] conditions = expression.split(",");
    for (int i = 0; i < conditions.length; i++) {
      // Splits at the first run of blanks only, so "je instance" gives tree "je" and name
      // "instance", and a name may hold blanks.
      String[] treeAndName = conditions[i].trim().split("[ \t\n]+", 2);
      // A condition without a blank, including an empty expression, throws, so a rule never has
      // zero objects.
      if (treeAndName.length != 2) {
        throw new IllegalArgumentException("Dependency " + expression + " does not name a tree and an object");
      }
      objects.add(treeAndName);
    }
  }

  /** The dependency of the expression. */
  public static synchronized Dependency getDependency(String expression) {
    Dependency dependency = dependencies.get(expression);
    if (dependency == null) {
      dependency = new Dependency(expression);
      dependencies.put(expression, dependency);
    }
    return dependency;
  }

  /** Whether the selection holds every object of the rule. */
  public boolean isTrue(UserSelection us) {
    for (String[] object : objects) {
      DataObject obj = ObjectTree.findObject(object[0], object[1]);
      // An object that no loaded tree holds counts as not selected.
      if (obj == null || !us.containsObject(obj.getId())) {
        return false;
      }
    }
    return true;
  }

  /** The objects that the rule needs, for messages. */
  public String getConditionsMsg() {
    StringBuffer msg = new StringBuffer();
    for (String[] object : objects) {
      if (msg.length() > 0) {
        msg.append(", ");
      }
      // "je instance" is shown as "instance (je)".
      msg.append(object[1]).append(" (").append(object[0]).append(")");
    }
    return msg.toString();
  }
}
