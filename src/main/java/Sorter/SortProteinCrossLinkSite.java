package Sorter;

import Central.ProteinCrossLinkSite;

import java.util.Comparator;

/**
 * By first protein, first site, second protein and second site. Proteins compare as text, sites
 * by their first position and then as text, so "7/12" comes before "12". Sites that differ in any
 * of the four never compare as equal, so equal sites end up next to each other.
 */
public class SortProteinCrossLinkSite implements Comparator<ProteinCrossLinkSite> {
	
	public int compare(ProteinCrossLinkSite o1, ProteinCrossLinkSite o2) {
		
		int result = o1.getProtein1().compareTo(o2.getProtein1());
		if (result == 0) {
			result = compareSites(o1.getSite1(), o2.getSite1());
		}
		if (result == 0) {
			result = o1.getProtein2().compareTo(o2.getProtein2());
		}
		if (result == 0) {
			result = compareSites(o1.getSite2(), o2.getSite2());
		}
		return result;
	}

	/**
	 * Sites are positions joined by "/", lowest first.
	 */
	private int compareSites(String site1, String site2) {
		// Only the position before the first "/" counts, e.g. 7 for "7/12". A non-numeric site
		// throws NumberFormatException.
		Integer a = Integer.valueOf(site1.split("/")[0]);
		Integer b = Integer.valueOf(site2.split("/")[0]);
		int result = a.compareTo(b);
		if (result == 0) {
			// Text breaks ties between equal first positions, so "7" comes before "7/12".
			result = site1.compareTo(site2);
		}
		return result;
	}

}
