/*
 * Holds one flat record of text values, mostly public String fields that start as null, and lets
 * callers read or write them by a string key. getElement runs a chain of case-insensitive name
 * comparisons and returns the first matching field or null. setElement walks a shorter list of
 * keys and ignores any name it does not know. Two lists, item_names and item_name_text_ids, are
 * padded to ten empty strings by the constructor, so indexed keys such as item_name3 read and
 * overwrite fixed positions 1 to 10. toString writes most fields as name:value lines, and Parent
 * objects and ActionDefinition entries sit in Vectors beside the scalar fields.
 */
package com.sydalia.pulse.pulsefocal.xml;

import com.sydalia.pulse.pulsefocal.logic.ActionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * All fields are public and mutable, so callers can assign them directly as well as by key. The
 * two key methods do not match: node_id and indicator_id, for example, can be read with getElement
 * but are never written by setElement.
 */
public class Elements
{
    /**
     * Every value here is stored as text, including flag-like fields such as is_enabled and counts
     * such as total_items. Nothing in this class parses or validates the stored values.
     */
    public String environment_id;
    public String environment_name;
    public String technology_id;
    public String technology_name;
    public String apptier_id;
    public String apptier_name;
    public String instance_id;
    public String instance_name;
    public String snmp_status;
    public String node_id;
    public String product_type;
    public String installation_type;
    public String group_id;
    public String group_name;
    public String indicator_id;
    public String indicator_type;
    public String sample_id;
    public String timestamp;
    public String sort;
    public String only_exceptions;
    public String is_list;
    public String is_enabled;
    public String ignore_planned_downtime;
    public String default_mail;
    public String is_important;

    /**
     * parentValue and is_important above have no key in getElement or setElement. They are reached
     * only by direct field access and appear only in toString.
     */
    public String parentValue;
    public String value;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
    public String value6;
    public String value7;
    public String value8;
    public String value9;
    public String value10;
    public String value11;
    public String value12;
    public String value13;
    public String value14;
    public String value15;
    public String value16;
    public String value17;
    public String value18;
    public String value19;
    public String value20;
    public String value21;
    public String value22;
    public String value23;
    public String value24;
    public String value25;
    /**
     * This is the only String field with a non-null default, so getElement and toString report "0"
     * until it is set. Its key in getElement and setElement is number_of_breakdown_values, not the
     * field name.
     */
    public String number_breakdown_values = "0";
    public String alert;

    public String did_status_change;
    /**
     * The 10 here is only an initial capacity and the list starts empty. The constructor then
     * appends ten empty strings, which is what makes positions 1 to 10 usable by the indexed keys
     * and by toString.
     */
    public ArrayList<String> item_names = new ArrayList<>(10);
    public String num_of_item_names;
    public String total_items;
    public String server_machine_name;
    public String sort_id;
    public String[][] items;
    public ArrayList<String> item_name_text_ids = new ArrayList<>(10);
    public String item_value_text_id;
    public String clean_db;
    public String is_max;
    public String installation_id;
    /**
     * The boolean change flags (isUdfChanged, isMetricChanged, isSampleChanged, isActivityChanged,
     * isThresholdsChanged, isActionsChanged) start false and have no key in getElement or
     * setElement. They change only through direct field access and are reported only by toString.
     */
    public boolean isUdfChanged = false;
    public String indicator_name;
    public String explanation;
    public boolean isMetricChanged = false;
    public String data_source;
    public String api;
    public boolean isSampleChanged = false;
    public String sampling_rate;
    public String sampling_period;
    public boolean isActivityChanged = false;
    public boolean isThresholdsChanged = false;
    public String display_type;
    public String warning_threshold;
    public String critical_threshold;
    public String reversed_threshold;
    public String include_list;
    public String exclude_list;
    public String min_value_to_sample;
    public boolean isActionsChanged = false;

    /**
     * This starts as an empty Vector and is never replaced by the code here, so callers add
     * ActionDefinition entries to this same instance.
     */
    public Vector<ActionDefinition> action = new Vector<>();
    public String action_type;
    public String alert_status;
    public String lasting_period;
    public String parameters;
    public String text;
    public String timing_base;
    public String availability_delta;
    public String time_slice_metric_type;
    public String sample_on_startup;
    public String metric_weight;

