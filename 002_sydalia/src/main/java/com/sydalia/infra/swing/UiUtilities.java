package com.sydalia.infra.swing;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Helpers of the build tools' Swing dialogs: buttons that report to the dialog, a frame that shows
 * a dialog's panel, and the user's choice to quit.
 */
public class UiUtilities {
	/** set when the user chose to quit in a dialog */
	public static boolean m_quit = false;

	public static JButton addButton(ActionListener listener, JPanel panel, String text) {
		JButton button = new JButton(text);
		// The listener tells buttons apart by their text, so two buttons with one label look the
		// same to it.
		button.setActionCommand(text);
		button.addActionListener(listener);
		panel.add(button);
		return button;
	}

	/**
	 * Shows the panel in a frame of its own, which closes the JVM on close only when exitOnClose.
	 */
	public static JFrame runDialog(JComponent content, String title, boolean exitOnClose) {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
		// A content pane has to be opaque to paint its background.
		content.setOpaque(true);
		frame.setContentPane(content);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
