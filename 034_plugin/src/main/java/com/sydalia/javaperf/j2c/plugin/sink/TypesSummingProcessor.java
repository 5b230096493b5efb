/*
 * Sums work time per dynamic type column up the invocation tree and writes each invocation's sums
 * to its database handle. A stack element may carry a map from column to summed time. When a node
 * finishes, the map built from its children goes to the node's handle, then the node's own time is
 * added and the map is merged into the parent's. SQL leaves join under the fixed type "SQL", and
 * compensate takes a canceled node's map back out of its parent.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.j2c.plugin.loader.InvocationDBHandle;
import com.sydalia.javaperf.j2c.plugin.types.DynamicTypesManager;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TypesSummingProcessor extends AbstractTreeProcessor {
  private static final DynamicTypesManager dynamicTypesManager = DynamicTypesManager.getInstance();
  private static final Trace trace = Trace.getInstance(TypesSummingProcessor.class);
  private static final String TYPES_WORK_TIME_SUM = "TYPES_WORK_TIME_SUM";
  /**
   * Stack-level key under which the type-to-column map is kept for the rest of the traversal.
   */
  private static final String DYNAMIC_TYPES_MAP = "DYNAMIC_TYPES_MAP";

  public void processSQL(ProcessingStack stack) throws InvalidSubtreeException {
    PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
    String nodeType = "SQL";
    // The duration is rounded to the nearest whole value, so 2.5 adds 3 to the SQL column.
    long nodeWorkTime = Math.round(((SQLContributor) (topElement.getPerformanceTreeNode())).getDuration());
    sumTypes(stack, nodeType, nodeWorkTime);
  }

  public void postProcessNode(ProcessingStack stack) {
    PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
    // Runs after the children, whose maps are already merged into this element's map.
    String nodeType = ((PerformanceTreeNode) (topElement.getPerformanceTreeNode())).getType();
    long nodeWorkTime = ((PerformanceTreeNode) (topElement.getPerformanceTreeNode())).getWorkTime();
    sumTypes(stack, nodeType, nodeWorkTime);
  }

  public void sumTypes(ProcessingStack stack, String nodeType, long nodeWorkTime) {
    InvocationDBHandle invocationHandle = (InvocationDBHandle) (((PerformanceTreeStackElement) stack.peek()).getInvocationDBHanle());
    // Fetched once and stored on the stack so later nodes reuse it.
    Map dynamicTypes = (Map) stack.getProperty(DYNAMIC_TYPES_MAP);
    if (dynamicTypes == null) {
      dynamicTypes = dynamicTypesManager.getTypesMap();
      stack.addProperty(DYNAMIC_TYPES_MAP, dynamicTypes);
    }
    // A leaf has no map yet and starts with an empty one.
    Map typesMap = (Map) ((PerformanceTreeStackElement) stack.peek()).getProperty(TYPES_WORK_TIME_SUM);
    if (typesMap == null) {
      typesMap = new HashMap();
      ((PerformanceTreeStackElement) stack.peek()).addProperty(TYPES_WORK_TIME_SUM, typesMap);
    }

    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append("Invocation types:").toString());
    }

    // Written before this node's own time is added, so the handle holds only its descendants'
    // sums. Example: children of types X and Y with times 5 and 3 leave {X:5, Y:3}, which is what
    // the handle gets even if the node itself worked 10 as X.
    Iterator typesItr = typesMap.entrySet().iterator();
    while (typesItr.hasNext()) {
      Map.Entry cur = (Map.Entry) typesItr.next();
      invocationHandle.setTypeTimeSum((String) cur.getKey(), (Long) cur.getValue());
      if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
        trace
            .log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size() - 1).append(cur.getKey() + " : " + cur.getValue()).toString());
      }
    }

    // The root has no parent, so it only records its descendants' sums; its own time is neither
    // added nor passed on.
    if (stack.size() > 1) {
      // Types map to columns, so two types sharing a column sum together.
      String dynamicTypeCol = (String) dynamicTypes.get(nodeType);
      Long workTime = (Long) typesMap.get(dynamicTypeCol);
      if (workTime == null) {
        typesMap.put(dynamicTypeCol, new Long(nodeWorkTime));
      } else {
        typesMap.put(dynamicTypeCol, new Long(nodeWorkTime + workTime.longValue()));
      }
      PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size() - 2);
      Map parentMap = (Map) parent.getProperty(TYPES_WORK_TIME_SUM);
      if (parentMap == null) {
        // The first child hands over a copy of its map, which becomes the parent's map; later
        // children are merged into it.
        parent.addProperty(TYPES_WORK_TIME_SUM, new HashMap(typesMap));
      } else {
        // Continuing the example, the node's map becomes {X:15, Y:3} and is then added entry by
        // entry to the parent's.
        mergeInvocationWorkTime(parentMap, typesMap);
      }
    }
  }

  /**
   * Only the canceled element's map is subtracted from the parent; its handle is not rewritten.
   */
  public void compensate(ProcessingStack stack) {
    Map typesMap = (Map) ((PerformanceTreeStackElement) stack.peek()).getProperty(TYPES_WORK_TIME_SUM);
    if (typesMap != null) {
      if (stack.size() > 1) {
        PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size() - 2);
        Map parentMap = (Map) parent.getProperty(TYPES_WORK_TIME_SUM);
        if (parentMap != null) {
          subtractInvocationWorkTime(parentMap, typesMap);
        }
      }
    }
  }

  private void mergeInvocationWorkTime(Map dest, Map source) {
    Iterator typesIter = source.entrySet().iterator();
    Map.Entry curType;
    while (typesIter.hasNext()) {
      curType = (Map.Entry) typesIter.next();
      Long workTime = (Long) (dest.get(curType.getKey()));
      if (workTime != null) {
        dest.put(curType.getKey(), new Long(workTime.longValue() + ((Long) (curType.getValue())).longValue()));
      } else {
        dest.put(curType.getKey(), curType.getValue());
      }
    }
  }

  /**
   * Keys missing from dest are skipped rather than added as negatives.
   */
  private void subtractInvocationWorkTime(Map dest, Map source) {
    Iterator typesIter = source.entrySet().iterator();
    Map.Entry curType;
    while (typesIter.hasNext()) {
      curType = (Map.Entry) typesIter.next();
      Long workTime = (Long) (dest.get(curType.getKey()));
      if (workTime != null) {
        dest.put(curType.getKey(), new Long(workTime.longValue() - ((Long) (curType.getValue())).longValue()));
      }
    }
  }
}
