/*
 * Plain holder of seven independent boolean switches of a JVM: three named for survey, conditional
 * and survey caller, and four for leakseeker by kind of object (collections, arrays, string
 * buffers, objects). Each switch has only a getter and a setter, with no logic between them.
 */
package com.sydalia.javaperf.xml.objects;

/**
 * Class HeatSeeker: the adaptive (survey and leakseeker) switches of a JVM.
 */
public class HeatSeeker implements java.io.Serializable {

    /**
     * Primitive booleans start false, so a new HeatSeeker has every switch off until a setter or
     * the XML loader sets it.
     */
    private boolean _surveyEnabled;

    public boolean getSurveyEnabled() {
        return this._surveyEnabled;
    }

    public void setSurveyEnabled(boolean surveyEnabled) {
        this._surveyEnabled = surveyEnabled;
    }

    /**
     * Nothing here links this switch to the survey switch; setting one never changes the other.
     */
    private boolean _conditionalEnabled;

    public boolean getConditionalEnabled() {
        return this._conditionalEnabled;
    }

    public void setConditionalEnabled(boolean conditionalEnabled) {
        this._conditionalEnabled = conditionalEnabled;
    }

    private boolean _surveyCallerEnabled;

    public boolean getSurveyCallerEnabled() {
        return this._surveyCallerEnabled;
    }

    public void setSurveyCallerEnabled(boolean surveyCallerEnabled) {
        this._surveyCallerEnabled = surveyCallerEnabled;
    }

    /**
     * The four leakseeker switches are set one by one. No code here ties them to each other or
     * makes them depend on the survey switch.
     */
    private boolean _leakseekerCollectionsEnabled;

    public boolean getLeakseekerCollectionsEnabled() {
        return this._leakseekerCollectionsEnabled;
    }

    public void setLeakseekerCollectionsEnabled(boolean leakseekerCollectionsEnabled) {
        this._leakseekerCollectionsEnabled = leakseekerCollectionsEnabled;
    }

    private boolean _leakseekerArraysEnabled;

    public boolean getLeakseekerArraysEnabled() {
        return this._leakseekerArraysEnabled;
    }

    public void setLeakseekerArraysEnabled(boolean leakseekerArraysEnabled) {
        this._leakseekerArraysEnabled = leakseekerArraysEnabled;
    }

    private boolean _leakseekerStringBuffersEnabled;

    public boolean getLeakseekerStringBuffersEnabled() {
        return this._leakseekerStringBuffersEnabled;
    }

    public void setLeakseekerStringBuffersEnabled(boolean leakseekerStringBuffersEnabled) {
        this._leakseekerStringBuffersEnabled = leakseekerStringBuffersEnabled;
    }

    private boolean _leakseekerObjectsEnabled;

    public boolean getLeakseekerObjectsEnabled() {
        return this._leakseekerObjectsEnabled;
    }

    public void setLeakseekerObjectsEnabled(boolean leakseekerObjectsEnabled) {
        this._leakseekerObjectsEnabled = leakseekerObjectsEnabled;
    }
}

