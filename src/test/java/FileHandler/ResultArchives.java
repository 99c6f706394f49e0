package FileHandler;

import Central.Candidate;
import Central.Ion;
import Central.LinkPositions;
import Central.Result;

import Main.JMeroX;
import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.Molecule;
import Molecules.Peptide;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipFile;

/**
 * Result archives for the tests: one written by the command-line analysis on spectra made of the
 * fragments of known cross-links, and the old result format (.hrm table and folder) made from it.
 */
public class ResultArchives {

	public static final String[][] PROTEINS = {
			{ ">sp|DEMO01|DEMO_XLINK Demo protein", "MESLPTRGAGKGKGAGAEFRDLYNQWVSETHFDLPIRGAGKGAGAGAEWLNYRSDFTHVQ" },
			{ ">sp|XL0001|XLONE_TEST Test protein", "MSGRGLSKDAYWNREFNQLARTVEKLTGARHWDPLR" } };

	/**
	 * The cross-links of the spectra, scans 100 on: peptides ("0" for a dead-end, "1" for an
	 * intrapeptidal link), link positions and protein starts of the peptides.
	 */
	public static final String[][] LINKS = { { "[GAGKGKGAGAEFR]", "[GAGKGAGAGAEWLNYR]", "K4", "K4", "8", "38" },
			{ "[GAGKGKGAGAEFR]", "1", "K4", "K6", "8", "0" }, { "[TVEKLTGAR]", "0", "K4", "x0", "22", "0" } };

	/**
	 * The peaks of each spectrum as written, by scan.
	 */
	public static final Map<String, TreeMap<Double, Integer>> PEAKS = new TreeMap<String, TreeMap<Double, Integer>>();

	/**
	 * Writes db.fasta, settings.mxf (the standard settings with 3 digits for MS masses) and ms.mgf
	 * into the folder and analyses them as `<jar> ms.mgf db.fasta settings.mxf result.zhrm` does.
	 * Leaves the archive's settings loaded.
	 */
	public static Path analysis(Path dir) throws IOException {
		// The digits are set before settings.mxf is written, so the file carries 3.
		SettingsHandler.loadStandardSettings();
		Settings.setDigitsMS(3);
		try (PrintWriter pw = new PrintWriter(dir.resolve("db.fasta").toFile())) {
			for (String[] protein : PROTEINS) {
				pw.println(protein[0]);
				pw.println(protein[1]);
			}
		}
		try (PrintWriter pw = new PrintWriter(dir.resolve("settings.mxf").toFile())) {
			Settings.getSettingsLines().forEach(pw::println);
		}
		// A fixed seed gives the same peaks on every run, so PEAKS matches ms.mgf.
		Random random = new Random(8);
		double proton = Settings.ProtonRealMass();
		try (PrintWriter pw = new PrintWriter(dir.resolve("ms.mgf").toFile())) {
			for (int s = 0; s < LINKS.length; s++) {
				String[] link = LINKS[s];
				Peptide pep1 = new Peptide("A", link[0], false, 1, 1);
				Candidate candidate;
				if (link[1].equals("0")) {
					candidate = new Candidate(pep1, Settings.getCrosslinker(), false, Candidate.DEADEND, new Molecule("H2O"));
				} else if (link[1].equals("1")) {
					candidate = new Candidate(pep1, Settings.getCrosslinker(), false, Candidate.INTRAPEPTIDE, null);
				} else {
					candidate = new Candidate(pep1, new Peptide("B", link[1], false, 1, 1), Settings.getCrosslinker(), false);
				}
				LinkPositions linkPos = new LinkPositions(0, link[2], link[3], true);
				// b and y ions of charge 1 and 2 with their second isotope peak, the peptides with
				// each essential linker fragment, and weaker noise
				TreeMap<Double, Integer> peaks = new TreeMap<Double, Integer>();
				// A second entry of one character, "0" or "1", means a single peptide; otherwise
				// both peptides get ions.
				for (int pep = 1; pep <= (link[1].length() == 1 ? 1 : 2); pep++) {
					Peptide peptide = candidate.getPeptide(pep == 1);
					for (char type : "by".toCharArray()) {
						// The sequence includes its two end marks, so x runs from 1 to one less
						// than the residue count.
						for (int x = 1; x < peptide.getSequence().length() - 2; x++) {
							for (int charge = 1; charge <= 2; charge++) {
								Ion ion = candidate.getIon(type, x, pep == 1, linkPos, charge, null);
								if (ion != null) {
									int intensity = 2000 + random.nextInt(8000);
									// A mass already in the map is overwritten by the later
									// intensity.
									peaks.put(ion.getRealMass(), intensity);
									// The second isotope peak lies Settings.getIsotopicDist() /
									// charge above the first, at half its intensity.
									peaks.put(ion.getRealMass() + Settings.getIsotopicDist() / charge, intensity / 2);
								}
							}
						}
					}
					for (CrossLinkFragment fragment : Settings.getCrosslinker().getEssentialModSite1(true)) {
						peaks.put(peptide.getRealMass() + fragment.getRealMass(), 5000 + random.nextInt(5000));
					}
				}
				// Noise of 50 to 349 stays below the ions' 2000 and the fragments' 5000.
				for (int i = 0; i < 150; i++) {
					peaks.put(150 + random.nextDouble() * 1500, 50 + random.nextInt(300));
				}
				// The key equals the SCANS value written below.
				PEAKS.put(String.valueOf(100 + s), peaks);
				pw.println("BEGIN IONS");
				// PEPMASS is the 3+ m/z of the candidate's M+H+ mass, matching CHARGE=3+.
				pw.println("PEPMASS=" + ((candidate.getRealMass() - proton) / 3 + proton));
				pw.println("CHARGE=3+");
				pw.println("SCANS=" + (100 + s));
				pw.println("RTINSECONDS=" + (600 + 60 * s));
				for (Map.Entry<Double, Integer> peak : peaks.entrySet()) {
					pw.println(peak.getKey() + " " + peak.getValue());
				}
				pw.println("END IONS");
			}
		}
		Path result = dir.resolve("result.zhrm");
		new JMeroX(2, dir.resolve("ms.mgf").toString(), dir.resolve("db.fasta").toString(),
				dir.resolve("settings.mxf").toString(), result.toString()).initiateAnalysis(null, 0);
		return result;
	}

