package Central;

import FileHandler.PDBHandler;

import GUI.MessageWindow;

import Sorter.SortProteinCrossLinkSite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Container that Saves found CrossLinkingSites between proteins
 * Proteins and sites are only set in constructor. 
 * Results can be merged in from overlapping sites, and the selection state can change.
 */

public class ProteinCrossLinkSite {
	private String protein1;
	private String protein2;
	private String site1;
	private String site2;
	private int chance;
	private double maxScore = -1f;
	private ArrayList<Result> results;
	private boolean isSelected = false;
	private Set<Integer> positions1 = new HashSet<Integer>();
	private Set<Integer> positions2 = new HashSet<Integer>();
	
	/**
	 * Creates a new CrossLinkingSite with a containing result
	 * @param result	the result this site is built from
	 */
	private ProteinCrossLinkSite(Result result) {
		// Peptide start positions look 1-based; stepping back by one lets a 1-based link position
		// inside the peptide add up to a protein position. A start of 0 or less is used unchanged.
		int pep1 = result.getCandidate().getPeptide(true).getFrom();
		if (pep1 > 0) {
			pep1--;
		}
		int pos1 = pep1 + result.getBestLinkPos().getIntPos1();
		int pep2 = result.getCandidate().getPeptide(false).getFrom();
		if (pep2 > 0) {
			pep2--;
		}
		int pos2 = pep2 + result.getBestLinkPos().getIntPos2();
		
		// Only link positions whose chance equals that of the best position go into the site, so
		// equally likely alternatives are all listed.
		chance = result.getBestLinkPos().getChance();
		for (LinkPositions linkPos : result.getLinkPosition()) {
			if (linkPos.getChance() == chance) {
				positions1.add(pep1 + linkPos.getIntPos1());
				positions2.add(pep2 + linkPos.getIntPos2());
			}
		}
		
		// The sets are sorted so that equal position sets always give the same string, e.g. {12,
		// 7} becomes "7/12". If no link position matches the best chance, the set is empty and
		// get(0) throws.
		List<Integer> list = asSortedList(positions1);
		String position1 = list.get(0) + "";
		for (int i = 1; i < list.size(); i++) {
			position1 += "/" + list.get(i);
		}
		list = asSortedList(positions2);
		String position2 = list.get(0) + "";
		for (int i = 1; i < list.size(); i++) {
			position2 += "/" + list.get(i);
		}
		
		// The protein with the lower best position is stored first. An A-B link and a B-A link
		// then share one description, which the merge in getUniqueSites relies on.
		if (pos1 <= pos2) {
			protein1 = result.getCandidate().getPeptide(true).getProtein();
			protein2 = result.getCandidate().getPeptide(false).getProtein();
			site1 = position1;
			site2 = position2;
		}
		else {
			protein1 = result.getCandidate().getPeptide(false).getProtein();
			protein2 = result.getCandidate().getPeptide(true).getProtein();
			site1 = position2;
			site2 = position1;
		}
		
		this.results = new ArrayList<Result>();
		this.results.add(result);
	}
	
