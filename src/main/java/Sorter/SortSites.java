/*
 * Orders protein sites by ascending cleavage position in the sequence.
 */
package Sorter;

import Molecules.ProteinSite;

import java.util.Comparator;

public class SortSites implements Comparator<ProteinSite> {
	
	public int compare(ProteinSite o1, ProteinSite o2) {
		
		return Integer.compare(o1.getCleavageSite(), o2.getCleavageSite());
		
	}

}
