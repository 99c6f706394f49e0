package GUI;

import static GUI.SettingsFrameTest.button;
import static GUI.SettingsFrameTest.chooseFile;
import static GUI.SettingsFrameTest.components;
import static GUI.SettingsFrameTest.onEdt;
import static GUI.SettingsFrameTest.waitFor;
import static GUI.SettingsFrameTest.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Central.Candidate;
import FileHandler.ResultArchives;
import FileHandler.SettingsHandler;
import Main.Settings;
import Molecules.CrossLinker;
import Molecules.Peptide;

/**
 * Drives the start window as a user does, in a working directory of its own (the program's home
 * folder, which holds user.ini and properties.mxf). Modal dialogs are answered from the test
 * thread.
 */
class StartFrameTest {

	@TempDir
	Path dir;

	private String workingDirectory;

	@BeforeEach
	void newUser() {
		this.workingDirectory = System.getProperty("user.dir");
		// user.dir is set before updateIni, so user.ini is written into the temporary home folder.
		System.setProperty("user.dir", this.dir.toString());
		// the release notes were seen; nothing else is stored
		Settings.updateIni("VERSION", StartFrame.getVersion());
		SettingsHandler.loadStandardSettings();
	}

	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		// Restores the working directory after the windows are gone, then the standard settings.
		System.setProperty("user.dir", this.workingDirectory);
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void aStartWithoutSavedSettingsFindsTheCrossLinkAndShowsTheResultBesideTheMsFile() throws Exception {
		JobQueueTest.writeLinkedSpectrum(this.dir);
		StartFrame frame = open();
		load(frame, "Load Fasta", "db.fasta");
		load(frame, "Load MS data", "ms.mgf");

		// The summary dialog is modal, so Start is clicked later and the dialog is answered from
		// this thread.
		SwingUtilities.invokeLater(() -> button(frame, "Start").doClick());
		// the summary of the settings, which are the standard ones: there is no properties.mxf
		Window summary = waitForWindow(
				w -> w instanceof Dialog && "Please recheck your Settings!".equals(((Dialog) w).getTitle()));
		onEdt(() -> components(summary, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));

		// The result is written beside the MS file under its name, with ".zhrm".
		Path result = this.dir.resolve("ms.zhrm");
		Window viewer = waitForViewer(result);
		assertTrue(viewer.isShowing());
		JobQueueTest.assertLinkFound(result);
	}

