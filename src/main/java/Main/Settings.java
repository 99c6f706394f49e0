package Main;

import Central.Core;
import Central.IonType;

import FileHandler.SettingsHandler;

import GUI.MessageWindow;

import Molecules.Aminoacid;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.ProteaseSite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The search parameters of an analysis, held statically, and the user's ini with the program's
 * own preferences. Settings files (.mxf) hold one "KEY=value" line per parameter, as
 * getSettingsLines writes them; SettingsHandler reads them back.
 */
public class Settings {

	/** The amino acids and terminal groups by their one-letter codes; peptide masses sum them. */
	public static ArrayList<Aminoacid> codeArrayList = new ArrayList<Aminoacid>();
	/** The protease sites of the digest. */
	public static ArrayList<ProteaseSite> sites = new ArrayList<ProteaseSite>();
	/** The variable modifications. */
	public static ArrayList<Modification> modArrayList = new ArrayList<Modification>();
	/** The static modifications. */
	public static ArrayList<Modification> statArrayList = new ArrayList<Modification>();

	private static CrossLinker crosslinker;
	private static ArrayList<Molecule> deadEndMolecule = new ArrayList<Molecule>();

	private static double precisionMS;
	private static double precisionMS2;
	private static boolean ms2Unit;
	private static double minMass;
	private static double maxMass;
	private static double snRatio;
	private static String ionType;
	private static int lossSetting;
	private static int maxLosses;
	private static String specificLoss;
	private static boolean includeSpecific;
	private static boolean deisotope;
	private static boolean riseMode;
	private static int maxFalse;
	private static double proton;
	private static double isotopicDist;
	private static int isotopicDev;

	private static int minPepLength;
	private static int maxPepLength;
	private static boolean unspecificDigest;
	private static boolean semiUnspecificDigest;

	private static String specPrecLoss;
	private static boolean includeSpecPrec;
	private static boolean intraPeptidal;
	private static String cnl;
	private static boolean deadEnd;
	private static boolean excludeConsecutivePeptides;

	private static int scoreDepth;
	private static double scoreCutOff;
	private static boolean preScore;
	private static double preScoreLimit;
	private static double fdrCutOff;
	private static boolean oneWrongDecoy;
	private static boolean includeCrap;
	private static boolean performDecoy;
	private static boolean applyFdr;
	private static int decoyType;

	private static int digitsDeviation;
	private static int digitsMS;
	private static int digitsMSMS;
	private static boolean siteProtein;
	private static boolean checkForUpdateOnStartup;
	private static boolean rememberAllPaths;
	private static boolean runInBackground;
	private static boolean overwrite;

	private static boolean settingsLoaded;

	private static final String INI = "user.ini";

	static {
		// The fields start with the standard settings, but count as loaded only once settings
		// were asked for.
		SettingsHandler.loadStandardSettings();
		settingsLoaded = false;
		// The program's own preferences start as the ini holds them.
		checkForUpdateOnStartup = !getProperty("UPDATE").equals("FALSE");
		siteProtein = getProperty("SITE").equals("TRUE");
		// rememberAllPaths is still false here, which is harmless only because none of these keys
		// ends in DIR. REM_ALL_PATHS is matched ignoring case; UPDATE and SITE match only in upper
		// case, as save writes them.
		rememberAllPaths = getProperty("REM_ALL_PATHS").equalsIgnoreCase("true");
	}

	/**
	 * Reads a settings file; a file that does not exist gives the standard settings.
	 */
	public static void load(String file) {
		SettingsHandler.loadSettings(file);
	}

	/**
	 * Writes every setting to the file, and the program's own preferences to the ini.
	 */
	public static void save(String file) {
		// Only the settings lines go to this file. The ini is updated below even when writing this
		// file failed.
		try (PrintWriter pw = new PrintWriter(file)) {
			for (String line : getSettingsLines()) {
				pw.println(line);
			}
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error saving settings to " + file, e);
		}
		updateIni("UPDATE", checkForUpdateOnStartup ? "TRUE" : "FALSE");
		updateIni("SITE", siteProtein ? "TRUE" : "FALSE");
		updateIni("REM_ALL_PATHS", rememberAllPaths ? "TRUE" : "FALSE");
	}

