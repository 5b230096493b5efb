package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.Contributor;
import com.sydalia.javaperf.converter.AgentReader.Request;
import com.sydalia.javaperf.converter.AgentReader.Sample;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps Request objects keyed by service request name and works out which of them are top-level
 * service requests.
 */
public class Database {

  private Hashtable _database = new Hashtable();

  public Database() {
    super();
  }

  public Request loadRequest(String name) {
    return (Request) _database.get(name);
  }

  /**
   * Stores the specified Request object in a temporary database for future
   * reference by other equivalent Request objects.
   * 
   * @param request
   *          Request
   */
  private void storeRequest(Request request) {
    // A later request with the same name replaces the earlier one.
    _database.put(request.getSrname(), request);
  }

  /**
   * Stores the Request objects contained in the specified Sample object into a
   * temporary database so that they can be referenced by other equivalent
   * Request objects.
   * 
   * @param sample
   *          Sample
   */
  public void storeAllRequestsByName(Sample sample) {
    Enumeration requests = sample.enumerateRequest();

    while (requests.hasMoreElements()) {
      Request request = (Request) requests.nextElement();
      // Every stored request starts out as a service request, and determineSRStatus() clears the
      // flag on any request that another request names as a contributor.
      request.setSR(true);
      storeRequest(request);
    }
  }

  /**
   * Returns the Request objects of this database that remain marked as
   * Service Requests (SR).
   * 
   * @return Collection
   */
  public Collection getTopLevelRequests() {
    ArrayList result = new ArrayList();
    Request request = null;
    Enumeration requests = _database.elements();

    // Must run before the scan so that nested requests are already demoted. The flags are never
    // set back to true, so they reflect only the requests stored so far.
    determineSRStatus();

    while (requests.hasMoreElements()) {
      request = (Request) requests.nextElement();
      if (request.getSR()) {
        result.add(request);
      }
    }
    return result;
  }

  /**
   * Demotes each stored request that appears as a contributor of any stored request. A request
   * that names itself is demoted too.
   */
  protected void determineSRStatus() {
    Contributor[] contributors = null;
    Request request = null;
    Enumeration requests = _database.elements();
    String nameToUse = null;

    // iterate through each Request object in the database
    while (requests.hasMoreElements()) {
      request = (Request) requests.nextElement();
      contributors = request.getContributor();

      // iterate through each Contributor record
      for (int i = 0; i < request.getContributorCount(); i++) {
        // set the value of nameToUse based on the type of contributor
        if (null == contributors[i].getBean()) {
          nameToUse = contributors[i].getName();
        }
        else {
          nameToUse = contributors[i].getBean();
        }

        // determine if there is a request in the database with the name
        // that nameToUse contains
        if (_database.containsKey(nameToUse)) {
          // found a named contributor that is also a request - remove
          // SR status
          ((Request) _database.get(nameToUse)).setSR(false);
        }
      }
    }
  }
}
