/*
 * Builds the start window of the cross-link analysis program: a left panel of buttons for earlier
 * results, settings, the job queue, help, license info and update checks, and a right ProgressBar
 * panel where a fasta database and an MS data file are chosen and a run is started. Each run is a
 * ProgressBar.Task, a SwingWorker whose doInBackground drives JMeroX or ResultHandler off the
 * event thread and reports through "progress" and "infoText" property events that the panel shows
 * in its bar and text area. Task.done then opens a MainFrame on the result when there is one,
 * re-enables the inputs and clears the panel's task reference. Result windows opened here are kept
 * in openFrames, so closing the start window can warn while any is still visible. The Analysis and
 * ? menu items replay the first action listener of the matching button, and the Generate items
 * call generateList with a Task type.
 */
package GUI;

import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.ResultHandler;

import Filter.FastaFilter;
import Filter.MassFilter;
import Filter.ResultFilter;

import Main.JMeroX;
import Main.Settings;
import Main.Update;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/**
 * The frame and its inner ProgressBar share state: the Task disables and re-enables loadDataButton
 * and loadSettingsButton, and both the frame and Task.done add result windows to openFrames.
 */
public class StartFrame extends JFrame {

	private static final long serialVersionUID = 1950848493858214323L;
	/**
	 * Left-hand panel holding the picture, the version label and the six buttons in a two-column
	 * grid.
	 */
	private JPanel panel = new JPanel();
	private JButton loadDataButton = new JButton("Previous Data");
	private JButton loadSettingsButton = new JButton("Settings");
	private JButton updateButton = new JButton("Check for Updates");
	private JButton queueButton = new JButton("Job Queue");
	private JButton helpButton = new JButton("Help");

	/**
	 * Created by its field initialiser before the constructor body runs, so its own constructor
	 * has already wired the fasta and MS buttons when the menu bar is built.
	 */
	private ProgressBar progressBar = new ProgressBar();
	private JButton versionInfo = new JButton("Info");

	/**
	 * Every MainFrame opened from this window, whether from a saved file or from a finished run,
	 * is kept here for the visibility check on closing.
	 */
	private ArrayList<MainFrame> openFrames = new ArrayList<MainFrame>();

	/**
	 * Compared with the stored VERSION setting to decide on release notes, shown in the panel
	 * label and returned by getVersion.
	 */
	private static final String version = "1.6.6.6";