	/**
	 * Every setting as a "KEY=value" line; lists give one line per entry.
	 */
	public static ArrayList<String> getSettingsLines() {
		ArrayList<String> lines = new ArrayList<String>();
		for (Aminoacid aa : codeArrayList) {
			// Lists come first, one line per entry in list order; the single settings follow in a
			// fixed order.
			lines.add("AMINOACID=" + aa.getName() + ";" + aa.getCode() + ";" + aa.getElementCode());
		}
		for (ProteaseSite site : sites) {
			lines.add("SITE=" + site.getUserSite() + ";" + site.getMissed() + ";" + site.getBlocked() + ";"
					+ site.getForbidden());
		}
		for (Modification mod : statArrayList) {
			lines.add("STATMOD=" + mod.getFrom() + ";" + mod.getTo() + ";" + mod.getMaxMod());
		}
		for (Modification mod : modArrayList) {
			lines.add("VARMOD=" + mod.getFrom() + ";" + mod.getTo() + ";" + mod.getMaxMod());
		}
		// A cross-linker must be set, as its fields are read here without a check.
		CrossLinker xl = crosslinker;
		lines.add("CROSSLINKER=" + xl.getName(true) + ";" + xl.getElementCode(true) + ";" + xl.getSpecificity1() + ";"
				+ xl.getSpecificity2() + ";" + xl.getMaximumDistance());
		for (CrossLinkFragment fragment : xl.getModSite1(true)) {
			lines.add("FRAGMENT1=" + fragment);
		}
		for (CrossLinkFragment fragment : xl.getModSite2(true)) {
			lines.add("FRAGMENT2=" + fragment);
		}
		// The HEAVY lines appear only for an isotopically coded cross-linker.
		if (xl.isIsotopicallyCoded()) {
			lines.add("HEAVYCROSSLINKER=" + xl.getElementCode(false) + ";" + xl.getRetentionDiff());
			for (CrossLinkFragment fragment : xl.getModSite1(false)) {
				lines.add("HEAVYFRAGMENT1=" + fragment);
			}
			for (CrossLinkFragment fragment : xl.getModSite2(false)) {
				lines.add("HEAVYFRAGMENT2=" + fragment);
			}
		}
		IonType w = IonType.w;
		IonType v = IonType.v;
		lines.add("IONTYPEW=" + w.getIonString() + ";" + w.getComposition() + ";" + (w.isNTerminal() ? "N" : "C"));
		lines.add("IONTYPEV=" + v.getIonString() + ";" + v.getComposition() + ";" + (v.isNTerminal() ? "N" : "C"));
		// Numbers are written with Java's default formatting, e.g. 1.0E-5 for 0.00001, and
		// booleans as true or false.
		lines.add("PRECISIONMS=" + precisionMS);
		lines.add("PRECISIONMS2=" + precisionMS2);
		lines.add("MS2UNITPPM=" + ms2Unit);
		lines.add("MINMASS=" + minMass);
		lines.add("MAXMASS=" + maxMass);
		lines.add("SNRATIO=" + snRatio);
		lines.add("IONTYPE=" + ionType);
		lines.add("LOSSSETTING=" + lossSetting);
		lines.add("MAXLOSSES=" + maxLosses);
		lines.add("SPECIFICLOSS=" + specificLoss);
		lines.add("INCLUDESPECIFIC=" + includeSpecific);
		lines.add("DEISOTOPE=" + deisotope);
		lines.add("RISEMODE=" + riseMode);
		lines.add("MAXFALSE=" + maxFalse);
		lines.add("PROTON=" + proton);
		lines.add("ISOTOPICDIST=" + isotopicDist);
		lines.add("ISOTOPICDEV=" + isotopicDev);
		lines.add("MINPEPLENGTH=" + minPepLength);
		lines.add("MAXPEPLENGTH=" + maxPepLength);
		lines.add("UNSPECIFICDIGEST=" + unspecificDigest);
		lines.add("SEMIUNSPECIFICDIGEST=" + semiUnspecificDigest);
		lines.add("SPECPRECLOSS=" + specPrecLoss);
		lines.add("INCLUDESPECPREC=" + includeSpecPrec);
		lines.add("INTRAPEPTIDAL=" + intraPeptidal);
		lines.add("CNL=" + cnl);
		lines.add("DEADEND=" + deadEnd);
		lines.add("DEADENDMOLECULES=" + getDeadEndCSVString());
		lines.add("EXCLUDECONSECUTIVE=" + excludeConsecutivePeptides);
		lines.add("SCOREDEPTH=" + scoreDepth);
		lines.add("SCORECUTOFF=" + scoreCutOff);
		lines.add("PRESCORE=" + preScore);
		lines.add("PRESCORELIMIT=" + preScoreLimit);
		lines.add("FDRCUTOFF=" + fdrCutOff);
		lines.add("ONEWRONGDECOY=" + oneWrongDecoy);
		lines.add("INCLUDECRAP=" + includeCrap);
		lines.add("PERFORMDECOY=" + performDecoy);
		lines.add("APPLYFDR=" + applyFdr);
		lines.add("DECOYTYPE=" + decoyType);
		lines.add("DIGITSDEVIATION=" + digitsDeviation);
		lines.add("DIGITSMS=" + digitsMS);
		lines.add("DIGITSMSMS=" + digitsMSMS);
		lines.add("SITEPROTEIN=" + siteProtein);
		return lines;
	}