	/**
	 * Copies the collection before sorting, so the caller's set is left unchanged.
	 */
	private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		java.util.Collections.sort(list);
		return list;
	}
	
	/**
	 * check if the parameter ProteinCrossLinkSite is equivalent to this one
	 * Is Equivalent if both site are simillary between the proteins
	 * @param o			the protein cross-linking site to test against
	 * @return			true if same
	 */
	public boolean equals (ProteinCrossLinkSite o) {
		// This overloads equals and does not override Object.equals, so collections and hashing
		// never call it. It also accepts the swapped protein order.
		if ((protein1.equals(o.protein1) && site1.equals(o.site1) && protein2.equals(o.protein2) && site2.equals(o.site2)) ||
				(protein1.equals(o.protein2) && site1.equals(o.site2) && protein2.equals(o.protein1) && site2.equals(o.site1))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * maxScore starts at -1, so a site whose results all score below -1 still reports -1.
	 */
	private void setMaxScore() {
		for (Result result : results) {
			maxScore = Math.max(maxScore, result.getScore());
		}
	}
	
	/**
	 * sets isSelected to select
	 * @param select	select or unselect this site
	 */
	public void setSelected(boolean select) {
		isSelected = select;
	}
	
	public int getChance() {
		return chance;
	}
	
	/**
	 * gets isSelected
	 * @return	the selected state of a site (true = selected)
	 */
	public boolean getSelected() {
		return isSelected;
	}
	
	public double getMaxScore() {
		return maxScore;
	}
	
	/**
	 * returns the first protein host of the site
	 * @return	protein and peptide designation as found in the sequences file
	 */
	public String getProtein1() {
		return protein1;
	}
	
	/**
	 * returns the second protein host of the site
	 * @return	protein and peptide designation as found in the sequences file
	 */
	public String getProtein2() {
		return protein2;
	}
	
	/**
	 * returns the cross-linking position in the first protein
	 * @return	protein amino-acid number(s), separated by "/" if ambiguous
	 */
	public String getSite1() {
		return site1;
	}
	
	/**
	 * returns the cross-linking position in the second protein
	 * @return	protein amino-acid number(s), separated by "/" if ambiguous
	 */
	public String getSite2() {
		return site2;
	}
	
	/**
	 * Returns the shortest distance of all results in this site
	 * @return			the shortest link combination, or null if no result has one
	 */
	public PDBHandler.LinkCombination getShortestDistance() {
		PDBHandler.LinkCombination link = null;
		for (Result res : results) {
			PDBHandler.LinkCombination thisLink = res.getDistance();
			if (thisLink == null) {
				continue;
			}
			if (link == null || link.getDistance() > thisLink.getDistance()) {
				link = thisLink;
			}
		}
		return link;
	}
	
	/**
	 * Returns all results for this site.
	 * @return			the list of all search results for this site
	 */
	public ArrayList<Result> getResults() {
		return results;
	}
	
	/**
	 * funnels all result for this site, even those who are not unique for this sites but overlapping with other sites too
	 * @param results	the arrayList of results to add
	 */
	private void addSite(ArrayList<Result> results) {
		this.results.addAll(results);
	}
	
	/**
	 * Returns a Sorted List of ProteinCrossLinkSites in which sites with the same description are merged
	 * @param resultArray the result list
	 * @return		non-overlapping and sorted list of protein cross-link sites
	 */
	public static ArrayList<ProteinCrossLinkSite> getUniqueSites(ArrayList<Result> resultArray) {
		ArrayList<ProteinCrossLinkSite> uniqueSites = new ArrayList<ProteinCrossLinkSite>();
		if (resultArray.size() > 0) {
			for (Result result : resultArray) {
				uniqueSites.add(new ProteinCrossLinkSite(result));
			}
			
			try {
				Collections.sort(uniqueSites, new SortProteinCrossLinkSite());
			}
			catch (Exception e) {
				MessageWindow.showErrorDialog("Error when sorting Protein cross-linking sites", e);
			}
			
			//Search from the end of the list to start
			ProteinCrossLinkSite lastSite = Core.lastElement(uniqueSites);
			for (int i = uniqueSites.size() - 2; i >= 0; i--) {
				ProteinCrossLinkSite thisSite = uniqueSites.get(i);
				if (thisSite.toString().equals(lastSite.toString())) {
					// Results from a chain of equal sites pile up in the earliest one, because
					// lastSite keeps moving down to the survivor.
					thisSite.addSite(lastSite.results);
					uniqueSites.set(i, thisSite);
					uniqueSites.remove(i + 1);
				}
				lastSite = thisSite;
			}

			// Maximum scores are computed only after merging, so they cover every result that was
			// merged in.
			for (ProteinCrossLinkSite site : uniqueSites) {
				site.setMaxScore();
			}
		}		
		return uniqueSites;
	}
	
	@Override
	public String toString() {
		// This string is the identity used for merging, so changing its format changes which sites
		// merge.
		return String.format("%s(%s) %s(%s)", protein1, site1, protein2, site2);
	}
	
}
