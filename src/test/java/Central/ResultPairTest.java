/*
 * Checks that results parsed from lines of Result.csv keep their own light or heavy flag, and that
 * ResultPair.findPairs joins a light and a heavy result into one pair. The heavy linker is set on
 * the crosslinker held by Settings, so the standard settings are reloaded after each test.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;
import Main.Settings;
import Molecules.CrossLinkFragment;

class ResultPairTest {

	/**
	 * setHeavyLinker changes the crosslinker that every later test would see, so reloading here
	 * keeps the heavy linker out of them.
	 */
	@AfterEach
	void standard() {
		SettingsHandler.loadStandardSettings();
	}

	/**
	 * A line of Result.csv; the last column is the light flag.
	 */
	private static String line(int scan, double mz, String retention, String uuid, String light) {
		// Only the scan, the precursor m/z, the retention, the UUID and the light flag vary, and
		// the scan fills two columns.
		return "120;" + mz + ";3;0;0;0;{AKVK};>sp|P12345|TEST_HUMAN;20;23;{GKR};>sp|Q99999|OTHER_HUMAN;30;32;" + scan
				+ ";false;" + scan + ";0;" + retention + ";;K2;K2;98~K2~K2~1~100;" + uuid + ";0.01;;" + light;
	}

	@Test
	void findPairsPairsALightAndAHeavyResultReadFromTheResultTable() {
		SettingsHandler.loadStandardSettings();
		// A heavy linker formula must be set for findPairs to have a heavy variant to look for.
		Settings.getCrosslinker().setHeavyLinker("C9H5D8N2O2", 60, new ArrayList<CrossLinkFragment>(), new ArrayList<CrossLinkFragment>());
		ArrayList<Result> results = new ArrayList<Result>();
		results.add(Result.parseResult(line(1001, 500.25, "600", "00000000-0000-0000-0000-000000000001", "1")));
		results.add(Result.parseResult(line(1002, 502.93, "600", "00000000-0000-0000-0000-000000000002", "0")));

		// Each result keeps its own flag.
		assertTrue(results.get(0).getCandidate().getLinker().isLight());
		assertFalse(results.get(1).getCandidate().getLinker().isLight());
		ArrayList<ResultPair> pairs = ResultPair.findPairs(results);
		// The result flagged light at 500.25 and the one flagged heavy at 502.93 form one pair.
		assertEquals(1, pairs.size());
		assertEquals(1001, pairs.get(0).getLightResult().getIdentifier());
		assertEquals(1002, pairs.get(0).getHeavyResult().getIdentifier());

		// A heavy result of the lighter spectrum stays heavy; a retention range inside the other's is no gap.
		results.set(0, Result.parseResult(line(1001, 502.93, "100-400", "00000000-0000-0000-0000-000000000001", "1")));
		results.set(1, Result.parseResult(line(1002, 500.25, "200-210", "00000000-0000-0000-0000-000000000002", "0")));
		pairs = ResultPair.findPairs(results);
		assertEquals(1, pairs.size());
		// Even when the light-flagged result has the higher m/z, it is the light result of the
		// pair because of its flag and not its mass.
		assertEquals(1001, pairs.get(0).getLightResult().getIdentifier());
		// The candidate of the pair carries the light linker.
		assertTrue(pairs.get(0).getCandidate().getLinker().isLight());
	}
}