	/**
	 * A summary of the settings of an analysis, as HTML.
	 */
	public static String check() {
		StringBuilder sb = new StringBuilder("<html><b>Cross-linker</b><br>");
		// Line breaks of the cross-linker text become <br> so that the HTML keeps them.
		sb.append(crosslinker.toSettingsString().replace("\n", "<br>"));
		sb.append("<br><b>Protease sites</b> (site, missed cleavages, blocked by, forbidden)<br>");
		for (ProteaseSite site : sites) {
			sb.append(site).append("<br>");
		}
		// An unspecific digest is named instead of a semi-specific one when both are set.
		if (unspecificDigest) {
			sb.append("unspecific digest<br>");
		} else if (semiUnspecificDigest) {
			sb.append("semi-specific digest<br>");
		}
		sb.append("Peptide length: ").append(minPepLength).append(" - ").append(maxPepLength).append("<br>");
		sb.append("<b>Static modifications</b><br>");
		for (Modification mod : statArrayList) {
			sb.append(mod.getFrom()).append(" &rarr; ").append(mod.getTo()).append("<br>");
		}
		sb.append("<b>Variable modifications</b> (at most per peptide)<br>");
		for (Modification mod : modArrayList) {
			sb.append(mod.getFrom()).append(" &rarr; ").append(mod.getTo()).append(" (").append(mod.getMaxMod())
					.append(")<br>");
		}
		sb.append("<b>Mass spectrometry</b><br>");
		sb.append("Precursor precision: ").append(precisionMS).append(" ppm<br>");
		sb.append("Fragment precision: ").append(precisionMS2).append(ms2Unit ? " ppm" : " Da").append("<br>");
		sb.append("Mass range: ").append(minMass).append(" - ").append(maxMass).append(" Da<br>");
		sb.append("Ion types: ").append(ionType).append("<br>");
		sb.append("Deisotoping: ").append(getDeisotope()).append(", RISE mode: ").append(getRiseMode()).append("<br>");
		sb.append("Dead-ends: ").append(deadEnd ? getDeadEndCSVString() : "no").append(", intrapeptidal: ")
				.append(intraPeptidal).append("<br>");
		sb.append("<b>Scoring</b><br>");
		sb.append("Score depth: ").append(scoreDepth).append(", score cut-off: ").append(scoreCutOff).append("<br>");
		sb.append("Decoy analysis: ").append(performDecoy).append(", FDR cut-off: ")
				.append(applyFdr ? Core.doubleToString(fdrCutOff * 100, 2) + " %" : "none").append("<br>");
		sb.append("cRAP database: ").append(includeCrap).append("</html>");
		return sb.toString();
	}

	public static boolean areSettingsLoaded() {
		// False from the start until setSettingsLoaded(true), even though the fields already hold
		// the standard settings.
		return settingsLoaded;
	}

	public static void setSettingsLoaded(boolean loaded) {
		settingsLoaded = loaded;
	}

	// --- the user's ini ---

	/**
	 * The folder of the program's own files (the ini, properties.mxf and Errors.txt): the working
	 * directory, ending with a separator.
	 */
	public static String getHomeDir() {
		// This is the working directory, so the files follow the folder the program is started
		// from.
		return System.getProperty("user.dir") + File.separator;
	}

