package com.sydalia.javaperf.harvester;

import com.sydalia.shared.util.harvester.LoadServersEvent;

/**
 * Communication message to wake up the harvester and load the list of servers to harvest from.
 *
 */
public class JELoadHarvesterServers extends LoadServersEvent {
  /**
   * Initialize the communication message.
   */
  public JELoadHarvesterServers() {
    // Must match HarvesterServersProducer.getCommMsg so the event routes to that harvester.
    super.commMsg = "je-harvester";
  }
}
