/*
 * Checks how Decoy derives a false discovery rate from target and decoy score lists and the lowest
 * score within an FDR limit. It also checks that DecoyContainer keeps one score per spectrum and
 * candidate type before building the Decoy of a type. Each Decoy test loads the standard settings
 * before it builds its Decoy.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;

class DecoyTest {

	/**
	 * The varargs become the mutable ArrayList<Double> that the Decoy constructor takes and the
	 * list getters return.
	 */
	private static ArrayList<Double> scores(Double... scores) {
		return new ArrayList<Double>(Arrays.asList(scores));
	}

	@Test
	void theScoreCutOffIsTheLowestScoreWhoseFdrIsWithinTheLimit() {
		SettingsHandler.loadStandardSettings();
		Decoy decoy = new Decoy(scores(50d, 10d, 20d, 30d, 40d, 60d, 70d, 80d, 90d, 100d), scores(35d, 15d, 25d));

		// At or above 25 are two decoys and eight targets, above 25 one decoy and eight targets.
		assertEquals(0.25, decoy.getFDR(25), 1e-9);
		// Above 25 only the decoy 35 is left against the same eight targets, so 1/8.
		assertEquals(0.125, decoy.getFDR(26), 1e-9);
		// 26 is the lowest score whose FDR, 0.125, stays within 0.2, because at 25 the FDR is
		// 0.25.
		assertEquals(26, decoy.getScore(0.2));
		// At 10 all three decoys and all ten targets count, so 3/10.
		assertEquals(0.3, decoy.getFDR(10), 1e-9);
		// The limit 0.3 is already met with everything counted, so the cut-off falls to 0.
		assertEquals(0, decoy.getScore(0.3));
		// A limit of 0 allows no decoy at all, so the cut-off lies just above the highest decoy,
		// 35.
		assertEquals(36, decoy.getScore(0));
	}

	@Test
	void withoutDecoysEveryTargetPasses() {
		SettingsHandler.loadStandardSettings();
		Decoy decoy = new Decoy(scores(12d, 30d), scores());

		assertEquals(0, decoy.getFDR(12), 1e-9);
		// Only an upper bound is checked: any cut-off up to the lowest target, 12, lets both
		// targets pass.
		assertTrue(decoy.getScore(0.01) <= 12);
	}

	@Test
	void theDecoyAnalysisKeepsTheBestScoreOfEachSpectrumTheLastOneIncluded() {
		UUID first = new UUID(0, 1);
		UUID second = new UUID(0, 2);
		DecoyContainer container = new DecoyContainer();
		// The first spectrum has a dead-end score of 12 and an interpeptide score of 30. The
		// second has an interpeptide score of 20 and the decoys 3 and then 7.
		container.addData(12, first, Candidate.DEADEND);
		container.addData(30, first, Candidate.INTERPEPTIDE);
		container.addData(20, second, Candidate.INTERPEPTIDE);
		container.addDecoy(5, first, Candidate.INTERPEPTIDE);
		container.addDecoy(3, second, Candidate.INTERPEPTIDE);
		container.addDecoy(7, second, Candidate.INTERPEPTIDE);

		// Scores are kept apart by the candidate type given with them, so the dead-end list holds
		// only 12.
		assertEquals(scores(12d), container.getDecoyAnalysis(Candidate.DEADEND).getDataArrayList());
		Decoy interpeptide = container.getDecoyAnalysis(Candidate.INTERPEPTIDE);
		// Per spectrum the highest score stays: 30 and 20 as targets, and as decoys 5 and 7, where
		// 7 beats the earlier 3. The lists come out in ascending order.
		assertEquals(scores(20d, 30d), interpeptide.getDataArrayList());
		assertEquals(scores(5d, 7d), interpeptide.getDecoyArrayList());
	}
}