	/**
	 * The ini as it is on disk now, so that every start and every window sees the last value
	 * stored.
	 */
	private static Properties ini() {
		Properties ini = new Properties();
		File file = new File(getHomeDir() + INI);
		// Without the file the ini is empty and every key reads "". A read error is shown instead
		// of thrown.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				ini.load(in);
			} catch (IOException e) {
				MessageWindow.showErrorDialog("Error reading " + file, e);
			}
		}
		return ini;
	}

	/**
	 * Whether the key names one of the folders that file dialogs start in; without "remember all
	 * paths" they all share DIR.
	 */
	private static boolean isFolderKey(String key) {
		// "RESULTDIR" is a folder key, but "DIR" itself is not.
		return key.endsWith("DIR") && !key.equals("DIR");
	}

	/**
	 * The stored value of the key, or "" for a key never stored.
	 */
	public static synchronized String getProperty(String key) {
		// Without "remember all paths", every folder key reads "" and only DIR keeps a value.
		if (isFolderKey(key) && !rememberAllPaths) {
			return "";
		}
		return ini().getProperty(key, "");
	}

	/**
	 * Stores the value of the key in the ini at once.
	 */
	public static synchronized void updateIni(String key, String value) {
		// The file is read, changed and written back whole on every call. Synchronization keeps
		// two calls from this program from interleaving.
		Properties ini = ini();
		// null removes the key instead of storing it.
		if (value == null) {
			ini.remove(key);
		} else {
			ini.setProperty(key, value);
			// Without "remember all paths", the folder is also stored as DIR, the one folder all
			// dialogs then share. For "RESULTDIR" both RESULTDIR and DIR get the value.
			if (isFolderKey(key) && !rememberAllPaths) {
				ini.setProperty("DIR", value);
			}
		}
		try (OutputStream out = new FileOutputStream(getHomeDir() + INI)) {
			ini.store(out, "user settings");
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error writing " + getHomeDir() + INI, e);
		}
	}

	// --- lists ---

	public static boolean siteExists(ProteaseSite site) {
		for (ProteaseSite existing : sites) {
			// Sites count as the same when their user site text is equal; the other fields are not
			// compared.
			if (existing.getUserSite().equals(site.getUserSite())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a static modification of the same residue exists.
	 */
	public static boolean statModExists(Modification mod) {
		for (Modification existing : statArrayList) {
			// Only the residue counts, so a residue can have one static modification whatever it
			// turns into.
			if (existing.getFrom() == mod.getFrom()) {
				return true;
			}
		}
		return false;
	}

	public static void addVarModification(Modification mod) {
		modArrayList.add(mod);
	}

	public static void addStatModification(Modification mod) {
		statArrayList.add(mod);
	}

	// --- proton ---

	/**
	 * The proton mass in Da scaled by 1e8, negative in negative mode.
	 */
	public static long Proton() {
		// The result is rounded to a whole number: 1.007276 Da gives 100727600, and it is negative
		// in negative mode.
		return Math.round(proton * 1e8);
	}

	/**
	 * The proton mass in Da, negative in negative mode.
	 */
	public static double ProtonRealMass() {
		return proton;
	}

	public static void setProton(double proton) {
		Settings.proton = proton;
	}

	/**
	 * The charge sign, "-" in negative mode.
	 */
	public static String getSign() {
		// The sign follows the proton mass, so setProton with a negative mass switches to negative
		// mode.
		return proton < 0 ? "-" : "+";
	}

	// --- cross-linker ---

	public static CrossLinker getCrosslinker() {
		return crosslinker;
	}

	public static void setCrosslinker(CrossLinker crosslinker) {
		Settings.crosslinker = crosslinker;
	}

	public static ArrayList<Molecule> getDeadEndMolecule() {
		// The list itself is returned, so the caller's changes change the settings.
		return deadEndMolecule;
	}

	public static void setDeadEndMolecule(ArrayList<Molecule> deadEndMolecule) {
		Settings.deadEndMolecule = deadEndMolecule;
	}

	/**
	 * The compositions of the dead-end molecules, separated by ';'.
	 */
	public static String getDeadEndCSVString() {
		StringBuilder sb = new StringBuilder();
		for (Molecule molecule : deadEndMolecule) {
			// Separators go between entries only: no molecules give "", and two give
			// "first;second".
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(molecule.getElementCode());
		}
		return sb.toString();
	}

	public static boolean getDeadEnd() {
		return deadEnd;
	}

	public static void setDeadEnd(boolean deadEnd) {
		Settings.deadEnd = deadEnd;
	}

	public static boolean getIntraPeptidal() {
		return intraPeptidal;
	}

	public static void setIntraPeptidal(boolean intraPeptidal) {
		Settings.intraPeptidal = intraPeptidal;
	}

	/**
	 * The constant neutral loss of intrapeptidal links, as a composition.
	 */
	public static String getConstantNeutralLoss() {
		return cnl;
	}

	public static void setCNL(String cnl) {
		Settings.cnl = cnl;
	}

	public static String getSpecPrecLoss() {
		return specPrecLoss;
	}

	public static void setSpecPrecLoss(String specPrecLoss) {
		Settings.specPrecLoss = specPrecLoss;
	}

	public static boolean getIncludeSpecPrec() {
		return includeSpecPrec;
	}

	public static void setIncludeSpecPrec(boolean includeSpecPrec) {
		Settings.includeSpecPrec = includeSpecPrec;
	}

	public static boolean getExcludeConsecutivePeptides() {
		return excludeConsecutivePeptides;
	}

	public static void setExcludeConsecutivePeptides(boolean excludeConsecutivePeptides) {
		Settings.excludeConsecutivePeptides = excludeConsecutivePeptides;
	}

	// --- MS ---

	/**
	 * The precursor precision in ppm.
	 */
	public static double getPrecisionMS() {
		return precisionMS;
	}

	public static void setPrecisionMS(double precisionMS) {
		Settings.precisionMS = precisionMS;
	}

	/**
	 * The fragment precision, in ppm or Da as getMS2Unit tells.
	 */
	public static double getPrecisionMS2() {
		return precisionMS2;
	}

	public static void setPrecisionMS2(double precisionMS2) {
		Settings.precisionMS2 = precisionMS2;
	}

	/**
	 * True when the fragment precision is in ppm, false when in Da.
	 */
	public static boolean getMS2Unit() {
		return ms2Unit;
	}

	public static void setMS2Unit(boolean ms2Unit) {
		Settings.ms2Unit = ms2Unit;
	}

	public static double getMinMass() {
		return minMass;
	}

	public static void setMinMass(double minMass) {
		Settings.minMass = minMass;
	}

	public static double getMaxMass() {
		return maxMass;
	}

	public static void setMaxMass(double maxMass) {
		Settings.maxMass = maxMass;
	}

	public static double getSnRatio() {
		return snRatio;
	}

	public static void setSnRatio(double snRatio) {
		Settings.snRatio = snRatio;
	}

	/**
	 * The ion types to match, one character each, e.g. "by".
	 */
	public static String getIonType() {
		return ionType;
	}

	public static void setIonType(String ionType) {
		Settings.ionType = ionType;
	}

	/**
	 * Neutral losses: 1 none, 2 of identified fragments, 3 of all fragments.
	 */
	public static int getLossSetting() {
		return lossSetting;
	}

	public static void setLossSetting(int lossSetting) {
		Settings.lossSetting = lossSetting;
	}

	public static int getMaxLosses() {
		return maxLosses;
	}

	public static void setMaxLoss(int maxLosses) {
		Settings.maxLosses = maxLosses;
	}

	/**
	 * The composition of the specific neutral loss of fragments.
	 */
	public static String getSpecificLoss() {
		return specificLoss;
	}

	public static void setSpecificLoss(String specificLoss) {
		Settings.specificLoss = specificLoss;
	}

	public static boolean getIncludeSpecific() {
		return includeSpecific;
	}

	public static void setIncludeSpecific(boolean includeSpecific) {
		Settings.includeSpecific = includeSpecific;
	}

	public static boolean getDeisotope() {
		return deisotope;
	}

	public static void setDeisotope(boolean deisotope) {
		Settings.deisotope = deisotope;
	}

	public static boolean getRiseMode() {
		return riseMode;
	}

	public static void setRiseMode(boolean riseMode) {
		Settings.riseMode = riseMode;
	}

	/**
	 * How many of the expected RISE signals may be missing.
	 */
	public static int getMaxFalse() {
		return maxFalse;
	}

	public static void setMaxFalse(int maxFalse) {
		Settings.maxFalse = maxFalse;
	}

	/**
	 * The distance of isotope peaks in Da.
	 */
	public static double getIsotopicDist() {
		return isotopicDist;
	}

	public static void setIsotopicDist(double isotopicDist) {
		Settings.isotopicDist = isotopicDist;
	}

	/**
	 * How many isotope peaks the precursor may be off the monoisotopic one.
	 */
	public static int getIsotopicDev() {
		return isotopicDev;
	}

	public static void setIsotopicDev(int isotopicDev) {
		Settings.isotopicDev = isotopicDev;
	}

	// --- digest ---

	public static int getMinPepLength() {
		return minPepLength;
	}

	public static void setMinPepLength(int minPepLength) {
		Settings.minPepLength = minPepLength;
	}

	public static int getMaxPepLength() {
		return maxPepLength;
	}

	public static void setMaxPepLength(int maxPepLength) {
		Settings.maxPepLength = maxPepLength;
	}

	public static boolean getUnspecifcDigest() {
		return unspecificDigest;
	}

	public static void setUnspecificDigest(boolean unspecificDigest) {
		Settings.unspecificDigest = unspecificDigest;
	}

	public static boolean getSemiUnspecifcDigest() {
		return semiUnspecificDigest;
	}

	public static void setSemiUnspecificDigest(boolean semiUnspecificDigest) {
		Settings.semiUnspecificDigest = semiUnspecificDigest;
	}

	// --- scoring and FDR ---

	/**
	 * 0 no scoring, up to 4 the most precise.
	 */
	public static int getScoreDepth() {
		return scoreDepth;
	}

	public static void setScoreDepth(int scoreDepth) {
		Settings.scoreDepth = scoreDepth;
	}

	public static double getScoreCutOff() {
		return scoreCutOff;
	}

	public static void setScoreCutOff(double scoreCutOff) {
		Settings.scoreCutOff = scoreCutOff;
	}

	public static boolean getPreScore() {
		return preScore;
	}

	public static void setPreScore(boolean preScore) {
		Settings.preScore = preScore;
	}

	/**
	 * The fraction of the total ion current that the matched fragments must reach in prescoring.
	 */
	public static double getPreScoreLimit() {
		return preScoreLimit;
	}

	public static void setPreScoreLimit(double preScoreLimit) {
		Settings.preScoreLimit = preScoreLimit;
	}

	/**
	 * The FDR cut-off as a fraction, 0.05 for 5 %.
	 */
	public static double getFdrCutOff() {
		return fdrCutOff;
	}

	public static void setFdrCutOff(double fdrCutOff) {
		Settings.fdrCutOff = fdrCutOff;
	}

	public static boolean getOneWrongDecoy() {
		return oneWrongDecoy;
	}

	public static void setOneWrongDecoy(boolean oneWrongDecoy) {
		Settings.oneWrongDecoy = oneWrongDecoy;
	}

	public static boolean getIncludeCrap() {
		return includeCrap;
	}

	public static void setIncludeCrap(boolean includeCrap) {
		Settings.includeCrap = includeCrap;
	}

	public static boolean getPerformDecoy() {
		return performDecoy;
	}

	public static void setPerformDecoy(boolean performDecoy) {
		Settings.performDecoy = performDecoy;
	}

	public static boolean getApplyFdr() {
		return applyFdr;
	}

	public static void setApplyFdr(boolean applyFdr) {
		Settings.applyFdr = applyFdr;
	}

	/**
	 * 0 shuffle but keep protease sites, 1 shuffle, 2 invert.
	 */
	public static int getDecoyType() {
		return decoyType;
	}

	public static void setDecoyType(int decoyType) {
		Settings.decoyType = decoyType;
	}

	// --- the program's own preferences ---

	public static int getDigitsDeviation() {
		return digitsDeviation;
	}

	public static void setDigitsDeviation(int digitsDeviation) {
		Settings.digitsDeviation = digitsDeviation;
	}

	public static int getDigitsMS() {
		return digitsMS;
	}

	public static void setDigitsMS(int digitsMS) {
		Settings.digitsMS = digitsMS;
	}

	public static int getDigitsMSMS() {
		return digitsMSMS;
	}

	public static void setDigitsMSMS(int digitsMSMS) {
		Settings.digitsMSMS = digitsMSMS;
	}

	/**
	 * Whether link sites are numbered in the protein rather than in the peptide.
	 */
	public static boolean getSiteProtein() {
		return siteProtein;
	}

	public static void setSiteProtein(boolean siteProtein) {
		Settings.siteProtein = siteProtein;
	}

	public static boolean getCheckForUpdateOnStartup() {
		return checkForUpdateOnStartup;
	}

	public static void setCheckForUpdateOnStartup(boolean checkForUpdateOnStartup) {
		Settings.checkForUpdateOnStartup = checkForUpdateOnStartup;
	}

	public static boolean getRememberAllPaths() {
		return rememberAllPaths;
	}

	public static void setRememberAllPaths(boolean rememberAllPaths) {
		Settings.rememberAllPaths = rememberAllPaths;
	}

	/**
	 * Whether the analysis runs on one thread only.
	 */
	public static boolean getRunInBackground() {
		return runInBackground;
	}

	public static void setRunInBackground(boolean runInBackground) {
		Settings.runInBackground = runInBackground;
	}

	/**
	 * Whether an existing result file is overwritten without asking.
	 */
	public static boolean getOverwrite() {
		return overwrite;
	}
}
