package com.sydalia.fs.repgen.udr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The selected objects of a sub report, sorted for building its queries. Each entry is the
 * object and its position in the selection ({DataObject, Integer}). Time objects stand apart;
 * objects of an application tier tree are kept by tree, in four slots: instance ids (0), other
 * identifiers (1), counters (2), and slot 3 that the query builder fills with the generic objects;
 * the objects of the other trees are generic.
 */
class SortedObjects {
  ArrayList<Object []> timeObjects = new ArrayList<Object []>();
  HashMap<String, ArrayList<Object []>[]> apptiers = new HashMap<String, ArrayList<Object []>[]>();
  ArrayList<Object []> genericObjects = new ArrayList<Object []>();

  @SuppressWarnings("unchecked")
  SortedObjects(ArrayList<DataObject> selectedObjects) {
    // The Integer in each entry keeps the object's place in the selection, since sorting splits
    // the selection up.
    for (int i = 0; i < selectedObjects.size(); i++) {
      DataObject obj = selectedObjects.get(i);
      Object[] entry = new Object[] { obj, new Integer(i) };
      // Time is tested first, so a time object of an application tier tree still goes with the
      // time objects.
      if (obj.isTime()) {
        timeObjects.add(entry);
      }
      else if (obj.rootContainer != null && obj.rootContainer.isApptier()) {
        ArrayList<Object []>[] slots = apptiers.get(obj.treeName());
        if (slots == null) {
          slots = new ArrayList[4];
          for (int s = 0; s < slots.length; s++) {
            slots[s] = new ArrayList<Object []>();
          }
          apptiers.put(obj.treeName(), slots);
        }
        // Instance id wins over identifier; slot 3 is left empty here.
        slots[obj.isInstanceId() ? 0 : obj.isIdentifier() ? 1 : 2].add(entry);
      }
      else {
        genericObjects.add(entry);
      }
    }
  }
}
