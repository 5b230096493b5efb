/*
 * Base for modal console dialogs, owned by the JFrame that contains the given component and
 * centered on the screen each time they are shown.
 */
package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

abstract class ConsoleDialog extends JDialog {
	static Class frameClass;

	protected ConsoleDialog(Component parentWindow) {
		// If parentWindow has no JFrame ancestor, the lookup yields null and the dialog has no
		// frame owner.
		super((JFrame) SwingUtilities.getAncestorOfClass(
				(frameClass == null) ? (frameClass = loadClass("javax.swing.JFrame"))
						: frameClass, parentWindow));
		setModal(true);
	}

	protected ConsoleDialog(Component parentWindow, String title) {
		super((JFrame) SwingUtilities.getAncestorOfClass(
				(frameClass == null) ? (frameClass = loadClass("javax.swing.JFrame"))
						: frameClass, parentWindow), title);
		setModal(true);
	}

	public void show() {
		Dimension size = getToolkit().getScreenSize();
		Dimension dim = getPreferredSize();
		// Subtraction binds tighter than >>, so this halves the free space. A 1280-wide screen and
		// a 400-wide dialog give x = 440.
		setBounds(size.width - dim.width >> 1, size.height - dim.height >> 1,
				dim.width, dim.height);
		super.show();
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
