package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Central.Candidate;
import Central.Ion;
import Central.LinkPositions;

import FileHandler.SettingsHandler;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.Molecule;
import Molecules.Peptide;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line analysis as a user starts it, `<jar> ms.mgf db.fasta settings.mxf
 * result.zhrm log.txt`, in a JVM of its own: on spectra made of the fragments of known cross-links
 * of the FASTA's proteins, with and without RISE mode, and with an isotopic deviation.
 */
class CommandLineAnalysisTest {

	/**
	 * The last protein holds [GNSKDAYWNR], 0.96 Da heavier than [GLSKDAYWNR]: a search for the
	 * latter one isotope peak down passes it first.
	 */
	private static final String[] PROTEINS = { "MSGRGLSKDAYWNREFNQLARTVEKLTGARHWDPLR",
			"MPEQRIYSKPLTEGRADFVKHGNWRSLLGR", "MDQLGPAFSWRLTHKEGNAGRVPENYGSTK", "MSGRGNSKDAYWNREF" };

	/** The cross-links the spectra show: peptides, link positions (the second "x0" for a dead-end). */
	private static final String[][] LINKS = { { "[GLSKDAYWNR]", "[IYSKPLTEGR]", "K4", "K4" },
			{ "[TVEKLTGAR]", "[ADFVKHGNWR]", "K4", "K5" }, { "[LTHKEGNAGR]", "0", "K4", "x0" } };

	/**
	 * Not static, so each test writes its files into a fresh folder.
	 */
	@TempDir
	Path dir;

	@AfterAll
	static void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void theAnalysisFindsTheCrossLinksOfItsSpectraWithAndWithoutRiseMode() throws Exception {
		SettingsHandler.loadStandardSettings();
		// Also writes settings.mxf with the standard settings and db.fasta.
		writeFiles(PROTEINS, LINKS, "ms.mgf", 0);

		String first = run("ms.mgf", "settings.mxf", "result.zhrm", "log.txt");
		assertTrue(first.contains("Analysis done"), first);
		assertFound(dir.resolve("result.zhrm"));

		// The analysis runs in another JVM and sees only the settings file, so RISE mode is saved
		// to rise.mxf.
		Settings.setRiseMode(true);
		try (PrintWriter pw = new PrintWriter(dir.resolve("rise.mxf").toFile())) {
			Settings.getSettingsLines().forEach(pw::println);
		}
		// Flags go before the five file names; -e is always appended after them.
		String log = run("ms.mgf", "rise.mxf", "rise.zhrm", "rise.txt", "-d", "-m");
		assertTrue(log.contains("Analysis done"), log);
		assertTrue(log.contains("spectra with pair"), log);
		assertFound(dir.resolve("rise.zhrm"));
		// -d: the targets alone were digested
		assertTrue(peptides(log) < peptides(first), first + log);

		// With an isotopic deviation of 1, the cross-links are found at their precursors and at
		// precursors picked one isotope peak up.
		writeFiles(PROTEINS, LINKS, "iso.mgf", 1);
		// RISE mode is still set here, so iso.mxf holds both RISE mode and the isotopic deviation.
		Settings.setIsotopicDev(1);
		try (PrintWriter pw = new PrintWriter(dir.resolve("iso.mxf").toFile())) {
			Settings.getSettingsLines().forEach(pw::println);
		}
		assertTrue(run("iso.mgf", "iso.mxf", "iso.zhrm", "iso.txt").contains("Analysis done"));
		assertFound(dir.resolve("iso.zhrm"));
		// Spectra without the isotope shift must still be found with the isotope settings.
		assertTrue(run("ms.mgf", "iso.mxf", "iso0.zhrm", "iso0.txt").contains("Analysis done"));
		assertFound(dir.resolve("iso0.zhrm"));

		// A missing spectrum file still ends in "Analysis done"; only err.txt names it. err.txt is
		// rewritten on each run, so it holds only this run's output.
		log = run("missing.mgf", "settings.mxf", "missing.zhrm", "missing.txt");
		assertTrue(log.contains("Analysis done"), log);
		assertTrue(new String(Files.readAllBytes(dir.resolve("err.txt")), StandardCharsets.UTF_8)
				.contains("missing.mgf"));
	}

