/*
 * Orders spectrum mass pairs by the smaller of their two masses, ascending; the pair (500, 300)
 * sorts as 300.
 */
package Sorter;

import Central.Spectrum;

import java.util.Comparator;

public class SortMassPairs implements Comparator<Spectrum.MassPair> {
	
	public int compare(Spectrum.MassPair o1, Spectrum.MassPair o2) {
		
		return Double.compare(Math.min(o1.getMassA(), o1.getMassB()), Math.min(o2.getMassA(), o2.getMassB()));
		
	}

}
