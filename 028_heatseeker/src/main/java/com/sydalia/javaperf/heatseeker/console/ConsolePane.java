/*
 * Base panel for console views that holds the Console they act on.
 */
package com.sydalia.javaperf.heatseeker.console;

import javax.swing.JPanel;

public class ConsolePane extends JPanel {
	private static final long serialVersionUID = 1L;
	protected Console console;

	public ConsolePane(Console console) {
		this.console = console;
	}

	public Console getConsole() {
		return this.console;
	}
}
