package com.sydalia.javaperf.ixp.interfaces;

/**
 * The survey data service that SurveyDataServiceFactory loads by the class name configured for
 * it.
 */
public interface ISurveyDataService
{
}
