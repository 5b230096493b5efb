package com.sydalia.javaperf.advisor.conf;

/**
 * Class DataItems: one "data-items" element of {@link RuleData}; the configuration gives it no content of its own.
 */
public class DataItems implements java.io.Serializable {
}