    /**
     * actual_sample_time, the two sample range fields, sample_reason and is_urgent are among the
     * few fields that both getElement and setElement map under their own names.
     */
    public String actual_sample_time;
    public String sample_range_start;
    public String sample_range_end;
    public String sample_reason;
    public String is_parent;
    public String is_urgent;
    /**
     * This stays null until a caller assigns a list, and toString then prints the text null.
     */
    public List<?> metricSons = null;

    /**
     * Parent is a non-static inner class, so each instance is tied to an enclosing Elements and is
     * created from outside as elements.new Parent(...). Its threshold and list fields are separate
     * from the outer fields of the same names, and the parent Vector below holds instances of it.
     */
    public class Parent
    {
        public String son_indicator_id;
        public String warning_threshold;
        public String critical_threshold;
        public String is_enabled;
        public String include_list;
        public String exclude_list;

        public Parent() {}

        /**
         * Each argument is assigned to the field of the same name without checks, so null
         * arguments leave those fields null.
         */
        public Parent(String son_indicator_id, String warning_threshold, String critical_threshold, String is_enabled, String include_list, String exclude_list)
        {
            this.son_indicator_id = son_indicator_id;
            this.warning_threshold = warning_threshold;
            this.critical_threshold = critical_threshold;
            this.is_enabled = is_enabled;
            this.include_list = include_list;
            this.exclude_list = exclude_list;
        }
    }

    /**
     * From critical_event to upgrade_success, every field except event_id_change can be read by
     * key through getElement. None of them is written by setElement, and event_id_change has no
     * key at all.
     */
    public String critical_event;
    public String near_critical_event;
    public String normal_event;
    public String severe_history;
    public String updating_user;
    public String status;
    public String status_update_time;
    public String estimated_process_time;
    public String event_id;
    public String event_id_change;
    public String is_upgraded;
    public String upgrade_time;
    public String upgrade_success;

    /**
     * Field initializers run before this body, including the empty lists above and the parent and
     * nodes Vectors declared below, so both lists exist when the loop fills them.
     */
    public Elements()
    {
        // This pads both lists to exactly ten empty strings. The key methods and toString use get
        // and set, which never grow a list, so item_name10 maps to index 9 only because of this
        // padding, and item_name11 throws IndexOutOfBoundsException.
        for (int i = 0; i < 10; i++)
        {
            item_names.add("");
            item_name_text_ids.add("");
        }
    }

    /**
     * Although declared after the constructor, these are still initialized before its body runs,
     * since Java runs instance initializers in textual order ahead of the constructor body.
     */
    public Vector<Parent> parent = new Vector<>();
    public Vector<String> nodes = new Vector<>();

