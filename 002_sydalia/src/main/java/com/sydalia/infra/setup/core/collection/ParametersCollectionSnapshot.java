/*
 * Pairs a ParametersCollection with the request id it was stored under. Equality and hash code use
 * only the request id, so two snapshots with the same id compare equal whatever collections they
 * hold.
 */
package com.sydalia.infra.setup.core.collection;

public class ParametersCollectionSnapshot
{
  private ParametersCollection m_collection;
  private String m_requestId;

  public ParametersCollectionSnapshot(ParametersCollection collection, String requestId)
  {
    m_collection = collection;
    m_requestId = requestId;
  }
  public ParametersCollection getCollection()
  {
    return m_collection;
  }
  public String getRequestId()
  {
    return m_requestId;
  }
  public String toString()
  {
    return "request " + getRequestId() + "\n" + m_collection;
  }
  public boolean equals (Object collection)
  {
    ParametersCollectionSnapshot cast = (ParametersCollectionSnapshot)collection;
    return equals(cast);
  }
  public boolean equals (ParametersCollectionSnapshot collection)
  {
    return getRequestId().equals(collection.getRequestId());
  }
  public int hashCode()
  {
    return getRequestId().hashCode();
  }
}
