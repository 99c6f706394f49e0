/*
 * Checks that the static Settings keep their state through a saved settings file and through a
 * reader of the same lines, that loading a missing file leaves the standard settings, and how
 * user.ini values and shared folders are stored. changeSettings moves settings of each kind off
 * the standard ones, and the list from getSettingsLines stands for the whole state in each
 * comparison. Every test changes shared static state, so the standard settings are reloaded after
 * each one.
 */
package Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import FileHandler.SettingsHandler;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.ProteaseSite;

class SettingsTest {

	@AfterEach
	void standard() {
		SettingsHandler.loadStandardSettings();
	}

	/** Changes settings of every kind away from the standard ones. */
	private static void changeSettings() {
		Settings.sites.clear();
		Settings.sites.add(new ProteaseSite("?D", 2, "", false));
		Settings.modArrayList.clear();
		Settings.addVarModification(new Modification('N', 'D', 1));
		Settings.statArrayList.clear();
		ArrayList<CrossLinkFragment> site = new ArrayList<>(Arrays.asList(new CrossLinkFragment("CO", "CO-H2", true)));
		CrossLinker xl = new CrossLinker("CDI", "CO-H2", "K{", "KSTY{", 16.0, site, site);
		// The heavy form makes the linker isotopically coded with a retention difference of 30,
		// which the file round trip must keep along with the lines.
		xl.setHeavyLinker("[13C]O-H2", 30, site, new ArrayList<>());
		Settings.setCrosslinker(xl);
		Settings.setDeadEndMolecule(new ArrayList<>(Arrays.asList(new Molecule("H2O"), new Molecule("NH3"))));
		Settings.setPrecisionMS2(0.5);
		Settings.setMS2Unit(false);
		Settings.setIonType("acxz");
		Settings.setRiseMode(true);
		Settings.setFdrCutOff(0.01);
		Settings.setMinPepLength(3);
		Settings.setSpecificLoss("CH4OS");
	}

	@Test
	void savedSettingsLoadBackTheSame(@TempDir File dir) {
		changeSettings();
		ArrayList<String> changed = Settings.getSettingsLines();
		String file = new File(dir, "changed.mxf").getPath();
		Settings.save(file);

		SettingsHandler.loadStandardSettings();
		// Without this check the next assertion could pass even if load did nothing, because the
		// reloaded standard lines would already match.
		assertNotEquals(changed, Settings.getSettingsLines());
		Settings.load(file);
		assertEquals(changed, Settings.getSettingsLines());
		assertTrue(Settings.getCrosslinker().isIsotopicallyCoded());
		assertEquals(30, Settings.getCrosslinker().getRetentionDiff());
	}

	@Test
	void settingsLinesReadBackFromAReader() throws Exception {
		changeSettings();
		ArrayList<String> changed = Settings.getSettingsLines();
		SettingsHandler.loadStandardSettings();
		SettingsHandler.loadSettingsFromReader(new BufferedReader(new StringReader(String.join("\n", changed))));
		assertEquals(changed, Settings.getSettingsLines());
		assertTrue(Settings.areSettingsLoaded());
	}

	@Test
	void aMissingSettingsFileGivesTheStandardSettings(@TempDir File dir) {
		changeSettings();
		Settings.load(new File(dir, "none.mxf").getPath());
		SettingsHandler.loadStandardSettings();
		ArrayList<String> standard = Settings.getSettingsLines();
		// Changing the settings again means only the load of the missing file can bring back the
		// captured standard lines.
		changeSettings();
		Settings.load(new File(dir, "none.mxf").getPath());
		assertEquals(standard, Settings.getSettingsLines());
	}

	@Test
	void iniValuesHoldAndUnknownKeysReadEmpty() {
		Settings.updateIni("COLORSCHEME", "1;2;3");
		assertEquals("1;2;3", Settings.getProperty("COLORSCHEME"));
		assertTrue(new File(Settings.getHomeDir(), "user.ini").exists());
		// A key that was never written reads as an empty string, not null.
		assertEquals("", Settings.getProperty("NEVER_STORED"));
	}

	@Test
	void foldersAreSharedUnlessAllPathsAreRemembered() {
		Settings.setRememberAllPaths(false);
		// With remembered paths off, a folder key such as MASSDIR is kept under the shared DIR key
		// and itself reads empty.
		Settings.updateIni("MASSDIR", "/data/ms");
		assertEquals("", Settings.getProperty("MASSDIR"));
		assertEquals("/data/ms", Settings.getProperty("DIR"));
		Settings.setRememberAllPaths(true);
		// With the flag on, FASTADIR keeps its own value while DIR still holds the earlier folder.
		Settings.updateIni("FASTADIR", "/data/fasta");
		assertEquals("/data/fasta", Settings.getProperty("FASTADIR"));
		assertEquals("/data/ms", Settings.getProperty("DIR"));
		Settings.setRememberAllPaths(false);
	}
}