    /**
     * Looks a key up through a chain of case-insensitive comparisons and returns the first
     * matching field. A null name throws NullPointerException at the first comparison. Keys are
     * not always field names: number_of_breakdown_values reads number_breakdown_values, and the
     * item_name and item_name_text_id keys read list positions.
     */
    public String getElement (String name)
    {
        if (name.equalsIgnoreCase("node_id"))                                   return node_id;
        if (name.equalsIgnoreCase("indicator_id"))                              return indicator_id;
        if (name.equalsIgnoreCase("instance_id"))                               return instance_id;

        if (name.equalsIgnoreCase("apptier_id"))                                return apptier_id;
        if (name.equalsIgnoreCase("apptier_name"))                              return apptier_name;
        if (name.equalsIgnoreCase("technology_id"))                             return technology_id;
        if (name.equalsIgnoreCase("technology_name"))                           return technology_name;

        if (name.equalsIgnoreCase("product_type"))                              return product_type;
        if (name.equalsIgnoreCase("installation_type"))                         return installation_type;
        if (name.equalsIgnoreCase("environment_id"))                            return environment_id;
        if (name.equalsIgnoreCase("environment_name"))                          return environment_name;

        if (name.equalsIgnoreCase("snmp_status"))                               return snmp_status;
        if (name.equalsIgnoreCase("value"))                                     return value;
        if (name.equalsIgnoreCase("value2"))                                    return value2;

        if (name.equalsIgnoreCase("value3"))                                    return value3;
        if (name.equalsIgnoreCase("value4"))                                    return value4;
        if (name.equalsIgnoreCase("value5"))                                    return value5;
        if (name.equalsIgnoreCase("value6"))                                    return value6;
        if (name.equalsIgnoreCase("value7"))                                    return value7;
        if (name.equalsIgnoreCase("value8"))                                    return value8;
        if (name.equalsIgnoreCase("value9"))                                    return value9;
        if (name.equalsIgnoreCase("value10"))                                   return value10;
        if (name.equalsIgnoreCase("value11"))                                   return value11;
        if (name.equalsIgnoreCase("value12"))                                   return value12;
        if (name.equalsIgnoreCase("value13"))                                   return value13;
        if (name.equalsIgnoreCase("value14"))                                   return value14;
        if (name.equalsIgnoreCase("value15"))                                   return value15;
        if (name.equalsIgnoreCase("value16"))                                   return value16;
        if (name.equalsIgnoreCase("value17"))                                   return value17;
        if (name.equalsIgnoreCase("value18"))                                   return value18;
        if (name.equalsIgnoreCase("value19"))                                   return value19;
        if (name.equalsIgnoreCase("value20"))                                   return value20;
        if (name.equalsIgnoreCase("value21"))                                   return value21;
        if (name.equalsIgnoreCase("value22"))                                   return value22;
        if (name.equalsIgnoreCase("value23"))                                   return value23;
        if (name.equalsIgnoreCase("value24"))                                   return value24;
        if (name.equalsIgnoreCase("value25"))                                   return value25;
        if (name.equalsIgnoreCase("number_of_breakdown_values"))                return number_breakdown_values;
        if (name.equalsIgnoreCase("alert"))                                     return alert;

        if (name.equalsIgnoreCase("group_id"))                                  return group_id;
        if (name.equalsIgnoreCase("group_name"))                                return group_name;
        if (name.equalsIgnoreCase("instance_name"))                             return instance_name;
        if (name.equalsIgnoreCase("indicator_type"))                            return indicator_type;

        if (name.equalsIgnoreCase("is_parent"))                                 return is_parent;
        if (name.equalsIgnoreCase("sampling_rate"))                             return sampling_rate;
        if (name.equalsIgnoreCase("sampling_period"))                           return sampling_period;
        if (name.equalsIgnoreCase("sample_range_start"))                        return sample_range_start;
        if (name.equalsIgnoreCase("sample_range_end"))                          return sample_range_end;
        if (name.equalsIgnoreCase("sample_reason"))                             return sample_reason;
        if (name.equalsIgnoreCase("actual_sample_time"))                        return actual_sample_time;

        if (name.equalsIgnoreCase("sample_id"))                                 return sample_id;
        if (name.equalsIgnoreCase("timestamp"))                                 return timestamp;
        if (name.equalsIgnoreCase("sort"))                                      return sort;
        if (name.equalsIgnoreCase("only_exceptions"))                           return only_exceptions;
        if (name.equalsIgnoreCase("warning_threshold"))                         return warning_threshold;

        if (name.equalsIgnoreCase("critical_threshold"))                        return critical_threshold;
        if (name.equalsIgnoreCase("reversed_threshold"))                        return reversed_threshold;
        if (name.equalsIgnoreCase("display_type"))                              return display_type;
        if (name.equalsIgnoreCase("is_list"))                                   return is_list;
        if (name.equalsIgnoreCase("is_enabled"))                                return is_enabled;
        if (name.equalsIgnoreCase("ignore_planned_downtime"))                   return ignore_planned_downtime;

        if (name.equalsIgnoreCase("did_status_change"))                         return did_status_change;
        // This exact check must come before the prefix branch below. For plain item_name the text
        // after the last 'e' is empty, so Integer.parseInt("") would throw NumberFormatException.
        if (name.equalsIgnoreCase("item_name"))                                 return item_names.get(0);
        // names like "item_name3" map to 1-based positions in item_names
        if (name.startsWith("item_name") && !name.startsWith("item_name_text_id"))
        {
            // For item_name3 the last 'e' is at index 8 and the substring from 9 is "3", so pos is
            // 3 and item_names.get(2) is returned. Position 0 or anything above 10 throws
            // IndexOutOfBoundsException. A non-digit suffix, as in item_names, throws
            // NumberFormatException.
            int pos = Integer.parseInt(name.substring(name.lastIndexOf('e')+1));
            return item_names.get(pos-1);
        }
        if (name.equalsIgnoreCase("num_of_item_names"))                         return num_of_item_names;
        if (name.equalsIgnoreCase("total_items"))                               return total_items;
        if (name.equalsIgnoreCase("server_machine_name"))                       return server_machine_name;
        if (name.equalsIgnoreCase("clean_db"))                                  return clean_db;
        if (name.equalsIgnoreCase("sort_id"))                                   return sort_id;
        if (name.equalsIgnoreCase("data_source"))                               return data_source;
        if (name.equalsIgnoreCase("api"))                                       return api;

        if (name.equalsIgnoreCase("min_value_to_sample"))                       return min_value_to_sample;
        if (name.equalsIgnoreCase("include_list"))                              return include_list;
        if (name.equalsIgnoreCase("exclude_list"))                              return exclude_list;

        if (name.equalsIgnoreCase("action_type"))                               return action_type;
        if (name.equalsIgnoreCase("alert_status"))                              return alert_status;
        if (name.equalsIgnoreCase("lasting_period"))                            return lasting_period;
        if (name.equalsIgnoreCase("parameters"))                                return parameters;
        if (name.equalsIgnoreCase("text"))                                      return text;

        if (name.equalsIgnoreCase("indicator_name"))                            return indicator_name;
        if (name.equalsIgnoreCase("explanation"))                               return explanation;
        // This is checked before the prefix branch for the same reason as item_name: nothing
        // follows the last 'd', so parsing would get an empty string.
        if (name.equalsIgnoreCase("item_name_text_id"))                         return item_name_text_ids.get(0);
        if (name.startsWith("item_name_text_id"))
        {
            // For item_name_text_id4 the last 'd' is at index 16 and the substring from 17 is "4",
            // so item_name_text_ids.get(3) is returned. Positions outside 1 to 10 throw just as
            // they do for item_names.
            int pos = Integer.parseInt(name.substring(name.lastIndexOf('d')+1));
            return item_name_text_ids.get(pos-1);
        }
        if (name.equalsIgnoreCase("item_value_text_id"))                        return item_value_text_id;
        if (name.equalsIgnoreCase("is_max"))                                    return is_max;
        if (name.equalsIgnoreCase("installation_id"))                           return installation_id;
        if (name.equalsIgnoreCase("timing_base"))                               return timing_base;
        if (name.equalsIgnoreCase("availability_delta"))                        return availability_delta;
        if (name.equalsIgnoreCase("time_slice_metric_type"))                    return time_slice_metric_type;

        if (name.equalsIgnoreCase("sample_on_startup"))                         return sample_on_startup;
        if (name.equalsIgnoreCase("metric_weight"))                             return metric_weight;
        if (name.equalsIgnoreCase("is_urgent"))                                 return is_urgent;

        if (name.equalsIgnoreCase("critical_event"))                            return critical_event;
        if (name.equalsIgnoreCase("near_critical_event"))                       return near_critical_event;
        if (name.equalsIgnoreCase("normal_event"))                              return normal_event;
        if (name.equalsIgnoreCase("severe_history"))                            return severe_history;
        if (name.equalsIgnoreCase("updating_user"))                             return updating_user;
        if (name.equalsIgnoreCase("status"))                                    return status;
        if (name.equalsIgnoreCase("status_update_time"))                        return status_update_time;
        if (name.equalsIgnoreCase("estimated_process_time"))                    return estimated_process_time;

        if (name.equalsIgnoreCase("event_id"))                                  return event_id;
        if (name.equalsIgnoreCase("default_mail"))                              return default_mail;
        if (name.equalsIgnoreCase("is_upgraded"))                               return is_upgraded;
        if (name.equalsIgnoreCase("upgrade_time"))                              return upgrade_time;
        if (name.equalsIgnoreCase("upgrade_success"))                           return upgrade_success;
        // This is reached for any unrecognised key. Recognised keys whose fields were never
        // assigned also return null, so a null result does not tell the caller which case
        // occurred.
        return null;
    }

