/*
 * Shows a log file in a scrollable text window with Ignore and Quit buttons and blocks the calling
 * thread until the window goes away. showError builds the panel, starts a thread whose run opens
 * the frame, then waits on the panel in one-second slices while m_frame is set. Ignore, Quit and
 * the window's close box all end in close, which hides the frame, clears m_frame and calls
 * notifyAll so the waiting thread returns. Quit and closing the window also set the shared
 * UiUtilities.m_quit flag; Ignore leaves it unchanged.
 */
package com.sydalia.infra.swing.dialogs;

import com.sydalia.infra.swing.UiUtilities;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogBuildError  extends JPanel implements ActionListener, Runnable, WindowListener{
	private static final String BUTTON_IGNORE = "Ignore";
	private static final String BUTTON_QUIT = "Quit";
	private JTextArea m_log;
	/**
	 * Set by run and cleared by close; showError keeps waiting while it is non-null.
	 */
	private JFrame m_frame;
	
	public DialogBuildError(String logFile) throws PssInternalRuntimeException {
		super(new GridBagLayout());
		
		addComponents(logFile);
	}

	private void addComponents(String logFile) {
	    GridBagConstraints c = new GridBagConstraints();
    	
    	// An outer panel stacks the log area (up, row 0) above the button bar (down, row 1); one
    	// GridBagConstraints is reused because GridBagLayout copies the constraints when a
    	// component is added.
    	JPanel jp = new JPanel(new GridBagLayout());
    	add(jp);
    	JPanel up = new JPanel(new GridBagLayout());
    	c.gridy = 0;
    	jp.add(up,c);
    	JPanel down = new JPanel(new FlowLayout());
    	c.gridy = 1;
    	jp.add(down,c);
    	UiUtilities.addButton(this,down, BUTTON_IGNORE);
    	UiUtilities.addButton(this,down, BUTTON_QUIT);
    	
    	c.gridy = 0;
    	up.add(new JLabel(new StringBuffer().append("Logs: ").append(logFile).toString()), c);
    	c.gridy = 1;
    	// Text area of 30 rows by 80 columns, filled with the whole log file.
    	m_log = new JTextArea(getLogData(logFile),30,80);
        JScrollPane t = new JScrollPane(m_log);
      	up.add(t, c);
	    
	}
	
	private String getLogData(String logFile) {
		try {
			return new EnhancedFile(logFile).getAllData();
		} catch (Exception e) {
			// If the log cannot be read, the area shows the read error's message and stack trace
			// instead, so the dialog still opens.
			return PssInternalException.getMessageStackTrace(e, true);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(BUTTON_IGNORE)) {
        	close();
        } else if (e.getActionCommand().equals(BUTTON_QUIT)) {
			// Quit differs from Ignore only by raising this shared flag before closing.
			UiUtilities.m_quit = true;
        	close();
        } 
	}

    private void close() {
		if(m_frame != null) {
    	    m_frame.setVisible(false);
    	    m_frame = null;
    	 }
		// Wakes showError's wait at once instead of after the rest of its one-second timeout.
		synchronized(this) {
			this.notifyAll();
		}
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
		m_frame = UiUtilities.runDialog(this, "Error in build",false);
	    m_frame.addWindowListener(this);
		   	
    }   
    // Shows the dialog on its own thread and blocks until it is closed
    public static void showError(String string, String logName) {
    	DialogBuildError d = new DialogBuildError(logName);
    	Thread t = new Thread(d);
    	t.start();
    	// The do-while waits at least once, up to a second or until notified, then rechecks
    	// m_frame; any exception from wait is ignored and the loop goes on.
    	do {
    		synchronized(d) {
    			try {
    				d.wait(1000);
				} catch (Exception e) {
				}
    		}
    	} while (d.m_frame != null);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// Closing the window counts as Quit.
		UiUtilities.m_quit = true;
    	close();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

}
