/*
 * Checks that ProteinCrossLinkSite.getUniqueSites merges results that link the same protein
 * residues, whatever the order of the two peptides and even when an unequal result stands between
 * them in the list.
 */
package Central;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import FileHandler.SettingsHandler;
import Main.Settings;
import Molecules.Peptide;

class ProteinCrossLinkSiteTest {

	/**
	 * A link between K2 of two peptides, i.e. the residues after their starts.
	 */
	private static Result result(String protein1, int from1, String protein2, int from2) {
		// Both link positions are K2, and the same LinkPositions object is both the only entry of
		// the list and the chosen position of the result.
		LinkPositions linkPos = new LinkPositions(50, "K2", "K2", true);
		ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
		linkPositions.add(linkPos);
		Candidate cand = new Candidate(new Peptide(protein1, "{AKVK}", false, from1, from1 + 3),
				new Peptide(protein2, "{GKR}", false, from2, from2 + 2), Settings.getCrosslinker(), false);
		return new Result(cand, null, 50, linkPositions, 1, linkPos);
	}

	@Test
	void equalSitesAreMergedWhereverTheyStandInTheList() {
		SettingsHandler.loadStandardSettings();
		ArrayList<Result> results = new ArrayList<Result>();
		results.add(result("A", 4, "B", 9));
		results.add(result("A", 5, "B", 9));
		// The same site as the first, with the peptides the other way round.
		results.add(result("B", 9, "A", 4));

		ArrayList<ProteinCrossLinkSite> sites = ProteinCrossLinkSite.getUniqueSites(results);
		assertEquals(2, sites.size());
		// K2 of a peptide starting at 4 is residue 5 and of one starting at 9 residue 10, so the
		// first and third results give A(5) B(10), which is listed first.
		assertEquals("A(5) B(10)", sites.get(0).toString());
		// It holds two results: the third one is merged into it past the unequal second.
		assertEquals(2, sites.get(0).getResults().size());
		// The peptide starting at 5 gives residue 6 and its own site.
		assertEquals("A(6) B(10)", sites.get(1).toString());
	}
}
