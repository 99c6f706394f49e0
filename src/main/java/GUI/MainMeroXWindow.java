package GUI;

import Central.Core;
import Central.IonType;
import Central.LinkPositions;
import Central.Result;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;
import FileHandler.SaveCandidates;

import Main.JMeroX;
import Main.Settings;
import Main.Update;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Entry point for MeroX: with no file arguments it shows the GUI, with one file it opens a viewer
 * for it, with four or more it runs a headless analysis, and with -ia or -ib it exports candidate
 * images and exits.
 */
public class MainMeroXWindow {

	static Image MeroXIcon;
	/**
	 * Holds the result of Update.check(); a nonzero value makes the start frame show that an
	 * update is available.
	 */
	private static int updateCheck = 4;
	static volatile StartFrame frame;

	public static void main(String[] args) {

		// apply the remember-all-paths setting
		Settings.setRememberAllPaths(Settings.getProperty("REM_ALL_PATHS").equalsIgnoreCase("true"));

		System.out.println(Core.getDate() + "Starting MeroX version " + StartFrame.getVersion());
		System.out.println(Core.getDate() + "System information:");
		// US locale keeps the memory figures formatted with comma grouping whatever the system
		// locale is.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		System.out.println(Core.getDate() + "Operating System: " + System.getProperty("os.name"));
		System.out.println(Core.getDate() + "Available cores: " + Runtime.getRuntime().availableProcessors());
		// Dividing by 1048576 converts bytes to whole megabytes, so 3221225472 bytes prints as
		// 3,072 Mb.
		System.out.println(Core.getDate() + "Free memory: " + format.format(Runtime.getRuntime().freeMemory() / 1048576)
				+ " Mb");
		System.out.println(Core.getDate() + "Maximum memory attempted to be used by JVM: "
				+ format.format(Runtime.getRuntime().maxMemory() / 1048576) + " Mb");
		System.out.println(Core.getDate() + "Total memory available to JVM: "
				+ format.format(Runtime.getRuntime().totalMemory() / 1048576) + " Mb");

		IonType.loadColorScheme();

		ArrayList<String> files = new ArrayList<String>();
		// Logging to files and the error file are on unless -l or -e turns them off, while image
		// export stays off unless -ia or -ib is given.
		boolean log = true, error = true, saveCands = false, saveAll = false, png = false, eps = false;

		// parse the command line arguments: options start with '-', everything else is a file
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-")) {
					// Options are matched case-insensitively, and unknown options are silently
					// ignored.
					switch (args[i].toLowerCase()) {
					case "-l":
						log = false;
						System.out.println(Core.getDate() + "Argument -l : no external log file will be written");
						break;
					case "-e":
						error = false;
						System.out.println(Core.getDate() + "Argument -e : no external error file will be written");
						break;
					case "-d":
						Settings.setPerformDecoy(false);
						System.out.println(Core.getDate() + "Argument -d : No decoy search will be performed.");
						break;
					case "-m":
						Settings.setRunInBackground(true);
						System.out.println(
								Core.getDate() + "Argument -m : MeroX will not be running multiple threads at the same time!");
						break;
					case "-ia":
						saveCands = true;
						saveAll = true;
						System.out.println(Core.getDate()
								+ "Argument -ia : all Candidates from zhrm file will be written to image files (emf).");
						break;
					case "-ib":
						saveCands = true;
						System.out.println(Core.getDate()
								+ "Argument -ib : best Candidates from zhrm file will be written to image files.");
						break;
					case "-png":
						png = true;
						System.out.println(Core.getDate() + "Argument -png : images will be written as png.");
						break;
					case "-eps":
						eps = true;
						System.out.println(Core.getDate() + "Argument -eps : images will be written as eps.");
						break;
					default:
						break;
					}
				} else {
					files.add(args[i]);
				}
			}
		}

		// This runs after argument parsing, so the argument messages above still reach the console
		// before stdout is redirected to log.txt.
		if (error) {
			try {
				System.setErr(new PrintStream(new FileOutputStream("Errors.txt")));
			} catch (Exception e) {
				MessageWindow.showErrorDialog("Could not initiate Error file, irony ;-). Please check rights", e);
			}
		}

		if (log) {
			try {
				System.setOut(new PrintStream(new FileOutputStream("log.txt")));
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			}
		}

		// The export path needs a file argument; without one it reports the missing file.
		if (saveCands) {
			if (files.isEmpty()) {
				MessageWindow.showMessageDialog("No result file given for the image export.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String zipFile = files.get(0);
			ResultHandler.loadSettings(zipFile);
			ArrayList<Result> resultArrayList = ResultHandler.loadResult(zipFile);
			String dir = FileHandler.getFileNoExtension(zipFile);
			String ext;
			// If both -png and -eps are given, png wins, and with neither the images are written
			// as emf.
			if (png) {
				ext = ".png";
			} else if (eps) {
				ext = ".eps";
			} else {
				ext = ".emf";
			}
			File f = new File(dir);
			// Create folder if not exists
			if (!f.exists()) {
				f.mkdir();
			}
			// The index i is zero-padded in the file names so that the exported images sort in
			// result order.
			for (int i = 0; i < resultArrayList.size(); i++) {
				Result res = resultArrayList.get(i);
				res.setSpectrum(ResultHandler.getSpectrum(res.getSpecID(), zipFile));
				// With saveAll, one image is written per link position of each result, and
				// otherwise only the best link position is written.
				if (saveAll) {
					ArrayList<LinkPositions> linkPos = res.getLinkPosition();
					for (int j = 0; j < linkPos.size(); j++) {
						SaveCandidates saveCandidate = new SaveCandidates(res, linkPos.get(j),
								dir + File.separator + textInt(i) + "_" + res.getCandidate().toFileName() + "_"
										+ linkPos.get(j).getLinkPos1() + "-" + linkPos.get(j).getLinkPos2() + ext);
						saveCandidate.print();
					}
				} else {
					SaveCandidates saveCandidate = new SaveCandidates(res, res.getBestLinkPos(), dir + File.separator
							+ textInt(i) + "_" + res.getCandidate().toFileName() + "_" + res.getBestLinkPos().toString() + ext);
					saveCandidate.print();
				}
			}
			// Returning here means that image export never starts the GUI or an analysis.
			return;
		}

		if (files.size() == 0) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Load icon for Windows
					MeroXIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("Logo.png"));

					final SplashScreen splash = new SplashScreen();
					splash.setIconImage(MeroXIcon);
					// wait 2 seconds
					Timer timer = new Timer(2000, new ActionListener() {
						public void actionPerformed(ActionEvent e) {

							splash.dispose();

							frame = new StartFrame("MeroX");
							frame.setSize(550, 320);
							frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
							frame.setIconImage(MeroXIcon);
							frame.setVisible(true);
						}
					});
					timer.setRepeats(false);
					timer.start();
				}
			});

			try {
				// This waits long enough for the 2 second timer to create frame, since the update
				// check below calls frame.updateAvailable().
				Thread.sleep(4000);
			} catch (InterruptedException e) {
			}

			// read if we should check for updates
			String update = Settings.getProperty("UPDATE");
			// set true if string says true otherwise false
			if (update.equals("FALSE")) {
				Settings.setCheckForUpdateOnStartup(false);
			} else {
				Settings.setCheckForUpdateOnStartup(true);
			}

			// do not check for update when false
			if (Settings.getCheckForUpdateOnStartup()) {
				// check if there is a new update
				try {
					updateCheck = Update.check();
					if (updateCheck != 0) {
						// frame is created by the timer above. The release notes of a first start
						// hold its creation up until they are closed.
						while (frame == null) {
							Thread.sleep(100);
						}
						frame.updateAvailable();
					}
				} catch (IOException | InterruptedException e) {
				}
			}

		} else if (files.size() == 1) {
			System.out.println(Core.getDate() + "Starting MeroX viewer");
			// we received exactly one file, so we try to open it in the viewer
			final String thisFile = files.get(0);

			// open the file on the EDT
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {

					// Load icon for Windows
					MeroXIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("Logo.png"));
					// the file is the file to open, check by extensions what to do
					File file = new File(thisFile);

					// get the extension
					String extension = FileHandler.getExtension(file.getAbsolutePath());
					// make extension to lower case
					switch (extension.toLowerCase()) {
					// An hrm file is first converted to a .zhrm file next to it, and that
					// converted file is the one opened.
					case "hrm":					
						String fileName = file.getAbsolutePath();
						// convert the hrm file
						ResultHandler.convertHRS(fileName, null);
						// set the file to converted file
						file = new File(FileHandler.getFileNoExtension(fileName) + ".zhrm");
						// open the converted file
						MainFrame resultFrame = new MainFrame(file);
						// Storing the directory makes later file dialogs start in this file's
						// folder.
						Settings.updateIni("DIR", file.getParent()); // also update the parent to have this file directory
						// Show results frame
						resultFrame.setSize(1100, 700);
						resultFrame.setVisible(true);
						resultFrame.setIconImage(MeroXIcon);
						resultFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
						break;
					case "zhrm":
						// Show results frame
						resultFrame = new MainFrame(file);
						Settings.updateIni("DIR", file.getParent()); // also update the parent to have this file directory
						// Show results frame
						resultFrame.setSize(1100, 700);
						resultFrame.setVisible(true);
						resultFrame.setIconImage(MeroXIcon);
						resultFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
						break;
					case "mxf":
						// Opens the configuration file; OK saves back to it
						SettingsFrame.setStandardSettings(file.getAbsolutePath());
						SettingsFrame dialog = new SettingsFrame(file.getAbsolutePath());
						dialog.setIconImage(MeroXIcon);
						dialog.setVisible(true);
						// Closing the settings dialog opened from the command line ends the
						// program.
						dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
						break;
					case "txt":
						// redirect the log output to this file
						try {
							// A txt argument only redirects stdout to that file and opens no
							// window.
							System.setOut(new PrintStream(new FileOutputStream(file.getAbsolutePath())));
						} catch (FileNotFoundException e2) {
							e2.printStackTrace();
						}
						break;
					default:
						break;
					}

				}
			});

			// wait before checking for updates
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			// read if we should check for updates
			String update = Settings.getProperty("UPDATE");
			// set true if string says true otherwise false
			if (update.equals("FALSE")) {
				Settings.setCheckForUpdateOnStartup(false);
			} else {
				Settings.setCheckForUpdateOnStartup(true);
			}

			// do not check for update when false
			if (Settings.getCheckForUpdateOnStartup()) {
				// check if there is a new update
				try {
					updateCheck = Update.check();
					// Only the no-argument start creates the start window that shows an update.
					if (updateCheck != 0 && frame != null) {
						frame.updateAvailable();
					}
				} catch (IOException e) {
				}
			}

		} else if (files.size() >= 4) {
			System.out.println(Core.getDate() + "starting analysis with:");
			System.out.println(Core.getDate() + "MS-File: " + files.get(0));
			System.out.println(Core.getDate() + "Fasta-File: " + files.get(1));
			System.out.println(Core.getDate() + "Settings-File: " + files.get(2));
			System.out.println(Core.getDate() + "Result-File: " + files.get(3));
			// start the analysis from the given files without the GUI
			JMeroX jMeroX = new JMeroX(JMeroX.MODE_COMMANDLINE, files.get(0), files.get(1), files.get(2), files.get(3));
			if (log) {
				try {
					// With logging on, a fifth argument is required as the log path, and if it is
					// missing the resulting exception is reported through the error dialog.
					System.out.println(Core.getDate() + "Log written to: " + files.get(4));
					File file = new File(files.get(4));
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (Exception e) {
							MessageWindow.showErrorDialog("Error creating file " + file, e);
						}
					}
					System.setOut(new PrintStream(new FileOutputStream(files.get(4))));

				} catch (Exception e) {
					MessageWindow.showErrorDialog("Error writing log", e);
				}
			}
			boolean terminated = jMeroX.initiateAnalysis(null, JMeroX.TYPE_STANDARD);
			if (terminated) {
				System.out.println(Core.getDate() + "Analysis terminated");
			} else {
				System.out.println(Core.getDate() + "Analysis done");
			}
		}
	}

	// pads the number with leading zeros to 7 digits
	private static String textInt(int i) {
		// Numbers of seven or more digits are returned unpadded, and for example 42 becomes
		// 0000042.
		String sb = String.valueOf(i);
		while (sb.length() < 7) {
			sb = "0" + sb;
		}
		return sb;
	}

}