	@Test
	void cancelDuringAConversionLeavesItToOpenTheConvertedResult() throws Exception {
		// An old-format result; opening it converts it to old.zhrm in the same folder.
		Path hrm = ResultArchives.oldFormat(ResultArchives.analysis(this.dir), this.dir, "old", "4372.0;95.0");
		StartFrame frame = open();
		JButton cancel = button(frame, "Cancel");
		List<String> clicks = new ArrayList<String>();
		// Cancel is pressed at the conversion's first message, before done() can run.
		onEdt(() -> {
			List<JTextArea> texts = components(frame, JTextArea.class);
			// The last text area is the progress text. Its listener runs on the event thread while
			// the conversion writes its first message.
			texts.get(texts.size() - 1).getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					// Only one press, and only while Cancel is enabled. An exception from the
					// press is recorded rather than lost in the document event.
					if (cancel.isEnabled() && clicks.isEmpty()) {
						try {
							cancel.doClick();
							clicks.add("pressed");
						} catch (RuntimeException ex) {
							clicks.add(ex.toString());
						}
					}
				}

				public void removeUpdate(DocumentEvent e) {
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});
		});
		SwingUtilities.invokeLater(() -> button(frame, "Previous Data").doClick());
		chooseFile(hrm.toFile());
		Window message = waitForWindow(
				w -> w instanceof Dialog && "convert results to new file format".equals(((Dialog) w).getTitle()));
		onEdt(() -> components(message, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION));

		assertTrue(waitForViewer(this.dir.resolve("old.zhrm")).isShowing());
		// Exactly one press, and it threw nothing.
		assertEquals(Arrays.asList("pressed"), clicks);
	}

	@Test
	void theListOfAllCandidatesHoldsEachPairOfATinyFastaOnceWithTheLightAndTheHeavyLinker() throws Exception {
		Files.writeString(this.dir.resolve("tiny.fasta"), ">A\nGSLAEKFLR\n>B\nTVDKELAGR\n");
		// the peptides of the standard digest: cut after K; the short [FLR} and the unlinkable
		// [ELAGR} are left out
		List<Peptide> peptides = Arrays.asList(new Peptide(">A", "{GSLAEK]", false, 0, 6),
				new Peptide(">A", "{GSLAEKFLR}", false, 0, 10), new Peptide(">B", "{TVDK]", false, 0, 4),
				new Peptide(">B", "{TVDKELAGR}", false, 0, 10));
		StartFrame frame = open();
		load(frame, "Load Fasta", "tiny.fasta");

		CrossLinker light = Settings.getCrosslinker();
		// Gives the current linker a heavy form; the copy below with setLight(false) stands for
		// that heavy linker.
		light.setHeavyLinker("C9O3N2H4D8", 0, light.getModSite1(true), light.getModSite2(true));
		CrossLinker heavy = CrossLinker.copy(light);
		heavy.setLight(false);
		// Saved as the home folder's properties.mxf, which the generation below is expected to
		// use.
		Settings.save(Settings.getHomeDir() + "properties.mxf");
		assertEquals(candidates(peptides, light, heavy), generate(frame, "coded.csv"));

		// a linker without a heavy form gives each pair once
		SettingsHandler.loadStandardSettings();
		Settings.save(Settings.getHomeDir() + "properties.mxf");
		assertEquals(candidates(peptides, Settings.getCrosslinker()), generate(frame, "plain.csv"));
	}

	/**
	 * The list entry of every valid candidate of two of the peptides (a peptide with itself too)
	 * and each linker, in the form of {@link #sorted}.
	 */
	private static List<String> candidates(List<Peptide> peptides, CrossLinker... linkers) {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < peptides.size(); i++) {
			// j starts at i, so each unordered pair appears once and each peptide is also paired
			// with itself. For example, 4 peptides give 10 pairs per linker.
			for (int j = i; j < peptides.size(); j++) {
				for (CrossLinker xl : linkers) {
					Candidate candidate = new Candidate(peptides.get(i), peptides.get(j), xl, true);
					if (candidate.isValidCandidate()) {
						entries.add(candidate.toListEntry());
					}
				}
			}
		}
		return sorted(entries);
	}

	/**
	 * The lines sorted, each with its two peptides (sequence and position) in one order, since
	 * the list may name either first.
	 */
	private static List<String> sorted(List<String> lines) {
		List<String> sorted = new ArrayList<String>();
		for (String line : lines) {
			String[] f = line.split(";");
			// Fields 2 to 5 hold the two peptides. Sorting them makes "A;B" and "B;A" the same
			// entry. A line with fewer than 6 fields throws here.
			List<String> peptides = Arrays.asList(f[2] + ";" + f[3], f[4] + ";" + f[5]);
			Collections.sort(peptides);
			sorted.add(f[0] + ";" + f[1] + ";" + peptides.get(0) + ";" + peptides.get(1));
		}
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * Generate > "all theoretical candidates", saved as the file: its lines after the header.
	 */
	private List<String> generate(StartFrame frame, String file) throws Exception {
		// the analysis panel's last text is its progress, which ends with the message of a saved list
		JTextArea info = onEdt(() -> {
			List<JTextArea> texts = components(frame, JTextArea.class);
			// Cleared so that the wait below sees only this run's closing message.
			texts.get(texts.size() - 1).setText("");
			return texts.get(texts.size() - 1);
		});
		SwingUtilities.invokeLater(() -> menuItem(frame, "Generate", "all theoretical candidates").doClick());
		chooseFile(this.dir.resolve(file).toFile());
		waitFor(() -> info.getText().equals("done saving file"), 60000);
		List<String> lines = Files.readAllLines(this.dir.resolve(file));
		assertEquals(Peptide.toListHeader(), lines.get(0));
		// The header line is checked above and dropped here.
		return sorted(lines.subList(1, lines.size()));
	}

	private static StartFrame open() throws Exception {
		return onEdt(() -> {
			StartFrame frame = new StartFrame("MeroX");
			frame.setVisible(true);
			return frame;
		});
	}

	/**
	 * Presses the button and answers its file chooser with the file of the working directory.
	 */
	private void load(StartFrame frame, String label, String file) throws Exception {
		SwingUtilities.invokeLater(() -> button(frame, label).doClick());
		chooseFile(this.dir.resolve(file).toFile());
	}

	private static JMenuItem menuItem(StartFrame frame, String menu, String item) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu jMenu = frame.getJMenuBar().getMenu(i);
			if (jMenu.getText().equals(menu)) {
				for (Component component : jMenu.getMenuComponents()) {
					if (component instanceof JMenuItem && ((JMenuItem) component).getText().equals(item)) {
						return (JMenuItem) component;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/**
	 * The result viewer showing the file, once the analysis has ended.
	 */
	private static Window waitForViewer(Path result) throws Exception {
		Window[] viewer = new Window[1];
		// Waits up to 120 s, since the analysis runs before the viewer opens. When several viewers
		// match, the last one found wins.
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof MainFrame
						&& ((MainFrame) window).getTitle().endsWith(result.toString())) {
					viewer[0] = window;
				}
			}
			return viewer[0] != null;
		}, 120000);
		return viewer[0];
	}
}
