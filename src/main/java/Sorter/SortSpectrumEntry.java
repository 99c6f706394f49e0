/*
 * Orders spectrum entries by ascending mass, comparing the masses as doubles.
 */
package Sorter;

import Central.SpectrumEntry;

import java.util.Comparator;

public class SortSpectrumEntry implements Comparator<SpectrumEntry> {
	
	public int compare(SpectrumEntry o1, SpectrumEntry o2) {
		
		return Double.compare(o1.getMass(), o2.getMass());

		
	}

}
