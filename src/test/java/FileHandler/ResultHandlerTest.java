/*
 * Reads back result archives through ResultHandler and checks what it returns against the data
 * ResultArchives wrote. The fixture archive is made once for the whole class, and each test reads
 * it and writes its own files beside it. The first test checks the results and their spectra. The
 * second converts an old-format file and compares it with the archive. The third runs the xVis and
 * protein-length exports, answering their save dialogs from a helper thread.
 * ResultHandler.loadSettings sets the global Settings, so tests reload the standard settings first
 * and once more after all have run.
 */
package FileHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Central.Candidate;
import Central.Decoy;
import Central.LinkPositions;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import Main.Settings;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's reading of result archives: one written by the analysis, and one converted from
 * the old result format.
 */
class ResultHandlerTest {

	@TempDir
	static Path dir;
	private static Path archive;

	@BeforeAll
	static void analyse() throws Exception {
		// The analysis runs once, and all tests read this same archive.
		archive = ResultArchives.analysis(dir);
	}

	@AfterAll
	static void standardSettings() {
		// Puts back the global settings, which the tests' loadSettings calls changed.
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void theViewerReadsBackWhatTheAnalysisWrote() {
		// Resets first, so the digit count checked below comes from the archive's settings.
		SettingsHandler.loadStandardSettings();
		ResultHandler.loadSettings(archive.toString());
		assertEquals(3, Settings.getDigitsMS());

		ArrayList<Result> results = ResultHandler.loadResult(archive.toString());
		assertEquals(ResultArchives.LINKS.length, results.size());
		for (Result result : results) {
			String scan = result.getSpectrum().getScan();
			// Scans are numbered from 100, so scan 101 is row 1 of LINKS.
			String[] link = ResultArchives.LINKS[Integer.parseInt(scan) - 100];
			Candidate cand = result.getCandidate();
			// an inter-peptide link may list its peptides the other way round
			boolean swapped = !cand.getPeptide(true).getSequence().equals(link[0]);
			// A swap exchanges the fields in pairs (0,1), (2,3) and (4,5): the peptides, their
			// link positions and their start positions.
			String[] pepOrder = swapped ? new String[] { link[1], link[0], link[3], link[2], link[5], link[4] } : link;
			assertEquals(pepOrder[0], cand.getPeptide(true).getSequence(), scan);
			// A one-character second field is parsed as the cross-link type; any longer value is a
			// peptide, which means an inter-peptide link.
			assertEquals(pepOrder[1].length() == 1 ? Integer.parseInt(pepOrder[1]) : Candidate.INTERPEPTIDE,
					cand.getCrossLinkType(), scan);
			assertEquals(Integer.parseInt(pepOrder[4]), cand.getPeptide(true).getFrom(), scan);
			assertTrue(cand.getPeptide(true).getProtein().startsWith(link[4].equals("22") ? ">sp|XL0001" : ">sp|DEMO01"), scan);
			if (cand.getCrossLinkType() == Candidate.INTERPEPTIDE) {
				assertEquals(pepOrder[1], cand.getPeptide(false).getSequence(), scan);
				assertEquals(Integer.parseInt(pepOrder[5]), cand.getPeptide(false).getFrom(), scan);
			}
			assertEquals(pepOrder[2], result.getBestLinkPos().getLinkPos1(), scan);
			assertEquals(pepOrder[3], result.getBestLinkPos().getLinkPos2(), scan);
			assertTrue(result.getLinkPosition().contains(result.getBestLinkPos()), scan);

			// The full spectrum is read separately from the archive by its ID.
			Spectrum spec = ResultHandler.getSpectrum(result.getSpecID(), archive.toString());
			assertEquals(scan, spec.getScan());
			// The fixture's retention times grow 60 seconds per scan from 600: scan 102 gives
			// "720".
			assertEquals(String.valueOf(600 + 60 * (Integer.parseInt(scan) - 100)), spec.getRetention());
			assertEquals(3, spec.getCharge());
			assertEquals(result.getSpectrum().getMass(), spec.getMass(), 1e-9);
			// Compares peaks as a sorted map of mass to intensity truncated to int.
			assertEquals(ResultArchives.PEAKS.get(scan), peaks(spec), scan);
		}

	}

	@Test
	void anOldResultIsConvertedToAnArchiveWithTheSameResults() throws Exception {
		// Each "data;decoy" pair and the lone value end up in the decoy base, as the last two
		// assertions show.
		Path hrm = ResultArchives.oldFormat(archive, dir, "old", "2981.5;120.0", "4372.0;95.0", "1391.0");
		SettingsHandler.loadStandardSettings();
		ResultHandler.convertHRS(hrm.toString(), null);
		// The conversion writes its archive next to the input under the same base name.
		Path converted = dir.resolve("old.zhrm");

		ResultHandler.loadSettings(converted.toString());
		assertEquals(3, Settings.getDigitsMS());
		ArrayList<Result> before = ResultHandler.loadResult(archive.toString());
		ArrayList<Result> after = ResultHandler.loadResult(converted.toString());
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++) {
			Result old = before.get(i);
			Result result = after.get(i);
			String scan = old.getSpectrum().getScan();
			assertEquals(scan, result.getSpectrum().getScan());
			assertEquals(old.getSpectrum().getRetention(), result.getSpectrum().getRetention(), scan);
			assertEquals(old.getSpectrum().getCharge(), result.getSpectrum().getCharge(), scan);
			assertEquals(old.getCandidate().toString(), result.getCandidate().toString(), scan);
			assertEquals(old.getCandidate().getPeptide(true).getProtein(), result.getCandidate().getPeptide(true).getProtein());
			// Scores are compared truncated to int.
			assertEquals((int) old.getScore(), (int) result.getScore(), scan);
			assertEquals(linkPositions(old), linkPositions(result), scan);
			// the old result files hold the peaks as MGF text with 8 decimals
			SpectrumEntry[] peaks = ResultHandler.getSpectrum(old.getSpecID(), archive.toString()).getSpectrum();
			SpectrumEntry[] convertedPeaks = ResultHandler.getSpectrum(result.getSpecID(), converted.toString()).getSpectrum();
			assertEquals(peaks.length, convertedPeaks.length, scan);
			for (int p = 0; p < peaks.length; p++) {
				// Masses are compared to 1e-8, within the 8 decimals noted above; intensities to
				// 1e-4.
				assertEquals(peaks[p].getMass(), convertedPeaks[p].getMass(), 1e-8, scan);
				assertEquals(peaks[p].getIntensity(), convertedPeaks[p].getIntensity(), 1e-4, scan);
			}
		}
		Decoy decoy = ResultHandler.loadDecoy(converted.toString());
		// Both lists are sorted first, so their stored order does not matter: the data holds
		// 2981.5, 4372.0 and the lone 1391.0, and the decoys hold 120.0 and 95.0.
		assertEquals(Arrays.asList(1391.0, 2981.5, 4372.0), sorted(decoy.getDataArrayList()));
		assertEquals(Arrays.asList(95.0, 120.0), sorted(decoy.getDecoyArrayList()));
	}

