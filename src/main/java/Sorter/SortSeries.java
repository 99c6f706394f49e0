/*
 * Orders series by ion name as strings, then breaks ties by ascending count, so "b" entries with
 * counts 3 and 1 sort 1 before 3.
 */
package Sorter;

import Central.Series;

import java.util.Comparator;

public class SortSeries implements Comparator<Series> {
	
	public int compare(Series o1, Series o2) {
		
		String a = o1.getIon();
		String b = o2.getIon();
		
		if (a.compareTo(b) != 0) {
			return a.compareTo(b);
		} else {
			
			return Integer.compare(o1.getCount(), o2.getCount());
			
		}	

	}

}
