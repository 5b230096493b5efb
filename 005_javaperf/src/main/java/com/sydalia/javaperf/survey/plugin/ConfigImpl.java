package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.survey.interfaces.ConfigInterface;

/**
 * Fixed configuration: the plugin name always names SurveyPlugin, and the debug flag lives only in
 * memory.
 */
public class ConfigImpl implements ConfigInterface {

  /**
   * Starts false until setDebug is called.
   */
  private boolean debug = false;

  public String getPluginName() {
    return "com.sydalia.javaperf.survey.plugin.SurveyPlugin";
  }

  public boolean getDebug() {
    return debug;
  }

  public void setDebug(boolean flag) {
    debug = flag;
  }

  public static void main(String args[]) {

  }


}
