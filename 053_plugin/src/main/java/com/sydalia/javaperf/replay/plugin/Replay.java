/*
 * Loads a recorded log of logger calls into a model, lets the user browse it in a Swing tree, and
 * replays it through an Executor that reports back through the listener callbacks. The flag useGUI
 * picks one of two modes. With the GUI, messages, progress and the save prompt use dialogs, and
 * the model is held in memory for the tree. Without it, everything goes to the console, the model
 * reads from the file, replay starts from the constructor and the process exits when replay
 * completes. At the end the executor's aggregated data can be written out as XML text.
 */
package com.sydalia.javaperf.replay.plugin;

import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.replay.plugin.executor.Executor;
import com.sydalia.javaperf.replay.plugin.executor.ExecutorListener;
import com.sydalia.javaperf.replay.plugin.model.ALogModel;
import com.sydalia.javaperf.replay.plugin.model.FileBasedALogModel;
import com.sydalia.javaperf.replay.plugin.model.InMemoryALogModel;
import com.sydalia.javaperf.replay.plugin.ui.ALogTreeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;

public class Replay implements ActionListener, ExecutorListener {

   protected static final int BEGIN_EVENT = 0;
   protected static final String BUTTON_OPEN = "Open";
   protected static final String BUTTON_REPLAY = "Replay";
   protected boolean useGUI = true;
   protected ALogModel model;
   protected JFrame frame;
   protected JTree tree;
   protected HashMap topLevelMap = new HashMap();
   protected HashMap threadMap = new HashMap();
   protected ReplayDialog replayDialog;

   public Replay(String aLoggerPath, boolean useGUI) throws IOException
   {
      // Set before loading, because loadFile reads useGUI to pick the model kind and to decide
      // whether to build the tree.
      this.useGUI = useGUI;

      if (aLoggerPath != null) {
         // When loading fails, loadFile reports the problem and returns null, so model is null
         // here.
         model = loadFile(new File(aLoggerPath));
      }
      else {
         model = new InMemoryALogModel();
      } //end if/else

      // Console mode starts replay at once, and executionComplete later ends the process with
      // System.exit.
      if (useGUI) {
         initializeGUI();
      }
      else {
         replay();
      } //end if/else
   }

   protected void initializeGUI()
   {
      frame = new JFrame("ALogger Viewer");
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

      JMenuBar menuBar = new JMenuBar();
      JMenu menu = new JMenu("File");
      JMenuItem menuItem = new JMenuItem(BUTTON_OPEN);
      menuItem.addActionListener(this);
      menu.add(menuItem);
      menuBar.add(menu);

      menu = new JMenu("Actions");
      menuItem = new JMenuItem(BUTTON_REPLAY);
      menuItem.addActionListener(this);
      menu.add(menuItem);
      menuBar.add(menu);

      frame.setJMenuBar(menuBar);

      // The cast relies on GUI mode creating only InMemoryALogModel instances, both here in the
      // constructor and in loadFile.
      ALogTreeModel treeModel = new ALogTreeModel((InMemoryALogModel) model);
      tree = new JTree(treeModel);

      JScrollPane treeView = new JScrollPane(tree);
      frame.getContentPane().add(treeView);
      frame.pack();
      frame.setVisible(true);
   }

   /**
    * Returns the new model, or null after reporting the problem when the file is missing or
    * reading throws. In GUI mode it also points the tree at the new data, creating the tree if
    * initializeGUI has not run yet.
    */
   protected ALogModel loadFile(File file)
   {
      ALogModel model;

      if (file.exists())
      {
         try
         {
            logInfo("Gathering data from file...");

            // GUI mode holds all actions in memory so the tree can show them; console mode uses a
            // file-backed model.
            if (useGUI) {
               model = new InMemoryALogModel(file);
            }
            else {
               model = new FileBasedALogModel(file);
            } //end if/else

            // In GUI mode this message and the one before it are modal dialogs, so loading pauses
            // until each is dismissed.
            logInfo("Loaded data for jvm " + model.getJvmID() + " from " + new Date(model.getStartTime()) + "-" + new Date(model.getEndTime()) + " with " + model.getActionCount() + " logger calls");

            if (useGUI) {
               // During the constructor the tree is still null here; initializeGUI then builds its
               // own tree from the same model.
               if (tree == null) {
                  tree = new JTree(new ALogTreeModel((InMemoryALogModel) model));
               }
               else {
                  tree.setModel(new ALogTreeModel((InMemoryALogModel) model));
               } //end if/else
            } //end if

            return model;
         }
         catch (Exception e)
         {
            logError("Unable to load file: " + e.toString());
            e.printStackTrace();
         } //end try/catch
      }
      else
      {
         logError("File not found: " + file.getAbsolutePath());
      } //end if/else

      return null;
   }

