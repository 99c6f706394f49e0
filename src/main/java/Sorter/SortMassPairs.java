package Sorter;

import Central.Spectrum;

import java.util.Comparator;

/**
 * Pairs are ordered ascending by the smaller of their two masses.
 */
public class SortMassPairs implements Comparator<Spectrum.MassPair> {
	
	public int compare(Spectrum.MassPair o1, Spectrum.MassPair o2) {
		
		Double a = new Double(Math.min(o1.getMassA(), o1.getMassB()));
		Double b = new Double(Math.min(o2.getMassA(), o2.getMassB()));
		return a.compareTo(b);
		
	}

}
