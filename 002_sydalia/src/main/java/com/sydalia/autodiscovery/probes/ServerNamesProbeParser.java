/*
 * Turns probe output of one "ip name" pair per line into a ServerNamesProbeResult keyed by IP; the
 * params are unused and null output gives an empty result.
 */
package com.sydalia.autodiscovery.probes;

public class ServerNamesProbeParser implements ProbeParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sydalia.autodiscovery.probes.ProbeParser#parseProbeOutput(java.lang
	 * .Object, java.lang.String)
	 */
	@Override
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) {
		ServerNamesProbeResult probeResult = new ServerNamesProbeResult();
		if (probeOutput != null) {
			String[] lines = probeOutput.split("\n");
			String line = null;
			String ip = null;
			String serverName = null;
			int spaceIndex = 0;
			for (int i = 0; i < lines.length; i++) {
				line = lines[i].trim();
				// Looking for the first space
				spaceIndex = line.indexOf(" ");
				if (spaceIndex > 0) {
					ip = line.substring(0, spaceIndex);
					serverName = line.substring(spaceIndex + 1);
				}
				probeResult.addServer(ip, serverName);
			}
		}
		return probeResult;
	}

}
