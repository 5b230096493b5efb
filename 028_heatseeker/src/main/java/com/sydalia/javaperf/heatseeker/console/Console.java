/*
 * Runs a Swing desktop console that loads, collects, saves, compares and analyzes slice models of
 * class and method data taken from a runtime agent. main builds the frame, routes progress
 * messages to a dialog, and can load an end slice and a begin slice named on the command line. The
 * tree root holds a current (end) slice node and a begin slice node. Installing a current model
 * attaches the begin model as its base, and activate pushes the active model into every detail
 * pane. Agent calls use the host and port shown in ConsoleActionPane, and the saved flag decides
 * whether checkUnsavedData prompts before a model is replaced or the program exits.
 */
package com.sydalia.javaperf.heatseeker.console;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;
import com.sydalia.javaperf.heatseeker.analyzer.Analyzer;
import com.sydalia.javaperf.heatseeker.console.drilldown.MethodDrillDownPane;
import com.sydalia.javaperf.heatseeker.console.tree.ClassNode;
import com.sydalia.javaperf.heatseeker.console.tree.ConsoleTreeModel;
import com.sydalia.javaperf.heatseeker.console.tree.ConsoleTreeNode;
import com.sydalia.javaperf.heatseeker.console.tree.ConsoleTreeRoot;
import com.sydalia.javaperf.heatseeker.console.tree.MethodNode;
import com.sydalia.javaperf.heatseeker.console.tree.SliceModelNode;
import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.ProgressMessageBus;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.heatseeker.model.SliceModelStore;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.io.Path;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

/**
 * The frame and the tree root are static, so the static getCurrentSliceModel and the title updates
 * work only after main has created the frame and the constructor has built the tree; a second
 * Console would replace both.
 */