   /**
    * Creates the progress dialog or prints a header, then starts the executor; progress, errors
    * and completion come back through executionUpdate, executionError and executionComplete. The
    * dialog must exist before start, since executionUpdate writes to it in GUI mode.
    */
   protected void replay()
   {
      if (useGUI) {
         replayDialog = new ReplayDialog(frame);
      }
      else {
         System.out.println();
         System.out.println("Replaying...");
      } //end if/else

      Executor executor = new Executor(model);
      executor.setListener(this);
      executor.start();
   }

   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e)
   {
      // A menu item's action command defaults to its text, which is why the labels double as
      // command names.
      String cmd = e.getActionCommand();

      if (BUTTON_OPEN.equals(cmd))
      {
         try
         {
            JFileChooser fc = new JFileChooser();
            // Whether a load happens depends only on the selected file being non-null afterwards.
            fc.showOpenDialog(frame);

            if (fc.getSelectedFile() != null)
            {
               ALogModel loaded = loadFile(fc.getSelectedFile());

               if (loaded != null)
               {
                  // Only a successful load replaces the current model, so a failed open leaves the
                  // previous data in place.
                  model = loaded;
               } //end if
            } //end if
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         } //end try/catch
      }
      else if (BUTTON_REPLAY.equals(cmd))
      {
         replay();
      } //end if/else if
   }

   public void executionUpdate(int currentCount, int totalCount)
   {
      if (useGUI) {
         replayDialog.setProgress(currentCount, totalCount);
      }
      else
      {
         // pct is the finished fraction, running from 0 towards 1 as currentCount approaches
         // totalCount.
         float pct = ((float) currentCount) / ((float) totalCount);

         // Print a progress dot near each 10% step
         if ((pct >= .1 && pct < .1001) ||
               (pct >= .2 && pct < .2001) ||
               (pct >= .3 && pct < .3001) ||
               (pct >= .4 && pct < .4001) ||
               (pct >= .5 && pct < .5001) ||
               (pct >= .6 && pct < .6001) ||
               (pct >= .7 && pct < .7001) ||
               (pct >= .8 && pct < .8001) ||
               (pct >= .9 && pct < .9001))
         {
            // Each window is 0.0001 wide: with 10000 actions, count 1000 gives 0.1 and prints a
            // dot, while 1002 gives 0.1002 and prints nothing, so only counts landing inside a
            // window print.
            System.out.print(".");
         } //end if
      } //end if/else
   }

   public void executionError(String error)
   {
      logError(error);
   }

   /**
    * Hides the progress dialog, offers to save the aggregated result, and only in console mode
    * ends the JVM with status 0 once the save prompt returns.
    */
   public void executionComplete(Executor executor)
   {
      if (useGUI) {
         replayDialog.setVisible(false);
         // Cleared so the next replay() creates a fresh dialog.
         replayDialog = null;
      } //end if

      confirmSave(executor.getGlobalData());

      if (!useGUI) {
         System.exit(0);
      } //end if
   }

   /**
    * Picks a target file interactively and writes globalData.toString() to it; a null file at any
    * step means nothing is saved.
    */
   protected void confirmSave(GlobalData globalData)
   {
      File saveFile = null;

      if (useGUI)
      {
         if (JOptionPane.showConfirmDialog(frame, "Would you like to save the replayed XML to a file?", "Execution completed", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
         {
            JFileChooser fc = new JFileChooser();
            if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
               saveFile = fc.getSelectedFile();
            } //end if
         } //end if
      }
      else
      {
         try
         {
            // Blank input, end of input or a read error all leave saveFile null, so nothing is
            // written.
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            System.out.println();
            System.out.print("Enter the filename to save the replayed XML file to (or hit ENTER for none): ");

            String input = in.readLine();
            System.out.println();

            if (input != null && input.trim().length() > 0)
            {
               saveFile = new File(input);
            } //end if
         }
         catch (Exception e)
         {
            //Ignore
         } //end try/catch
      } //end if/else

      if (saveFile != null)
      {
         try
         {
            // FileWriter without append truncates an existing file, so the chosen file is
            // overwritten.
            BufferedWriter bw = new BufferedWriter(new FileWriter(saveFile));
            bw.write(globalData.toString());
            bw.close();
         }
         catch (Exception e)
         {
            // A failed write is only reported; confirmSave itself does not throw.
            logError(e.toString());
         } //end try/catch

      } //end if
   }

   /**
    * In GUI mode the message is a modal dialog parented to frame, which is still null while the
    * constructor loads a file; console mode prints a blank line first.
    */
   protected void logInfo(String info)
   {
      if (useGUI) {
         JOptionPane.showMessageDialog(frame, info, "Info", JOptionPane.INFORMATION_MESSAGE);
      }
      else
      {
         System.out.println();
         System.out.println(info);
      } //end if/else
   }

   protected void logError(String error)
   {
      if (useGUI) {
         JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
         System.err.println();
         System.err.println(error);
      } //end if/else
   }

   /**
    * Every argument except -nogui is taken as the log path and the last one wins, so "-nogui a.log
    * b.log" loads b.log without a GUI; with no path the GUI starts on an empty in-memory model.
    */
   public static void main(String[] args) throws IOException
   {
      boolean useGUI = true;
      String fileName = null;

      for (int i=0; i<args.length; i++)
      {
         if ("-nogui".equals(args[i]))
         {
            useGUI = false;

            System.out.println("Turning off GUI");
         }
         else
         {
            fileName = args[i];
         } //end if/else
      } //end for

      new Replay(fileName, useGUI);
   }

}