	StartFrame(String title) {
		super(title);

		loadDataButton.setToolTipText("Load already analysed dataset (*.ZHRM-files)");
		loadSettingsButton.setToolTipText("Change or load settings that will be used for analysis");
		queueButton.setToolTipText("Define several analyses at the same time. Jobs will be processed consecutively");
		helpButton.setToolTipText("open website for help");

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// System.err is flushed and closed first, so the error log is complete and no
				// longer written to before it is examined and renamed.
				System.err.flush();
				System.err.close();

				// Timestamp used in the renamed log's file name; kk gives the hour as 1 to 24.
				String now = new SimpleDateFormat("yyyyMMdd_kk.mm")
						.format(Calendar.getInstance().getTime());

				BufferedReader errorFile = null;
				try {
					// The log is kept only when its first line is non-null, so an empty Errors.txt
					// stays in place and a missing file ends in the empty catch below.
					String file = Settings.getHomeDir() + "Errors.txt";
					errorFile = new BufferedReader(new FileReader(file));
					String line = errorFile.readLine();
					if (line != null) {
						// The reader is closed before renameTo, so the file is no longer held open
						// while it is renamed; the finally block closes it again, which a
						// BufferedReader permits.
						errorFile.close();
						new File(Settings.getHomeDir() + "Errors.txt")
								.renameTo(new File(Settings.getHomeDir() + "Errors_" + now + ".txt"));
					} else {
						System.out.println("no Errors reported");
					}
				} catch (Exception e1) {
				} finally {
					try {
						if (errorFile != null) {
							errorFile.close();
						}
					} catch (IOException e1) {
					}
				}

				// The scan stops at the first result window that is still visible; hidden frames
				// in the list do not block exiting.
				boolean allClosed = true;
				Iterator<MainFrame> iterator = openFrames.iterator();
				MainFrame frame;
				while (iterator.hasNext()) {
					frame = iterator.next();
					if (frame.isVisible()) {
						allClosed = false;
						break;
					}
				}
				if (allClosed) {
					System.exit(0);
				} else {
					// With a null parent the confirmation is centred on the screen rather than on
					// this frame.
					int choice = JOptionPane.showConfirmDialog(null,
							"<HTML><center>There are still Result-files opened. Please close Result-Windows before closing the software!<br>"
									+ "Do you wish to close without saving?</center>",
							"Close without saving?", JOptionPane.YES_NO_OPTION);
					// Any answer other than YES, including closing the dialog, keeps the program
					// running.
					if (choice == JOptionPane.YES_OPTION) {
						System.exit(0);
					}
					// The program goes on, so later errors go to an error log again.
					try {
						// Append mode keeps an empty log that was left in place above; a non-empty
						// one was already renamed, so writing then starts a new file.
						System.setErr(new PrintStream(new FileOutputStream(Settings.getHomeDir() + "Errors.txt", true)));
					} catch (IOException e1) {
					}
				}
			}
		});

		// Release notes are shown when Update.isNewer accepts the running version against the one
		// stored under VERSION; storing the running version afterwards makes the same comparison
		// apply on the next start.
		if (Update.isNewer(version, Settings.getProperty("VERSION"))) {
			MessageWindow.showMessageDialog("<HTML><BODY>" + "<B>New functions in MeroX 1.6.6.6</B><br><UL>"
					+ "<LI>Bug-fix: NullPointerException and AccesViolation at the end of Analysis</LI>"
					+ "<LI>Bug-fix: ConcurrentModificationException at the end of Analysis</LI>"
					+ "<LI>Bug-fix: Wrong fragment for DSSO in Cross-link wizard</LI>" 
					+ "<LI>Added Error Message when Entering wrong Protease Site</LI>"
					+ "<LI>Added SDA as standard cross-linker</LI>" 
					+ "<LI>Support for Bruker ProteinScape 4.0 MGF-Files implemented</LI>"
					+ "<LI>Default folder is MeroX-folder (location of executable)</LI>"
					+ "<UL>", "First start of version " + version, JOptionPane.INFORMATION_MESSAGE);
			Settings.updateIni("VERSION", version);
		}

		// The frame cannot shrink below 600 by 600 pixels.
		this.setMinimumSize(new Dimension(600, 600));
		// The menu bar is built before the button listeners below are added; this works because
		// each menu item looks the listener up only when it is clicked.
		JMenuBar menuBar = createMenuBar();
		this.setJMenuBar(menuBar);

		// One filter instance is created here and reused by every chooser opened from the Previous
		// Data button.
		ResultFilter resultFilter = new ResultFilter();
		loadDataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The last result folder is used when set; an empty RESDIR falls back to the
				// general DIR setting.
				String directory = Settings.getProperty("RESDIR");
				if (directory.equals("")) {
					directory = Settings.getProperty("DIR");
				}
				JFileChooser resultChooser = new JFileChooser(directory);
				resultChooser.setFileFilter(resultFilter);
				int returnVal = resultChooser.showOpenDialog(StartFrame.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = resultChooser.getSelectedFile();
					String ext = FileHandler.getExtension(file.getAbsolutePath());

					// Old-format files are not opened directly; they are converted by a
					// CONVERT_RESULTS task, whose done() opens the new file.
					if (ext.equalsIgnoreCase("hrm")) {
						MessageWindow.showMessageDialog(
								"The MeroX filesystem has changed. *.hrm Files have to be converted to *.zhrm files before opening. \n"
										+ " A new result file will be created. The original files will not be changed!",
								"convert results to new file format", JOptionPane.INFORMATION_MESSAGE);
						String fileName = file.getAbsolutePath();
						progressBar.convertFile(fileName);
					} else {
						// Any other selected extension is handed straight to MainFrame, and its
						// folder is remembered as RESDIR for the next chooser.
						MainFrame frame = new MainFrame(file);
						Settings.updateIni("RESDIR", file.getParent());
						frame.setSize(1100, 700);
						frame.setVisible(true);
						frame.setIconImage(MainMeroXWindow.MeroXIcon);

						// Swing then neither hides nor disposes the frame when its close box is
						// pressed, so it stays in openFrames and counts as open while visible.
						frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

						openFrames.add(frame);
					}
				}
			}
		});

		loadSettingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The standard settings are applied to properties.mxf before the dialog is opened
				// on that same file.
				SettingsFrame.setStandardSettings(Settings.getHomeDir() + "properties.mxf");

				SettingsFrame dialog = new SettingsFrame(Settings.getHomeDir() + "properties.mxf");
				dialog.setIconImage(MainMeroXWindow.MeroXIcon);
				// Application modality blocks input to all other windows of the program until the
				// dialog is closed.
				dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				dialog.setVisible(true);
			}
		});

		versionInfo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MessageWindow.showMessageDialog(getInfo(), "License Info", JOptionPane.PLAIN_MESSAGE);
			}
		});

		helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openHelp();
			}
		});

		this.updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int status;
				try {
					// A status of 0 means no newer version; any other value offers to open the
					// download page in the browser.
					status = Update.check();
					if (status == 0) {
						MessageWindow.showMessageDialog("You are running the most recent version of MerroX!",
								"No update found.", JOptionPane.INFORMATION_MESSAGE);
					} else {
						int returnVal = JOptionPane.showConfirmDialog(null,
								"<HTML><BODY>There is an update available!<br>"
										+ "You can download the newest version from http://www.crosslink-software.example/ or you can directly download it. <br>"
										+ "<br>Do you want to directly download the most recent version to your computer?",
								"Update available", JOptionPane.YES_NO_OPTION);

						if (returnVal == JOptionPane.YES_OPTION) {
							String url = Update.getDownloadSite();
							// Desktop.browse throws UnsupportedOperationException where the
							// platform has no desktop support; both that and network errors lead
							// to the same error dialog.
							Desktop.getDesktop().browse(URI.create(url));
						}
					}
				} catch (IOException | UnsupportedOperationException error) {
					MessageWindow.showErrorDialog("<HTML><BODY>There was a Problem downloading the version info from the internet.<br>"
							+ "Please check your internet connection and firewall or visit www.crosslink-software.example!", error);
				}
			}
		});

		queueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click creates a new queue window, so several can be open at the same time.
				JobQueue jobQueue = new JobQueue();
				jobQueue.setIconImage(MainMeroXWindow.MeroXIcon);
				jobQueue.setVisible(true);
			}
		});

		// This grid layout on the frame is replaced by a BorderLayout further down; only the left
		// panel keeps using the constraints built here.
		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		panel.setBorder(BorderFactory.createTitledBorder("MeroX"));
		panel.setLayout(new GridBagLayout());
		panel.setMinimumSize(new Dimension(300, 300));

		BufferedImage myPicture = null;
		JLabel picture = new JLabel();
		try {

			// The image is loaded as a resource from the same package as this class.
			myPicture = ImageIO.read(this.getClass().getResource("MeroX.png"));

			// Scaled to 256 by 256 pixels regardless of the source's aspect ratio.
			myPicture = resizeImage(myPicture, 256, 256);
			picture = new JLabel(new ImageIcon(myPicture));
		} catch (IOException e) {
			// On failure the picture stays an empty label, and the rest of the layout is built as
			// usual.
			MessageWindow.showMessageDialog("Error loading image.", "Error", JOptionPane.ERROR_MESSAGE);
		}

		// GridBagLayout copies the constraints at every add, so gc can be changed between adds
		// without affecting components already placed.
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.weightx = 10;
		gc.weighty = 0;
		gc.gridx = 0;
		gc.insets = new Insets(5, 5, 5, 5);

		// Column 0, rows 2 to 4: Job Queue, Help and Info.
		gc.gridy = 2;
		panel.add(this.queueButton, gc);
		gc.gridy = 3;
		panel.add(this.helpButton, gc);
		gc.gridy = 4;
		panel.add(this.versionInfo, gc);

		// Column 1, rows 2 to 4: Previous Data, Settings and Check for Updates.
		gc.gridx = 1;
		gc.gridy = 2;
		panel.add(this.loadDataButton, gc);
		gc.gridy = 3;
		panel.add(this.loadSettingsButton, gc);
		gc.gridy = 4;
		panel.add(this.updateButton, gc);

		// The picture takes row 0 across both columns, and weighty 1 gives it all extra vertical
		// space.
		gc.gridy = 0;
		gc.gridx = 0;
		gc.gridwidth = 2;
		gc.weighty = 1;
		panel.add(picture, gc);

		// The version label in row 1 is pushed right by a 70-pixel left inset and set apart from
		// the buttons by a 50-pixel bottom inset.
		gc.insets = new Insets(10, 70, 50, 5);

		gc.gridy = 1;
		gc.weightx = 2;
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		panel.add(new JLabel("<HTML><body><p style='text-align:center;'>Version: " + version + "<br>Copyright 2017 Alex Muster<br>"
				+ "University of Halle-Wittenberg</p></body></html>"), gc);

		gc.gridwidth = 1;
		gc.insets = new Insets(0, 0, 0, 0);

		// The final frame layout puts the button panel on the left and lets the analysis panel
		// fill the rest.
		this.setLayout(new BorderLayout());
		add(panel, BorderLayout.WEST);
		add(progressBar, BorderLayout.CENTER);
	}

	/**
	 * Static, so other classes can read the version without a StartFrame instance.
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * An inner, non-static panel: its listeners and its Task reach StartFrame's buttons and
	 * openFrames through the enclosing instance.
	 */
	public class ProgressBar extends JPanel {

		private static final long serialVersionUID = 4091281188232938481L;
		private JProgressBar progressBar;
		private JButton startButton = new JButton("Start");
		private JButton cancelButton = new JButton("Cancel");
		private JButton loadMgfButton = new JButton("Load MS data");
		private JButton loadFastaButton = new JButton("Load Fasta");
		private JTextArea infoArea = new JTextArea("");

		/**
		 * The worker currently running, or null when idle; done() sets it back to null, and a new
		 * Task is created for every run.
		 */
		private Task task;
		/**
		 * Absolute paths of the chosen MS data and fasta files; both stay null until a file is
		 * chosen.
		 */
		private String massFile;
		private String fastaFile;

		/**
		 * Text areas rather than labels, so the newline-split paths from wordWrap show on several
		 * lines.
		 */
		private JTextArea mgfLabel = new JTextArea(" ");
		private JTextArea fastaLabel = new JTextArea(" ");

		/**
		 * Sets the MS path directly, without updating mgfLabel or the MASSDIR setting.
		 */
		public void setMassFile(String file) {
			massFile = file;
		}

		public ProgressBar() {
			super(new BorderLayout());

			startButton.setToolTipText("Start analysis with defined MS-dataset and fasta-database");
			cancelButton.setToolTipText("Cancel analysis");
			loadMgfButton.setToolTipText("Load MS-dataset as *.mgf, *.mzML, *.mzXML or *.pkl");
			loadFastaButton.setToolTipText("Load protein sequences in fasta format");

			this.setBorder(BorderFactory.createTitledBorder("Analysis"));
			// Start is enabled from the outset; its handler checks for missing files and reports
			// them instead.
			this.startButton.setEnabled(true);
			this.cancelButton.setEnabled(false);

			// The read-only text areas take the panel background so they look like labels.
			this.infoArea.setBackground(this.getBackground());
			this.infoArea.setEditable(false);
			this.infoArea.setFocusable(false);
			this.mgfLabel.setEditable(false);
			this.mgfLabel.setBackground(this.getBackground());
			this.fastaLabel.setEditable(false);
			this.fastaLabel.setBackground(this.getBackground());

			this.massFile = null;
			this.fastaFile = null;

			final MassFilter massFilter = new MassFilter();

			this.loadMgfButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The last MS folder is used when set; an empty MASSDIR falls back to DIR.
					String directory = Settings.getProperty("MASSDIR");
					if (directory.equals("")) {
						directory = Settings.getProperty("DIR");
					}
					JFileChooser massChooser = new JFileChooser(directory);
					massChooser.setFileFilter(massFilter);
					int returnVal = massChooser.showOpenDialog(StartFrame.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						ProgressBar.this.massFile = massChooser.getSelectedFile().getAbsolutePath();
						// The chosen file's folder becomes the starting folder of the next MS
						// chooser.
						Settings.updateIni("MASSDIR", new File(ProgressBar.this.massFile).getParent());

						// Wrapped at about 50 characters so long paths do not widen the panel.
						ProgressBar.this.mgfLabel.setText(wordWrap(ProgressBar.this.massFile, 50));

						if (ProgressBar.this.massFile != null && ProgressBar.this.fastaFile != null) {
							ProgressBar.this.startButton.setEnabled(true);
						}
					}
				}
			});

			final FastaFilter fastaFilter = new FastaFilter();

			this.loadFastaButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String directory = Settings.getProperty("FASTADIR");
					if (directory.equals("")) {
						directory = Settings.getProperty("DIR");
					}
					JFileChooser fastaChooser = new JFileChooser(directory);
					fastaChooser.setFileFilter(fastaFilter);
					int returnVal = fastaChooser.showOpenDialog(StartFrame.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						ProgressBar.this.fastaFile = fastaChooser.getSelectedFile().getAbsolutePath();
						Settings.updateIni("FASTADIR", new File(ProgressBar.this.fastaFile).getParent());

						ProgressBar.this.fastaLabel.setText(wordWrap(ProgressBar.this.fastaFile, 50));

						if (ProgressBar.this.massFile != null && ProgressBar.this.fastaFile != null) {
							ProgressBar.this.startButton.setEnabled(true);
						}
					}
				}
			});

			this.cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Cancel is enabled only between doInBackground's start and done(), and done()
					// disables it before clearing task, so a task is present whenever this runs.
					ProgressBar.this.task.terminate();
				}
			});

			this.startButton.setActionCommand("start");
			this.startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Fasta is checked before MS data, so with neither loaded only the fasta
					// message appears.
					if (ProgressBar.this.fastaFile == null) {
						MessageWindow.showMessageDialog("No Fasta-File loaded!", "Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (ProgressBar.this.massFile == null) {
						MessageWindow.showMessageDialog("No MS-File loaded!", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Settings are reloaded from properties.mxf so that changes saved in the
					// settings dialog are the ones listed and used.
					Settings.load(Settings.getHomeDir() + "properties.mxf");
					// The text from Settings.check() is shown in a 500 by 500 scroll pane so a
					// long summary fits on screen.
					JScrollPane scrollPane = new JScrollPane(new JLabel(Settings.check()));
					scrollPane.setPreferredSize(new Dimension(500, 500));
					scrollPane.setBorder(null);
					int returnVal = JOptionPane.showConfirmDialog(null, scrollPane, "Please recheck your Settings!",
							JOptionPane.YES_NO_OPTION);

					// Only YES starts the run; NO or closing the dialog ends in the abort message.
					if (returnVal == JOptionPane.YES_OPTION) {
						startAnalysis();
					} else {
						MessageWindow.showMessageDialog("Analysis aborted by user.", "Aborted",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});

			// The range 0 to 100 matches the values SwingWorker allows for its progress property.
			this.progressBar = new JProgressBar(0, 100);
			this.progressBar.setValue(0);
			progressBar.setStringPainted(true);

			this.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();

			gc.fill = GridBagConstraints.HORIZONTAL;

			gc.anchor = GridBagConstraints.WEST;

			gc.gridwidth = 1;
			gc.weightx = 0;
			gc.weighty = 0;
			gc.gridx = 0;
			gc.gridy = 0;

			gc.insets = new Insets(5, 5, 5, 5);
			// Column 0 holds Load Fasta in row 0, Load MS data in row 2, Start in row 4 and Cancel
			// in row 5.
			add(this.loadFastaButton, gc);
			gc.gridy = 2;
			add(this.loadMgfButton, gc);
			gc.gridy = 4;
			add(this.startButton, gc);
			gc.gridy = 5;
			add(this.cancelButton, gc);

			gc.insets = new Insets(0, 0, 0, 0);

			gc.gridx = 1;
			gc.weighty = 1;
			gc.weightx = 3;
			gc.gridy = 0;
			// Glue in column 1, row 0 with weightx 3 takes the horizontal slack so the buttons
			// keep their width.
			add(Box.createGlue(), gc);
			gc.gridy = 4;
			gc.insets = new Insets(0, 10, 0, 10);
			// The progress bar sits in column 1 beside the Start button, with 10-pixel side
			// insets.
			this.add(this.progressBar, gc);

			gc.insets = new Insets(0, 0, 0, 0);
			gc.weightx = 1;
			gc.fill = GridBagConstraints.NONE;
			// The path labels in rows 1 and 3 span both columns without fill, so they keep the
			// size of their wrapped text.
			gc.gridwidth = 2;
			gc.gridx = 0;
			gc.gridy = 1;
			gc.insets = new Insets(7, 5, 7, 0);

			add(this.fastaLabel, gc);
			gc.gridy = 3;
			add(this.mgfLabel, gc);

			gc.insets = new Insets(0, 0, 0, 0);
			gc.fill = GridBagConstraints.BOTH;
			gc.gridwidth = 2;
			gc.gridx = 0;
			gc.gridy = 4;
			gc.gridwidth = 2;
			gc.gridx = 0;
			// Only the last values set here take effect for the info area: row 6, both columns,
			// weighty 7 and horizontal fill.
			gc.gridy = 6;
			gc.weighty = 7;

			gc.fill = GridBagConstraints.HORIZONTAL;

			this.add(this.infoArea, gc);
		}

		/**
		 * A SwingWorker runs only once, so each start builds a new Task; its type stays STANDARD.
		 */
		private void startAnalysis() {
			this.task = new Task();
			this.task.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// "progress" is SwingWorker's own bound property and "infoText" is fired by
					// setText and done(); SwingWorker delivers both to listeners on the event
					// thread, where the widgets are updated.
					if ("progress" == evt.getPropertyName()) {
						int progress = (Integer) evt.getNewValue();
						ProgressBar.this.progressBar.setValue(progress);
					}
					if ("infoText" == evt.getPropertyName()) { 
						ProgressBar.this.infoArea.setText((String) evt.getNewValue());
					}
				}
			});
			this.task.execute();
		}

		private void convertFile(String file) {
			// The private constructor sets the result path and the CONVERT_RESULTS type before
			// execute starts the worker.
			this.task = new Task(file, Task.CONVERT_RESULTS);
			this.task.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("progress" == evt.getPropertyName()) {
						int progress = (Integer) evt.getNewValue();
						ProgressBar.this.progressBar.setValue(progress);
					}
					if ("infoText" == evt.getPropertyName()) {
						ProgressBar.this.infoArea.setText((String) evt.getNewValue());
					}
				}
			});
			this.task.execute();
		}

		private void generateList(int type) {
			// Every list type needs the fasta file, while MS data is required only for the
			// identified inclusion list and for conversion; the other list types run with massFile
			// possibly null.
			if (this.fastaFile == null) {
				MessageWindow.showMessageDialog("No Fasta-File loaded!", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (this.massFile == null && (type == Task.INCLUSIONLIST_IDENTIFIED || type == Task.CONVERT_RESULTS)) {
				MessageWindow.showMessageDialog("No MS-File loaded!", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			this.task = new Task();
			this.task.setText("Preparing MS-Data for analysis", 0);
			// The type must be set before execute, since doInBackground branches on it.
			this.task.setType(type);
			this.task.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("progress" == evt.getPropertyName()) {
						int progress = (Integer) evt.getNewValue();
						ProgressBar.this.progressBar.setValue(progress);
					}
					if ("infoText" == evt.getPropertyName()) { 
						ProgressBar.this.infoArea.setText((String) evt.getNewValue());
					}
				}
			});
			this.task.execute();
		}

		/**
		 * Background job for one run, in one of seven modes, with progress counters that the
		 * analysis code updates through the setters below.
		 */
		public class Task extends SwingWorker<Void, Void> {

			/**
			 * Number of candidates reported through setCandidateCount; a STANDARD run counts as
			 * successful only when it is above zero, and done() uses zero to choose the "No
			 * crosslink identified!" message.
			 */
			private int candidateCount;
			/**
			 * specNumber is the total number of spectra, set before an analysis starts, and
			 * specCount the number processed so far; their ratio drives setThreadProgress.
			 */
			private int specNumber;
			private int specCount = 0;
			/**
			 * Set only when the run finished without termination, and in STANDARD mode also with
			 * candidates; done() opens a result window only when it is true.
			 */
			private boolean done = false;
			private long startTime;
			/**
			 * Volatile because the worker thread assigns and clears it while terminate reads it on
			 * the event thread.
			 */
			private volatile JMeroX jMeroX;

			/**
			 * Selects the branch in doInBackground and in done(); only STANDARD and
			 * CONVERT_RESULTS open a result window.
			 */
			private int type = STANDARD;
			private static final int STANDARD = 0;
			private static final int INCLUSIONLIST_ALL = 1;
			private static final int FULLLIST_ALL = 2;
			private static final int INCLUSIONLIST_PEPTIDE = 3;
			private static final int FULLLIST_PEPTIDE = 4;
			private static final int INCLUSIONLIST_IDENTIFIED = 5;
			private static final int CONVERT_RESULTS = 6;

			/**
			 * Path of the file to convert, used only in CONVERT_RESULTS mode.
			 */
			private String resultFile = "";

			private Task(String resultFile, int type) {
				this.resultFile = resultFile;
				this.type = type;
			}

			public Task() {
			}

			public void setType(int type) {
				this.type = type;
			}

			/**
			 * With elapsed 0 the text is shown as given; otherwise the elapsed time from
			 * JMeroX.longToTime is appended on a new line, and empty text is dropped. Because the
			 * old value is always "", an empty text with elapsed 0 fires nothing, since equal old
			 * and new values are not reported.
			 */
			public void setText(String text, long elapsed) {
				if (elapsed == 0) {
					this.firePropertyChange("infoText", "", text);
				} else {
					if (!text.equals("")) {
						text += "\nTime elapsed: " + JMeroX.longToTime(elapsed);
						this.firePropertyChange("infoText", "", text);
					}
				}
			}

			public void setCandidateCount(int candidateCount) {
				this.candidateCount = candidateCount;
			}

			public int getSpecNumber() {
				return this.specNumber;
			}

			public void setSpecNumber(int specNumber) {
				this.specNumber = specNumber;
			}

			public int getCandNumber() {
				return this.candidateCount;
			}

			public void setSpectraCount(int spectraCount) {
				this.specCount = spectraCount;
			}

			/**
			 * SwingWorker.setProgress is protected; this exposes it to code that receives the
			 * Task, and values outside 0 to 100 make it throw IllegalArgumentException.
			 */
			public void setProgressOverride(int progress) {
				this.setProgress(progress);
			}

			public void setThreadProgress() {
				// Computed in double: 250 of 1000 spectra gives 25. With specNumber 0 the quotient
				// is infinite and casts to Integer.MAX_VALUE, or NaN casting to 0 when specCount
				// is also 0.
				int prog = (int) (100 * ((double) this.specCount / this.specNumber));
				// The cap keeps counts above the total, such as 1005 of 1000, inside the range
				// setProgress accepts.
				if (prog > 100) {
					prog = 100;

				}
				this.setProgress(prog);
			}

			/**
			 * Stops a running analysis; it then returns from doInBackground, after which done()
			 * runs. A conversion, which has no jMeroX, is not stopped.
			 */
			private void terminate() {
				// The volatile field is read once, so the null check and the call use the same
				// instance even if the worker clears the field in between.
				JMeroX running = jMeroX;
				if (running != null) {
					running.terminateAnalysis();
				}
			}

			@Override
			public Void doInBackground() {
				// Reset so that only an outcome of this run can set done.
				this.done = false;
				this.setProgress(0);
				// Inputs that could change the files or settings are disabled while the job runs,
				// on the event thread, before done() re-enables them there.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ProgressBar.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						boolean status = false;
						ProgressBar.this.startButton.setEnabled(status);
						ProgressBar.this.loadFastaButton.setEnabled(status);
						ProgressBar.this.loadMgfButton.setEnabled(status);

						StartFrame.this.loadDataButton.setEnabled(status);
						StartFrame.this.loadSettingsButton.setEnabled(status);
						ProgressBar.this.cancelButton.setEnabled(true);
					}
				});
				this.startTime = System.currentTimeMillis();
				boolean terminated = false;

				if (type == CONVERT_RESULTS) {
					ResultHandler.convertHRS(resultFile, this);
					// A conversion counts as successful once convertHRS returns, without any
					// termination check.
					done = true; 
				} else {
					if (this.type == STANDARD) {
						ProgressBar.this.task.setText("Preparing MS-Data for analysis", 0);
						// The spectra are counted before the analysis starts, so setThreadProgress
						// already has its denominator.
						ProgressBar.this.task.setSpecNumber(MassDataHandler.countSpectra(ProgressBar.this.massFile));
						jMeroX = new JMeroX(JMeroX.MODE_STANDARD, ProgressBar.this.massFile, ProgressBar.this.fastaFile,
								Settings.getHomeDir() + "properties.mxf", false);
						// initiateAnalysis returns whether the run was terminated, which decides
						// together with candidateCount whether done is set.
						terminated = this.jMeroX.initiateAnalysis(this, JMeroX.TYPE_STANDARD);
						if (this.candidateCount > 0 && !terminated) {
							this.done = true; 

						}
					} else {
						// The list modes create JMeroX with its last flag true, unlike the
						// STANDARD analysis.
						this.jMeroX = new JMeroX(JMeroX.MODE_STANDARD, ProgressBar.this.massFile, ProgressBar.this.fastaFile,
								Settings.getHomeDir() + "properties.mxf", true);
						if (this.type == INCLUSIONLIST_ALL) {
							// The second argument is 0 for the inclusion lists and 1 for the full
							// lists, both here and for printAllPeptides.
							terminated = this.jMeroX.printAllCandidates(this, 0);
							if (!terminated)
								this.done = true; 
						}
						if (this.type == FULLLIST_ALL) {
							terminated = this.jMeroX.printAllCandidates(this, 1);
							if (!terminated)
								this.done = true; 
						}
						if (this.type == INCLUSIONLIST_PEPTIDE) {
							terminated = this.jMeroX.printAllPeptides(this, 0);
							if (!terminated)
								this.done = true; 
						}
						if (this.type == FULLLIST_PEPTIDE) {
							terminated = this.jMeroX.printAllPeptides(this, 1);
							if (!terminated)
								this.done = true; 
						}
						if (this.type == INCLUSIONLIST_IDENTIFIED) {
							ProgressBar.this.task.setText("Preparing MS-Data for analysis", 0);
							// Like STANDARD, the identified inclusion list counts spectra first
							// because it also runs an analysis.
							ProgressBar.this.task.setSpecNumber(MassDataHandler.countSpectra(ProgressBar.this.massFile));
							terminated = this.jMeroX.initiateAnalysis(this, JMeroX.TYPE_INCLUSION_LIST);
							if (!terminated)
								this.done = true; 
						}
					}
				}
				// Cleared so that a later terminate call finds nothing to stop and the analysis
				// object is no longer referenced by the task.
				this.jMeroX = null;
				this.setProgress(100);
				return null;
			}

			@Override
			public void done() {
				Toolkit.getDefaultToolkit().beep();
				if (this.type == STANDARD) {
					if (this.done) {
						// The result file is JMeroX.getDir() with ".zhrm" appended.
						File file = new File(JMeroX.getDir() + ".zhrm");

						firePropertyChange("infoText", "", "loading Results to view");
						MainFrame frame = new MainFrame(file);
						firePropertyChange("infoText", "", "Done in "
								+ JMeroX.longToTime(System.currentTimeMillis() - this.startTime));

						frame.setSize(1100, 700);

						frame.setVisible(true);
						frame.showDecoy();
						frame.setIconImage(MainMeroXWindow.MeroXIcon);

						frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

						openFrames.add(frame);
					} else {
						// A failed run with no candidates reports that nothing was identified;
						// with candidates it is reported as aborted.
						if (this.candidateCount == 0) {
							firePropertyChange("infoText", "", "No crosslink identified!");
						} else {
							firePropertyChange("infoText", "", "Analysis aborted.");
						}
					}
				} else if (this.type == CONVERT_RESULTS) {
					if (this.done) {
						// The converted file sits next to the input with its extension replaced,
						// so /data/run.hrm leads to /data/run.zhrm.
						File file = new File(FileHandler.getFileNoExtension(resultFile) + ".zhrm");

						firePropertyChange("infoText", "", "loading Results to view");
						MainFrame frame = new MainFrame(file);
						firePropertyChange("infoText", "", "Done in "
								+ JMeroX.longToTime(System.currentTimeMillis() - this.startTime));
						frame.setSize(1100, 700);
						frame.setIconImage(MainMeroXWindow.MeroXIcon);
						frame.setVisible(true);
						frame.showDecoy();
						frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
						openFrames.add(frame);
					} else {
						if (this.candidateCount == 0) {
							firePropertyChange("infoText", "", "No crosslink identified!");
						} else {
							firePropertyChange("infoText", "", "Analysis aborted.");
						}
					}
				}
				// Reached in every mode, so the list exports also get their inputs back once they
				// finish.
				boolean status = true;
				ProgressBar.this.startButton.setEnabled(status);
				ProgressBar.this.loadFastaButton.setEnabled(status);
				ProgressBar.this.loadMgfButton.setEnabled(status);

				StartFrame.this.loadDataButton.setEnabled(status);
				StartFrame.this.loadSettingsButton.setEnabled(status);
				// Cancel is disabled before task is cleared, so its handler never runs against a
				// null task.
				ProgressBar.this.cancelButton.setEnabled(false);
				ProgressBar.this.setCursor(null);
				ProgressBar.this.task = null;
				// Only a request to the JVM to collect garbage after a run.
				System.gc();
			}
		}
	}

	/**
	 * Italic, padded label used as a non-clickable section title inside a menu.
	 */
	private JLabel createHeader(String text) {
		JLabel header = new JLabel();
		header.setFont(header.getFont().deriveFont(Font.ITALIC));
		header.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		header.setText(text);
		return header;
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar;
		JMenu menu;
		JMenuItem menuItem;
		JLabel header;

		menuBar = new JMenuBar();

		menu = new JMenu("Analysis");
		menu.setMnemonic(KeyEvent.VK_A);
		menuBar.add(menu);

		menuItem = new JMenuItem("Load Fasta-File");
		menuItem.setToolTipText("Load protein sequences from fasta file");
		// Each Analysis item gets an Alt shortcut: F, M, S, D and Q.
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button's first listener is called with a null event, which the listeners
				// here never read; the array is read at click time, by which point the constructor
				// has added the listener.
				StartFrame.this.progressBar.loadFastaButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Load MS-data file");
		menuItem.setToolTipText("Load MS-data file from *.mgf, *.mzML, *.mzXML or *.pkl");
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.progressBar.loadMgfButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Open Settings");
		menuItem.setToolTipText("Change, load or save settings to be used ");
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.loadSettingsButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Open previous Data");
		menuItem.setToolTipText("Open dataset that was previously analysed");
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.loadDataButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Open JobQueue");
		menuItem.setToolTipText("Define several analyses at the same time. Jobs will be processed consecutively");
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.ALT_MASK));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.queueButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menu = new JMenu("Generate");
		menu.setMnemonic(KeyEvent.VK_G);
		menuBar.add(menu);

		// Section title for the full-information lists; the Generate items below each start a list
		// task through generateList.
		header = createHeader("information lists:");
		header.setToolTipText(
				"generate csv(colon seoperated value)-file that contains all information on peptides or candidates");
		menu.add(header);

		menuItem = new JMenuItem("all theoretical candidates");
		menuItem.setToolTipText("Saves information of all theoretical candidates to csv-file");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// FULLLIST_ALL maps to printAllCandidates with 1 in doInBackground.
				StartFrame.this.progressBar.generateList(ProgressBar.Task.FULLLIST_ALL);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("theoretical peptides");
		menuItem.setToolTipText("Saves information of all theoretical peptides to csv-file");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.progressBar.generateList(ProgressBar.Task.FULLLIST_PEPTIDE);
			}
		});
		menu.add(menuItem);

		menu.addSeparator();

		// Second section: the inclusion-list exports, separated from the full lists above.
		header = createHeader("inclusion Lists (Thermo Fusion):");
		header.setToolTipText(
				"generates a csv (colon separated value)-file containing the masses of cross links to be used as inclusion list for Thermo fusion device");
		menu.add(header);

		menuItem = new JMenuItem("all theoretical cross links");
		menuItem.setToolTipText("Saves an inclusion list for Thermo of all theoretical candidates to csv-file");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_ALL);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("identified cross links");
		menuItem.setToolTipText(
				"Saves an inclusion list for Thermo of identified candidates from a run to csv-file");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This type requires a loaded MS file and runs an analysis before writing the
				// list.
				StartFrame.this.progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_IDENTIFIED);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("theoretical peptides");
		menuItem.setToolTipText("Saves an inclusion list for Thermo of all theoretical peptides to csv-file");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.progressBar.generateList(ProgressBar.Task.INCLUSIONLIST_PEPTIDE);
			}
		});
		menu.add(menuItem);

		// The Tools menu sits between Generate and the ? menu.
		menuBar.add(new ToolsMenu());

		// The ? menu has no mnemonic; its items replay the Help, Info and update buttons.
		menu = new JMenu("?");
		menuBar.add(menu);

		menuItem = new JMenuItem("Help");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.helpButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Info");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.versionInfo.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		menuItem = new JMenuItem("Check for updates");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StartFrame.this.updateButton.getActionListeners()[0].actionPerformed(null);
			}
		});
		menu.add(menuItem);

		return menuBar;
	}

	/**
	 * Opens the help page in the default browser; without desktop support or on an I/O error a
	 * dialog shows where help can be found.
	 */
	private void openHelp() {
		try {
			String url = "http://www.crosslink-software.example/help.php";
			Desktop.getDesktop().browse(URI.create(url));
		} catch (IOException | UnsupportedOperationException ioe) {
			MessageWindow.showErrorDialog("No browser could be opened. The help is found on www.crosslink-software.example/help.php", ioe);
		}
	}

	/**
	 * HTML for the Info dialog; the div fixes the text width at 900 pixels so the dialog wraps the
	 * long license paragraphs.
	 */
	private static String getInfo() {
		return "<HTML><body><div style='width:900px;'>"
				+ "<p style='text-align:justify;'>You are currently using <b>Version 1.6.6.6 of MeroX. check for updates on www.crosslink-software.example</p><br>"
				+ "<p style='text-align:justify;'>This is the StavroX Freeware Software License Agreement, which applies to all software products available for download from the StavroX website, unless labeled as something other than freeware. All software available for download via the StavroX website are copyright University of Halle-Wittenberg, Department of Biochemistry & Biotechnology, General Biochemsitry, Alex Muster, unless otherwise stated. Copyright law protects this software program and any associated material. University of Halle-Wittenberg, Department of Biochemistry & Biotechnology, General Biochemsitry, Alex Muster retain s title to and ownership in the copyright of the software program and the associated materials. This software is not provided as public domain software. </p> "
				+ "<h2>Freeware License Rights:</h2> "
				+ " <p style='text-align:justify;'>All\tsoftware products available for download from associated website(s), unless labeled otherwise, are provided as freeware. Freeware products are provided free of charge. Freeware software may be used as many times as you like, for as long as you like. You may copy and distribute copies of this program provided that you keep this copyright notice and disclaimer of warranty intact, and recipients must be bound by the terms therein. You must not charge money or fees for the software product to anyone except to cover distribution costs. The copyright holder reserves the right to reclassify this software as a non-freeware product at any time (i.e. shareware, licensed royalty software, or public domain). Doing so will not modify the license agreement of previously distributed executables.  "
				+ "</p><h2>Warranty:</h2> "
				+ "<p style='text-align:justify;'>This program is provided 'as is' without warranties "
				+ "of any kind, either expressed or implied, including, but not limited to, the implied warranties "
				+ "of merchantability and fitness for a particular purpose. The entire risk as to the quality and "
				+ "performance of the program is with you. Should the program prove defective, you assume the cost " + "of all necessary servicing, repair or correction. In no event "
				+ "will any copyright holder be liable to you for damages, including any general, special, incidental "
				+ "or consequential damages arising out of the use or inability to use the program (including but "
				+ "not limited to loss of data or data being rendered inaccurately or losses sustained by you or "
				+ "third parties or a failure of the program to operate with any other programs). Patent claims generated through the usage of the software cannot be directed towards the copyright holders. "
				+ " </p>"
				+ "<h2>Technical Support:</h2> "
				+ "<p style='text-align:justify;'> Technical support may be provided via e-mail and/or website postings. While every effort is made to provide timely technical support no guarantees whatsoever are implied that technical support will be provided or that technical support, when provided, will be accurate. Software offered on this site is basically unsupported and supplied on an as-is basis. Code "
				+ " </p>"
				+ "<h2>Distribution:</h2> "
				+ "<p style='text-align:justify;'> You may not modify, adapt, translate or create derivative works based upon the software. You will not reverse engineer, decompile, disassemble or otherwise attempt to discover the source code of the software except to the extent you may be expressly permitted by copyright holders. "
				+ " </p>"
				+ " <h2>Agreement:</h2> "
				+ " <p style='text-align:justify;'> By using our software products you are automatically agreeing to and show that you have read and understood the terms and conditions contained within this Freeware Software License Agreement. This Freeware Software License Agreement is is effective while you use and continue to make use of these software products. If you do not agree with our Freeware Software License Agreement you must not use our software products - this Freeware Software License Agreement will then not apply to you. This Freeware Software License Agreement is subject to change without notice. Any company names, logos, trademarks and product names mentioned or shown on associated website(s) or in software products may be copyrighted, trademarked or registered trademarked by their respective owners.</p></div> ";
	}

	/**
	 * Returns a new image of exactly the requested size, stretched without keeping the aspect
	 * ratio; the original is not changed.
	 */
	private static BufferedImage resizeImage(BufferedImage originalImage, final int IMG_WIDTH, final int IMG_HEIGHT) {
		// TYPE_CUSTOM cannot be used to construct a BufferedImage, so ARGB is used instead.
		int type = originalImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
		BufferedImage resizedImage = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, type);
		Graphics2D g = resizedImage.createGraphics();
		// Src makes drawn pixels, alpha included, replace the destination instead of blending with
		// it.
		g.setComposite(AlphaComposite.Src);

		// Bilinear interpolation with quality rendering and antialiasing smooths the downscaled
		// picture.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(originalImage, 0, 0, IMG_WIDTH, IMG_HEIGHT, null);
		// The graphics context is disposed to release its resources once drawing is done.
		g.dispose();

		return resizedImage;
	}

	/**
	 * Turns the update button red with white text and a new label; nothing here resets it.
	 */
	void updateAvailable() {
		this.updateButton.setBackground(Color.red);
		this.updateButton.setForeground(Color.white);
		this.updateButton.setText("new Update available!");
		this.repaint();
	}

	/**
	 * Splits text into lines of about maxWidth characters, preferring to break just after a
	 * separator found between maxWidth - dev and maxWidth. With maxWidth 50, a "/" at index 48
	 * gives distance 2, pos becomes 1 and the first line is characters 0 to 48, ending with the
	 * "/"; with no separator there, the cut falls at 50.
	 */
	private String wordWrap(String text, int maxWidth) {
		String newText = "";

		// Each entry is maxWidth minus the index of a separator searched from maxWidth - dev on:
		// negative when it lies past maxWidth, maxWidth + 1 when absent.
		int[] wrap = new int[8];
		int dev = 4;
		do {
			wrap[0] = maxWidth - text.indexOf(".", maxWidth - dev);
			wrap[1] = maxWidth - text.indexOf("/", maxWidth - dev);
			wrap[2] = maxWidth - text.indexOf("\\", maxWidth - dev);
			wrap[3] = maxWidth - text.indexOf("-", maxWidth - dev);
			wrap[4] = maxWidth - text.indexOf("+", maxWidth - dev);
			wrap[5] = maxWidth - text.indexOf("_", maxWidth - dev);
			wrap[6] = maxWidth - text.indexOf(" ", maxWidth - dev);
			wrap[7] = maxWidth - text.indexOf("#", maxWidth - dev);
			int pos = getMinValue(wrap);

			// A distance above dev means no usable separator near the limit, so pos becomes 1 and,
			// after the decrement, the cut is at exactly maxWidth.
			if (pos > dev) {
				pos = 1;
			}
			// The decrement moves the cut one place right, so the separator ends the current line
			// instead of starting the next.
			pos--;
			// The last piece may be shorter than the computed cut, so the length bounds it; every
			// piece, the last included, is followed by a newline.
			int subInt = Math.min(text.length(), maxWidth - pos);
			newText += text.substring(0, subInt) + "\n";
			text = text.substring(subInt, text.length());
		} while (text.length() > 0);
		return newText;
	}

	/**
	 * Returns the smallest non-negative entry from index 1 on, or 100 when there is none; entries
	 * at index 0 are not examined.
	 */
	private static int getMinValue(int[] numbers) {
		int minValue = 100;
		for (int i = 1; i < numbers.length; i++) {
			if (numbers[i] >= 0 && numbers[i] < minValue) {
				minValue = numbers[i];
			}
		}
		return minValue;
	}

}
