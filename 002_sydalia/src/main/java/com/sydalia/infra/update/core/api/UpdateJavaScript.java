/*
 * Generates an init XML for launching a Java program on a server and pushes it to the server's
 * ./infra/patch-scripts folder. create writes the file into a local mirror of that remote folder,
 * pushes the folder, and then deletes the local copy. The content comes from the local
 * ./infra/bin/psin_cli_init.xml template. Its main class is replaced, its class path is optionally
 * prefixed, its arguments are rebuilt, and its JVM options are optionally replaced.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class UpdateJavaScript
{
   /**
    * Base of the generated file name, so the file is always called UpdateJavaWrapper_init.xml.
    */
   public static final String VIRTUAL_UPDATE = "UpdateJavaWrapper";
   public static final String VIRTUAL_SEQUENCE = "01";

   public void create(DbServer server,
           String mainClass,
           String addClassPath,
           String[] javaArguments,
           String[] javaOptions)
   throws PssInternalException
   {
      // create remote folders
      String remoteFolder = "./infra/patch-scripts";

      // create for remote folder and create xml in local folder
      RemoteFolder folder = new RemoteFolder(server, remoteFolder);
      String localFolder = folder.getLocalFolder();
      createScriptXml(mainClass, addClassPath, javaArguments, javaOptions,
              localFolder, remoteFolder);

      // push to the remote folder
      folder.pushToServer(server, true);

      // dispose of local folder
      LocalFilesUtility filesUtility = new LocalFilesUtility();
      // Deletion runs only after pushToServer returns. If the push throws, the local folder is
      // left in place.
      filesUtility.deleteFileRecursive(localFolder);
   }

   private void createScriptXml(String mainClass,
           String addClassPath, String[] javaArguments, String[] javaOptions,
           String localFolder, String remoteFolder)
   throws PssInternalException
   {
      // create xml with content
      String path = localFolder + "/" + remoteFolder + "/" + VIRTUAL_UPDATE
      + "_init.xml";
      String content = getScriptXmlContent(mainClass,
              addClassPath, javaArguments, javaOptions);
      // The path joins the local folder with the remote path, for example
      // <local>/./infra/patch-scripts/UpdateJavaWrapper_init.xml, so the file lands inside the
      // folder that create pushes.
      EnhancedFile file = new EnhancedFile(path);
      file.createWithData(content);
   }

   private String getScriptXmlContent(String mainClass, String addClassPath, String[] javaArguments, String[] javaOptions)
   throws PssInternalException
   {

      // The template path is relative to the working directory. The template must contain
      // main-class, and also class-path and jvm-options when those are customized, because
      // getChild returns null for a missing element.
      XmlBuilder builder = new XmlBuilder("./infra/bin/psin_cli_init.xml");
      Element root = builder.getRoot();
      // set main class
      Element ePss = root.getChild("main-class");
      ePss.setText(mainClass);

      // modify class path if customized
      if (addClassPath != null)
      {
         ePss = root.getChild("class-path");
         String classPath = ePss.getText();
         // The extra entries go in front, joined with ";". For example, adding "a.jar" to
         // "b.jar;c.jar" gives "a.jar;b.jar;c.jar".
         classPath = addClassPath + ";" + classPath;
         ePss.setText(classPath);
      }

      // set arguments
      root.removeChild("arguments");
      // The template's first arguments element is removed in every case. Null javaArguments leaves
      // no arguments element, while an empty array produces an empty one appended at the end of
      // the root.
      if (javaArguments != null)
      {
         Element javaArgumentsEl = new Element("arguments");
         root.addContent(javaArgumentsEl);
         for (String arguments : javaArguments)
         {
            javaArgumentsEl.addContent(new Element("argument").setText(arguments));
         }
      }

      // set jvm options
      if (javaOptions != null)
      {
         // Unlike the arguments, the template's jvm-options element is kept and only its content
         // is replaced. With null javaOptions, the template's options stay as they are.
         Element jvmOptions = root.getChild("jvm-options");
         jvmOptions.removeContent();
         for (String option : javaOptions)
         {
            jvmOptions.addContent(new Element("option").setText(option));
         }
      }

      // return the xml
      XmlPrinter printer = new XmlPrinter(root);
      String xml = printer.toString();
      return xml;
   }

}
