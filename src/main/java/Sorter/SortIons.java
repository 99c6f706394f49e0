/*
 * Orders ions by ascending mass, comparing the long values exactly.
 */
package Sorter;

import Central.Ion;

import java.util.Comparator;

public class SortIons implements Comparator<Ion> {
	
	public int compare(Ion o1, Ion o2) {
		
		return Long.compare(o1.getMass(), o2.getMass());
		
	}

}
