/*
 * Turns the child elements of one XML element into a list holding a single CompositeCommand. Each
 * child supplies a class and a name; the class is instantiated by reflection, given the input
 * parameters and added in document order.
 */
package com.sydalia.javaperf.install;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CommandFactory
{
  private static final String DEFAULT_COMPOSIT_CMD = "com.sydalia.javaperf.install.CompositeCommand";

  public static ArrayList getCommands(Element resource, I3InputParams input)
    throws Exception
  {
    int count = resource.getChildren().size();
    ArrayList commands = new ArrayList(count);

    List list = resource.getChildren();

    CompositeCommand compositeCommand = (CompositeCommand)Class.forName(DEFAULT_COMPOSIT_CMD).newInstance();

    if (compositeCommand == null) {
      return commands;
    }
    for (int i = 0; i < count; i++) {
      Element cmdElem = (Element)list.get(i);
      String cmdClass = cmdElem.getAttributeValue("class");
      String cmdName = cmdElem.getAttributeValue("name");
      // The class must extend AbstractCommand and have a public no-argument constructor; otherwise
      // the reflection or cast exception propagates to the caller.
      AbstractCommand command = (AbstractCommand)Class.forName(cmdClass).newInstance();

      command.setInput(input);
      compositeCommand.addCommand(cmdName, command);
    }
    commands.add(compositeCommand);
    return commands;
  }

}