	@Test
	void aDecoyOfTheStandardTypeHoldsEveryResidueOfItsProtein() throws Exception {
		// Without a protease site, target and decoy are each the whole protein, of one mass: the
		// spectrum of the target's dead-end matches the decoy's too.
		writeFiles(new String[] { "MDSGTEWNDFLAYGQ" }, new String[][] { { "{MDSGTEWNDFLAYGQ}", "0", "{0", "x0" } },
				"ms.mgf", 0);
		String log = run("ms.mgf", "settings.mxf", "result.zhrm", "log.txt");
		assertTrue(log.contains("Decoy-dead-end identified"), log);
	}

	/**
	 * Each cross-link has a result above the score cut-off at its link positions, and the archive
	 * holds everything the viewer reads.
	 */
	private void assertFound(Path result) throws IOException {
		try (ZipFile zip = new ZipFile(result.toFile())) {
			for (String entry : new String[] { "Result.csv", "decoyBase.csv", "properties.mxf", "proteinLength.csv",
					"report.txt" }) {
				assertNotNull(zip.getEntry(entry), entry);
			}
			assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("spectra/")));
			List<String> lines = Arrays.asList(new String(zip.getInputStream(zip.getEntry("Result.csv")).readAllBytes(),
					StandardCharsets.UTF_8).split("\n"));
			// the best score of each spectrum with a cross-link of two peptides
			String decoyBase = new String(zip.getInputStream(zip.getEntry("decoyBase.csv")).readAllBytes(),
					StandardCharsets.UTF_8);
			// Two of the three LINKS join two peptides; lines starting with ";" are not counted.
			assertEquals(2, Arrays.stream(decoyBase.split("\n")).filter(l -> !l.startsWith(";")).count(), decoyBase);
			for (String[] link : LINKS) {
				boolean found = false;
				for (String line : lines) {
					String[] f = line.split(";");
					// Fields used: 0 is the score, 6 and 10 the peptides, 20 and 21 the link
					// positions.
					if (f.length < 22) {
						continue;
					}
					boolean same = f[6].equals(link[0]) && f[10].equals(link[1]) && f[20].equals(link[2])
							&& f[21].equals(link[3]);
					boolean swapped = f[6].equals(link[1]) && f[10].equals(link[0]) && f[20].equals(link[3])
							&& f[21].equals(link[2]);
					// Any one line that matches, in either peptide order, at or above the cut-off
					// is enough.
					found = found || ((same || swapped) && Double.parseDouble(f[0]) >= Settings.getScoreCutOff());
				}
				assertTrue(found, Arrays.toString(link) + " not in\n" + String.join("\n", lines));
			}
		}
	}

	private static int peptides(String log) {
		// Only the first count in the log is read.
		Matcher m = Pattern.compile("(\\d+) generated peptides").matcher(log);
		assertTrue(m.find(), log);
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Starts the analysis in a JVM of its own in the temporary folder and gives its log.
	 */
	private String run(String ms, String settings, String result, String log, String... flags) throws Exception {
		// Uses the same java binary and class path as the test run, headless.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "GUI.MainMeroXWindow"));
		command.addAll(Arrays.asList(flags));
		command.addAll(Arrays.asList(ms, "db.fasta", settings, result, log, "-e"));
		Process process = new ProcessBuilder(command).directory(dir.toFile())
				.redirectError(dir.resolve("err.txt").toFile()).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// Fails if the process has not ended within 3 minutes.
		assertTrue(process.waitFor(3, TimeUnit.MINUTES), "the analysis did not end");
		return new String(Files.readAllBytes(dir.resolve(log)), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the FASTA, the standard settings and one spectrum per cross-link: its b and y ions
	 * of charge 1 and 2 at the link positions, its peptides carrying each linker fragment, and
	 * weaker noise peaks. The precursor of a cross-link of two peptides is the given number of
	 * isotope peaks up.
	 */
	private void writeFiles(String[] proteins, String[][] links, String ms, int isotopes) throws IOException {
		try (PrintWriter pw = new PrintWriter(dir.resolve("db.fasta").toFile())) {
			for (int i = 0; i < proteins.length; i++) {
				pw.println(">XL" + i + " test protein " + i);
				pw.println(proteins[i]);
			}
		}
		try (PrintWriter pw = new PrintWriter(dir.resolve("settings.mxf").toFile())) {
			SettingsHandler.loadStandardSettings();
			Settings.getSettingsLines().forEach(pw::println);
		}
		// Fixed seed, so every call writes the same noise and intensities; ms.mgf and iso.mgf
		// differ only in the precursor.
		Random random = new Random(6);
		try (PrintWriter pw = new PrintWriter(dir.resolve(ms).toFile())) {
			for (int s = 0; s < links.length; s++) {
				String[] link = links[s];
				Peptide pep1 = new Peptide("A", link[0], false, 1, 1);
				Candidate candidate;
				if (link[1].equals("0")) {
					candidate = new Candidate(pep1, Settings.getCrosslinker(), false, Candidate.DEADEND,
							new Molecule("H2O"));
				} else {
					candidate = new Candidate(pep1, new Peptide("B", link[1], false, 1, 1), Settings.getCrosslinker(),
							false);
				}
				LinkPositions linkPos = new LinkPositions(0, link[2], link[3], true);
				double proton = Settings.ProtonRealMass();
				pw.println("BEGIN IONS");
				pw.println("TITLE=cross-link " + s);
				// Dead-ends are never shifted; linked pairs move by isotopes times the isotopic
				// distance.
				double isotope = link[1].equals("0") ? 0 : isotopes * Settings.getIsotopicDist();
				// Charge 3: for a real mass of 2000 and a proton of about 1.007, this is (2000 -
				// 1.007) / 3 + 1.007, about 667.34.
				pw.println("PEPMASS=" + ((candidate.getRealMass() + isotope - proton) / 3 + proton));
				pw.println("CHARGE=3+");
				pw.println("SCANS=" + (100 + s));
				pw.println("RTINSECONDS=" + (600 + 60 * s));
				int peptides = link[1].equals("0") ? 1 : 2;
				for (int pep = 1; pep <= peptides; pep++) {
					Peptide peptide = candidate.getPeptide(pep == 1);
					for (char type : "by".toCharArray()) {
						// The sequence includes its brackets: "[GLSKDAYWNR]" has length 12, so x
						// runs from 1 to 9.
						for (int x = 1; x < peptide.getSequence().length() - 2; x++) {
							for (int charge = 1; charge <= 2; charge++) {
								Ion ion = candidate.getIon(type, x, pep == 1, linkPos, charge, null);
								if (ion != null) {
									// Fragment intensities run from 2000 to 9999.
									pw.println(ion.getRealMass() + " " + (2000 + random.nextInt(8000)));
								}
							}
						}
					}
					for (CrossLinkFragment fragment : Settings.getCrosslinker().getEssentialModSite1(true)) {
						// Linker fragments run from 5000 to 9999.
						pw.println((peptide.getRealMass() + fragment.getRealMass()) + " " + (5000 + random.nextInt(5000)));
					}
				}
				// 150 noise peaks between m/z 150 and 1650, with intensities from 50 to 349, below
				// every fragment.
				for (int i = 0; i < 150; i++) {
					pw.println((150 + random.nextDouble() * 1500) + " " + (50 + random.nextInt(300)));
				}
				pw.println("END IONS");
			}
		}
	}
}
