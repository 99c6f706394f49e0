package Sorter;

import Central.Series;

import java.util.Comparator;

/**
 * Ordered by ion name; equal names are ordered by ascending count.
 */
public class SortSeries implements Comparator<Series> {
	
	public int compare(Series o1, Series o2) {
		
		String a = new String(o1.getIon());
		String b = new String(o2.getIon());
		
		if (a.compareTo(b) != 0) {
			return a.compareTo(b);
		} else {
			
			Integer c = new Integer(o1.getCount());
			Integer d = new Integer(o2.getCount());
			return c.compareTo(d);
			
		}	

	}

}
