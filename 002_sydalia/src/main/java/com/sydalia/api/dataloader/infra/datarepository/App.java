/*
 * Two console drivers that exercise a data repository built from XML configuration through
 * InstanceFactory. main0 builds a DataRepository, reloads it, then pushes three records through
 * mixed update and insert calls before printing every field of every record it holds. main reloads
 * a DbDataRepository and interleaves lookups by ID and by name and zip with inserts, calling print
 * after each step so the table contents can be compared. Both start with Logger.init.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class App
{
  public static void main0(String[] argv) throws Exception
  {
    Logger.init();
    // The connection manager is fetched up front and handed back by cm.release() once all output
    // is written.
    ConnectionManager cm = ConnectionManager.getInstance();

    Conf conf = ConfFactory.createXMLConf(
      "l:\\Dev\\Src\\com\\sydalia\\ifweb\\Logic\\dataloader\\datarepository\\TestDbDataRepositoryConf.xml");
    // The configured class must be a DataRepository subclass, or this cast throws
    // ClassCastException.
    DataRepository dr = (DataRepository)InstanceFactory.newInstance(
      conf.getConf("db-data-repository"));
    // Reloading before any write fills the repository with the current stored contents.
    dr.reload();

    Record newR1 = dr.newRecord();
    newR1.setStringValue("s1","JohnTest");
    newR1.setStringValue("s2","Doe");
    newR1.setLongValue("pk",1);
    newR1.setLongValue("l1",11);
    newR1.setLongValue("l2",12);
    newR1.setDoubleValue("d1",0.11);
    newR1.setDoubleValue("d2",0.12);
    dr.update(newR1);
    dr.insert(newR1);
    dr.insert(newR1);

    Record newR2 = dr.newRecord();
    newR2.setStringValue("s1","Alex");
    newR2.setStringValue("s2","Smith");
    newR2.setLongValue("pk",2);
    newR2.setLongValue("l1",21);
    newR2.setLongValue("l2",22);
    newR2.setDoubleValue("d1",0.21);
    newR2.setDoubleValue("d2",0.22);
    dr.update(newR2);
    dr.insert(newR2);
    dr.update(newR2);

    Record newR3 = dr.newRecord();
    newR3.setStringValue("s1","John2");
    newR3.setStringValue("s2","Doe2");
    // newR3 reuses pk 1, the key already given to newR1, so its insert and update address the same
    // key, and the update(newR1) that follows writes the first record's values under that key
    // again.
    newR3.setLongValue("pk",1);
    newR3.setLongValue("l1",111);
    newR3.setLongValue("l2",112);
    newR3.setDoubleValue("d1",0.111);
    newR3.setDoubleValue("d2",0.112);
    dr.insert(newR3);
    dr.update(newR3);
    dr.update(newR1);


    Collection<ReadOnlyRecord> cl = dr.getAllDataRecords();

    Iterator<ReadOnlyRecord> it = cl.iterator();
    while (it.hasNext())
    {
      System.out.println("---------------------------------");
      ReadOnlyRecord r = it.next();
      Enumeration<String> en = r.getFieldsName();
      while (en.hasMoreElements())
      {
        String fn = en.nextElement().toString();
        System.out.print(fn+" = ");
        // A field whose value is null makes toString() throw NullPointerException, which ends
        // main0 before cm.release() runs.
        System.out.println(r.getObjectValue(fn).toString());
      }
    }

    cm.release();
  }

  public static void main(String argv[]) throws Exception
  {
    Logger.init();
    Conf conf0 = ConfFactory.createXMLConf("L:/test.xml");
    Conf repConf = conf0.getConf("test-repository");
    // The configured class must be a DbDataRepository here, since print and the helpers take that
    // type.
    DbDataRepository rep =
        (DbDataRepository) InstanceFactory.newInstance(repConf);

    rep.reload();
    System.out.println("Loaded");

    /**
     * Printing data
     */
    print(rep);

    findByID(6, rep);
    insert("L", "l", rep);

    findByCo("J", "j", rep);
    insert("J", "j", rep);

    findByCo("G", "g", rep);

    findByCo("B", "b", rep);
    findByCo("A", "a", rep);

    // System.exit(0) stops the JVM even if threads started by the repository are still running.
    System.exit(0);
  }

  public static void print(DbDataRepository rep) throws Exception
  {
    // Each record is printed through its own toString, under a header that reports rep.size().
    Iterator iterator0 = rep.getAllDataRecords().iterator();
    System.out.println("Table: [size=" + rep.size() + "]");
    while (iterator0.hasNext())
    {
      System.out.println(iterator0.next());
    }

    System.out.println("=======================");
  }

  public static void findByID(int id, DbDataRepository rep) throws Exception
  {
    System.out.println("Finding ID=" + id);
    Record rec0 = rep.newRecord();
    // Only ID is set, so every other field keeps the value newRecord gave it.
    rec0.setLongValue("ID", id);
    ReadOnlyRecord rec1 = rep.findByPK(rec0);
    System.out.println("Rec=" + rec1);
    print(rep);
  }

  public static void findByCo(String name, String zip, DbDataRepository rep)
      throws Exception
  {
    System.out.println("Finding Constraint name=" + name + ", zip=" + zip);
    Record rec0 = rep.newRecord();
    rec0.setStringValue("name", name);
    rec0.setStringValue("zip", zip);
    ReadOnlyRecord rec1 = rep.findByConstraint(rec0);
    System.out.println("Rec=" + rec1);
    print(rep);
  }

  public static void insert(String name, String zip, DbDataRepository rep) throws
      Exception
  {
    System.out.println("Inserting: name=" + name + ", zip=" + zip);
    Record rec0 = rep.newRecord();
    rec0.setStringValue("name", name);
    rec0.setStringValue("zip", zip);
    rec0.setStringValue("waste", "A Wasted String");
    // The insert sends ID set to -1 together with name, zip and the extra waste field.
    rec0.setLongValue("ID", -1);
    rep.insert(rec0);

    // rec0 is printed after the insert call, so it shows any values that call set on it.
    System.out.println("Rec=" + rec0);

    print(rep);
  }

}
