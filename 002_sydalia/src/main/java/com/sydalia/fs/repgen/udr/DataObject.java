package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Representation of simple object as described in object definition file.
 */
public class DataObject
    extends ObjectTreeNode {
  // types of this data object
  public static final int Identifier = 0, Time = 1, Counter = 2;
  public static final String IdentifierType = "id", TimeType = "time", CounterType = "cnt",
      InstanceIdType = "instance_id";
  /**
   * StringDataType has the value "instance_id", the same as InstanceIdType, which is also the
   * default dataType.
   */
  public static final String IntegerDataType = "int", TimeDataType = "time", FloatDataType = "float", StringDataType = "instance_id";

  // map of all DataObjects, using its ID as key
  private static HashMap<Integer, DataObject> allObjects = new HashMap<Integer, DataObject> ();

  // list of summary levels that are supported to build USEFUL combination
  private HashSet<String> availableLevels = null;

  // Type of this object (identifier, time or counter)
  private int type;
  // ID of this object
  private Integer id;
  // alternatives of representing this identifier, if contained in other than its original table
  private Alternative[] alternatives = null;
  // data type as described in the definition file
  private String dataType = InstanceIdType;
  // format of the data of this object
  private short format = 0;
  // is objects data ArchID
  private boolean isInstanceId = false;

  /*
   * Initializes the simple data object
   */
  protected void init(Element objectNode, ContainerNode rContainer, boolean userDefined
      ,String techCode)
      throws PssInternalException {
    super.init(objectNode, rContainer, userDefined, techCode);

    // determine the type
    String sType = objectNode.getAttributeValue("type");
    // A missing type attribute throws NullPointerException; any unrecognized type becomes a
    // counter.
    if (sType.equals(IdentifierType)) {
      type = Identifier;
    }
    else if (sType.equals(InstanceIdType)) {
      type = Identifier;
      isInstanceId = true;
    }
    else if (sType.equals(TimeType)) {
      type = Time;
      dataType = TimeDataType;
    }
    else {
      type = Counter;
      dataType = FloatDataType;
    }

    try {
      id = new Integer(objectNode.getAttribute("id").getIntValue());
    }
    catch (DataConversionException exp) {
      throw new InfraException(exp, "failed to convert the id attribute to integer: " +
                               objectNode.getAttribute("id"));
    }

    // Registers the object in a static map by id; a duplicate id replaces the earlier object.
    allObjects.put(id, this);

    String dataTypeS = objectNode.getAttributeValue("data_type");
    if (dataTypeS != null) {
      dataType = dataTypeS;
    }

    String xlsFormat = objectNode.getAttributeValue("xls_format");
    // -1 marks no format, which getBuiltinFormat also returns for an unknown name, so an unknown
    // xls_format falls back to the data-type default.
    format = -1;
    if (xlsFormat != null) {
      format = HSSFDataFormat.getBuiltinFormat(xlsFormat);
    }
    // Float data keeps -1 unless xls_format names a built-in format.
    if (format == -1) {
      if (dataType.equals(IntegerDataType)) {
        format = HSSFDataFormat.getBuiltinFormat("0");
      }
      else if (dataType.equals(StringDataType)) {
        format = HSSFDataFormat.getBuiltinFormat("@");
      }
      else if (dataType.equals(TimeDataType)) {
        format = HSSFDataFormat.getBuiltinFormat("m/d/yy h:mm");
      }
    }

    String sumLvls = objectNode.getAttributeValue("summary_levels");
    // No summary_levels attribute means every level is supported.
    if (sumLvls == null) {
      availableLevels = null;
    }
    else {
      availableLevels = new HashSet<String> (5);
      StringTokenizer st = new StringTokenizer(sumLvls, " \t\n,");
      while (st.hasMoreTokens()) {
        availableLevels.add(st.nextToken());
      }
    }

    // build the alternative representations of this object
    List<Element> children = XmlUtility.getChildren(objectNode, "alt");
    alternatives = new Alternative[children.size()];
    Iterator<Element> it = children.iterator();
    for (int i = 0; i < alternatives.length; i++) {
      Element child = it.next();
      Alternative alt = new Alternative(child,techCode);
      alternatives[i] = alt;
    }
  }

  public boolean isIdentifier() {
    return type == Identifier;
  }

  /**
   * Determines whether this object is an identifier containing instance id.
   * Important to know if a caption is to be added in report columns.
   * @return true, if it's ArchivId
   */
  public boolean isInstanceId() {
    return isInstanceId;
  }

  public boolean isCounter() {
    return type == Counter;
  }

  public boolean isTime() {
    return type == Time;
  }

  /**
   * Returns the ID of this object
   *
   * @return Integer
   */
  public Integer getId() {
    return id;
  }

  /**
   * Returns name of DataObjectTree in which this object is contained
   *
   * @return String
   */
  public String treeName() {
    return rootContainer.getName();
  }

  /**
   * Returns data type of this object as described in the definition file
   *
   * @return String
   */
  public String getDataType() {
    return dataType;
  }

  /**
   * Returns default format of this object data
   *
   * @return short
   */
  public short getFormat() {
    return format;
  }

  /**
   * Returns whether this object has number data type
   *
   * @return boolean
   */
  public boolean isNumberDataType() {
    return dataType.equals(IntegerDataType) || dataType.equals(FloatDataType);
  }

  /**
   * Returns whether this object has time data type
   *
   * @return boolean
   */
  public boolean isTimeDataType() {
    return dataType.equals(TimeDataType);
  }

  /**
   * Returns whether this object has string data type
   *
   * @return boolean
   */
  public boolean isStringDataType() {
    return dataType.equals(StringDataType);
  }

  /**
   * Returns if this object can be used with summary level
   *
   * @param sumLvl String
   * @return boolean
   */
  public boolean isSupportedSummaryLevel(String sumLvl) {
    if (availableLevels == null) {
      return true;
    }
    return availableLevels.contains(sumLvl);
  }

  /**
   * Finds suitable alternative representation of this object
   *
   * @param subRep UserSelection
   * @return Alternative
   */
  Alternative getAlternative(UserSelection subRep) {
    // Returns the first selectable alternative in file order, or null if none qualifies.
    for (int i = 0; i < alternatives.length; i++) {
      if (alternatives[i].canBeSelected(subRep)) {
        return alternatives[i];
      }
    }
    return null;
  }

  /**
   * Finds all applicable alternative representations of this object
   *
   * @param us UserSelection
   * @return ArrayList
   */
  ArrayList<Alternative> getAllAlternatives(UserSelection us) {
    ArrayList<Alternative> alts = new ArrayList<Alternative> ();
    for (int i = 0; i < alternatives.length; i++) {
      if (alternatives[i].canBeSelected(us)) {
        alts.add(alternatives[i]);
      }
    }
    return alts;
  }

  public Alternative[] getAlternatives() {
    return alternatives;
  }

  public static DataObject getDataObject(Integer id) {
    return allObjects.get(id);
  }

}
