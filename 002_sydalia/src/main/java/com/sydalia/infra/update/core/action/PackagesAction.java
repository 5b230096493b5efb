/*
 * Extracts a list of packages on the current server. actionInitialize collects the text of every
 * file child in document order and reads the mandatory get-from-cd flag. doWork substitutes the
 * current server's OS type and flavor into each name and extracts the packages one at a time,
 * passing the same flag to each.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;

import org.jdom.Element;

public class PackagesAction extends AbstractAction
{

   public static final String ACTION = "packages";
   public static final String FILE_ELEMENT = "file";
   public static final String GET_FROM_CD = "get-from-cd";

   /**
    * Package names as written in the XML, placeholders included. The list is created by
    * actionInitialize, which must run before doWork.
    */
   private ArrayList<String> packagesName;
   private boolean m_getFromCd;

   /**
    * @see com.sydalia.infra.update.core.action.AbstractAction#doWork()
    */
   public void doWork() throws PssInternalException
   {
      String osType = getUtilities().getServerDetailsCurrent().getOsType();
      String osFlavor = getUtilities().getServerDetailsCurrent().getOsFlavor();
      // The OS values are read once before the loop. Reassigning the loop variable changes only
      // the local copy, so the stored names keep their placeholders. For example,
      // "pkg-%OS-TYPE%-%OS-FLAVOR%" with type T and flavor F is extracted as "pkg-T-F".
      for (String packageName : this.packagesName)
      {
         // replace constants with current info
         packageName = StringUtil.findAndReplace(packageName, "%OS-TYPE%",
                 osType);
         packageName = StringUtil.findAndReplace(packageName, "%OS-FLAVOR%",
                 osFlavor);

         // extract package
         getUtilities().packageExtractOnCurrentServer(packageName, m_getFromCd);
      }
   }

   protected void actionInitialize() throws PssInternalException
   {
      this.packagesName = new ArrayList<String>();
      // getChildren returns an untyped list, hence the cast per element. With no file children the
      // list is empty and doWork extracts nothing.
      for (Object child : getParameters().getChildren(FILE_ELEMENT))
      {
         Element file = (Element) child;
         this.packagesName.add(file.getText());
      }
      // One flag covers every package in the list, not each file separately.
      m_getFromCd = XmlUtility.getChildTextMandatoryAsBoolean(
              getParameters(), GET_FROM_CD);
   }

   public String toString()
   {
      StringBuffer dispaly = new StringBuffer();
      // Shows the stored names with their placeholders still unsubstituted.
      dispaly.append("Packages :").append(
              EnhancedSet.toNiceString(this.packagesName));
      return dispaly.toString();
   }
}