	/**
	 * Writes the archive's results in the old format as convertHRS reads it: the result table
	 * name.hrm, and the folder name with properties.mxf, decoyBase.csv (the given lines) and one
	 * file per result in a numbered subfolder (two results each), with its link positions and
	 * spectrum. Returns the .hrm file.
	 */
	public static Path oldFormat(Path zhrm, Path dir, String name, String... decoyBase) throws IOException {
		Path folder = dir.resolve(name);
		Files.createDirectories(folder);
		try (ZipFile zip = new ZipFile(zhrm.toFile())) {
			// The old folder takes the archive's own settings file.
			Files.copy(zip.getInputStream(zip.getEntry("properties.mxf")), folder.resolve("properties.mxf"),
					StandardCopyOption.REPLACE_EXISTING);
		}
		Files.write(folder.resolve("decoyBase.csv"), String.join("\n", decoyBase).getBytes());
		// The archive's settings are loaded before its results and spectra are read from it.
		ResultHandler.loadSettings(zhrm.toString());
		Path hrm = dir.resolve(name + ".hrm");
		try (PrintWriter table = new PrintWriter(hrm.toFile())) {
			int count = 0;
			for (Result result : ResultHandler.loadResult(zhrm.toString())) {
				result.setSpectrum(ResultHandler.getSpectrum(result.getSpecID(), zhrm.toString()));
				// count / 2 puts results 0 and 1 in subfolder 1, and 2 and 3 in subfolder 2.
				int subfolder = 1 + count++ / 2;
				result.setFolder(subfolder);
				String[] columns = result.toEntry().split(";", -1);
				// Column 17 of the table gets the subfolder number, as the old table reads it.
				columns[17] = String.valueOf(subfolder);
				table.println(String.join(";", columns));
				File file = folder.resolve(result.toFileName()).toFile();
				file.getParentFile().mkdirs();
				try (PrintWriter pw = new PrintWriter(file)) {
					pw.println("IDENTIFIER=" + result.getIdentifier());
					for (int p = 1; p <= 2; p++) {
						Peptide pep = result.getCandidate().getPeptide(p == 1);
						// Each peptide line starts with an empty field, then protein, from, to and
						// sequence.
						pw.println("PEPTIDE" + p + "=;" + pep.getProtein() + ";" + pep.getFrom() + ";" + pep.getTo() + ";"
								+ pep.getSequence());
					}
					pw.println("LINKPOSITIONS");
					for (LinkPositions linkPos : result.getLinkPosition()) {
						pw.println(linkPos.getScore() + ";" + linkPos.getLinkPos1() + ";" + linkPos.getLinkPos2() + ";"
								+ linkPos.getOneIsOne());
					}
					pw.println("END");
					// The spectrum follows END as MGF lines.
					result.getSpectrum().getMgfLines().forEach(pw::println);
				}
			}
		}
		return hrm;
	}
}