    /**
     * Writes str to the field chosen by name, using the same first-match chain as getElement but
     * with fewer keys, and ignores unknown names without error. Some keys exist only here: value1
     * is an alias for value, and point_installation_id writes installation_id, which getElement
     * reads under installation_id. A null name throws NullPointerException at the first
     * comparison.
     */
    public void setElement (String name, String str)
    {
        // Uses List.set with an index, which overwrites the entry in place, so the list keeps
        // its size.
        if (name.equalsIgnoreCase("item_name"))
            item_names.set(0, str);
        else if (name.equalsIgnoreCase("item_name_text_id"))
            item_name_text_ids.set(0, str);
        else if (name.startsWith("item_name_text_id"))
        {
            // The position is parsed the same way as in getElement: digits after the last 'd',
            // 1-based.
            int pos = Integer.parseInt(name.substring(name.lastIndexOf('d')+1));
            // The text-id branch must be tested before the item_name prefix branch below. For
            // item_name_text_id2 the last 'e' is the one in text at index 11, so that branch would
            // parse "xt_id2" and throw NumberFormatException.
            item_name_text_ids.set(pos-1, str);
        }
        else if (name.startsWith("item_name"))
        {
            // The position is parsed the same way as in getElement: digits after the last 'e',
            // 1-based.
            int pos = Integer.parseInt(name.substring(name.lastIndexOf('e')+1));
            // set replaces an existing slot, so pos must be 1 to 10 given the constructor padding,
            // and item_name11 throws IndexOutOfBoundsException instead of extending the list. As
            // in getElement, startsWith is case-sensitive, so ITEM_NAME2 matches no branch and is
            // ignored.
            item_names.set(pos-1, str);
        }
        else if (name.equalsIgnoreCase("num_of_item_names")) {}
        // "value1" is accepted as an alias for "value"
        else if (name.equalsIgnoreCase("value"))        value = str;
        else if (name.equalsIgnoreCase("value1"))       value = str;
        else if (name.equalsIgnoreCase("value2"))       value2 = str;

        else if (name.equalsIgnoreCase("value3"))       value3 = str;
        else if (name.equalsIgnoreCase("value4"))       value4 = str;
        else if (name.equalsIgnoreCase("value5"))       value5 = str;
        else if (name.equalsIgnoreCase("value6"))       value6 = str;
        else if (name.equalsIgnoreCase("value7"))       value7 = str;
        else if (name.equalsIgnoreCase("value8"))       value8 = str;
        else if (name.equalsIgnoreCase("value9"))       value9 = str;
        else if (name.equalsIgnoreCase("value10"))      value10 = str;

        else if (name.equalsIgnoreCase("value11"))      value11 = str;
        else if (name.equalsIgnoreCase("value12"))      value12 = str;
        else if (name.equalsIgnoreCase("value13"))      value13 = str;
        else if (name.equalsIgnoreCase("value14"))      value14 = str;
        else if (name.equalsIgnoreCase("value15"))      value15 = str;
        else if (name.equalsIgnoreCase("value16"))      value16 = str;
        else if (name.equalsIgnoreCase("value17"))      value17 = str;
        else if (name.equalsIgnoreCase("value18"))      value18 = str;
        else if (name.equalsIgnoreCase("value19"))      value19 = str;
        else if (name.equalsIgnoreCase("value20"))      value20 = str;
        else if (name.equalsIgnoreCase("value21"))      value21 = str;
        else if (name.equalsIgnoreCase("value22"))      value22 = str;
        else if (name.equalsIgnoreCase("value23"))      value23 = str;
        else if (name.equalsIgnoreCase("value24"))      value24 = str;
        else if (name.equalsIgnoreCase("value25"))      value25 = str;

        else if (name.equalsIgnoreCase("number_of_breakdown_values"))
                                                        number_breakdown_values = str;
        else if (name.equalsIgnoreCase("alert"))        alert = str;

        else if (name.equalsIgnoreCase("environment_id"))           environment_id = str;
        else if (name.equalsIgnoreCase("environment_name"))         environment_name = str;

        else if (name.equalsIgnoreCase("technology_id"))            technology_id = str;
        else if (name.equalsIgnoreCase("technology_name"))          technology_name = str;

        else if (name.equalsIgnoreCase("apptier_id"))               apptier_id = str;
        else if (name.equalsIgnoreCase("apptier_name"))             apptier_name = str;

        else if (name.equalsIgnoreCase("instance_id"))              instance_id = str;
        else if (name.equalsIgnoreCase("instance_name"))            instance_name = str;

        else if (name.equalsIgnoreCase("snmp_status"))              snmp_status = str;

        else if (name.equalsIgnoreCase("point_installation_id"))    installation_id = str;
        else if (name.equalsIgnoreCase("actual_sample_time"))       actual_sample_time = str;
        else if (name.equalsIgnoreCase("sample_range_start"))       sample_range_start = str;
        else if (name.equalsIgnoreCase("sample_range_end"))         sample_range_end = str;
        else if (name.equalsIgnoreCase("sample_reason"))            sample_reason = str;

        else if (name.equalsIgnoreCase("timing_base"))                          timing_base = str;
        else if (name.equalsIgnoreCase("availability_delta"))                   availability_delta = str;
        else if (name.equalsIgnoreCase("time_slice_metric_type"))               time_slice_metric_type = str;

        else if (name.equalsIgnoreCase("sample_on_startup"))                    sample_on_startup = str;
        else if (name.equalsIgnoreCase("metric_weight"))                        metric_weight = str;

        else if (name.equalsIgnoreCase("is_urgent"))                            is_urgent = str;
    }

