/*
 * Fills the static fields and setters of Settings from a text file of key=value lines, or from
 * built-in standard values when there is no file. loadSettings picks the source and keeps a decoy
 * search that was switched off before the first load. loadSettingsFromReader first resets
 * everything to the standard values and then overwrites them line by line. Single-valued keys go
 * through setValue. List-valued entries (amino acids, protease sites, modifications, cross-linker
 * fragments) are gathered while reading and committed after the last line. Because
 * loadStandardSettings sets the loaded flag, that flag is already true once either path has begun.
 */
package FileHandler;

import Central.IonType;

import GUI.MessageWindow;

import Main.Settings;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.ProteaseSite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads settings files (.mxf), as Settings.getSettingsLines writes them, into Settings, and sets
 * the standard settings.
 */
public class SettingsHandler {

	/**
	 * Reads the settings file; when it does not exist, the standard settings are used. A decoy
	 * search switched off before any settings were read, as the command line's -d does, stays off.
	 */
	public static void loadSettings(String file) {
		// This is true only while no settings have been loaded yet and decoy search is already
		// off. Both loading paths can turn PERFORMDECOY back on (the standard values set it true),
		// so the flag restores it afterwards, even over a PERFORMDECOY=true line in the file.
		boolean noDecoy = !Settings.areSettingsLoaded() && !Settings.getPerformDecoy();
		// A null name also lands here, and the message then prints "null".
		if (file == null || !new File(file).exists()) {
			System.out.println("No settings file " + file + ", using the standard settings");
			loadStandardSettings();
		} else {
			// Try-with-resources closes the reader even when parsing throws. If the file cannot be
			// opened, the dialog is shown and this call changes no settings except through the
			// decoy rule below.
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				loadSettingsFromReader(br);
			} catch (IOException e) {
				MessageWindow.showErrorDialog("Error reading settings file " + file, e);
			}
		}
		if (noDecoy) {
			Settings.setPerformDecoy(false);
		}
	}

	/**
	 * Reads settings lines. A setting the lines do not hold keeps its standard value; the protease
	 * sites and the modifications are exactly those the lines hold.
	 */
	public static void loadSettingsFromReader(BufferedReader br) throws IOException {
		// Loading the standard values first is what lets an absent key keep its standard value.
		// The sites and modifications are then emptied, so only file lines refill them. Amino
		// acids are gathered in a separate list instead, so the standard ones survive a file with
		// no AMINOACID line.
		loadStandardSettings();
		ArrayList<Aminoacid> aminoAcids = new ArrayList<Aminoacid>();
		Settings.sites = new ArrayList<ProteaseSite>();
		Settings.statArrayList = new ArrayList<Modification>();
		Settings.modArrayList = new ArrayList<Modification>();
		// These stay null until a CROSSLINKER or HEAVYCROSSLINKER line appears, and a later such
		// line replaces an earlier one. Fragment lines, by contrast, accumulate.
		String[] linker = null;
		String[] heavyLinker = null;
		ArrayList<CrossLinkFragment> site1 = new ArrayList<CrossLinkFragment>();
		ArrayList<CrossLinkFragment> site2 = new ArrayList<CrossLinkFragment>();
		ArrayList<CrossLinkFragment> heavySite1 = new ArrayList<CrossLinkFragment>();
		ArrayList<CrossLinkFragment> heavySite2 = new ArrayList<CrossLinkFragment>();

		for (String line = br.readLine(); line != null; line = br.readLine()) {
			// Lines without '=' are skipped. The key is everything before the first '=', trimmed
			// and upper-cased, so "precisionMS = 5" gives the key "PRECISIONMS". The value is the
			// untrimmed rest of the line and may itself contain '='.
			int equals = line.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String key = line.substring(0, equals).trim().toUpperCase();
			String value = line.substring(equals + 1);
			// A limit of -1 keeps trailing empty fields. "Pep;;0" gives three parts ["Pep", "",
			// "0"], and "H2O;" gives ["H2O", ""], so a field left empty is present rather than
			// missing.
			String[] parts = value.split(";", -1);
			// Any RuntimeException from one line, such as a missing field, a bad number or charAt
			// on an empty field, skips that line only. For single values the earlier value stays.
			// For sites and modifications, whose lists were emptied above, the entry is simply
			// dropped.
			try {
				switch (key) {
				case "AMINOACID":
					aminoAcids.add(new Aminoacid(parts[0], parts[1].charAt(0), parts[2]));
					break;
				case "SITE":
					Settings.sites.add(new ProteaseSite(parts[0], Integer.parseInt(parts[1]), parts[2],
							Boolean.parseBoolean(parts[3])));
					break;
				case "STATMOD":
					Settings.statArrayList.add(modification(parts));
					break;
				case "VARMOD":
					Settings.modArrayList.add(modification(parts));
					break;
				case "CROSSLINKER":
					linker = parts;
					break;
				case "FRAGMENT1":
					site1.add(fragment(parts));
					break;
				case "FRAGMENT2":
					site2.add(fragment(parts));
					break;
				case "HEAVYCROSSLINKER":
					heavyLinker = parts;
					break;
				case "HEAVYFRAGMENT1":
					heavySite1.add(fragment(parts));
					break;
				case "HEAVYFRAGMENT2":
					heavySite2.add(fragment(parts));
					break;
				case "IONTYPEW":
					// These two keys receive the whole unsplit value, not the semicolon parts.
					IonType.changeIonType(value, 6);
					break;
				case "IONTYPEV":
					IonType.changeIonType(value, 7);
					break;
				case "DEADENDMOLECULES":
					ArrayList<Molecule> molecules = new ArrayList<Molecule>();
					// Empty codes are skipped, so "DEADENDMOLECULES=" installs an empty list in
					// place of the standard H2O.
					for (String code : parts) {
						if (!code.isEmpty()) {
							molecules.add(new Molecule(code));
						}
					}
					Settings.setDeadEndMolecule(molecules);
					break;
				default:
					setValue(key, value);
				}
			} catch (RuntimeException e) {
				System.err.println("Settings line not understood, standard value kept: " + line);
			}
		}
		// The amino acid list is replaced only when at least one AMINOACID line parsed, so a file
		// without such lines keeps the standard list.
		if (!aminoAcids.isEmpty()) {
			Settings.codeArrayList = aminoAcids;
		}
		// The cross-linker is built after the loop, so fragment lines may come before or after the
		// CROSSLINKER line. Without a CROSSLINKER line the standard linker stays and all fragment
		// lines are unused. Parsing here lies outside the per-line catch, so a CROSSLINKER line
		// with fewer than five fields or a non-numeric fifth field throws out of this method.
		if (linker != null) {
			CrossLinker xl = new CrossLinker(linker[0], linker[1], linker[2], linker[3],
					Double.parseDouble(linker[4]), site1, site2);
			// A heavy linker is applied only on top of a light one read from the same file.
			if (heavyLinker != null) {
				xl.setHeavyLinker(heavyLinker[0], Integer.parseInt(heavyLinker[1]), heavySite1, heavySite2);
			}
			Settings.setCrosslinker(xl);
		}
		Settings.setSettingsLoaded(true);
	}

	/**
	 * This reads the first character of the first two fields and an integer third field.
	 * "STATMOD=C;B;0" builds the same modification as the standard static one.
	 */
	private static Modification modification(String[] parts) {
		return new Modification(parts[0].charAt(0), parts[1].charAt(0), Integer.parseInt(parts[2]));
	}

	private static CrossLinkFragment fragment(String[] parts) {
		// The flag is true only for exactly "1". "Bu;C4NOH7;1" gives true, while "true" or " 1"
		// give false.
		return new CrossLinkFragment(parts[0], parts[1], parts[2].equals("1"));
	}

	/**
	 * Sets one single-valued setting from its line in a settings file.
	 */
	private static void setValue(String key, String value) {
		// Keys arrive upper-cased from loadSettingsFromReader. An unknown key is only reported and
		// does not throw. A parse failure throws to the caller's per-line catch, which keeps the
		// earlier value.
		switch (key) {
		case "PRECISIONMS": Settings.setPrecisionMS(Double.parseDouble(value)); break;
		case "PRECISIONMS2": Settings.setPrecisionMS2(Double.parseDouble(value)); break;
		case "MS2UNITPPM": Settings.setMS2Unit(Boolean.parseBoolean(value)); break;
		case "MINMASS": Settings.setMinMass(Double.parseDouble(value)); break;
		case "MAXMASS": Settings.setMaxMass(Double.parseDouble(value)); break;
		case "SNRATIO": Settings.setSnRatio(Double.parseDouble(value)); break;
		case "IONTYPE": Settings.setIonType(value); break;
		case "LOSSSETTING": Settings.setLossSetting(Integer.parseInt(value)); break;
		case "MAXLOSSES": Settings.setMaxLoss(Integer.parseInt(value)); break;
		case "SPECIFICLOSS": Settings.setSpecificLoss(value); break;
		case "INCLUDESPECIFIC": Settings.setIncludeSpecific(Boolean.parseBoolean(value)); break;
		case "DEISOTOPE": Settings.setDeisotope(Boolean.parseBoolean(value)); break;
		case "RISEMODE": Settings.setRiseMode(Boolean.parseBoolean(value)); break;
		case "MAXFALSE": Settings.setMaxFalse(Integer.parseInt(value)); break;
		case "PROTON": Settings.setProton(Double.parseDouble(value)); break;
		case "ISOTOPICDIST": Settings.setIsotopicDist(Double.parseDouble(value)); break;
		case "ISOTOPICDEV": Settings.setIsotopicDev(Integer.parseInt(value)); break;
		case "MINPEPLENGTH": Settings.setMinPepLength(Integer.parseInt(value)); break;
		case "MAXPEPLENGTH": Settings.setMaxPepLength(Integer.parseInt(value)); break;
		case "UNSPECIFICDIGEST": Settings.setUnspecificDigest(Boolean.parseBoolean(value)); break;
		case "SEMIUNSPECIFICDIGEST": Settings.setSemiUnspecificDigest(Boolean.parseBoolean(value)); break;
		case "SPECPRECLOSS": Settings.setSpecPrecLoss(value); break;
		case "INCLUDESPECPREC": Settings.setIncludeSpecPrec(Boolean.parseBoolean(value)); break;
		case "INTRAPEPTIDAL": Settings.setIntraPeptidal(Boolean.parseBoolean(value)); break;
		case "CNL": Settings.setCNL(value); break;
		case "DEADEND": Settings.setDeadEnd(Boolean.parseBoolean(value)); break;
		case "EXCLUDECONSECUTIVE": Settings.setExcludeConsecutivePeptides(Boolean.parseBoolean(value)); break;
		case "SCOREDEPTH": Settings.setScoreDepth(Integer.parseInt(value)); break;
		case "SCORECUTOFF": Settings.setScoreCutOff(Double.parseDouble(value)); break;
		case "PRESCORE": Settings.setPreScore(Boolean.parseBoolean(value)); break;
		case "PRESCORELIMIT": Settings.setPreScoreLimit(Double.parseDouble(value)); break;
		case "FDRCUTOFF": Settings.setFdrCutOff(Double.parseDouble(value)); break;
		case "ONEWRONGDECOY": Settings.setOneWrongDecoy(Boolean.parseBoolean(value)); break;
		case "INCLUDECRAP": Settings.setIncludeCrap(Boolean.parseBoolean(value)); break;
		case "PERFORMDECOY": Settings.setPerformDecoy(Boolean.parseBoolean(value)); break;
		case "APPLYFDR": Settings.setApplyFdr(Boolean.parseBoolean(value)); break;
		case "DECOYTYPE": Settings.setDecoyType(Integer.parseInt(value)); break;
		case "DIGITSDEVIATION": Settings.setDigitsDeviation(Integer.parseInt(value)); break;
		case "DIGITSMS": Settings.setDigitsMS(Integer.parseInt(value)); break;
		case "DIGITSMSMS": Settings.setDigitsMSMS(Integer.parseInt(value)); break;
		case "SITEPROTEIN": Settings.setSiteProtein(Boolean.parseBoolean(value)); break;
		default: System.err.println("Unknown setting " + key + " ignored");
		}
	}

	/**
	 * Sets the standard settings: the amino acids with carbamidomethylated cysteine (B) and
	 * oxidised methionine (m), trypsin, DSBU as cross-linker, and the modifications that the quick
	 * setup wizard offers first.
	 */
	public static void loadStandardSettings() {
		// Each row is name, code and composition, and only the first character of the code string
		// is used. The four terminal groups are entries in the same list as the residues.
		ArrayList<Aminoacid> aminoAcids = new ArrayList<Aminoacid>();
		String[][] standard = { { "Glycine", "G", "C2H3NO" }, { "Alanine", "A", "C3H5NO" },
				{ "Serine", "S", "C3H5NO2" }, { "Proline", "P", "C5H7NO" }, { "Valine", "V", "C5H9NO" },
				{ "Threonine", "T", "C4H7NO2" }, { "Cysteine", "C", "C3H5NOS" }, { "Leucine", "L", "C6H11NO" },
				{ "Isoleucine", "I", "C6H11NO" }, { "Asparagine", "N", "C4H6N2O2" },
				{ "Aspartic acid", "D", "C4H5NO3" }, { "Glutamine", "Q", "C5H8N2O2" }, { "Lysine", "K", "C6H12N2O" },
				{ "Glutamic acid", "E", "C5H7NO3" }, { "Methionine", "M", "C5H9NOS" },
				{ "Histidine", "H", "C6H7N3O" }, { "Phenylalanine", "F", "C9H9NO" }, { "Arginine", "R", "C6H12N4O" },
				{ "Tyrosine", "Y", "C9H9NO2" }, { "Tryptophan", "W", "C11H10N2O" },
				{ "Carbamidomethyl-Cysteine", "B", "C5H8N2O2S" }, { "Oxidized Methionine", "m", "C5H9NO2S" },
				{ "Protein N-terminus", "{", "H" }, { "Protein C-terminus", "}", "OH" },
				{ "Peptide N-terminus", "[", "H" }, { "Peptide C-terminus", "]", "OH" } };
		for (String[] aa : standard) {
			aminoAcids.add(new Aminoacid(aa[0], aa[1].charAt(0), aa[2]));
		}
		Settings.codeArrayList = aminoAcids;

		// Each call builds new lists rather than clearing the old ones, so whoever still holds an
		// earlier list keeps it unchanged.
		Settings.sites = new ArrayList<ProteaseSite>();
		Settings.sites.add(new ProteaseSite("R?", 3, "P", false));
		Settings.sites.add(new ProteaseSite("K?", 3, "P", true));
		Settings.setMinPepLength(5);
		Settings.setMaxPepLength(30);
		Settings.setUnspecificDigest(false);
		Settings.setSemiUnspecificDigest(false);

		Settings.statArrayList = new ArrayList<Modification>();
		Settings.statArrayList.add(new Modification('C', 'B', 0));
		Settings.modArrayList = new ArrayList<Modification>();
		Settings.modArrayList.add(new Modification('M', 'm', 2));

		// Both cross-linking sites get the same three fragments. The third fragment, "Pep", has an
		// empty composition and a false flag.
		ArrayList<CrossLinkFragment> site1 = new ArrayList<CrossLinkFragment>();
		site1.add(new CrossLinkFragment("Bu", "C4NOH7", true));
		site1.add(new CrossLinkFragment("BuUr", "C5O2NH5", true));
		site1.add(new CrossLinkFragment("Pep", "", false));
		ArrayList<CrossLinkFragment> site2 = new ArrayList<CrossLinkFragment>();
		site2.add(new CrossLinkFragment("Bu", "C4NOH7", true));
		site2.add(new CrossLinkFragment("BuUr", "C5O2NH5", true));
		site2.add(new CrossLinkFragment("Pep", "", false));
		Settings.setCrosslinker(new CrossLinker("DSBU(BuUrBu)", "C9O3N2H12", "K{", "KSTY{", 26.9, site1, site2));
		Settings.setCNL("C4H7NO");
		Settings.setMaxFalse(1);
		Settings.setSpecPrecLoss("");
		Settings.setIncludeSpecPrec(false);
		Settings.setIntraPeptidal(true);
		Settings.setDeadEnd(true);
		ArrayList<Molecule> deadEnd = new ArrayList<Molecule>();
		deadEnd.add(new Molecule("H2O"));
		Settings.setDeadEndMolecule(deadEnd);
		Settings.setExcludeConsecutivePeptides(true);

		Settings.setPrecisionMS(5);
		Settings.setPrecisionMS2(10);
		Settings.setMS2Unit(true);
		Settings.setMinMass(200);
		Settings.setMaxMass(6000);
		Settings.setSnRatio(2);
		Settings.setIonType("by");
		Settings.setLossSetting(2);
		Settings.setMaxLoss(2);
		Settings.setSpecificLoss("");
		Settings.setIncludeSpecific(false);
		Settings.setDeisotope(true);
		Settings.setRiseMode(false);
		Settings.setProton(1.00727638);
		Settings.setIsotopicDist(1.00335);
		Settings.setIsotopicDev(0);

		Settings.setScoreDepth(2);
		Settings.setScoreCutOff(10);
		Settings.setPreScore(false);
		Settings.setPreScoreLimit(0.1);
		Settings.setFdrCutOff(0.05);
		Settings.setOneWrongDecoy(false);
		Settings.setIncludeCrap(false);
		// Decoy search is on by default, which is why loadSettings reads the decoy state before
		// calling this.
		Settings.setPerformDecoy(true);
		Settings.setApplyFdr(true);
		Settings.setDecoyType(0);

		Settings.setDigitsDeviation(2);
		Settings.setDigitsMS(4);
		Settings.setDigitsMSMS(3);
		Settings.setSiteProtein(false);
		// Once this runs, the loaded flag stays true. A later loadSettings call therefore no
		// longer protects a switched-off decoy search; only the first load does.
		Settings.setSettingsLoaded(true);
	}
}
