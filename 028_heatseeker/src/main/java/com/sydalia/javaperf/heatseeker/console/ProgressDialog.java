/*
 * Modal dialog that shows a stack of nested tasks with a message label and a progress bar.
 * startTask pushes a Task whose previous link is the enclosing task, and step updates the top task
 * and the bar. endTask pops back to the enclosing task, or hides the dialog once the stack is
 * empty. The first push shows the dialog from a new thread, since a modal show blocks the thread
 * that calls it.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.heatseeker.model.ProgressListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Show progress of lengthy operations within a modal dialog.
 */
class ProgressDialog extends ConsoleDialog implements ConsoleProgressListener, ProgressListener
{
	private static final long serialVersionUID = 1L;

/**
   * Constructs a <code>ProgressDialog</code>.
   */
  ProgressDialog(Component component)
  {
    super(component);
    setModal(true);
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints cons = new GridBagConstraints();
    messageLabel = new JLabel("", SwingConstants.CENTER);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.CENTER;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    getContentPane().add(messageLabel, cons);
    progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.gridheight = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.HORIZONTAL;
    cons.anchor = GridBagConstraints.CENTER;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    getContentPane().add(progressBar, cons);
    Utilities.reset(cons);
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.CENTER;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    getContentPane().add(new JLabel(), cons);
    // pack sizes the dialog from getPreferredSize, so it opens at 500 by 300.
    pack();
  }
  
  // Overrides of the Component methods
  
  public Dimension getPreferredSize()
  {
    return new Dimension(500, 300);
  }
  
  // Implementation of the ConsoleProgressListener Interface
  
  public void setMessage(String message)
  {
    messageLabel.setText(message);
  }
  
  // Implementation of the ProgressListener interface
  
  public void startTask(String name, int steps)
  {
    // An empty stack means the dialog is hidden, so the first task after each time the stack
    // empties shows it again.
    if (tasks == null)
    {
      startThread();
    }
    tasks = new Task(name, steps, tasks);
    showNewTask(tasks);
  }
  
  public void step(int step, String description)
  {
    tasks.step(step, description);
    showUpdatedTask(tasks);
  }
  
  public void endTask()
  {
    // pop unlinks the finished task. If it was the outermost, tasks becomes null and showNewTask
    // hides the dialog.
    tasks = tasks.pop();
    showNewTask(tasks);
  }
  
  // private methods
  
  private void showNewTask(Task task)
  {
    if (task == null)
    {
      setVisible(false);
    } else
    {
      setTitle(task.name);
      setMessage(task.name);
      progressBar.setMaximum(task.steps);
    }
  }
  
  private void showUpdatedTask(Task task)
  {
    // The bar shows step + 1, so step counts from zero: with steps=10, step 9 fills it. An overrun
    // such as step 12 raises the maximum to 13, so the bar stays full rather than going past its
    // end.
    if (task.step > task.steps)
      progressBar.setMaximum(task.step + 1);
    progressBar.setValue(task.step + 1);
    progressBar.setString(task.description);
    repaint();
  }
  
  /**
   * Shows the modal dialog from a separate thread so that the caller is not blocked.
   */
  private void startThread()
  {
    // create a new thread to display progress
    Thread showThread = new Thread()
    {
      public void run()
      {
        // show blocks this thread until the dialog is hidden, which leaves the caller of startTask
        // free to report progress.
        ProgressDialog.this.show();
      }
    };
    showThread.start();
  }
  
  private static class Task
  {
    public String name;
    public int steps;
    public int step;
    public String description;
    // the enclosing task on the stack of tasks
    public Task previous;
    
    Task(String name, int steps, Task previous)
    {
      this.name = name;
      this.steps = steps;
      this.previous = previous;
    }
    
    public void step(int step, String description)
    {
      this.step = step;
      this.description = description;
    }
    
    public Task pop()
    {
      Task temp = this.previous;
      this.previous = null;
      return temp;
    }
  }
  
  // instance Data
  private JLabel messageLabel;
  private JProgressBar progressBar;
  private Task tasks;
}