        /**
         * Builds a name:value dump of most fields; the parent and nodes Vectors are left out.
         * Lines up to sample_range_start begin with a newline, so the result starts with a line
         * break, and later lines end with one instead. It reads list positions 0 to 9 directly, so
         * both lists must still hold at least ten entries.
         */
        public String toString()
        {
            StringBuffer rc = new StringBuffer();
            rc.append("\nenvironment_id:"+environment_id);
            rc.append("\nenvironment_name:"+environment_name);
            rc.append("\ntechnology_id:"+technology_id);
            rc.append("\ntechnology_name:"+technology_name);
            rc.append("\napptier_id:"+apptier_id);
            rc.append("\napptier_name:"+apptier_name);
            rc.append("\ninstance_id:"+instance_id);
            rc.append("\ninstance_name:"+instance_name);

            rc.append("\nnode_id:"+node_id);
            rc.append("\nproduct_type:"+product_type);

            rc.append("\ninstallation_type:"+installation_type);
            rc.append("\ngroup_id:"+group_id);
            rc.append("\ngroup_name:"+group_name);

            rc.append("\nindicator_id:"+indicator_id);
            rc.append("\nindicator_type:"+indicator_type);

            rc.append("\nsample_id:"+sample_id);
            rc.append("\ntimestamp:"+ timestamp);
            rc.append("\nsort:" + sort);
            rc.append("\nonly_exceptions:"+only_exceptions);
            rc.append("\nis_list:"+ is_list);
            rc.append("\nis_enabled:"+ is_enabled);
            rc.append("\nignore_planned_downtime:"+ ignore_planned_downtime);
            rc.append("\ndefault_mail:"+ default_mail);
            rc.append("\nis_important:"+ is_important);
            rc.append("\nparentValue:"+parentValue);

            rc.append("\nvalue:" + value);
            rc.append("\nvalue2:" + value2);
            rc.append("\nvalue3:" + value3);
            rc.append("\nvalue4:" + value4);
            rc.append("\nvalue5:" + value5);
            rc.append("\nvalue6:" + value6);
            rc.append("\nvalue7:" + value7);
            rc.append("\nvalue8:" + value8);
            rc.append("\nvalue9:" + value9);
            rc.append("\nvalue10:" + value10);
            rc.append("\nvalue11:" + value11);
            rc.append("\nvalue12:" + value12);
            rc.append("\nvalue13:" + value13);
            rc.append("\nvalue14:" + value14);
            rc.append("\nvalue15:" + value15);
            rc.append("\nvalue16:" + value16);
            rc.append("\nvalue17:" + value17);
            rc.append("\nvalue18:" + value18);
            rc.append("\nvalue19:" + value19);
            rc.append("\nvalue20:" + value20);
            rc.append("\nvalue21:" + value21);
            rc.append("\nvalue22:" + value22);
            rc.append("\nvalue23:" + value23);
            rc.append("\nvalue24:" + value24);
            rc.append("\nvalue25:" + value25);
            // The label uses the field name, not the number_of_breakdown_values key that
            // getElement and setElement use.
            rc.append("\nnumber_breakdown_values: " + number_breakdown_values);
            rc.append("\nalert:" + alert);
            rc.append("\ndid_status_change:" + did_status_change);
            // Position 0 is printed under the bare item_name label. The loop below prints
            // positions 1 to 9 numbered 2 to 10 to match the 1-based keys; for example, i = 0
            // appends item_name:2: followed by item_names.get(1).
            rc.append("\nitem_name:"+item_names.get(0));
            for (int i = 0; i < 9; i++)
                rc.append("\nitem_name:"+(i+2)+": "+item_names.get(i+1));
            rc.append("\nnum_of_item_names:" + num_of_item_names);
            rc.append("\ntotal_items:" + total_items);
            rc.append("\nserver_machine_name:"+server_machine_name);
            rc.append("\nserver_machine_name:"+ server_machine_name);
            rc.append("\nsort_id:"+ sort_id);

            rc.append("\nitems:" + items);
            rc.append("\nitem_name_text_id:"+item_name_text_ids.get(0));
            // This follows the same layout as the item_name loop, with labels such as
            // item_name_text_id2: and values read from indexes 1 to 9.
            for (int i = 0; i < 9; i++)
                rc.append("\nitem_name_text_id"+(i+2)+": "+item_name_text_ids.get(i+1));
            rc.append("\nitem_value_text_id:"+ item_value_text_id);
            rc.append("\nclean_db:"+ clean_db);
            rc.append("\nis_max:"+ is_max);
            rc.append("\ninstallation_id:"+ installation_id);
            rc.append("\nisUdfChanged:"+ isUdfChanged);
            rc.append("\nindicator_name:"+indicator_name);
            rc.append("\nexplanation:"+explanation);

            rc.append("\nisMetricChanged:"+isMetricChanged);
            rc.append("\ndata_source:"+ data_source);
            rc.append("\napi:"+ api);
            rc.append("\nisSampleChanged:"+ isSampleChanged);
            rc.append("\nsampling_rate:"+ sampling_rate);
            rc.append("\nsampling_period:"+ sampling_period);
            rc.append("\nisActivityChanged:"+isActivityChanged);
            rc.append("\nisThresholdsChanged:"+isThresholdsChanged);

            rc.append("\ndisplay_type:"+display_type);
            rc.append("\nwarning_threshold:"+ warning_threshold);
            rc.append("\ncritical_threshold:"+ critical_threshold);
            rc.append("\nreversed_threshold:"+ reversed_threshold);
            rc.append("\ninclude_list:"+include_list);
            rc.append("\nexclude_list:"+exclude_list);
            rc.append("\nmin_value_to_sample:"+min_value_to_sample);

            rc.append("\nisActionsChanged:"+isActionsChanged);
            // String concatenation uses Vector.toString, which prints the entries in brackets and
            // formats each ActionDefinition with its own toString.
            rc.append("\naction:"+action);
            rc.append("\naction_type:"+ action_type);

            rc.append("\nalert_status:"+alert_status);
            rc.append("\nlasting_period:"+lasting_period);
            rc.append("\nparameters:"+parameters);
            rc.append("\ntext:"+ text);
            rc.append("\ntiming_base:" + timing_base);
            rc.append("\navailability_delta:" + availability_delta);
            rc.append("\ntime_slice_metric_type:" + time_slice_metric_type);
            rc.append("\nsample_on_startup:" + sample_on_startup);
            rc.append("\nmetric_weight:" + metric_weight);

            rc.append("\nactual_sample_time:" + actual_sample_time);
            // Here the output switches from leading to trailing newlines. This line adds both, so
            // the change of style leaves no empty line, and the result ends with a newline.
            rc.append("\nsample_range_start:" + sample_range_start+"\n");
            rc.append("sample_range_end:" + sample_range_end+"\n");
            rc.append("sample_reason:" + sample_reason+"\n");

            rc.append("is_parent:" + is_parent+"\n");
            rc.append("is_urgent:" + is_urgent+"\n");
            // Concatenating a List gives its own toString, or the text null while metricSons is
            // unset.
            rc.append("metricSons:" + metricSons+"\n");

            rc.append("critical_event:" + critical_event+"\n");
            rc.append("near_critical_event:" + near_critical_event+"\n");
            rc.append("normal_event:" + normal_event+"\n");
            rc.append("severe_history:" + severe_history+"\n");
            rc.append("updating_user:" + updating_user+"\n");
            rc.append("status:" + status+"\n");
            rc.append("status_update_time:" + status_update_time+"\n");
            rc.append("estimated_process_time:" + estimated_process_time+"\n");

            rc.append("event_id:" + event_id+"\n");
            rc.append("event_id_change:" + event_id_change+"\n");
            rc.append("is_upgraded:" + is_upgraded+"\n");
            rc.append("upgrade_time:" + upgrade_time+"\n");
            rc.append("upgrade_success:" + upgrade_success+"\n");

            return rc.toString();
        }
}
