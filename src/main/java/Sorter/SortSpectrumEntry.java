package Sorter;

import Central.SpectrumEntry;

import java.util.Comparator;

/**
 * Ascending by mass, so the lightest entries come first.
 */
public class SortSpectrumEntry implements Comparator<SpectrumEntry> {
	
	public int compare(SpectrumEntry o1, SpectrumEntry o2) {
		
		Double a = new Double(o1.getMass());
		Double b = new Double(o2.getMass());
		return a.compareTo(b);

		
	}

}