	@Test
	void theXvisExportOverwritesTheFilesTheUserChooses() throws Exception {
		SettingsHandler.loadStandardSettings();
		ResultHandler.loadSettings(archive.toString());
		ArrayList<Result> results = ResultHandler.loadResult(archive.toString());
		// The files already hold "old" so that the checks below show they were replaced.
		Path xVis = Files.write(dir.resolve("xvis.csv"), "old".getBytes());
		Path lengths = Files.write(dir.resolve("xvis_proteinLength.csv"), "old".getBytes());
		// chosen returns what the export returns, here the path that was written.
		assertEquals(xVis.toString(), chosen(xVis, () -> ResultHandler.exportToXvis(results)));
		assertEquals("Protein1,Protein2,AbsPos1,AbsPos2,Score,FDR", Files.readAllLines(xVis).get(0));
		// A header line and one data row.
		assertEquals(2, Files.readAllLines(xVis).size());
		assertTrue(ResultHandler.exportProteinLengthFile(ResultHandler.getProteinLengths(archive.toString()), results,
				lengths.toString()));
		assertEquals(Arrays.asList("user-defined name,Length", "sp|DEMO01|DEMO_XLINK,60"), Files.readAllLines(lengths));

		// the lengths from the FASTA file, for a peptide that the digest found in two proteins
		for (Result result : results) {
			if (result.getCandidate().getCrossLinkType() == Candidate.INTERPEPTIDE) {
				// Gives the second peptide of the inter-peptide link two proteins joined by " and
				// ", one with a range suffix.
				result.getCandidate().getPeptide(false).setProtein(">sp|DEMO01|DEMO_XLINK and >sp|XL0001|XLONE_TEST@5-20");
			}
		}
		Path fastaLengths = Files.write(dir.resolve("lengths.csv"), "old".getBytes());
		// Lengths come from the FASTA in the temporary folder, so each protein named above gets
		// its own row.
		assertTrue(chosen(fastaLengths, () -> ResultHandler.exportProteinLengthFile(dir.resolve("db.fasta").toString(), results)));
		assertEquals(Arrays.asList("user-defined name,Length", "sp|DEMO01|DEMO_XLINK,60", "sp|XL0001|XLONE_TEST,36"),
				Files.readAllLines(fastaLengths));
	}

