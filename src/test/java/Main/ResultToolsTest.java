package Main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Central.Candidate;
import Central.Decoy;
import Central.Ion;
import Central.LinkPositions;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;
import FileHandler.MassDataHandler;
import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;
import GUI.MainMeroXWindow;
import Molecules.Peptide;

/**
 * The tools on result files: image export, merging and spectra extraction, each run as the
 * program runs it on a small result archive written the way the analysis writes one.
 */
class ResultToolsTest {

	@TempDir
	Path dir;

	@BeforeEach
	void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void imageExportWritesEachFormat() throws IOException {
		// One result with score 30 and local FDR 0; no decoy scores are needed to draw images.
		String file = writeResults(dir.resolve("run.zhrm"), new double[][] { { 30, 0 } }, new double[0]);
		File folder = dir.resolve("run").toFile();

		// With -ib the only() check below needs exactly one PNG, against the two files -ia gives
		// for the two link positions.
		MainMeroXWindow.main(new String[] { "-ib", "-png", "-l", "-e", file });
		BufferedImage png = ImageIO.read(only(folder, ".png"));
		// beside the peptides (at least 400 px wide), the matched peaks in the red and blue of
		// the b and y ions
		int red = 0, blue = 0;
		for (int x = 400; x < png.getWidth(); x++) {
			for (int y = 0; y < png.getHeight(); y++) {
				Color c = new Color(png.getRGB(x, y));
				red += c.getRed() > 150 && c.getGreen() < 130 && c.getBlue() < 130 ? 1 : 0;
				blue += c.getBlue() > 150 && c.getRed() < 130 && c.getGreen() < 130 ? 1 : 0;
			}
		}
		// More than 50 pixels of each colour, so stray anti-aliased edges alone cannot pass.
		assertTrue(red > 50 && blue > 50, red + " red and " + blue + " blue pixels");

		MainMeroXWindow.main(new String[] { "-ia", "-eps", "-l", "-e", file });
		// The PNG and EMF runs share this folder, so files are counted by extension only.
		File[] eps = folder.listFiles((d, name) -> name.endsWith(".eps"));
		assertEquals(2, eps.length, "one image per link position");
		// ISO-8859-1 maps each byte to one char, so binary bytes in the EPS cannot break the
		// decoding.
		String text = new String(Files.readAllBytes(eps[0].toPath()), StandardCharsets.ISO_8859_1);
		// The bounding box matches the 1400 x 600 size checked for the EMF.
		assertTrue(text.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 1400 600\n"));
		assertTrue(text.trim().endsWith("%%EOF"));

		// Without a format flag the image is written as EMF.
		MainMeroXWindow.main(new String[] { "-ib", "-l", "-e", file });
		try (FileInputStream in = new FileInputStream(only(folder, ".emf"))) {
			EMFRenderer emf = new EMFRenderer(new EMFInputStream(in));
			assertEquals(new Dimension(1400, 600), emf.getSize());
			BufferedImage image = new BufferedImage(1400, 600, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			emf.paint(g);
			g.dispose();
			// More than two distinct colours means more than a background and a single colour was
			// drawn.
			assertTrue(Arrays.stream(image.getRGB(0, 0, 1400, 600, null, 0, 1400)).distinct().count() > 2);
		}
	}

	@Test
	void mergerFiltersByScoreOrFdrIntoAFileTheViewerReads() throws IOException {
		// local FDRs of 1 % and 20 %, and two results without one (-1)
		String a = writeResults(dir.resolve("a.zhrm"), new double[][] { { 30, 0.01 }, { 12, 0.2 } }, new double[] { 10 });
		String b = writeResults(dir.resolve("b.zhrm"), new double[][] { { 25, -1 }, { 5, -1 } }, new double[] { 8 });
		String merged = dir.resolve("merged.zhrm").toString();

		// A score cut-off of 10 keeps 30, 25 and 12 and drops 5, whatever the local FDR.
		Merger.main(new String[] { merged, "-S", "10", a, b });
		assertScores(merged, 30, 25, 12);

		// Without a local FDR a result must reach the score the pooled decoys give for 5 %: 11.
		Merger.main(new String[] { merged, "-P", "5", a, b });
		// The 12 is dropped by its 20 % local FDR and the 5 is below 11; the 30 passes by its 1 %
		// FDR.
		assertScores(merged, 30, 25);
		// The merged decoy analysis pools all four target scores of both archives, not just the
		// two kept.
		assertEquals(4, ResultHandler.loadDecoy(merged).getDataArrayList().size());
	}

	@Test
	void debugExtractsTheSpectraAsMgfTheAnalysisReads() throws IOException {
		// Debug names its files by Windows paths; elsewhere they are plain names in the working
		// folder.
		assumeTrue(File.separatorChar == '/');
		String zhrm = "C:\\Users\\exampleuser\\Desktop\\sample\\Pep_714_100.zhrm";
		String mgf = "C:\\Users\\exampleuser\\Desktop\\sample\\extracted.mgf";
		writeResults(Path.of(zhrm), new double[][] { { 30, 0 }, { 20, 0 } }, new double[0]);
		try {
			// Debug takes no arguments and reads and writes these fixed names.
			Debug.main(new String[0]);

			Map<String, Spectrum> saved = new TreeMap<String, Spectrum>();
			for (Result result : ResultHandler.loadResult(zhrm)) {
				// Scans are "100" and "101", as writeResults numbers them, so each read spectrum
				// finds its original by scan.
				saved.put(result.getSpectrum().getScan(), ResultHandler.getSpectrum(result.getSpecID(), zhrm));
			}
			MassDataHandler reader = new MassDataHandler(mgf);
			List<String> read = new ArrayList<String>();
			while (reader.isReady()) {
				Spectrum spectrum = reader.getNextSpectrum();
				Spectrum original = saved.get(spectrum.getScan());
				read.add(spectrum.getScan());
				assertEquals(original.getMass(), spectrum.getMass());
				assertEquals(original.getCharge(), spectrum.getCharge());
				assertEquals(original.getRetention(), spectrum.getRetention());
				assertArrayEquals(peaks(original), peaks(spectrum), 1e-8);
			}
			reader.closeFile();
			// The MGF order need not follow the archive, so both lists are compared sorted;
			// TreeMap keys already are.
			read.sort(Comparator.naturalOrder());
			assertEquals(new ArrayList<String>(saved.keySet()), read);
		} finally {
			// Runs even when an assertion fails, so no files stay behind in the working folder.
			for (String name : new String[] { zhrm, mgf, "C:\\Users\\exampleuser\\Desktop\\sample\\extracted" }) {
				new File(name).delete();
			}
		}
	}

	private static void assertScores(String file, double... scores) {
		// The archive's settings go in before its results are read.
		ResultHandler.loadSettings(file);
		List<Result> results = ResultHandler.loadResult(file);
		double[] found = new double[results.size()];
		for (int i = 0; i < found.length; i++) {
			found[i] = results.get(i).getScore();
			// the viewer reads each result's spectrum from the archive
			assertTrue(ResultHandler.getSpectrum(results.get(i).getSpecID(), file).getSpectrum().length > 10);
		}
		// Archive order need not follow the given order. This also sorts the caller's array in
		// place.
		Arrays.sort(found);
		Arrays.sort(scores);
		assertArrayEquals(scores, found);
	}

	private static File only(File folder, String extension) {
		File[] files = folder.listFiles((d, name) -> name.endsWith(extension));
		// Exactly one file of the format, and a non-empty one.
		assertEquals(1, files.length, extension);
		assertTrue(files[0].length() > 0);
		return files[0];
	}

	/**
	 * Masses and intensities of the peaks, one after the other.
	 */
	private static double[] peaks(Spectrum spectrum) {
		SpectrumEntry[] entries = spectrum.getSpectrum();
		double[] values = new double[2 * entries.length];
		for (int i = 0; i < entries.length; i++) {
			values[2 * i] = entries[i].getMass();
			values[2 * i + 1] = entries[i].getIntensity();
		}
		return values;
	}

	/**
	 * Writes a result archive as the analysis does, one result a row of {score, local FDR}, each
	 * on its own spectrum of the cross-link [LVNEKPTEFAK]-[YIBDNQKPTISSALK] (3+), which holds its
	 * b and y ions linked at K5-K7 and low peaks; the two link positions are K5-K7 and
	 * T7-K7. The decoy analysis holds the scores and the given decoy scores.
	 */
	private static String writeResults(Path file, double[][] rows, double[] decoys) {
		Peptide pep1 = new Peptide(">sp|P1|PROTA", "[LVNEKPTEFAK]", false, 4, 14);
		Peptide pep2 = new Peptide(">sp|P2|PROTB", "[YIBDNQKPTISSALK]", false, 5, 19);
		Candidate candidate = new Candidate(pep1, pep2, Settings.getCrosslinker(), false);
		// The best link position, which the b and y ions below are computed for.
		LinkPositions best = new LinkPositions(30, "K5", "K7", true);

		ResultHandler.startZipStream(file.toString());
		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<Double> data = new ArrayList<Double>();
		for (int i = 0; i < rows.length; i++) {
			Spectrum spectrum = new Spectrum();
			for (int x = 1; x < 11; x++) {
				for (boolean first : new boolean[] { true, false }) {
					// Odd x gives charge 2 and even x charge 1, e.g. b1 at 2+ and b2 at 1+.
					Ion b = candidate.getIon('b', x, first, best, 1 + x % 2, null);
					Ion y = candidate.getIon('y', x, first, best, 1 + x % 2, null);
					// Ion intensities run from 953 to 1430, far above the noise peaks at 50 to 52.
					spectrum.addEntry(b.getRealMass(), 1000 + 37 * x);
					spectrum.addEntry(y.getRealMass(), 900 + 53 * x);
					// more low peaks than ions, so the ions stand out of the noise
					for (int k = 0; k < 3; k++) {
						// The second peptide's noise is shifted by 13 so that it does not fall on
						// the first peptide's; in all each spectrum gets 100 entries.
						spectrum.addEntry(150 + 97.3 * x + 31.7 * k + (first ? 0 : 13), 50 + k);
					}
				}
			}
			double proton = Settings.ProtonRealMass();
			// Precursor m/z at 3+: one proton off, divide by 3, one proton back, e.g. a mass of
			// 3001 with a proton of 1 gives 1001.
			spectrum.setMass((candidate.getRealMass() - proton) / 3 + proton);
			spectrum.setCharge(3);
			// Scan and retention differ per row, so the extracted spectra can be told apart.
			spectrum.setScan(String.valueOf(100 + i));
			spectrum.setRetention(String.valueOf(600 + i));
			spectrum.finalize();
			ResultHandler.saveSpectrum(spectrum);

			ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
			linkPositions.add(best);
			linkPositions.add(new LinkPositions(20, "T7", "K7", true));
			Result result = new Result(candidate, spectrum, rows[i][0], linkPositions, i + 1, best);
			// Ties the result to the spectrum saved just before it.
			result.setUUID(spectrum.getUUID().toString());
			result.setLocalFDR(rows[i][1]);
			entries.add(result.toEntry());
			data.add(rows[i][0]);
		}
		ArrayList<Double> decoy = new ArrayList<Double>();
		for (double score : decoys) {
			decoy.add(score);
		}
		ResultHandler.saveResults(entries);
		ResultHandler.saveDecoy(new Decoy(data, decoy));
		ResultHandler.saveSettings();
		// Closing the stream completes the archive; the spectra, results, decoy analysis and
		// settings must all be written before it.
		ResultHandler.closeZipStream();
		return file.toString();
	}
}