public class Console extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Set once by main; the Path-based load methods call setTitle on it, so they need main to have
	 * run first.
	 */
	public static JFrame console_frame = null;
	public static String console_name = "Examplesoft for the J2EE Platform Instrumentation Configuration Utility v7.1 : ";
	/**
	 * Names of the loaded end and begin slices as shown in the frame title; both read "none" until
	 * a slice is loaded or named on the command line.
	 */
	public static String console_current_path = "none";
	public static String console_begin_path = "none";

	public static void main(String[] arguments) throws Exception {

		try {
			// Runs before any component is created so every label picks up the smaller font; if
			// the look and feel rejects it, the default font stays.
			javax.swing.UIManager.put("Label.font", new Font("Dialog", Font.PLAIN, 10));
		}
		catch (Throwable ignored) {}

		final Console console = new Console();

		// first argument is the end slice path, second the begin slice path
		String requestedPathEnd = null;
		String requestedPathBegin = null;

		// A null argument array is treated like an empty one.
		int argumentCount = arguments == null ? 0 : arguments.length;
		for (int iargument = 0; iargument < argumentCount; ++iargument) {
			String argument = arguments[iargument];
			// The first argument becomes the end slice and the second the begin slice; any further
			// arguments are ignored. With {a.ser, b.ser, c}, the end slice is a.ser, the begin
			// slice is b.ser, and c is dropped.
			if (requestedPathEnd == null) {
				requestedPathEnd = argument;
				console_current_path = argument;
			} else if (requestedPathBegin == null) {
				requestedPathBegin = argument;
				console_begin_path = argument;
			}

		}

		// The title is built from the static paths, which already hold the argument values at this
		// point.
		JFrame frame = new JFrame(Console.console_name + " EndSlice=" + Console.console_current_path + " BeginSlice=" + Console.console_begin_path);
		console_frame = frame;
		frame.setContentPane(console);
		frame.setJMenuBar(console.createJMenuBar());
		frame.pack();
		// Both closing and closed events prompt for unsaved data before exiting, so the prompt
		// appears whichever event arrives first.
		frame.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent event) {
				console.checkUnsavedData();
				System.exit(0);
			}

			public void windowClosed(WindowEvent event) {
				console.checkUnsavedData();
				System.exit(0);
			}

		});
		frame.setLocation(0, 0);
		// Resizes to the full screen after pack, overriding the packed preferred size.
		frame.setSize(frame.getToolkit().getScreenSize());
		frame.setVisible(true);

		// Both buses get the same lazily created dialog, so console and model progress share one
		// window.
		ConsoleProgressMessageBus.setConsoleProgressListener(console.getProgressDialog());
		ProgressMessageBus.setProgressListener(console.getProgressDialog());
		Path path = null;
		if (requestedPathEnd != null) {
			path = new Path(requestedPathEnd);
		}
		else {
			// The load below still requires an end argument, so without one nothing is loaded at
			// startup even if a preference path is found.
			path = (Path) console.preferences.get("lastPath");
		}

		if (path != null && requestedPathEnd != null) {
			console.loadCurrentSliceModel(path);
		}
		// The begin slice loads after the end slice, so setBeginSliceModel finds the current model
		// and attaches the begin model as its base.
		if (requestedPathBegin != null) {
			path = new Path(requestedPathBegin);
		}

		if (path != null && requestedPathBegin != null) {
			console.loadBeginSliceModel(path);
		}

	}

	/**
	 * Puts the action pane across the top row and the split pane below it, filling the rest.
	 * createJTree must run before the panes and loadFromPreferences, because it creates the static
	 * tree root they use.
	 */
	private Console() {
		super.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();

		consoleActionPane = new ConsoleActionPane(this);
		Utilities.reset(constraints);
		constraints.gridwidth = constraints.REMAINDER;
		constraints.fill = constraints.HORIZONTAL;
		super.add(consoleActionPane, constraints);

		JComponent component0 = createJTree();

		methodDrilldownPane = new MethodDrillDownPane(this);
		methodPane = new MethodPane(this);
		classPane = new ClassPane(this);
		packagePane = new PackagePane(this);

		slicePane = new SlicePane(this);

		JComponent component1;
		// Administrators get every detail pane in tabs; other users see only the drill-down pane,
		// though all five panes are still created and fed by activate.
		if(Configuration.getInstance().isAdministrator()) {
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab("Method Hierarchy", methodDrilldownPane);
			tabbedPane.addTab("Method Details", methodPane);
			tabbedPane.addTab("Class Details", classPane);
			tabbedPane.addTab("Package Details", packagePane);
			tabbedPane.addTab("Collection Details", slicePane);

			component1 = tabbedPane;
		} else {
			component1 = methodDrilldownPane;
		}
		
		// The tree sits on the left inside a scroll pane; the detail component is on the right.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(component0), component1);

		Utilities.reset(constraints);
		constraints.gridwidth = constraints.REMAINDER;
		constraints.gridheight = constraints.REMAINDER;
		constraints.fill = constraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		add(splitPane, constraints);

		// Needs consoleTreeRoot, which createJTree has just assigned.
		loadFromPreferences();

	}

	/**
	 * Creates the model first, then the root that refers to it, then links them, because the root
	 * constructor needs the model.
	 */
	private JTree createJTree() {

		treeModel = new ConsoleTreeModel(this);
		consoleTreeRoot = new ConsoleTreeRoot(treeModel);
		treeModel.setRoot(consoleTreeRoot);
		tree = new JTree(treeModel) {

			private static final long serialVersionUID = 1L;

			// Shows the toString of the node under the pointer; returning null over empty space
			// hides the tooltip.
			public String getToolTipText(MouseEvent event) {
				TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
				if (treePath == null) {
					return null;
				}
				Object object = treePath.getLastPathComponent();
				if (object == null) {
					return null;
				}
				return object.toString();
			}

		};

		// A JTree shows no tooltips unless it is registered with the shared tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(tree);
		// The popup trigger is checked on pressed, released and clicked because platforms differ
		// in which mouse event reports it.
		tree.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent event) {
				int clickCount = event.getClickCount();
				if (clickCount == 1 && event.isPopupTrigger()) {
					popupTreeActions(tree.getPathForLocation(event.getX(), event.getY()), event.getPoint());
				}
				// A double-click asks the clicked node to update the console itself; nodes that
				// are not ConsoleTreeNodes are ignored.
				if (clickCount == 2) {
					TreePath treePath = tree.getPathForLocation(event.getX(), event.getY());
					if (treePath == null) {
						return;
					}
					Object object = treePath.getLastPathComponent();
					if (object instanceof ConsoleTreeNode) {
						((ConsoleTreeNode) object).updateConsole();
					}
				}

			}

			public void mousePressed(MouseEvent event) {
				int clickCount = event.getClickCount();
				if (clickCount == 1 && event.isPopupTrigger()) {
					popupTreeActions(tree.getPathForLocation(event.getX(), event.getY()), event.getPoint());
				}
			}

			public void mouseReleased(MouseEvent event) {
				int clickCount = event.getClickCount();
				if (clickCount == 1 && event.isPopupTrigger()) {
					popupTreeActions(tree.getPathForLocation(event.getX(), event.getY()), event.getPoint());
				}
			}

		});
		return tree;
	}

	/**
	 * Builds a popup from the node's action array, where each null entry becomes a separator. For
	 * example {open, null, delete} shows open, a separator line, then delete. No menu appears over
	 * empty space, for other node types, or when the node returns null.
	 */
	private void popupTreeActions(TreePath treePath, Point point) {
		if (treePath == null) {
			return;
		}
		Object object = treePath.getLastPathComponent();
		if (object instanceof ConsoleTreeNode) {
			Action[] actions = ((ConsoleTreeNode) object).getActions();
			if (actions == null) {
				return;
			}
			JPopupMenu popupMenu = new JPopupMenu();
			Iterator actionIterator = Arrays.asList(actions).iterator();
			while (actionIterator.hasNext()) {
				Action action = (Action) actionIterator.next();
				if (action != null) {
					popupMenu.add(action);
				} else {
					popupMenu.addSeparator();
				}
			}
			popupMenu.show(tree, point.x, point.y);
		}
	}

	/**
	 * Items kept in fields are enabled later: Save, Save As and Analyze start disabled until a
	 * model is loaded or collected. The four logging items also start disabled, and their fields
	 * are public so other classes can enable them.
	 */
	private JMenuBar createJMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = menuBar.add(new JMenu("Console"));
		menu.setMnemonic('C');
		JMenuItem menuItem = menu.add(new JMenuItem("Exit"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				exit();
			}

		});
		menuItem.setMnemonic('X');

		menu = menuBar.add(new JMenu("Tasks"));
		menu.setMnemonic('T');
		// The four logging actions act on whatever is selected in the drill-down pane.
		enableCalleeLogging = menu.add(new JMenuItem("Enable Logging for Selected Method"));
		enableCalleeLogging.setEnabled(false);
		enableCalleeLogging.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				methodDrilldownPane.enableCalleeLoggingForSelectedMethods();
			}

		});
		
		disableCalleeLogging = menu.add(new JMenuItem("Disable Logging for Selected Method"));
		disableCalleeLogging.setEnabled(false);
		disableCalleeLogging.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				methodDrilldownPane.disableCalleeLoggingForSelectedMethods();
			}

		});
		
		
		enableCallerLogging = menu.add(new JMenuItem("Enable Logging for Calls from Selected Method to Callee"));
		enableCallerLogging.setEnabled(false);
		enableCallerLogging.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				methodDrilldownPane.enableCallerLoggingForSelectedMethods();
			}

		});
		
		disableCallerLogging = menu.add(new JMenuItem("Disable Logging for Calls from Selected Method to Callee"));
		disableCallerLogging.setEnabled(false);
		disableCallerLogging.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				methodDrilldownPane.disableCallerLoggingForSelectedMethods();
			}

		});
		

		menu = menuBar.add(new JMenu("Slice"));
		menu.setMnemonic('S');
		loadBeginSlice = menu.add(new JMenuItem("Load Begin Slice..."));
		loadBeginSlice.setMnemonic('B');
		loadBeginSlice.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				loadBeginSliceModel();
			}

		});
		loadBeginSlice.setEnabled(true);
		menuItem = menu.add(new JMenuItem("Load End Slice..."));
		menuItem.setMnemonic('E');
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				loadCurrentSliceModel();
			}

		});

		save = menu.add(new JMenuItem("Save"));
		save.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				saveCurrentSliceModel();
			}

		});
		save.setMnemonic('S');
		save.setEnabled(false);
		saveAs = menu.add(new JMenuItem("Save As..."));
		saveAs.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				saveCurrentSliceModelAs();
			}

		});
		saveAs.setMnemonic('A');
		saveAs.setEnabled(false);
		menu.addSeparator();


		menu = menuBar.add(new JMenu("Analysis"));
		menu.setMnemonic('A');


	    analyze_setup = menu.add(new JMenuItem("Setup..."));
	    analyze_setup.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				showAnalysisSetupDialog();
			}

		});
	    analyze_setup.setMnemonic('E');
	    analyze_setup.setEnabled(true);


	    analyze = menu.add(new JMenuItem("Analyze..."));
		analyze.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				analyzeCurrentSliceModel();
			}

		});
		analyze.setMnemonic('A');
		analyze.setEnabled(false);

		menu = menuBar.add(new JMenu("Server"));
		menu.setMnemonic('V');
		menuItem = menu.add(new JMenuItem("Generate Thread Dump"));
		menuItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent event) {
				generateThreadDump();
			}

		});
		menuItem.setMnemonic('G');

		return menuBar;
	}

	/**
	 * Gives the user a chance to save before the process ends.
	 */
	private void exit() {
		checkUnsavedData();
		System.exit(0);
	}

	/**
	 * Prompts about unsaved data before the chooser opens; if the user cancels the chooser, the
	 * current model is left in place.
	 */
	private void loadCurrentSliceModel() {
		checkUnsavedData();
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setApproveButtonText("Load");
		fileChooser.setApproveButtonToolTipText("Load HeatSeeker Sample");
		fileChooser.setDialogTitle("Load HeatSeeker Sample");
		int option = fileChooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			loadCurrentSliceModel(new Path(file));
		}
	}

	/**
	 * The title changes before loading, so it shows the new name even if the load then fails.
	 */
	private void loadCurrentSliceModel(Path path) {
		Console.console_current_path = path.getName();
		Console.console_frame.setTitle(Console.console_name + " EndSlice=" + Console.console_current_path + " BeginSlice=" + Console.console_begin_path);
		loadCurrentSliceModel((SliceModelStore) new SliceModelFileStore(path));
	}

	/**
	 * If loading fails or returns null, the node keeps its existing model and store and they are
	 * installed again, which refreshes the panes. Save and Save As follow whether a model is
	 * present; Analyze is enabled only when analysis is turned on. Saved is set to true in every
	 * case, so a retained model is also treated as unchanged.
	 */
	private void loadCurrentSliceModel(SliceModelStore sliceModelStore) {
		SliceModel sliceModel = null;
		try {
			sliceModel = loadSliceModel(sliceModelStore);
		}
		catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
		SliceModelNode sliceModelNode = consoleTreeRoot.getCurrentSliceNode();
		if (sliceModel == null) {
			sliceModel = sliceModelNode.getSliceModel();
			sliceModelStore = sliceModelNode.getSliceModelStore();
		}

		setCurrentSliceModel(sliceModel, sliceModelStore);
		if (sliceModel == null) {
			save.setEnabled(false);
			saveAs.setEnabled(false);
			analyze.setEnabled(false);
		} else {
			save.setEnabled(true);
			saveAs.setEnabled(true);
			if (AnalysisUtilities.isAnalysisEnabled())
			  analyze.setEnabled(true);
		}
		saved = true;
	}

	/**
	 * Writes back to the store the model came from. A collected model that has never been saved
	 * has no store, so this returns silently and Save As must be used.
	 */
	private void saveCurrentSliceModel() {
		SliceModelNode sliceModelNode = consoleTreeRoot.getCurrentSliceNode();
		SliceModel sliceModel = sliceModelNode.getSliceModel();
		SliceModelStore sliceModelStore = sliceModelNode.getSliceModelStore();
		if (sliceModel == null || sliceModelStore == null) {
			return;
		}
		try {
			saveSliceModel(sliceModel, sliceModelStore);
			saved = true;
		}
		catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
	}

	/**
	 * Opens the shared chooser with Save labels. On success, the node is rebound to the new file
	 * store, so a later Save writes there. On failure, the store and the saved flag are left
	 * unchanged.
	 */
	private void saveCurrentSliceModelAs() {
		SliceModelNode sliceModelNode = consoleTreeRoot.getCurrentSliceNode();
		SliceModel sliceModel = sliceModelNode.getSliceModel();
		if (sliceModel == null) {
			return;
		}
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setApproveButtonText("Save");
		fileChooser.setApproveButtonToolTipText("Save HeatSeeker Sample");
		fileChooser.setDialogTitle("Save HeatSeeker Sample");
		int option = fileChooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			SliceModelStore sliceModelStore = new SliceModelFileStore(new Path(file));
			try {
				saveSliceModel(sliceModel, sliceModelStore);
				sliceModelNode.setSliceModelStore(sliceModelStore);
				saved = true;
			} catch (Throwable unexpected) {
				throwableUnexpected(unexpected);
			}
		}
	}

	/**
	 * No unsaved-data check is needed, because loading a begin slice leaves the current model in
	 * place.
	 */
	private void loadBeginSliceModel() {
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setApproveButtonText("Load");
		fileChooser.setApproveButtonToolTipText("Load Begin HeatSeeker Sample");
		fileChooser.setDialogTitle("Load Begin HeatSeeker Sample");
		int option = fileChooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			loadBeginSliceModel(new Path(file));
		}
	}

	private void loadBeginSliceModel(Path path) {
		Console.console_begin_path = path.getName();
		Console.console_frame.setTitle(Console.console_name + " EndSlice=" + Console.console_current_path + " BeginSlice=" + Console.console_begin_path);
		loadBeginSliceModel((SliceModelStore) new SliceModelFileStore(path));
	}

	/**
	 * Uses the same fallback as the current-slice load when loading fails. It does not change menu
	 * states or the saved flag.
	 */
	private void loadBeginSliceModel(SliceModelStore sliceModelStore) {
		SliceModel sliceModel = null;
		try {
			sliceModel = loadSliceModel(sliceModelStore);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
		SliceModelNode sliceModelNode = consoleTreeRoot.getBeginSliceNode();
		if (sliceModel == null) {
			sliceModel = sliceModelNode.getSliceModel();
			sliceModelStore = sliceModelNode.getSliceModelStore();
		}
		setBeginSliceModel(sliceModel, sliceModelStore);
	}

	/**
	 * The finally block restores the previous cursor even when the store throws. A loaded model
	 * registers its host and port as a server node (create flag true), and preferences are saved
	 * so that server survives a restart.
	 */
	private SliceModel loadSliceModel(SliceModelStore sliceModelStore) throws Exception {
		Cursor oldCursor = getCursor();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SliceModel sliceModel = sliceModelStore.loadSliceModel(true);
			if (sliceModel != null) {
				consoleTreeRoot.getServerListNode().getServerNode(sliceModel.getHostName(), sliceModel.getPort(), true);
				saveToPreferences();
			}
			return sliceModel;
		} finally {
			setCursor(oldCursor);
		}
	}

	public ServerList getServerList() {

		return consoleTreeRoot.getServerList();
	}

	/**
	 * The finally block restores the cursor whether or not the store write throws.
	 */
	private void saveSliceModel(SliceModel sliceModel, SliceModelStore sliceModelStore) throws Exception {
		Cursor oldCursor = getCursor();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			sliceModelStore.saveSliceModel(sliceModel);
		} finally {
			setCursor(oldCursor);
		}
	}

	/**
	 * Targets the host and port currently entered in the action pane.
	 */
	private void generateThreadDump() {
		generateThreadDump(consoleActionPane.getHostName(), consoleActionPane.getPort());
	}

	public void generateThreadDump(Server server) {
		generateThreadDump(server.getHostName(), server.getPort());
	}

	/**
	 * The output stream is created first because its constructor sends the stream header. Creating
	 * the input stream then blocks until the agent's header arrives, so both sides must write
	 * before they read. Only the command string is sent and no reply is read; the socket is closed
	 * in every case.
	 */
	public void generateThreadDump(String hostName, int port) {
		Socket socket = null;
		try {
			InetAddress inetAddress = InetAddress.getByName(hostName);
			socket = new Socket(inetAddress, port);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
			// reads the stream header sent by the agent
			new ObjectInputStream(socket.getInputStream());
			objectOutputStream.writeUTF("generateThreadDump");
			objectOutputStream.flush();
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		} finally {
			Utilities.close(socket);
		}
	}

	/**
	 * The chosen file is used as a base name; the analyzer writes several output files derived
	 * from it.
	 */
	private void analyzeCurrentSliceModel() {
		JFileChooser fileChooser = getFileChooser();
		fileChooser.setApproveButtonText("Analyze");
		fileChooser.setApproveButtonToolTipText("Analyze HeatSeeker Sample");
		fileChooser.setDialogTitle("Analyze HeatSeeker Sample and Save To File");
		int option = fileChooser.showOpenDialog(this);
		if (option == JFileChooser.APPROVE_OPTION) {

			File file = fileChooser.getSelectedFile();
			analyzeCurrentSliceModel(new Path(file));
		}
	}

	/**
	 * If the chosen path is /tmp/run, the analyzer writes /tmp/run.analysis.csv, /tmp/run.xml and
	 * /tmp/run.AdaptiveRuntimeStatus.xml. With no current model, getClassModels throws, and the
	 * error is reported through both the message box and the error dialog.
	 */
	private void analyzeCurrentSliceModel(Path path) {
		Cursor oldCursor = getCursor();
		Writer out = null;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			SliceModel sliceModel = getCurrentSliceModel();


      Analyzer an = new Analyzer(sliceModel.getClassModels(),
                                                     new Path(path.getAbsolutePath() + ".analysis.csv"),
                                                     new Path(path.getAbsolutePath() + ".xml"),
                                                     new Path(path.getAbsolutePath() + ".AdaptiveRuntimeStatus.xml"),
                                                     "file1_placeholder",
                                                     "file2_placeholder"
                                                     );

			an.run_and_return();

		}
		catch (Throwable unexpected) {
			unexpected.printStackTrace();
			JOptionPane.showMessageDialog(null, unexpected.getMessage()+",\nlook at the Command line output for more info", "Error", JOptionPane.ERROR_MESSAGE);
			throwableUnexpected(unexpected);
		}
		finally {
			setCursor(oldCursor);
			Utilities.close(out);
		}
	}

	/**
	 * The server list comes from the stored map and is null if the key is absent.
	 */
	private void loadFromPreferences() {
		preferences = loadPreferences();
		consoleTreeRoot.setServerList((ServerList) preferences.get("serverList"));
	}

	/**
	 * The file holds a serialized outer map whose "preferences" entry is the real map. A missing
	 * file, a read error or a failed cast returns a new empty map instead.
	 */
	private Map loadPreferences() {
		InputStream in = null;
		try {
			in = getPreferencesPath().createInputStream();
			Map map = (Map) new ObjectInputStream(in).readObject();
			return (Map) map.get("preferences");
		}

		catch (Throwable ignored) {
			throwableIgnored(ignored);
			return new HashMap();
		}

		finally {
			Utilities.close(in);
		}
	}

	/**
	 * Copies the tree's current server list into the map before writing, so the file reflects
	 * servers added since startup.
	 */
	public void saveToPreferences() {
		preferences.put("serverList", consoleTreeRoot.getServerList());
		savePreferences(preferences);
	}

	/**
	 * Rewrites the whole file each time, wrapping the map under the "preferences" key to match
	 * loadPreferences. Write failures are dropped without any message.
	 */
	private void savePreferences(Map preferences) {
		OutputStream out = null;
		try {
			out = getPreferencesPath().createOutputStream();

			preferences.put("serverList", consoleTreeRoot.getServerList());
			Map map = new HashMap();
			map.put("preferences", preferences);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
			objectOutputStream.writeObject(map);
			objectOutputStream.flush();
		}

		catch (Throwable ignored) {
			throwableIgnored(ignored);
		}

		finally {
			Utilities.close(out);
		}
	}

	/**
	 * Falls back to a file in the working directory when the home property cannot be read.
	 */
	private Path getPreferencesPath() {
		String userHome = null;
		try {
			userHome = BootstrapProperties.getInstance().getProperty("user.home");
		} catch (Throwable ignored) {
			throwableIgnored(ignored);
		}
		if (userHome == null) {
			return new Path("HeatSeeker.ser");
		}
		return new Path(userHome, "HeatSeeker.ser");
	}

	/**
	 * Modal, so this call blocks until the dialog closes.
	 */
	public void showAnalysisSetupDialog() {
		AnalysisSetupDialog analysisSetupDialog = new AnalysisSetupDialog(this, this);
		analysisSetupDialog.setModal(true);
		analysisSetupDialog.show();
	}

	/**
	 * Opens a new agent connection on each call. Each pattern is column 1, a dot, then columns 2
	 * and 3 of a row: "a.B", "m", "()V" give "a.B.m()V". Unlike the other variants, an empty or
	 * null array still connects and sends zero patterns.
	 */
	public void setConditionalEnabled(DataObject[] dataObjects, CalleeConditionalType calleeConditionalType, boolean enable, RuntimeAgent.SetCalleeConditionalEnabledListener2 calleeConditionalListener2) {
		try {
			RuntimeAgent runtimeAgent = RuntimeAgent.connect(InetAddress.getByName(consoleActionPane.getHostName()), consoleActionPane.getPort(), ClientType.ICU);
			int count = dataObjects == null ? 0 : dataObjects.length;
			Pattern[] methodPatterns = new Pattern[count];
			for (int index = 0; index < count; ++index) {
				methodPatterns[index] = new Pattern(dataObjects[index].getValue(1) + "." + dataObjects[index].getValue(2) + dataObjects[index].getValue(3));
			}
			runtimeAgent.setCalleeConditionalEnabled(methodPatterns, calleeConditionalType, enable, calleeConditionalListener2);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
	}

	/**
	 * Builds a single row: element 0 is the caller, built from columns 23 to 25 of the first
	 * object, followed by one pattern per object. Two objects give [caller, callee0, callee1]. The
	 * connection is opened before the empty-array check.
	 */
	public void setConditionalEnabled(DataObject[] dataObjects, CallerConditionalType callerConditionalType, boolean enable, RuntimeAgent.SetCallerConditionalEnabledListener2 setCallerConditionalEnabledListener2) {
		try {
			RuntimeAgent runtimeAgent = RuntimeAgent.connect(InetAddress.getByName(consoleActionPane.getHostName()), consoleActionPane.getPort(), ClientType.ICU);
			int count = dataObjects == null ? 0 : dataObjects.length;
			if (count == 0) {
				return;
			}
			Pattern[][] callerMethodPatterns = new Pattern[1][count + 1];
			callerMethodPatterns[0][0] = new Pattern(dataObjects[0].getValue(23) + "." + dataObjects[0].getValue(24) + dataObjects[0].getValue(25));
			for (int index = 0; index < count; ++index) {
				callerMethodPatterns[0][index + 1] = new Pattern(dataObjects[index].getValue(1) + "." + dataObjects[index].getValue(2) + dataObjects[index].getValue(3));
			}
			runtimeAgent.setCallerConditionalEnabled(callerMethodPatterns, callerConditionalType, enable, setCallerConditionalEnabledListener2);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
	}

	/**
	 * Element 0 and element 1 are both built from the first object, so two objects give [p0, p0,
	 * p1]. Only row 0 is sent, as a flat callee pattern array.
	 */
	public void setConditionalEnabledForTreeView(DataObject[] dataObjects, CalleeConditionalType calleeConditionalType, boolean enable, RuntimeAgent.SetCalleeConditionalEnabledListener2 calleeConditionalListener2) {
		try {
			RuntimeAgent runtimeAgent = RuntimeAgent.connect(InetAddress.getByName(consoleActionPane.getHostName()), consoleActionPane.getPort(), ClientType.ICU);
			int count = dataObjects == null ? 0 : dataObjects.length;
			if (count == 0) {
				return;
			}
			Pattern[][] methodPatterns = new Pattern[1][count + 1];
			methodPatterns[0][0] = new Pattern(dataObjects[0].getValue(1) + "." + dataObjects[0].getValue(2) + dataObjects[0].getValue(3));
			for (int index = 0; index < count; ++index) {
				methodPatterns[0][index + 1] = new Pattern(dataObjects[index].getValue(1) + "." + dataObjects[index].getValue(2) + dataObjects[index].getValue(3));
			}
			runtimeAgent.setCalleeConditionalEnabled(methodPatterns[0], calleeConditionalType, enable, calleeConditionalListener2);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
	}

	/**
	 * Same layout as the caller variant above, but element 0 is the first object's own method from
	 * columns 1 to 3, not columns 23 to 25.
	 */
	public void setConditionalEnabledForTreeView(DataObject[] dataObjects, CallerConditionalType callerConditionalType, boolean enable, RuntimeAgent.SetCallerConditionalEnabledListener2 setCallerConditionalEnabledListener2) {
		try {
			RuntimeAgent runtimeAgent = RuntimeAgent.connect(InetAddress.getByName(consoleActionPane.getHostName()), consoleActionPane.getPort(), ClientType.ICU);
			int count = dataObjects == null ? 0 : dataObjects.length;
			if (count == 0) {
				return;
			}
			Pattern[][] methodPatterns = new Pattern[1][count + 1];
			methodPatterns[0][0] = new Pattern(dataObjects[0].getValue(1) + "." + dataObjects[0].getValue(2) + dataObjects[0].getValue(3));
			for (int index = 0; index < count; ++index) {
				methodPatterns[0][index + 1] = new Pattern(dataObjects[index].getValue(1) + "." + dataObjects[index].getValue(2) + dataObjects[index].getValue(3));
			}
			runtimeAgent.setCallerConditionalEnabled(methodPatterns, callerConditionalType, enable, setCallerConditionalEnabledListener2);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		}
	}

	// Sampling

	public void collect(Server server) {
		// The dialog is prefilled from the server, and the user may edit the host and port before
		// accepting. This path never rolls the current slice and always checks for unsaved data.
		CollectDialog collectDialog = new CollectDialog(this);
		collectDialog.setHostName(server.getHostName());
		collectDialog.setPort(server.getPort());
		if (collectDialog.userAccepts()) {
			collect(collectDialog.getHostName(), collectDialog.getPort(), false, false);
		}
	}

	/**
	 * With rollCurrent, the current model becomes the begin slice and the current slot is cleared.
	 * Saved turns false before any data arrives, so even a failed collection counts as unsaved.
	 */
	public void collect(String hostName, int port, boolean rollCurrent, boolean ignoreSaveChanges) {
		if (!ignoreSaveChanges) {
			checkUnsavedData();
		}
		if (rollCurrent) {
            SliceModel currentModel=this.getCurrentSliceModel();
            // Clearing the base first keeps the new begin slice from still pointing at the older
            // slice it was compared with.
            if (currentModel!=null) // clear the base model before it becomes the begin slice
                currentModel.setBaseModel(null);
			setBeginSliceModel(currentModel);
			setCurrentSliceModel(null);
		}
		saved = false;
		// Final so the anonymous listener can add to it.
		final List classInstanceData = new ArrayList();
		// Opens an outer task with a count of zero; the finally block at the end closes it.
		ConsoleProgressMessageBus.startTask("Collecting HeatSeeker Data", 0);
		try {
			long t0 = System.currentTimeMillis();
			consoleTreeRoot.getServerListNode().getServerNode(hostName, port, true);
			consoleTreeRoot.getServerList().getServer(hostName, port, true);

			// A one-element array lets the anonymous listener record that it started the inner
			// task, so endTask is called for it only when it was actually started.
			final boolean taskStarted[] = new boolean[1];

			try {
				RuntimeAgent runtimeAgent;

				// A host containing a colon is treated as an IPv6 literal and passed to the
				// string-based connect without DNS lookup.
				if (hostName.indexOf(":") < 0) {
					InetAddress host = InetAddress.getByName(hostName);
					runtimeAgent = RuntimeAgent.connect(host, port, ClientType.ICU);
				} else // IPV6
				{
					runtimeAgent = RuntimeAgent.connect(hostName, ClientType.ICU);
				}

				// A local holder class lets the anonymous listener increment a counter, which it
				// cannot do with a captured local variable; steps go 0, 1, 2 and so on.
				class ProgressCounter {
					private int step = 0;
				}

				final ProgressCounter progressCounter = new ProgressCounter();

				runtimeAgent.getClassInstanceData(new RuntimeAgent.GetClassInstanceDataListener() {

					public void receivedClassInstanceDataCount(int count) {
						taskStarted[0] = true;
						ConsoleProgressMessageBus.startTask("Collecting survey data from " + hostName + " (port " + port + ")", count);
					}

					public void receivedClassInstanceData(ClassInstanceData data) {
						classInstanceData.add(data);
						ConsoleProgressMessageBus.step(progressCounter.step++, data.getClassName());
					}

				});
			}
			catch (Throwable unexpected) {
				throwableUnexpected(unexpected);
			}
			finally {
				if (taskStarted[0])
					ConsoleProgressMessageBus.endTask();
			}

			// Built from every record received, so a connection that fails partway still installs
			// a partial or empty model.
			SliceModel sliceModel = new SliceModel(classInstanceData);
			sliceModel.setHostName(hostName);
			sliceModel.setPort(port);
			setCurrentSliceModel(sliceModel);
			// Only Save As is enabled here, because a collected model has no store for Save to
			// write to.
			saveAs.setEnabled(true);
			if (AnalysisUtilities.isAnalysisEnabled())
			  analyze.setEnabled(true);

			consoleTreeRoot.getCurrentSliceNode().setSliceModel(sliceModel);
		} catch (Throwable unexpected) {
			throwableUnexpected(unexpected);
		} finally {
			ConsoleProgressMessageBus.endTask();
		}

	}

//
// General
//

	public static SliceModel getCurrentSliceModel() {
		// Static, but it relies on the tree root that the constructor creates; before that it
		// throws.
		return consoleTreeRoot.getCurrentSliceNode().getSliceModel();
	}

	/**
	 * The begin model becomes the new model's base. Activating null first forces every pane to
	 * refresh, because activate ignores a call for the node that is already active.
	 */
	public void setCurrentSliceModel(SliceModel sliceModel) {
		consoleTreeRoot.getCurrentSliceNode().setSliceModel(sliceModel);
        if (sliceModel != null) {
           sliceModel.setBaseModel(getBeginSliceModel());
        }

		activate((SliceModelNode) null);
		activate(consoleTreeRoot.getCurrentSliceNode());
	}

	/**
	 * Same as the public version, and also records the store that a later Save will write to.
	 */
	private void setCurrentSliceModel(SliceModel sliceModel, SliceModelStore sliceModelStore) {
		consoleTreeRoot.getCurrentSliceNode().setSliceModel(sliceModel);
		consoleTreeRoot.getCurrentSliceNode().setSliceModelStore(sliceModelStore);
        if (sliceModel != null) {
           sliceModel.setBaseModel(getBeginSliceModel());
        }

		activate((SliceModelNode) null);
		activate(consoleTreeRoot.getCurrentSliceNode());
	}

	public SliceModel getBeginSliceModel() {
		return consoleTreeRoot.getBeginSliceNode().getSliceModel();
	}

	/**
	 * Rebasing changes the differences every table shows, so all table models are told to refresh;
	 * the private version below does not do this.
	 */
	public void setBeginSliceModel(SliceModel sliceModel) {
		consoleTreeRoot.getBeginSliceNode().setSliceModel(sliceModel);
		SliceModel csm = getCurrentSliceModel();
		if (csm != null) {
			csm.setBaseModel(sliceModel);
			    DataObjectTableModel.fireAllTableDataChanged();
		}
	}

	private void setBeginSliceModel(SliceModel sliceModel, SliceModelStore sliceModelStore) {
		consoleTreeRoot.getBeginSliceNode().setSliceModel(sliceModel);
		consoleTreeRoot.getBeginSliceNode().setSliceModelStore(sliceModelStore);
		SliceModel csm = getCurrentSliceModel();
		if (csm != null)
			csm.setBaseModel(sliceModel);
	}

	//
	// Selection
	//

	public void activate(Slice slice) {
		// Loads through the slice's persistence store, so it gets the same fallback and menu
		// handling as a file load.
		loadCurrentSliceModel(slice.getSliceModelPersistence());
	}

	public void activate(Server server) {
		consoleActionPane.activate(server);
	}

	/**
	 * Identity check: repeating the same node does nothing. A null node clears every pane.
	 */
	public void activate(SliceModelNode node) {
		if (node == sliceModelNode) {
			return;
		}
		sliceModelNode = node;
		SliceModel sliceModel = null;
		if (node != null) {
			sliceModel = node.getSliceModel();
		}
		
		System.out.println("activate(sliceModelNode)");

		slicePane.setSliceModel(sliceModel);
		methodDrilldownPane.setSliceModel(sliceModel);
		methodPane.setSliceModel(sliceModel);
		classPane.setSliceModel(sliceModel);
		packagePane.setSliceModel(sliceModel);
	}

	public MethodModel getSelectedMethodModel() {
		return methodModel;
	}

	/**
	 * The selection is recorded even with no active slice, but then the method pane is not
	 * updated. When the node is found, the class selection is also set directly, bypassing
	 * setSelectedClassModel.
	 */
	public void setSelectedMethodModel(MethodModel methodModel) {
		if (this.methodModel == methodModel) {
			return;
		}
		this.methodModel = methodModel;
		if (sliceModelNode == null) {
			return;
		}
		MethodNode methodNode = sliceModelNode.findMethodNode(methodModel);
		if (methodNode != null) {
			classModel = methodModel.getClassModel();
			TreePath treePath = methodNode.getTreePath();
			tree.setSelectionPath(treePath);
			tree.scrollPathToVisible(treePath);
		}
		methodPane.setSelectedMethodModel(methodModel);
	}

	public ClassModel getSelectedClassModel() {
		return classModel;
	}

	/**
	 * Compared by identity; with no active slice, only the field is updated.
	 */
	public void setSelectedClassModel(ClassModel classModel) {
		if (this.classModel == classModel) {
			return;
		}
		this.classModel = classModel;
		if (sliceModelNode == null) {
			return;
		}
		ClassNode classNode = sliceModelNode.findClassNode(classModel);
		if (classNode != null) {
			TreePath treePath = classNode.getTreePath();
			tree.setSelectionPath(treePath);
			tree.scrollPathToVisible(treePath);
		}
	}

	/**
	 * Yes opens Save As. No or closing the dialog lets the caller continue and discard the data.
	 * Saved is not reset, so the prompt appears again next time.
	 */
	public void checkUnsavedData() {
		if (saved) {
			return;
		}
		int userOption = JOptionPane.showConfirmDialog(this, "The current sample has not been saved.  Do you want to save it?", "Save Unsaved Sample Data?", JOptionPane.YES_NO_OPTION);
		if (userOption == JOptionPane.YES_OPTION) {
            saveCurrentSliceModelAs();
		}
	}

	/**
	 * Created on first use, so the same dialog serves every caller.
	 */
	private ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		return progressDialog;
	}

	/**
	 * One chooser is reused, so it remembers the last folder; a default directory from
	 * AnalysisUtilities, when set, replaces that folder on every call.
	 */
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
		}
		if (AnalysisUtilities.getDefaultDir()!=null) {
			fileChooser.setCurrentDirectory(new Path(AnalysisUtilities.getDefaultDir()));
		}
		return fileChooser;
	}

	/**
	 * Shows the error dialog and also prints the stack trace to standard error.
	 */
	public void throwableUnexpected(Throwable unexpected) {
		getErrorDialog().show(unexpected);
		unexpected.printStackTrace();
	}

	/**
	 * Empty body: any error passed here is dropped without report.
	 */
	@SuppressWarnings("unused")
	private void throwableIgnored(Throwable ignored) {
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	private ErrorDialog getErrorDialog() {
		if (errorDialog != null) {
			return errorDialog;
		}
		return errorDialog = new ErrorDialog(this);
	}

	/**
	 * Guards against being called before the method pane exists.
	 */
	public void select(MethodModel callerMethodModel, MethodModel calleeMethodModel) {
		if (methodPane != null) {
			methodPane.select(callerMethodModel, calleeMethodModel);
		}
	}

	/**
	 * Starts true and turns false only in collect; a load or a successful save sets it back to
	 * true.
	 */
	private boolean saved = true;

	/**
	 * Set by loadFromPreferences in the constructor; holds the server list under "serverList".
	 */
	private Map preferences;

	private ConsoleActionPane consoleActionPane;

	private JTree tree;

	private ConsoleTreeModel treeModel;

	private SlicePane slicePane;

	private MethodDrillDownPane methodDrilldownPane;

	private MethodPane methodPane;

	private ClassPane classPane;

	private PackagePane packagePane;

	/**
	 * Current selections, compared by identity in their setters so repeated calls do nothing.
	 */
	private ClassModel classModel;
	private MethodModel methodModel;

	private ProgressDialog progressDialog;
	private ErrorDialog errorDialog;
	private JMenuItem save;
	private JMenuItem saveAs;
	private JMenuItem analyze;
	private JMenuItem analyze_setup;
	private JMenuItem loadBeginSlice;
	
	public  JMenuItem enableCalleeLogging;
	public  JMenuItem disableCalleeLogging;
	public  JMenuItem enableCallerLogging;
	public  JMenuItem disableCallerLogging;

	private JFileChooser fileChooser;
	/**
	 * Assigned in createJTree; every slice and server operation goes through it.
	 */
	private static ConsoleTreeRoot consoleTreeRoot;
	/**
	 * The node whose model the panes currently show; null until the first activate.
	 */
	private SliceModelNode sliceModelNode;

}