	/**
	 * Runs an export on the event dispatch thread, as the xVis export window does, answering its save
	 * dialog with the file as a user picks it. (Shown from another thread, a modal dialog closed
	 * right after it appears can keep that thread waiting.)
	 */
	private static <T> T chosen(Path file, Callable<T> export) throws Exception {
		// Acts as the user: every 100 ms it looks on the event thread for a shown dialog holding a
		// file chooser, then picks the file and approves it.
		Thread user = new Thread(() -> {
			boolean[] answered = { false };
			while (!answered[0]) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							// For windows that are not a JDialog, an empty Container makes the
							// check below fail.
							Container pane = window instanceof JDialog ? ((JDialog) window).getContentPane() : new Container();
							if (window.isShowing() && pane.getComponentCount() > 0 && pane.getComponent(0) instanceof JFileChooser) {
								((JFileChooser) pane.getComponent(0)).setSelectedFile(file.toFile());
								((JFileChooser) pane.getComponent(0)).approveSelection();
								answered[0] = true;
							}
						}
					});
				} catch (Exception e) {
					// Any failure, such as an interrupt, ends the polling.
					return;
				}
			}
		});
		// A daemon, so a polling loop whose dialog never appears cannot keep the JVM running.
		user.setDaemon(true);
		user.start();
		FutureTask<T> task = new FutureTask<T>(export);
		// Blocks until the export finishes; its modal dialog goes on handling events, so the
		// helper thread's invokeAndWait calls still run meanwhile.
		SwingUtilities.invokeAndWait(task);
		// Returns the export's value, or throws an ExecutionException that wraps its failure.
		return task.get();
	}

	private static TreeMap<Double, Integer> peaks(Spectrum spec) {
		TreeMap<Double, Integer> peaks = new TreeMap<Double, Integer>();
		for (SpectrumEntry entry : spec.getSpectrum()) {
			// Intensities are truncated, so only the whole part is compared; equal masses would
			// merge into one key.
			peaks.put(entry.getMass(), (int) entry.getIntensity());
		}
		return peaks;
	}

	private static List<String> linkPositions(Result result) {
		List<String> list = new ArrayList<String>();
		for (LinkPositions linkPos : result.getLinkPosition()) {
			// One string per position, "score pos1 pos2", kept in the result's order.
			list.add(linkPos.getScore() + " " + linkPos.getLinkPos1() + " " + linkPos.getLinkPos2());
		}
		return list;
	}

	private static List<Double> sorted(List<Double> values) {
		// Sorts a copy, leaving the list passed in unchanged.
		List<Double> list = new ArrayList<Double>(values);
		Collections.sort(list);
		return list;
	}
}
